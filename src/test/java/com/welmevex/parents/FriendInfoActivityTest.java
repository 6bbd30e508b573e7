/*
 * Checks the friend info screen, reached from the contacts list, from a friend search, and by
 * intent for an id the server does not know. Each test waits until the name label is filled or the
 * loading fragment is gone. It then checks which controls are shown and what each button starts.
 * The dial button is checked through Robolectric's permission shadows: a denial is fed back by
 * hand through onRequestPermissionsResult, and only once CALL_PHONE is granted does a tap start an
 * ACTION_CALL intent.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welmevex.im.ImCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FriendInfoActivityTest extends ImCase {

    /**
     * Returns the View visibility constant, such as View.GONE, of the view with that id.
     */
    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void aFriendsInfoLeadsToAChatACallAndTheirFeed() throws Exception {
        View contacts = contacts("baba02", "sun456").getView();
        line(contacts, "张丽").performLongClick();
        clickText(lastDialog(), app.getString(R.string.friend_info));
        // The long-press menu starts the info screen by intent; the test checks the intent's
        // component and then starts the screen itself.
        Intent next = awaitStarted();
        assertEquals(FriendInfoActivity_.class.getName(), next.getComponent().getClassName());
        final FriendInfoActivity info = start(next);
        waitFor(() -> "张丽".equals(text(info, R.id.tv_name)));
        assertEquals(app.getString(R.string.female), text(info, R.id.tv_sex));
        assertEquals("13912345678", text(info, R.id.tv_tel));
        assertEquals(View.GONE, shown(info, R.id.btn_add));
        assertEquals("[张小米|阳光幼儿园|, 张小豆|阳光幼儿园|]", rows((ListView) info.findViewById(R.id.lv)).toString());

        info.findViewById(R.id.btn_dial).performClick();
        nextStarted(); // the system's question, which the user answers no
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        // The request code and permissions come from the recorded request so the answer matches
        // it, and the single result is a denial.
        info.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_tel), lastToast());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        info.findViewById(R.id.btn_dial).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13912345678", call.getDataString());

        info.findViewById(R.id.btn_feed).performClick();
        Intent feed = nextStarted();
        assertEquals(UserFeedActivity_.class.getName(), feed.getComponent().getClassName());
        // getIntExtra falls back to 0 when an extra is absent, so reading 1 shows both extras were
        // set.
        assertEquals(1, feed.getIntExtra("userId", 0));
        assertEquals(1, feed.getIntExtra("fType", 0));

        info.findViewById(R.id.btn_send).performClick();
        assertEquals("张丽", text(followChat(), R.id.tv_title));
    }

    @Test
    public void someoneFoundWhoIsNoFriendYetCanBeAskedOnce() throws Exception {
        logIn("mama01", "sun123");
        AddFriendsActivity search = start(AddFriendsActivity_.class);
        ((EditText) search.findViewById(R.id.et_name)).setText("李秀英");
        search.findViewById(R.id.btn_search).performClick();
        final ListView found = (ListView) search.findViewById(R.id.lv);
        waitFor(() -> found.getChildCount() == 1);
        row(found, "李秀英").performClick();
        final FriendInfoActivity info = follow(FriendInfoActivity_.class);
        waitFor(() -> "李秀英".equals(text(info, R.id.tv_name)));
        // For someone who is not a friend yet, the phone row and the dial button are hidden and
        // only the add button is offered.
        assertEquals(View.GONE, shown(info, R.id.layout_tel));
        assertEquals(View.GONE, shown(info, R.id.btn_dial));
        assertEquals(View.VISIBLE, shown(info, R.id.btn_add));

        info.findViewById(R.id.btn_add).performClick();
        waitFor(() -> app.getString(R.string.add_friend_suc).equals(lastToast()));
        // A second tap on add is answered with the already-added toast rather than a new request.
        info.findViewById(R.id.btn_add).performClick();
        waitFor(() -> app.getString(R.string.has_add).equals(lastToast()));
    }

    @Test
    public void theInfoOfSomeoneTheServerNoLongerHasOffersNothingToDo() throws Exception {
        logIn("mama01", "sun123");
        final FriendInfoActivity info = start(FriendInfoActivity_.intent(app).fid(99).fType(1).get());
        // No data arrives to fill the name, so the test waits for the loading fragment to be
        // removed; tapping send must then start nothing.
        waitFor(() -> !info.loadingFragment.isAdded());
        assertEquals("", text(info, R.id.tv_name));
        info.findViewById(R.id.btn_send).performClick();
        settle();
        assertNull(nextStarted());
    }
}
