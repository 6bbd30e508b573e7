// Stand-in for the IM kit's chat screen: the messages of one conversation (set by its Uri,
// rong://<package>/conversation/<type>?targetId=..) in a list, with the input bar below: the
// secondary input the app set, the text input with its "发送" button, and a row of buttons for the
// extension providers of the conversation's type. Showing it marks the conversation read; a tap
// on a message goes to the app's behaviour listener first, and a voice message then plays.
package io.rong.imkit.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private LinearLayout root;
    private ArrayAdapter<String> adapter;
    private final List<Message> messages = new ArrayList<Message>();
    private InputProvider resultProvider;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                refresh();
                RongIM.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (conversationType != null) {
            bind();
        }
        return root;
    }

    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.ROOT));
        targetId = uri.getQueryParameter("targetId");
        if (root != null) {
            bind();
        }
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    private void bind() {
        root.removeAllViews();
        ListView listView = new ListView(root.getContext());
        adapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);
                RongIM.ConversationBehaviorListener listener = RongIM.getInstance().getConversationBehaviorListener();
                if ((listener == null || !listener.onMessageClick(getActivity(), view, message))
                        && message.getContent() instanceof VoiceMessage) {
                    play(((VoiceMessage) message.getContent()).getUri());
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(root.getContext());
        InputProvider.MainInputProvider secondary = RongContext.getInstance().getSecondaryInputProvider();
        if (secondary != null) {
            secondary.onAttached(this);
            bar.addView(secondary.onCreateView(bar));
        }
        InputProvider.MainInputProvider primary = RongContext.getInstance().getPrimaryInputProvider();
        primary.onAttached(this);
        bar.addView(primary.onCreateView(bar), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);

        LinearLayout plugins = new LinearLayout(root.getContext());
        for (final InputProvider.ExtendProvider provider : RongIM.getInstance().getInputExtensionProviders(conversationType)) {
            provider.onAttached(this);
            Button button = new Button(root.getContext());
            button.setText(provider.obtainPluginTitle(root.getContext()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provider.onPluginClick(v);
                }
            });
            plugins.addView(button);
        }
        root.addView(plugins);

        RongIM.getInstance().getRongIMClient().openConversation(conversationType, targetId);
        refresh();
    }

    private void refresh() {
        messages.clear();
        messages.addAll(RongIM.getInstance().getRongIMClient().getMessages(conversationType, targetId));
        adapter.clear();
        for (Message message : messages) {
            UserInfo sender = RongIM.getInstance().getUserInfo(message.getSenderUserId());
            // Each message is shown as one plain text line: the sender's name, or their id when
            // the user lookup gives null, then the content's toString. The IM kit instead draws
            // each message with the template registered for its content type.
            adapter.add((sender == null ? message.getSenderUserId() : sender.getName()) + ": " + message.getContent());
        }
    }

    private void play(Uri uri) {
        MediaPlayer player = MediaPlayer.create(getActivity(), uri);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIM.getInstance().addObserver(refresher);
        refresher.run();
    }

    @Override
    public void onPause() {
        RongIM.getInstance().removeObserver(refresher);
        super.onPause();
    }

    /** Starts an activity for a provider, which gets its result. */
    public void startActivityForResult(InputProvider provider, Intent intent, int requestCode) {
        resultProvider = provider;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultProvider != null) {
            resultProvider.onActivityResult(requestCode, resultCode, data);
        }
    }
}
