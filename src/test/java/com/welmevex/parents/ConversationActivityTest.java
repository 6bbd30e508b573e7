/*
 * Tests the chat screen with the IM client. Each test signs in another party with user(), which
 * collects the messages that party receives in a list, and then waits on that list's size.
 * chatWith opens a friend's chat from the contacts tab of the main screen. The tests cover a
 * private text and the friend info link, a class group chat where typing "@" opens AtActivity to
 * mention a member, AtActivity fetching the members when started directly, and the picture, photo
 * and location plugins.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welmevex.fragments.ContactFragment;
import com.welmevex.im.ImCase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

/** On a tall screen, which shows every row. */
@Config(qualifiers = "h1200dp")
public class ConversationActivityTest extends ImCase {

    /** The chat with a friend, opened by tapping the name in the contacts tab. */
    private ConversationActivity chatWith(String name) throws Exception {
        // Opens the main screen logged in and takes its contacts tab; tapping the name starts the
        // chat.
        ContactFragment contacts = contacts(openMain("mama01", "sun123"));
        clickText(contacts.getView(), name);
        return followChat();
    }

    @Test
    public void aPrivateChatSendsTextToTheFriendAndShowsTheFriendsInfo() throws Exception {
        List<Message> inbox = new ArrayList<>();
        // Messages delivered to P_4, the friend 刘丽, collect in inbox.
        user("P_4", inbox);
        ConversationActivity chat = chatWith("刘丽");
        assertEquals("刘丽", text(chat, R.id.tv_title));
        assertEquals(app.getString(R.string.chat), text(chat, R.id.tv_title2));

        find(chat.getWindow().getDecorView(), EditText.class).setText("晚上好");
        clickText(chat.getWindow().getDecorView(), "发送");
        waitFor(() -> inbox.size() == 1);
        // The message comes from P_1, the logged-in parent.
        assertEquals("P_1", inbox.get(0).getSenderUserId());
        assertEquals("晚上好", ((TextMessage) inbox.get(0).getContent()).getContent());

        chat.findViewById(R.id.btn_see).performClick();
        Intent next = nextStarted();
        assertEquals(FriendInfoActivity_.class.getName(), next.getComponent().getClassName());
        // The info screen opens for friend 4 with fType 1 and the send button hidden, as it is
        // reached from a chat.
        assertEquals(4, next.getIntExtra("fid", 0));
        assertEquals(1, next.getIntExtra("fType", 0));
        assertTrue(next.getBooleanExtra("hideSend", false));
    }

    @Test
    public void inAClassGroupChatAnAtPicksAMemberToMention() throws Exception {
        List<Message> inbox = new ArrayList<>();
        RongIMClient member = user("P_2", inbox);
        // The member opens the class group conversation so it receives what is sent there.
        member.openConversation(Conversation.ConversationType.GROUP, "C_111");
        ContactFragment contacts = contacts(openMain("mama01", "sun123"));
        // The contacts list's first row is itself a list of classes, from which 小一班 is picked.
        clickRow((ListView) ((ListView) contacts.getView().findViewById(R.id.lv)).getChildAt(0), "小一班");
        final ClassActivity classScreen = follow(ClassActivity_.class);
        // Waits until the class list holds more than the teachers row before opening the group
        // chat.
        waitFor(() -> classScreen.listView.getCount() > 1);
        classScreen.findViewById(R.id.tv_right).performClick();
        ConversationActivity chat = followChat();
        assertEquals("小一班", text(chat, R.id.tv_title));
        assertEquals(app.getString(R.string.group_chat), text(chat, R.id.tv_title2));
        // The group chat hides the user info icon that a private chat shows.
        assertEquals(View.GONE, chat.findViewById(R.id.img_user_info).getVisibility());

        EditText box = find(chat.getWindow().getDecorView(), EditText.class);
        // Typing "@" alone opens the member picker.
        box.setText("@");
        AtActivity at = follow(AtActivity_.class);
        final ListView members = (ListView) at.findViewById(R.id.lv);
        waitFor(() -> rows(members).size() == 4);
        String shown = rows(members).toString();
        // Members are sorted under their initials L, W and Z; the two 张 entries may come in either
        // order.
        assertTrue(shown, shown.startsWith("[L|刘丽|, W|王老师|, Z|张") && shown.contains("张丽") && shown.contains("张伟"));
        clickRow(members, "张伟");

        waitFor(() -> inbox.size() == 1);
        assertEquals("C_111", inbox.get(0).getTargetId());
        // Picking a member sends "@张伟" to the group and empties the input box.
        assertEquals("@张伟", ((TextMessage) inbox.get(0).getContent()).getContent());
        assertEquals("", box.getText().toString());
    }

    @Test
    public void withoutTheClassScreensListThePickerFetchesEveryMember() throws Exception {
        logIn("mama01", "sun123");
        // The class ID is passed as the string "111", with no class screen list to take members
        // from.
        AtActivity at = start(AtActivity_.intent(app).extra("classId", "111").get());
        final ListView members = (ListView) at.findViewById(R.id.lv);
        waitFor(() -> rows(members).size() >= 3);
        // Waits for at least three rows, then settles so any later rows are in before the list is
        // read.
        settle();
        String shown = rows(members).toString();
        assertTrue(shown, shown.startsWith("[L|刘丽|, W|王老师|, Z|张") && shown.contains("张丽") && shown.contains("张伟"));
    }

    @Test
    public void thePluginsSendAPictureAPhotoTakenOnceAndThePlace() throws Exception {
        List<Message> inbox = new ArrayList<>();
        user("T_1", inbox);
        // The camera permission is granted so the photo plugin can open its camera screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        View contacts = contacts(openMain("mama01", "sun123")).getView();
        clickText(contacts, "刘丽");
        // Another chat is opened and closed first, so the photo check below runs in a second chat.
        close(followChat());
        clickText(contacts, "王老师");
        ConversationActivity chat = followChat();
        View screen = chat.getWindow().getDecorView();
        ShadowActivity shadow = shadowOf(chat);

        clickText(screen, "图片");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns a picked file, which becomes the image message checked first below.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        waitFor(() -> inbox.size() == 1);

        clickText(screen, "拍照");
        settle();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals("io.rong.imkit.widget.provider.TakingPicturesActivity", camera.intent.getComponent().getClassName());
        // Drains every further started-for-result intent; none may name a component, so the camera
        // screen starts only once.
        for (ShadowActivity.IntentForResult other; (other = shadow.getNextStartedActivityForResult()) != null; ) {
            assertNull("a second camera", other.intent.getComponent());
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.jpg")));
        waitFor(() -> inbox.size() == 2);

        clickText(screen, "位置");
        // The location plugin sends without a result step, at latitude 39.9 and longitude 116.4.
        waitFor(() -> inbox.size() == 3);

        assertEquals(Uri.parse("file:///sdcard/a.jpg"), ((ImageMessage) inbox.get(0).getContent()).getLocalUri());
        assertEquals(Uri.parse("file:///sdcard/b.jpg"), ((ImageMessage) inbox.get(1).getContent()).getLocalUri());
        LocationMessage place = (LocationMessage) inbox.get(2).getContent();
        assertEquals(39.9, place.getLat(), 1e-6);
        assertEquals(116.4, place.getLng(), 1e-6);
    }
}
