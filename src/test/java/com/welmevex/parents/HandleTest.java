/*
 * Checks the friend request screen, which has two lists. listView holds requests made to the
 * logged-in user (pos 0) and listView2 holds the user's own requests (pos 1). requests() starts
 * the screen on one tab and waits for that tab's adapter. The tests answer requests with row
 * buttons, then check the list, the local ImFriend table and the backend's friend list. Some tests
 * first set up requests by logging in as other users and calling the backend directly.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.ImFriend;

import org.junit.Test;
import org.xutils.DbUtils;

public class HandleTest extends ChildCase {

    /** The screen as the Me tab's friend requests entry starts it, on the tab the badge names. */
    private HandleActivity requests(int pos) throws Exception {
        HandleActivity screen = start(HandleActivity_.intent(app).extra("pos", pos).get());
        // Only the list of the opened tab is waited on; the other list may still be empty.
        ListView list = pos == 0 ? screen.listView : screen.listView2;
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    @Test
    public void requestsToMeAreAcceptedOrRefused() throws Exception {
        logIn("mama01", "sun123");
        HandleActivity handle = requests(0);
        ListView list = handle.listView;
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("陈晨", text(row(list, 0), R.id.tv_name));
        assertEquals("李秀英", text(row(list, 1), R.id.tv_name));

        row(list, 0).findViewById(R.id.btn_see).performClick();
        Intent see = nextStarted();
        assertEquals(FriendInfoActivity_.class.getName(), see.getComponent().getClassName());
        assertEquals(5, see.getIntExtra("fid", 0));
        assertEquals(1, see.getIntExtra("fType", 0));

        // The second row's view is kept before agreeing, because removing the first row shifts
        // positions and row(list, 1) would then be out of range.
        View refused = row(list, 1);
        row(list, 0).findViewById(R.id.btn_agree).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(app.getString(R.string.op_suc), lastToast());
        refused.findViewById(R.id.btn_refuse).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);

        // The agreed friend, id 5 as the info intent showed, is stored locally under "P_5"; the
        // refused id 3 is not stored.
        assertNotNull(DbUtils.getDb(app).findById(ImFriend.class, "P_5"));
        assertNull(DbUtils.getDb(app).findById(ImFriend.class, "P_3"));
        String friends = backend("RongIM/GetFriendList");
        assertTrue(friends, friends.contains("陈晨"));
        assertFalse(friends, friends.contains("李秀英"));
    }

    @Test
    public void aLapsedLoginIsRenewedAndTheRequestsStillCome() throws Exception {
        logIn("mama01", "sun123");
        // With the stored token replaced by one the backend rejects, the screen must renew the
        // login and still list both requests.
        CommonUtils.getParent(app).setToken("lapsed");
        HandleActivity handle = requests(0);
        assertEquals(2, handle.listView.getAdapter().getCount());
    }

    @Test
    public void aRequestAnsweredElsewhereIsDroppedAsDone() throws Exception {
        logIn("mama01", "sun123");
        HandleActivity handle = requests(0);
        ListView list = handle.listView;
        // The first request is refused on the backend before the tap. Agreeing on screen then gets
        // the already-handled toast, and the row is dropped without adding the friend.
        backend("RongIM/HandleFriendApply?ID=1&Status=2");
        row(list, 0).findViewById(R.id.btn_agree).performClick();
        waitFor(() -> app.getString(R.string.op_did).equals(lastToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(backend("RongIM/GetFriendList").contains("陈晨"));
    }

    @Test
    public void myRequestsShowTheirAnswers() throws Exception {
        logIn("mama01", "sun123");
        // The first user sends a request and the other user refuses it. The first user then logs
        // back in, so the refusal appears among that user's own requests.
        backend("RongIM/AddFriend?FriendType=1&FriendId=3");
        logIn("nainai03", "sun789");
        backend("RongIM/HandleFriendApply?ID=5&Status=2");
        logIn("mama01", "sun123");
        HandleActivity handle = requests(1);
        ListView mine = handle.listView2;
        assertEquals(2, mine.getAdapter().getCount());
        assertEquals("李老师", text(row(mine, 0), R.id.tv_truename));
        assertEquals(app.getString(R.string.have_shen), text(row(mine, 0), R.id.tv_result));
        assertEquals("李秀英", text(row(mine, 1), R.id.tv_truename));
        assertEquals(app.getString(R.string.have_ju), text(row(mine, 1), R.id.tv_result));
    }
}
