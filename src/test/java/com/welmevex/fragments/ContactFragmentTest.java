/*
 * Drives the contacts tab as the logged-in parent and checks it against the backend. It covers the
 * friend list grouped by initial letter below the class groups, the side bar's letter jump, and a
 * class group opening ClassActivity_ with its id and name. It also covers a failed refresh that
 * can be pulled again, and a friend deleted from both the list and the server. The tall-screen
 * qualifier keeps every row laid out, so the tests can read the list's child views.
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.squareup.okhttp.Interceptor;
import com.welmevex.im.ImCase;
import com.welmevex.parents.ClassActivity_;
import com.welmevex.parents.R;
import com.welmevex.views.SideBar;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.SortModel;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** On a tall screen, which shows every row. */
@Config(qualifiers = "h1200dp")
public class ContactFragmentTest extends ImCase {

    /**
     * Presses the side bar at the vertical middle of a letter's band, treating the bar as 27 equal
     * bands for A to Z and then #.
     */
    private static void touch(SideBar bar, String letter) {
        int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter);
        // For "Z", index 25, on a bar 540 px high: y = 540 × 25.5 / 27 = 510. A letter missing
        // from the string gives index -1, which puts y above the bar's top.
        float y = bar.getHeight() * (index + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with no up, and the caller reads the list's selection right
        // after it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    /** The friends the backend holds for the logged-in parent, as it answers the app. */
    private static String friendsOnServer() throws Exception {
        // Reads the parent held in CommonUtils, so it is called only after a test has logged in
        // through contacts().
        return backend("RongIM/GetFriendList?UserType=1&UserId=" + CommonUtils.parent.getID());
    }

    @Test
    public void theTabListsFriendsByLetterUnderTheClassGroups() throws Exception {
        ContactFragment contacts = contacts("mama01", "sun123");
        final ListView list = (ListView) contacts.getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 3);
        String classes = texts(list.getChildAt(0));
        assertTrue(classes, classes.contains("小一班") && classes.contains("中一班"));
        assertEquals(Arrays.asList("L|刘丽|", "W|王老师|", "Z|张伟|"), rows(list));

        touch((SideBar) contacts.getView().findViewById(R.id.sidebar), "Z");
        // The press on "Z" must move the list's selection onto the one friend filed under that
        // letter.
        assertEquals("张伟", ((SortModel) list.getItemAtPosition(list.getSelectedItemPosition())).getFriend().getFriendName());

        // Tapping the second class group must start the class screen and pass its group id (121)
        // and name as extras.
        clickRow((ListView) list.getChildAt(0), "中一班");
        Intent next = nextStarted();
        assertEquals(ClassActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(121, next.getIntExtra("gId", 0));
        assertEquals("中一班", next.getStringExtra("gName"));
    }

    @Test
    public void aRefreshThatFailsCanBePulledAgain() throws Exception {
        ContactFragment contacts = contacts("mama01", "sun123");
        View layout = contacts.getView().findViewById(R.id.refresh_layout);
        final int[] asked = new int[1];
        // Fails only friend-list requests and counts each attempt, so both pulls can be told
        // apart; every other request goes through.
        Interceptor offline = chain -> {
            if (chain.request().urlString().contains("GetFriendList")) {
                asked[0]++;
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        };
        // The client comes from the OkHttpUtils singleton, so the interceptor is removed in
        // finally to keep later tests online.
        List<Interceptor> interceptors = OkHttpUtils.getInstance().getOkHttpClient().interceptors();
        interceptors.add(offline);
        try {
            pull(layout, true);
            waitFor(() -> app.getString(R.string.no_net).equals(lastToast()));
            settle();
            pull(layout, true);
            // A count of 2 shows that the second pull reached the network again after the first
            // ended in the no-network toast.
            waitFor(() -> asked[0] == 2);
        } finally {
            interceptors.remove(offline);
        }
    }

    @Test
    public void aFriendDeletedLeavesTheListAndTheServer() throws Exception {
        ContactFragment contacts = contacts("mama01", "sun123");
        final ListView list = (ListView) contacts.getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 3);
        // The long click opens a dialog with the delete choice, then a second dialog asks for
        // confirmation.
        line(list, "张伟").performLongClick();
        clickText(lastDialog(), app.getString(R.string.del_friend));
        settle();
        clickText(lastDialog(), app.getString(R.string.confirm));

        waitFor(() -> app.getString(R.string.op_suc).equals(lastToast()));
        settle();
        assertEquals(Arrays.asList("L|刘丽|", "W|王老师|"), rows(list));
        // The server's list must lose only the deleted friend while keeping the others.
        assertFalse(friendsOnServer().contains("张伟"));
        assertTrue(friendsOnServer().contains("刘丽"));
    }
}
