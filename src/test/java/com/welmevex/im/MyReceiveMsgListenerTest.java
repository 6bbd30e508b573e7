/*
 * Checks how incoming IM messages reach a parent logged in as mama01: a posted notification, the
 * badge on the messages tab, the row in the conversation list, and the chat screen, where
 * locations and pictures open their own screens. Other users are separate RongIMClient connections
 * made through user(), and they send private messages to P_1. Notifications are looked up by id
 * 69. A sender among the contacts is named in the notification, while a stranger gives the generic
 * new_msg title.
 */
package com.welmevex.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.welmevex.parents.ConversationActivity;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

/** On a tall screen, which shows every row. */
@Config(qualifiers = "h1200dp")
public class MyReceiveMsgListenerTest extends ImCase {

    private static void send(RongIMClient from, String to, MessageContent content) {
        // The send callback is null, so delivery is observed only through what the app shows.
        from.sendMessage(Message.obtain(to, Conversation.ConversationType.PRIVATE, content), null);
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This returns null until a notification with this id exists, which is why tests poll it
        // with waitFor.
        return shadowOf(manager).getNotification(69);
    }

    /** The list of the messages tab, tapped on the main screen. */
    private static ListView messagesTab(MainActivity main) throws Exception {
        return find(tab(main, R.id.message_layout, ConversationListFragment.class).getView(), ListView.class);
    }

    @Test
    public void aMessageFromAFriendIsNotifiedCountedAndListed() throws Exception {
        // readAll clears unread messages left by earlier tests, so the badge and the row count
        // exactly one message.
        readAll("P_1");
        RongIMClient friend = user("P_4", new ArrayList<Message>());
        MainActivity main = openMain("mama01", "sun123");
        // The test waits for the contact list so that the sender's name is known when the message
        // arrives.
        contacts(main);
        send(friend, "P_1", TextMessage.obtain("明天见"));

        waitFor(() -> posted() != null);
        assertEquals("刘丽", shadowOf(posted()).getContentTitle().toString());
        assertEquals("明天见", shadowOf(posted()).getContentText().toString());
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification returns to the main screen with tabpos 1.
        assertEquals(1, tap.getIntExtra("tabpos", 0));

        final BGABadgeImageView badge = (BGABadgeImageView) main.findViewById(R.id.msg);
        waitFor(badge::isShowBadge);
        assertEquals("1", badge.getBadgeViewHelper().getBadgeText());

        final ListView chats = messagesTab(main);
        waitFor(() -> !rows(chats).isEmpty());
        // The row holds the name, the unread count in brackets, a line break and the last message.
        assertEquals("刘丽 (1)\n明天见|", rows(chats).get(0));
        clickRow(chats, "刘丽");
        ConversationActivity chat = followChat();
        assertEquals(app.getString(R.string.chat), text(chat, R.id.tv_title2));
        // Opening the chat reads the message, so the badge goes away.
        waitFor(() -> !badge.isShowBadge());
    }

    @Test
    public void aPlaceOrAPictureTappedInTheChatOpensOnTheMapOrWhole() throws Exception {
        RongIMClient friend = user("P_4", new ArrayList<Message>());
        // The chat is opened before the friend sends anything, so both messages arrive in the open
        // conversation.
        clickText(contacts(openMain("mama01", "sun123")).getView(), "刘丽");
        ConversationActivity chat = followChat();
        send(friend, "P_1", LocationMessage.obtain(30.25, 120.17, "西湖", null));
        send(friend, "P_1", ImageMessage.obtain(Uri.parse("file:///sdcard/c.jpg")));
        final ListView messages = find(chat.getWindow().getDecorView(), ListView.class);
        // The picture was sent second, so once its row shows, the location row is in place too.
        waitFor(() -> rows(messages).toString().contains("[图片]"));

        clickRow(messages, "西湖");
        TrackActivity2 map = follow(TrackActivity2_.class);
        // The map screen gets the exact coordinates that were sent, compared within 1e-9.
        assertEquals(30.25, map.latLng.latitude, 1e-9);
        assertEquals(120.17, map.latLng.longitude, 1e-9);

        clickRow(messages, "[图片]");
        PhotoActivity photo = follow(PhotoActivity_.class);
        // The photo screen holds the message itself, so the local Uri of its image content must
        // equal the one that was sent.
        assertEquals(Uri.parse("file:///sdcard/c.jpg"),
                ((ImageMessage) photo.message.getContent()).getLocalUri());
    }

    @Test
    public void aStrangersPictureIsANewMessageAndOnTheMessagesTabNothingIsNotified() throws Exception {
        RongIMClient stranger = user("P_5", new ArrayList<Message>());
        MainActivity main = openMain("mama01", "sun123");
        // The home tab is shown, so the picture arrives while the messages tab is not visible.
        main.findViewById(R.id.home_layout).performClick();
        send(stranger, "P_1", ImageMessage.obtain(Uri.parse("file:///sdcard/d.jpg")));
        waitFor(() -> posted() != null);
        // P_5 is not among the contacts, so the notification has the generic new_msg title, and a
        // picture gets the pic_msg text instead of its content.
        assertEquals(app.getString(R.string.new_msg), shadowOf(posted()).getContentTitle().toString());
        assertEquals(app.getString(R.string.pic_msg), shadowOf(posted()).getContentText().toString());

        final ListView chats = messagesTab(main);
        send(stranger, "P_1", TextMessage.obtain("在吗"));
        waitFor(() -> rows(chats).toString().contains("在吗"));
        // The text sent while the messages tab is shown appears in the list, but the notification
        // still carries the picture's text, so no new notification was posted.
        assertEquals(app.getString(R.string.pic_msg), shadowOf(posted()).getContentText().toString());
    }
}
