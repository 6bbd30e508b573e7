package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmevex.AppCase;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.GroupListManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class ChargeActivityTest extends AppCase {

    @After
    public void leave() {
        LiveActivityTest.leaveScreens();
    }

    /** The backend's answer to a GET of the path, with the logged-in parent's token. */
    static String backend(String path) throws Exception {
        String url = Constants.BASE_URL + path + (path.contains("?") ? "&" : "?") + "Token="
                + CommonUtils.parent.getToken();
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * The logged-in parent buys a month of VIP for the child through the payment stand-in, set
     * paid by this call, and logs in again, as the app does, to hold the new days.
     */
    static void paidMonth(ParentsApp app, int studentId) throws Exception {
        JSONObject order = new JSONObject(backend("api/Pay/GetSign?ParentId=" + CommonUtils.parent.getID()
                + "&StuID=" + studentId + "&Type=1"));
        PayTask.setNextPaid(true);
        new PayTask(null).pay(order.getString("OrderInfo"), true);
        final boolean[] done = new boolean[1];
        CommonUtils.login(app, new ReLoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
            public void onReqSuccess() { }
            public void onReqFailure() { }
        });
        waitFor(() -> done[0]);
    }

    private static String text(ChargeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Taps the pay button and confirms; the confirmation names the child, the sum and the way. */
    private void pay(ChargeActivity screen, String child, String sum, int way) {
        screen.findViewById(R.id.btn_charge).performClick();
        assertTrue(shows(lastDialog(), child) && shows(lastDialog(), sum) && shows(lastDialog(), app.getString(way)));
        clickText(lastDialog(), app.getString(R.string.charge_fee));
    }

    /** Waits for the success message, closes it, and hands back what the screen gives its caller. */
    private Intent succeeded(ChargeActivity screen) throws Exception {
        waitFor(() -> lastDialog() != null && shows(lastDialog(), app.getString(R.string.charge_suc)));
        clickText(lastDialog(), app.getString(R.string.done));
        assertTrue(screen.isFinishing());
        assertEquals(101, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void paysByAlipayForTheChildAtTheCameraGateWhoseCameraThenOpens() throws Exception {
        GroupListManager.getInstance().setRootNode(null);
        logIn("yeye06", "star123");
        // his second child, picked on the home screen; the first has left the kindergarten
        app.setStuPos(1);
        LiveActivity live = start(LiveActivity_.intent(app).get());
        LiveActivityTest.goOnOverMobileData(app.getString(R.string.conn));
        clickText(lastDialog(), app.getString(R.string.chong));
        Intent request = nextStarted();
        final ChargeActivity screen = start(request);
        waitFor(() -> screen.findViewById(R.id.btn_charge).isShown());
        assertEquals(app.getString(R.string.baby_) + "王小安", text(screen, R.id.tv_name));
        assertEquals("￥30", text(screen, R.id.money_one));
        assertEquals("￥80", text(screen, R.id.money_two));
        assertEquals("￥150", text(screen, R.id.money_three));
        assertEquals("￥280", text(screen, R.id.money_four));
        screen.findViewById(R.id.layout_two).performClick();
        screen.findViewById(R.id.img_zfb).performClick();

        // the payment is not made
        pay(screen, "王小安", "￥80", R.string.zfb);
        waitFor(() -> app.getString(R.string.charge_fail).equals(lastToast()));
        assertEquals("0", backend("api/Student/GetVipDay?StuID=5"));

        PayTask.setNextPaid(true);
        pay(screen, "王小安", "￥80", R.string.zfb);
        Intent result = succeeded(screen);
        assertEquals("90", backend("api/Student/GetVipDay?StuID=5"));
        shadowOf(live).receiveResult(request, 101, result);
        final ListView tree = (ListView) live.findViewById(R.id.group_list);
        waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
    }

    @Test
    public void paysByWeChatOnlyWhenThePaymentGoesThrough() throws Exception {
        logIn("mama01", "sun123");
        start(TrackActivity_.intent(app).get());
        clickText(lastDialog(), app.getString(R.string.chong));
        final ChargeActivity screen = follow(ChargeActivity_.class);
        waitFor(() -> screen.findViewById(R.id.btn_charge).isShown());

        // the payment is cancelled in the messaging app, which comes back to the app's entry
        pay(screen, "张小米", "￥30", R.string.wx);
        start(awaitStarted());
        settle();
        assertFalse(screen.isFinishing());
        assertEquals("0", backend("api/Student/GetVipDay?StuID=1"));

        WXAPIFactory.setNextPaid(Constants.BASE_URL + "api/Pay/Notify");
        pay(screen, "张小米", "￥30", R.string.wx);
        start(awaitStarted());
        assertEquals(0, succeeded(screen).getIntExtra("stuPos", -1));
        assertEquals("30", backend("api/Student/GetVipDay?StuID=1"));
    }
}
