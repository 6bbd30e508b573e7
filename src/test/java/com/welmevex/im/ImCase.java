package com.welmevex.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.fragments.ContactFragment;
import com.welmevex.parents.ConversationActivity;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;
import com.welmevex.service.ParentService_;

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
 * The chat jobs: the main screen with its IM connection, chat screens found through the manifest,
 * and other users of the IM server stand-in.
 */
public abstract class ImCase extends AppCase {

    private final List<ActivityController<? extends ConversationActivity>> chats = new ArrayList<>();
    private final List<RongIMClient> users = new ArrayList<>();

    /** Logs in, opens the main screen and runs the service it starts, which connects to IM. */
    protected MainActivity openMain(String user, String password) throws Exception {
        logIn(user, password);
        MainActivity main = start(MainActivity_.class);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ParentService_.class, service).create().startCommand(0, 1);
        waitFor(() -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        return main;
    }

    /** The contacts tab, tapped on the main screen, once it lists the friends. */
    protected static ContactFragment contacts(MainActivity main) throws Exception {
        main.findViewById(R.id.contact_layout).performClick();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactFragment) {
                final ListView list = (ListView) fragment.getView().findViewById(R.id.lv);
                waitFor(() -> list.getCount() > list.getHeaderViewsCount());
                return (ContactFragment) fragment;
            }
        }
        throw new AssertionError("no contacts tab");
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

    /** The first view of the type in the tree: a chat screen's text box or message list. */
    protected static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Takes what earlier tests left for the user, so that its unread messages are the test's own. */
    protected void readAll(String imId) throws Exception {
        RongIMClient client = user(imId, new ArrayList<Message>());
        for (Conversation conversation : client.getConversationList()) {
            client.clearMessagesUnreadStatus(conversation.getConversationType(), conversation.getTargetId());
        }
        client.disconnect();
    }

    /** What each row of the list shows, its texts joined by spaces. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The row of the list that shows the text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** Taps the row of the list that shows the text. */
    protected static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
