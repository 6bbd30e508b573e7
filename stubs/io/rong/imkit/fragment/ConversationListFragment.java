// Stand-in for the IM kit's conversation list: the user's conversations, latest first, each with
// its name (from the app's user or group provider), unread count and latest message. A tap opens
// the chat. setUri(rong://<package>/conversationlist?private=false&group=false..) limits it to the
// types named in the query (the values say whether a type is gathered into one row; this list
// never gathers); with no Uri it shows every type.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment {

    private List<Conversation.ConversationType> types;
    private ArrayAdapter<String> adapter;
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final List<String> titles = new ArrayList<String>();

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void setUri(Uri uri) {
        types = new ArrayList<Conversation.ConversationType>();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            // Only the presence of a type's parameter counts here. A type given as "true" still
            // gets one row per conversation, whereas in the IM kit "true" gathers all of that
            // type's conversations into a single row.
            if (uri.getQueryParameter(type.getName()) != null) {
                types.add(type);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = conversations.get(position);
                RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                        conversation.getTargetId(), titles.get(position));
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIM.getInstance().addObserver(refresher);
        refresh();
    }

    @Override
    public void onPause() {
        RongIM.getInstance().removeObserver(refresher);
        super.onPause();
    }

    private void refresh() {
        conversations.clear();
        for (Conversation conversation : RongIM.getInstance().getRongIMClient().getConversationList()) {
            if (types == null || types.contains(conversation.getConversationType())) {
                conversations.add(conversation);
            }
        }
        titles.clear();
        adapter.clear();
        for (Conversation conversation : conversations) {
            String title = conversation.getTargetId();
            if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
                Group group = RongIM.getInstance().getGroupInfo(conversation.getTargetId());
                if (group != null) {
                    title = group.getName();
                }
            } else {
                UserInfo user = RongIM.getInstance().getUserInfo(conversation.getTargetId());
                if (user != null) {
                    title = user.getName();
                }
            }
            titles.add(title);
            String line = conversation.getUnreadMessageCount() > 0 ? title + " (" + conversation.getUnreadMessageCount() + ")" : title;
            if (conversation.getLatestMessage() != null) {
                line += "\n" + conversation.getLatestMessage().getContent();
            }
            adapter.add(line);
        }
    }
}
