/*
 * Drives the payment screen, reached from the camera gate of the live screen and from the track
 * screen. pay taps the charge button, checks that the confirmation names the child, the sum and
 * the way, and confirms it. succeeded waits for the success dialog, closes it, and checks that the
 * screen finishes with result code 101. The outcome of each payment is preset through
 * PayTask.setNextPaid or WXAPIFactory.setNextPaid before paying, and VIP days are read from
 * Student/GetVipDay. The last test checks that the Alipay auth page rewrites an intent link for
 * the wallet.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alipay.sdk.app.H5AuthActivity;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmevex.AppCase;
import com.welmevex.utils.Constants;

import org.junit.After;
import org.junit.Test;

public class ChargeActivityTest extends AppCase {

    @After
    public void leave() {
        // Screens left open by a test are closed through the same helper LiveActivityTest uses.
        LiveActivityTest.leaveScreens();
    }

    /** Taps the pay button and confirms; the confirmation names the child, the sum and the way. */
    private void pay(ChargeActivity screen, String child, String sum, int way) {
        screen.findViewById(R.id.btn_charge).performClick();
        // All three must appear in the last dialog before the pay confirmation is tapped.
        assertTrue(shows(lastDialog(), child) && shows(lastDialog(), sum) && shows(lastDialog(), app.getString(way)));
        clickText(lastDialog(), app.getString(R.string.charge_fee));
    }

    /** Waits for the success message, closes it, and hands back what the screen gives its caller. */
    private Intent succeeded(ChargeActivity screen) throws Exception {
        // The dialog may not exist yet, hence the null check before reading it.
        waitFor(() -> lastDialog() != null && shows(lastDialog(), app.getString(R.string.charge_suc)));
        clickText(lastDialog(), app.getString(R.string.done));
        assertTrue(screen.isFinishing());
        // 101 is the result code returned to the caller after a successful payment.
        assertEquals(101, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void paysByAlipayForTheChildAtTheCameraGateWhoseCameraThenOpens() throws Exception {
        logIn("yeye06", "star123");
        // his second child, picked on the home screen; the first has left the kindergarten
        app.setStuPos(1);
        LiveActivity live = start(LiveActivity_.intent(app).get());
        // Accepts the connection prompt with the conn button, after which the dialog offering
        // chong leads to the charge screen.
        LiveActivityTest.goOnOverMobileData(app.getString(R.string.conn));
        clickText(lastDialog(), app.getString(R.string.chong));
        final ChargeActivity screen = forResult(live, ChargeActivity_.class);
        waitFor(() -> screen.findViewById(R.id.btn_charge).isShown());
        assertEquals(app.getString(R.string.baby_) + "王小安", text(screen, R.id.tv_name));
        // The four plans cost 30, 80, 150 and 280.
        assertEquals("￥30", text(screen, R.id.money_one));
        assertEquals("￥80", text(screen, R.id.money_two));
        assertEquals("￥150", text(screen, R.id.money_three));
        assertEquals("￥280", text(screen, R.id.money_four));
        // Picks the ￥80 plan and Alipay as the way to pay.
        screen.findViewById(R.id.layout_two).performClick();
        screen.findViewById(R.id.img_zfb).performClick();

        // the payment is not made
        pay(screen, "王小安", "￥80", R.string.zfb);
        waitFor(() -> app.getString(R.string.charge_fail).equals(lastToast()));
        // No VIP days yet; after the ￥80 plan is paid the count becomes 90.
        assertEquals("0", backend("Student/GetVipDay?StuID=5"));

        PayTask.setNextPaid(true);
        pay(screen, "王小安", "￥80", R.string.zfb);
        succeeded(screen);
        assertEquals("90", backend("Student/GetVipDay?StuID=5"));
        handBack(live, screen);
        final ListView tree = (ListView) live.findViewById(R.id.group_list);
        // Back on the live screen, the group list must load at least one entry.
        waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
    }

    @Test
    public void paysByWeChatOnlyWhenThePaymentGoesThrough() throws Exception {
        logIn("mama01", "sun123");
        start(TrackActivity_.intent(app).get());
        clickText(lastDialog(), app.getString(R.string.chong));
        final ChargeActivity screen = follow(ChargeActivity_.class);
        waitFor(() -> screen.findViewById(R.id.btn_charge).isShown());
        // WeChat, the way that is paid when the user changes nothing, is the one marked
        assertEquals(R.drawable.zf_sel, shadowOf(((ImageView) screen.findViewById(R.id.wx_sel)).getDrawable()).getCreatedFromResId());

        // the payment is cancelled in the messaging app, which comes back to the app's entry
        pay(screen, "张小米", "￥30", R.string.wx);
        // Starting the intent the payment sent back delivers the cancelled answer; the screen
        // stays open and no days are added.
        start(awaitStarted());
        settle();
        assertFalse(screen.isFinishing());
        assertEquals("0", backend("Student/GetVipDay?StuID=1"));

        // The next WeChat payment goes through and is reported to the Pay/Notify address on the
        // app's server.
        WXAPIFactory.setNextPaid(Constants.BASE_URL + "api/Pay/Notify");
        pay(screen, "张小米", "￥30", R.string.wx);
        start(awaitStarted());
        // The result intent carries stuPos 0, the first child, and the ￥30 plan adds 30 days.
        assertEquals(0, succeeded(screen).getIntExtra("stuPos", -1));
        assertEquals("30", backend("Student/GetVipDay?StuID=1"));
    }

    @Test
    public void theAuthPageHandsAnIntentLinkToTheWalletAsItsOwnLink() throws Exception {
        // Registers a package under the wallet's name so the auth page sees the wallet as
        // installed.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.eg.android.AlipayGphone";
        shadowOf(app.getPackageManager()).installPackage(wallet);
        H5AuthActivity page = start(new Intent(app, H5AuthActivity.class).putExtra("url", "https://auth.example/"));
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://platformapi/startapp?appId=20000067");
        assertEquals("alipays://platformapi/startApp?appId=20000067", nextStarted().getDataString());
    }
}
