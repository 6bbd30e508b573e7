/*
 * Checks the Me tab of the main screen. It covers the tab following the child picked on the home
 * tab together with that child's VIP days, the screen each entry starts, the child picker of the
 * points screen, and renewal of a rejected login token. The helpers build on each other: meTab
 * opens the main screen and keeps it in main, meTabWithAVipChild first buys days for a child, and
 * pointsPicker opens the points screen from the Me tab and taps its picker. The current child
 * index is also kept in the shared preferences file "stuPos" under the key "stuPos".
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.parents.AddBabyActivity_;
import com.welmevex.parents.BabyActivity_;
import com.welmevex.parents.CardNumActivity_;
import com.welmevex.parents.ChargeActivity_;
import com.welmevex.parents.ExamineActivity_;
import com.welmevex.parents.HandleActivity_;
import com.welmevex.parents.HistoryActivity_;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MeActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.SettingActivity_;
import com.welmevex.parents.ZhiDouActivity;
import com.welmevex.parents.ZhiDouActivity_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Parent;

import org.junit.Test;
import org.simple.eventbus.EventBus;

public class SettingFragmentTest extends AppCase {

    /**
     * Set by meTab and used later to switch tabs on the same main screen.
     */
    private MainActivity main;

    /** The Me tab of mama01, whose second child, 张小豆, has VIP days. */
    private View meTabWithAVipChild() throws Exception {
        // The account logs in before the purchase, and meTab then opens the main screen with the
        // days already bought.
        logIn("mama01", "sun123");
        boughtAMonthFor(2);
        return meTab("mama01", "sun123");
    }

    private View meTab(String user, String password) throws Exception {
        main = openMain(user, password);
        return tab(main, R.id.me_layout, SettingFragment.class).getView();
    }

    /** The points screen, opened from the Me tab, with its child picker tapped. */
    private ZhiDouActivity pointsPicker(String user, String password) throws Exception {
        // rl_notread starts the points screen, which eachEntryOpensItsScreen also checks.
        meTab(user, password).findViewById(R.id.rl_notread).performClick();
        ZhiDouActivity points = follow(ZhiDouActivity_.class);
        points.findViewById(R.id.rl_change).performClick();
        return points;
    }

    @Test
    public void theMeTabFollowsTheChildPickedOnTheHomeTab() throws Exception {
        View me = meTabWithAVipChild();
        assertEquals("张丽", text(me, R.id.tv_name));
        assertEquals("张小米", text(me, R.id.tv_baby));
        // The first child has no VIP days, so the label shows the expired text.
        assertEquals(app.getString(R.string.expired), text(me, R.id.tv_vip));

        tab(main, R.id.home_layout, MainFragment.class).getView().findViewById(R.id.layout_child).performClick();
        pickChild("张小豆");
        // settle lets the pick reach the Me tab before its labels are read.
        settle();
        assertEquals("张小豆", text(me, R.id.tv_baby));
        assertTrue(text(me, R.id.tv_vip).endsWith(app.getString(R.string.day)));
        // The stored index is polled rather than read once, because the preference is written
        // after the labels change.
        waitFor(() -> app.getSharedPreferences("stuPos", Context.MODE_PRIVATE).getInt("stuPos", 0) == 1);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        View me = meTab("mama01", "sun123");
        // entries and screens are parallel arrays, so an entry added to one needs its screen at
        // the same index in the other.
        int[] entries = {R.id.rl_profile, R.id.rl_baby, R.id.rl_read, R.id.rl_notread, R.id.btn_charge,
                R.id.rl_baby_card, R.id.rl_shenhe, R.id.rl_req, R.id.rl_add_baby, R.id.rl_sets};
        Class<?>[] screens = {MeActivity_.class, BabyActivity_.class, HistoryActivity_.class, ZhiDouActivity_.class,
                ChargeActivity_.class, CardNumActivity_.class, ExamineActivity_.class, HandleActivity_.class,
                AddBabyActivity_.class, SettingActivity_.class};
        for (int i = 0; i < entries.length; i++) {
            me.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void aScreenSwitchesBetweenTheChildrenInItsPicker() throws Exception {
        ZhiDouActivity points = pointsPicker("mama01", "sun123");
        pickChild("张小豆");
        // The name label is the child's name followed by the flower text.
        assertEquals("张小豆" + app.getString(R.string.flower), text(points, R.id.tv_name));
    }

    @Test
    public void aSingleChildNeedsNoPicker() throws Exception {
        pointsPicker("lili04", "moon123");
        // The points screen uses the only_one string, not the home tab's only_one_baby.
        assertEquals(app.getString(R.string.only_one), lastToast());
    }

    @Test
    public void aLapsedLoginIsRenewedAndTheVipDaysFetchedAgain() throws Exception {
        // Storing index 1 before login makes the Me tab open on 张小豆, the child with VIP days, so
        // the label ends with the day text.
        app.getSharedPreferences("stuPos", Context.MODE_PRIVATE).edit().putInt("stuPos", 1).apply();
        View me = meTabWithAVipChild();
        String days = text(me, R.id.tv_vip);
        assertTrue(days.endsWith(app.getString(R.string.day)));
        Parent parent = CommonUtils.getParent(app);
        // The stored token is replaced with one the server does not know. The label is then
        // cleared so that the wait below passes only after a fresh fetch writes the days again.
        parent.setToken("lapsed");
        CommonUtils.setParent(parent, app);
        ((TextView) me.findViewById(R.id.tv_vip)).setText("");

        // Posting 1 under the tag updateVipTime makes the Me tab fetch the days. The test expects
        // the lapsed token to be renewed on the way and the same days to return.
        EventBus.getDefault().post(1, "updateVipTime");
        waitFor(() -> days.equals(text(me, R.id.tv_vip)));
        assertNotEquals("lapsed", CommonUtils.getParent(app).getToken());
    }
}
