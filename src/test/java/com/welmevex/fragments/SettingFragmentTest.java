package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.welmevex.AppCase;
import com.welmevex.parents.AddBabyActivity_;
import com.welmevex.parents.BabyActivity_;
import com.welmevex.parents.CardNumActivity_;
import com.welmevex.parents.ChargeActivity_;
import com.welmevex.parents.ExamineActivity_;
import com.welmevex.parents.HandleActivity_;
import com.welmevex.parents.HistoryActivity_;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.MeActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.SettingActivity_;
import com.welmevex.parents.ZhiDouActivity;
import com.welmevex.parents.ZhiDouActivity_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.vo.Parent;

import org.json.JSONObject;
import org.junit.Test;
import org.simple.eventbus.EventBus;

import java.net.URL;
import java.util.Scanner;

public class SettingFragmentTest extends AppCase {

    private MainActivity main;

    /** The main screen of the parent, on the tab of the given fragment type; its view. */
    private View tab(int layout, Class<? extends Fragment> type) throws Exception {
        main.findViewById(layout).performClick();
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The parent has bought a month of VIP for the child, through the payment stand-in that this
     * call sets paid, and the app's login brings the new days.
     */
    private void boughtAMonthFor(int studentId) throws Exception {
        String sign = Constants.BASE_URL + "api/Pay/GetSign?ParentId=" + CommonUtils.parent.getID()
                + "&StuID=" + studentId + "&Type=1&Token=" + CommonUtils.parent.getToken();
        try (Scanner reply = new Scanner(new URL(sign).openStream(), "UTF-8")) {
            PayTask.setNextPaid(true);
            new PayTask(null).pay(new JSONObject(reply.useDelimiter("\\A").next()).getString("OrderInfo"), true);
        }
        CommonUtils.parent = null;
    }

    /** The Me tab of mama01, whose second child, 张小豆, has VIP days. */
    private View meTabWithAVipChild() throws Exception {
        logIn("mama01", "sun123");
        boughtAMonthFor(2);
        return meTab("mama01", "sun123");
    }

    private View meTab(String user, String password) throws Exception {
        logIn(user, password);
        main = start(MainActivity_.class);
        return tab(R.id.me_layout, SettingFragment.class);
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the child at the position in the child picker shown last, and confirms. */
    private static void pickChild(int position) {
        ListView list = (ListView) lastDialog().findViewById(R.id.lv);
        list.performItemClick(null, position, position);
        clickText(lastDialog(), "确定");
    }

    @Test
    public void theMeTabFollowsTheChildPickedOnTheHomeTab() throws Exception {
        View me = meTabWithAVipChild();
        assertEquals("张丽", shown(me, R.id.tv_name));
        assertEquals("张小米", shown(me, R.id.tv_baby));
        assertEquals(app.getString(R.string.expired), shown(me, R.id.tv_vip));

        tab(R.id.home_layout, MainFragment.class).findViewById(R.id.layout_child).performClick();
        pickChild(1);
        settle();
        assertEquals("张小豆", shown(me, R.id.tv_baby));
        assertTrue(shown(me, R.id.tv_vip).endsWith(app.getString(R.string.day)));
        waitFor(() -> app.getSharedPreferences("stuPos", Context.MODE_PRIVATE).getInt("stuPos", 0) == 1);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        View me = meTab("mama01", "sun123");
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
        meTab("mama01", "sun123").findViewById(R.id.rl_notread).performClick();
        ZhiDouActivity points = follow(ZhiDouActivity_.class);
        points.findViewById(R.id.rl_change).performClick();
        pickChild(1);
        assertEquals("张小豆" + app.getString(R.string.flower), shown(points.getWindow().getDecorView(), R.id.tv_name));
    }

    @Test
    public void aSingleChildNeedsNoPicker() throws Exception {
        meTab("lili04", "moon123").findViewById(R.id.rl_notread).performClick();
        ZhiDouActivity points = follow(ZhiDouActivity_.class);
        points.findViewById(R.id.rl_change).performClick();
        assertEquals(app.getString(R.string.only_one), lastToast());
    }

    @Test
    public void aLapsedLoginIsRenewedAndTheVipDaysFetchedAgain() throws Exception {
        app.getSharedPreferences("stuPos", Context.MODE_PRIVATE).edit().putInt("stuPos", 1).apply();
        View me = meTabWithAVipChild();
        String days = shown(me, R.id.tv_vip);
        assertTrue(days.endsWith(app.getString(R.string.day)));
        Parent parent = CommonUtils.getParent(app);
        parent.setToken("lapsed");
        CommonUtils.setParent(parent, app);
        ((TextView) me.findViewById(R.id.tv_vip)).setText("");

        EventBus.getDefault().post(1, "updateVipTime");
        waitFor(() -> days.equals(shown(me, R.id.tv_vip)));
        assertNotEquals("lapsed", CommonUtils.getParent(app).getToken());
    }
}
