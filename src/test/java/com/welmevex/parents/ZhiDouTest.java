/*
 * Robolectric tests of ZhiDouActivity under fixed test accounts: each opens the screen, waits for
 * the header count, then checks the view pager's lists, index 0 for points and index 1 for the
 * selected child's red flowers, across tab switches, a child change and a removed relation.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;

public class ZhiDouTest extends ChildCase {

    /**
     * Gathers every ListView inside the view pager and returns the one at index; an index past the
     * lists found throws IndexOutOfBoundsException.
     */
    private static ListView page(ZhiDouActivity screen, int index) {
        ArrayList<View> lists = new ArrayList<>();
        find(screen.viewPager, ListView.class, lists);
        return (ListView) lists.get(index);
    }

    @Test
    public void pointsAndEachChildsRedFlowersAreCounted() throws Exception {
        logIn("mama01", "sun123");
        ZhiDouActivity zhi = start(ZhiDouActivity_.intent(app).get());
        // The count is loaded after the screen opens, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> "17".equals(zhi.tvNum.getText().toString()));
        ListView points = page(zhi, 0);
        assertEquals(3, points.getAdapter().getCount());
        assertEquals("每日登录", text(row(points, 0), R.id.tv_info));
        assertEquals("+2", text(row(points, 0), R.id.tv_num));
        tap(zhi, R.id.rl_rule);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        tap(zhi, R.id.rl_red_flower);
        waitFor(() -> "3".equals(zhi.tvNum.getText().toString()));
        assertEquals("张小米" + app.getString(R.string.flower), zhi.tvName.getText().toString());
        ListView flowers = page(zhi, 1);
        assertEquals(3, flowers.getAdapter().getCount());
        assertEquals("主动帮助同学", text(row(flowers, 0), R.id.tv_info));

        tap(zhi, R.id.rl_change);
        pickChild("张小豆");
        waitFor(() -> "1".equals(zhi.tvNum.getText().toString()));
        assertEquals("张小豆" + app.getString(R.string.flower), zhi.tvName.getText().toString());
        // flowers was fetched before the child change, so this checks that the same list's adapter
        // was refilled with the new child's single row.
        assertEquals(1, flowers.getAdapter().getCount());
        assertEquals("勇敢表达", text(row(flowers, 0), R.id.tv_info));
    }

    @Test
    public void redFlowersAskedForBeforeGoingBackToPointsStillCome() throws Exception {
        logIn("mama01", "sun123");
        ZhiDouActivity zhi = start(ZhiDouActivity_.intent(app).get());
        tap(zhi, R.id.rl_red_flower);
        tap(zhi, R.id.rl_zhi_dou);
        // Points are asked for again before the red-flower reply is handled; after settling, that
        // reply must still have filled the second list with 3 rows.
        settle();
        assertEquals(3, page(zhi, 1).getAdapter().getCount());
        waitFor(() -> "17".equals(zhi.tvNum.getText().toString()));
    }

    @Test
    public void aChildNoLongerInTheirCareHasNoRedFlowers() throws Exception {
        logIn("baba02", "sun456");
        // The relation is removed on the backend before the screen opens, so the red-flower tab
        // must show a count of 0 and an empty list.
        backend("Parent/DelRelation?RowSign=ybnmzxqrwtkjhgfd");
        ZhiDouActivity zhi = start(ZhiDouActivity_.intent(app).get());
        tap(zhi, R.id.rl_red_flower);
        settle();
        assertEquals("0", zhi.tvNum.getText().toString());
        assertEquals(0, page(zhi, 1).getAdapter().getCount());
    }
}
