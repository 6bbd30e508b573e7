package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welmevex.im.ImCase;
import com.welmevex.parents.ClassActivity_;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;
import com.welmevex.views.SideBar;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.vo.SortModel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** On a tall screen, which shows every row. */
@Config(qualifiers = "h1200dp")
public class ContactFragmentTest extends ImCase {

    /** The contacts tab of the user's main screen. */
    private ContactFragment contacts(String user, String password) throws Exception {
        logIn(user, password);
        return contacts((MainActivity) start(MainActivity_.class));
    }

    private static void touch(SideBar bar, String letter) {
        int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter);
        float y = bar.getHeight() * (index + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    /** The friends the backend holds for the logged-in parent, as it answers the app. */
    private static String friendsOnServer() throws Exception {
        URL url = new URL(Constants.FRIEND_URL + "?UserType=1&UserId=" + CommonUtils.parent.getID()
                + "&Token=" + URLEncoder.encode(CommonUtils.parent.getToken(), "UTF-8"));
        try (Scanner body = new Scanner(url.openStream(), "UTF-8")) {
            return body.useDelimiter("\\A").next();
        }
    }

    @Test
    public void theTabListsFriendsByLetterUnderTheClassGroups() throws Exception {
        ContactFragment contacts = contacts("mama01", "sun123");
        final ListView list = (ListView) contacts.getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 4);
        List<String> rows = rows(list);
        assertTrue(rows.get(0), rows.get(0).contains("小一班") && rows.get(0).contains("中一班"));
        assertEquals(Arrays.asList("L 刘丽", "W 王老师", "Z 张伟"), rows.subList(1, 4));

        touch((SideBar) contacts.getView().findViewById(R.id.sidebar), "Z");
        assertEquals("张伟", ((SortModel) list.getItemAtPosition(list.getSelectedItemPosition())).getFriend().getFriendName());

        clickRow((ListView) list.getChildAt(0), "中一班");
        Intent next = nextStarted();
        assertEquals(ClassActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(121, next.getIntExtra("gId", 0));
        assertEquals("中一班", next.getStringExtra("gName"));
    }

    @Test
    public void aFriendDeletedLeavesTheListAndTheServer() throws Exception {
        ContactFragment contacts = contacts("mama01", "sun123");
        final ListView list = (ListView) contacts.getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 4);
        ArrayList<View> name = new ArrayList<>();
        list.findViewsWithText(name, "张伟", View.FIND_VIEWS_WITH_TEXT);
        name.get(0).performLongClick();
        clickText(lastDialog(), app.getString(R.string.del_friend));
        settle();
        clickText(lastDialog(), app.getString(R.string.confirm));

        waitFor(() -> app.getString(R.string.op_suc).equals(lastToast()));
        settle();
        assertEquals(Arrays.asList("L 刘丽", "W 王老师"), rows(list).subList(1, rows(list).size()));
        assertFalse(friendsOnServer().contains("张伟"));
        assertTrue(friendsOnServer().contains("刘丽"));
    }
}
