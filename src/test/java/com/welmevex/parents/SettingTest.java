/*
 * Tests the parent app's settings screen: sending feedback and refusing empty feedback, the
 * version label, both outcomes of the update check, and logging out. Each test logs in as the same
 * parent, starts the screen, clicks views by id, then asserts on the toasts, dialogs and started
 * intents that the base case records. Replies that depend on the backend are awaited with waitFor,
 * while checks the screen makes on its own are asserted at once.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.welmevex.AppCase;
import com.welmevex.fragments.MainFragment;

import org.junit.Test;

public class SettingTest extends AppCase {

    /**
     * The login has to come first, because the settings screen is started only after it.
     */
    private SettingActivity settings() throws Exception {
        logIn("mama01", "sun123");
        return start(SettingActivity_.class);
    }

    /**
     * Only the feedback text varies between tests: the contact field always gets the same number,
     * so the text alone decides whether the screen accepts the feedback.
     */
    private FeedbackActivity sendFeedback(String text) throws Exception {
        settings().findViewById(R.id.rl_feedback).performClick();
        FeedbackActivity feedback = follow(FeedbackActivity_.class);
        ((EditText) feedback.findViewById(R.id.et)).setText(text);
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("13912345678");
        feedback.findViewById(R.id.tv_publish).performClick();
        return feedback;
    }

    @Test
    public void theVersionIsShownAndFeedbackIsSent() throws Exception {
        FeedbackActivity feedback = sendFeedback("请把午餐菜单早点发出来");
        // The success toast comes only after the backend answers, so it is polled rather than
        // asserted. The feedback screen closes once it shows.
        waitFor(() -> app.getString(R.string.feed_suc).equals(lastToast()));
        assertTrue(feedback.isFinishing());
        // The settings screen used by sendFeedback is not kept, so a new one is started to read
        // the version label.
        SettingActivity settings = start(SettingActivity_.class);
        assertEquals("1.0", text(settings, R.id.tv_ver));
    }

    @Test
    public void emptyFeedbackIsAskedFor() throws Exception {
        FeedbackActivity feedback = sendFeedback("");
        // Empty text is refused before anything is sent, so the toast can be checked with no wait
        // and the screen stays open.
        assertEquals(app.getString(R.string.no_feed), lastToast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void theUpdateCheckFetchesTheParentsApp() throws Exception {
        // Lowering the installed versionCode to 0 makes any version the server offers newer, so
        // the check shows the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        SettingActivity settings = settings();
        settings.findViewById(R.id.rl_check_ver).performClick();
        waitFor(() -> lastDialog() != null && lastDialog().isShown());
        clickText(lastDialog(), app.getString(R.string.update_now));
        assertEquals("ANDROID_PARENT_VERSION 1", MainTest.packageVersion(awaitStarted()));
    }

    @Test
    public void theCurrentVersionIsSaidToBeTheNewest() throws Exception {
        // With the real installed version, the check ends in the toast saying the app is the
        // newest.
        settings().findViewById(R.id.btn_check_ver).performClick();
        waitFor(() -> app.getString(R.string.ver_update).equals(lastToast()));
    }

    @Test
    public void loggingOutLeadsToTheLoginScreen() throws Exception {
        MainActivity main = openMain("mama01", "sun123");
        SettingActivity settings = start(SettingActivity_.class);
        settings.findViewById(R.id.rl_logout).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        Intent next = nextStarted();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        // Logging out finishes both the settings screen and the main screen that was opened before
        // it.
        waitFor(() -> settings.isFinishing() && main.isFinishing());
        // the finished main screen is destroyed; logged in again, the new one's child picker works
        destroy(main);
        MainFragment home = home("mama01", "sun123");
        home.getView().findViewById(R.id.tv_name).performClick();
        pickChild("张小豆");
        waitFor(() -> "张小豆".equals(text(home.getView(), R.id.tv_name)));
    }
}
