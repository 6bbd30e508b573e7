package com.welmevex.im;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.welmevex.AppCase;
import com.welmevex.fragments.ContactFragment;
import com.welmevex.parents.ConversationActivity;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * For the chat tests: the main screen with its IM connection, chat screens found through the
 * manifest, and other users of the IM server stand-in.
 */
public abstract class ImCase extends AppCase {

    private final List<ActivityController<? extends ConversationActivity>> chats = new ArrayList<>();
    private final List<RongIMClient> users = new ArrayList<>();

    /** Logs in, opens the main screen and runs the service it starts, which connects to IM. */
    @Override
    protected MainActivity_ openMain(String user, String password) throws Exception {
        MainActivity_ main = super.openMain(user, password);
        runStartedService();
        waitFor(() -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        return main;
    }

    /** The contacts tab, tapped on the main screen, once it lists the friends. */
    protected static ContactFragment contacts(MainActivity main) throws Exception {
        ContactFragment contacts = tab(main, R.id.contact_layout, ContactFragment.class);
        final ListView list = (ListView) contacts.getView().findViewById(R.id.lv);
        waitFor(() -> list.getCount() > list.getHeaderViewsCount());
        return contacts;
    }

    /** The contacts tab of the user's main screen, opened without running the IM service. */
    protected ContactFragment contacts(String user, String password) throws Exception {
        return contacts(super.openMain(user, password));
    }

    /** The chat screen the app asked for with a rong: Uri, as the manifest's filter finds it. */
    protected ConversationActivity followChat() throws Exception {
        Intent next = awaitStarted();
        ResolveInfo found = app.getPackageManager().resolveActivity(next, 0);
        if (found == null) {
            throw new AssertionError("no screen takes " + next);
        }
        ActivityController<? extends ConversationActivity> chat = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(ConversationActivity.class),
                new Intent(next).setClassName(app, found.activityInfo.name)).setup();
        chats.add(chat);
        settle();
        return chat.get();
    }

    /** Leaves a chat screen by its back button, and the system then ends it. */
    protected void close(ConversationActivity chat) {
        chat.findViewById(R.id.img_back).performClick();
        for (ActivityController<? extends ConversationActivity> opened : chats) {
            if (opened.get() == chat && chat.isFinishing()) {
                opened.pause().stop().destroy();
            }
        }
    }

    /** When the test is over, the system ends the chat screens still open; the other users go. */
    @After
    public void cleanUp() {
        for (ActivityController<? extends ConversationActivity> opened : chats) {
            if (!opened.get().isDestroyed()) {
                opened.pause().stop().destroy();
            }
        }
        for (RongIMClient user : users) {
            user.disconnect();
        }
    }

    /** Another user of the IM server, connected; what reaches it goes into the inbox. */
    protected RongIMClient user(String imId, final List<Message> inbox) throws Exception {
        final RongIMClient client = new RongIMClient();
        client.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                inbox.add(message);
                return true;
            }
        });
        client.connect("imtoken:" + imId, null);
        waitFor(() -> client.getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        inbox.clear();
        users.add(client);
        return client;
    }

    /** Takes what earlier tests left for the user, so that its unread messages are the test's own. */
    protected void readAll(String imId) throws Exception {
        RongIMClient client = user(imId, new ArrayList<Message>());
        for (Conversation conversation : client.getConversationList()) {
            client.clearMessagesUnreadStatus(conversation.getConversationType(), conversation.getTargetId());
        }
        client.disconnect();
    }
}
