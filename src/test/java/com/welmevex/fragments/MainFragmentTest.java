/*
 * Checks the home tab for a logged-in parent: the header with the current child and school, the
 * advert banner, the child picker, which screen each grid cell starts, the recharge path to live
 * video, and the badge from a pushed message. Each test first gets the home fragment for an
 * account. mama01's picker lists two children and lili04 has one. Loads that finish later are
 * awaited with waitFor, which polls a condition. Screens started by a tap are checked through
 * nextStarted, which yields null when nothing was started.
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.welmevex.AppCase;
import com.welmevex.parents.ChargeActivity_;
import com.welmevex.parents.CourseActivity_;
import com.welmevex.parents.DishActivity_;
import com.welmevex.parents.EduActivity_;
import com.welmevex.parents.LeaveListActivity_;
import com.welmevex.parents.LiveActivity_;
import com.welmevex.parents.NotifyActivity_;
import com.welmevex.parents.PhotoActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.SchoolActivity_;
import com.welmevex.parents.SignActivity_;
import com.welmevex.parents.TrackActivity_;

import cn.bingoogolapple.badgeview.BGABadgeButton;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

public class MainFragmentTest extends AppCase {

    @Test
    public void theHeaderShowsTheChildAndTheBannersTheAdverts() throws Exception {
        final MainFragment home = home("mama01", "sun123");
        assertEquals("张小米", home.tvName.getText().toString());
        assertEquals("阳光幼儿园", home.tvSch.getText().toString());
        // The test waits for the indicator to turn visible before it reads all, because the
        // adverts arrive after the header is filled.
        waitFor(() -> home.indicator.getVisibility() == View.VISIBLE);
        assertEquals(3, home.all.size());
        // Each entry's text ends with its image file name, so checking the first and the third
        // entry fixes the order of all three.
        assertTrue(home.all.get(0).toString().endsWith("banner1.png"));
        assertTrue(home.all.get(2).toString().endsWith("banner3.png"));
    }

    @Test
    public void theChildPickerMakesAnotherChildTheCurrentOne() throws Exception {
        final MainFragment home = home("mama01", "sun123");
        home.getView().findViewById(R.id.tv_name).performClick();
        // Tapping the name opens a dialog whose ListView has one row per child, which is two for
        // mama01.
        assertEquals(2, find(lastDialog(), ListView.class).getAdapter().getCount());
        pickChild("张小豆");
        waitFor(() -> "张小豆".equals(home.tvName.getText().toString()));
        // The second row was picked, so the current child index becomes 1.
        assertEquals(1, app.getStuPos());
        // the class feed follows: it now shows the posts of 张小豆's class
        final GroupFragment feed = page(home.getActivity(), GroupFragment.class);
        // The feed is another page of the same activity. Its rows are joined and searched for a
        // word from 张小豆's class posts, which appears only after the feed reloads for the new
        // child.
        waitFor(() -> String.join("", rows(find(feed.getView(), ListView.class))).contains("运动鞋"));
    }

    @Test
    public void aParentWithOneChildHasNoneToPick() throws Exception {
        MainFragment home = home("lili04", "moon123");
        // With lili04's single child, the change button shows a toast instead of a picker.
        home.getView().findViewById(R.id.img_change).performClick();
        assertEquals(app.getString(R.string.only_one_baby), lastToast());
    }

    @Test
    public void theSchoolNameOpensTheSchoolsPage() throws Exception {
        MainFragment home = home("mama01", "sun123");
        home.getView().findViewById(R.id.title).performClick();
        SchoolActivity_ school = follow(SchoolActivity_.class);
        String url = shadowOf((WebView) school.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL is passed as the failure message so that a wrong address shows up in the report.
        assertTrue(url, url.endsWith("schools/1"));
    }

    @Test
    public void theGridOpensItsScreens() throws Exception {
        MainFragment home = home("mama01", "sun123");
        // cells and screens are parallel arrays: index i of one pairs with index i of the other,
        // so both must keep the same length and order.
        int[] cells = {R.id.loc, R.id.kaoqin, R.id.upload, R.id.leave, R.id.edu, R.id.noti, R.id.course, R.id.food};
        Class<?>[] screens = {TrackActivity_.class, SignActivity_.class, PhotoActivity_.class,
                LeaveListActivity_.class, EduActivity_.class, NotifyActivity_.class, CourseActivity_.class,
                DishActivity_.class};
        for (int i = 0; i < cells.length; i++) {
            tapCell(home, cells[i]);
            Intent next = nextStarted();
            // A null intent is compared as null, so a cell that starts nothing fails the assertion
            // instead of throwing a NullPointerException.
            assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void aChildWithoutVipDaysIsLedToRecharge() throws Exception {
        MainFragment home = home("mama01", "sun123");
        // The video cell is gated: the first child has no VIP days, so a dialog naming the child
        // with the need_charge text appears and no screen starts.
        tapCell(home, R.id.video);
        assertTrue(texts(lastDialog()).contains("张小米" + app.getString(R.string.need_charge)));
        assertNull(nextStarted());
        clickText(lastDialog(), app.getString(R.string.chong));
        Intent charge = nextStarted();
        assertEquals(ChargeActivity_.class.getName(), charge.getComponent().getClassName());
        // The charge screen gets stuPos 0, the index of the child without days. The -1 default
        // makes a missing extra fail.
        assertEquals(0, charge.getIntExtra("stuPos", -1));
    }

    @Test
    public void theDaysOfAPaidRechargeOpenLiveVideo() throws Exception {
        final MainFragment home = home("mama01", "sun123");
        tapCell(home, R.id.video);
        clickText(lastDialog(), app.getString(R.string.chong));
        final ChargeActivity_ charge = forResult(home.getActivity(), ChargeActivity_.class);
        charge.findViewById(R.id.layout_one).performClick();
        charge.findViewById(R.id.img_zfb).performClick();
        // The next PayTask is set to report a paid order, so the payment that follows succeeds
        // without a real payment.
        PayTask.setNextPaid(true);
        charge.findViewById(R.id.btn_charge).performClick();
        clickText(lastDialog(), app.getString(R.string.charge_fee));
        waitFor(() -> texts(lastDialog()).contains(app.getString(R.string.charge_suc)));
        clickText(lastDialog(), app.getString(R.string.done));
        // handBack returns the charge screen's result to the home activity. The first child's
        // record is then reloaded until it shows 30 VIP days.
        handBack(home.getActivity(), charge);
        waitFor(() -> children().get(0).getVipExpireDay() == 30);

        tapCell(home, R.id.video);
        // With days present, the same cell now starts the live screen directly.
        Intent live = nextStarted();
        assertEquals(LiveActivity_.class.getName(), live == null ? null : live.getComponent().getClassName());
    }

    @Test
    public void aPushedSignInIsBadgedAndOpensThatChildsAttendance() throws Exception {
        MainFragment home = home("mama01", "sun123");
        // The broadcast has the shape of a JPush "notification received" intent, with extra JSON
        // carrying key 6 and stuid 2 and a notification id of 5.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"key\":6,\"stuid\":2}")
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 5));
        // settle lets the receiver handle the broadcast before the badge is read.
        settle();
        // The badge is the img view inside the kaoqin cell, not the cell itself.
        BGABadgeButton badge = (BGABadgeButton) home.getView().findViewById(R.id.kaoqin).findViewById(R.id.img);
        assertTrue(badge.isShowBadge());
        tapCell(home, R.id.kaoqin);
        // The tap clears the badge as well as starting the screen.
        assertFalse(badge.isShowBadge());
        Intent sign = nextStarted();
        assertEquals(SignActivity_.class.getName(), sign.getComponent().getClassName());
        // The stuid from the push is passed on, so the attendance screen opens for child 2 rather
        // than for the current child.
        assertEquals(2, sign.getIntExtra("stuid", 0));
    }
}
