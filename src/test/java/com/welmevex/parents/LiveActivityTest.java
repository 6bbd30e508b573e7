/*
 * Drives the live-camera screen under Robolectric: each test logs a parent in, picks a child,
 * starts the screen and then checks the camera tree in the group list or the player it starts.
 * Most tests also answer the mobile-data prompt before the tree loads. Two static helpers are
 * shared with RealPlayActivityTest: goOnOverMobileData clicks the matching button on every shown
 * dialog, and leaveScreens walks every resumed, paused and stopped activity down to destroyed. The
 * @After hook calls leaveScreens after every test.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.welmevex.AppCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

public class LiveActivityTest extends AppCase {

    /**
     * Goes on over mobile data wherever the screen asks: once when it opens, once more for the
     * network broadcast that it is handed as it registers for it.
     */
    static void goOnOverMobileData(String goOn) {
        // Walks a copy of the shown dialogs, so clicks that show or close dialogs do not change
        // the list being walked.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, goOn, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // isShowing is checked for each button, so once a click dismisses the dialog its
                // other matching views are left alone. Only Button views are clicked, so a text
                // label with the same words is skipped.
                if (dialog.isShowing() && view instanceof Button) {
                    view.performClick();
                }
            }
        }
    }

    /** Leaves every screen still open, as going back out of them does. */
    static void leaveScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // The stages go pause, then stop, then destroy, each on a copy of the monitor's list,
        // because each call moves the activity to another stage. An activity resumed at the start
        // passes through all three loops, since it is paused before the PAUSED list is read.
        for (Activity a : new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED))) {
            instrumentation.callActivityOnPause(a);
        }
        for (Activity a : new ArrayList<>(monitor.getActivitiesInStage(Stage.PAUSED))) {
            instrumentation.callActivityOnStop(a);
        }
        for (Activity a : new ArrayList<>(monitor.getActivitiesInStage(Stage.STOPPED))) {
            instrumentation.callActivityOnDestroy(a);
        }
    }

    @After
    public void leave() {
        leaveScreens();
    }

    @Test
    public void opensAChannelOfTheClassCamera() throws Exception {
        // yeye06 with a paid month for 王小安, his second child, picked on the home screen; class
        // 112's camera is open all day
        logIn("yeye06", "star123");
        boughtAMonthFor(5);
        app.setStuPos(1);
        LiveActivity screen = start(LiveActivity_.intent(app).get());
        goOnOverMobileData(app.getString(R.string.conn));
        final ListView tree = (ListView) screen.findViewById(R.id.group_list);
        // the kindergarten, its three groups, their three cameras and four channels
        waitFor(() -> tree.getChildCount() > 0 && tree.getAdapter().getCount() == 11);
        assertEquals(View.GONE, screen.findViewById(R.id.time_list).getVisibility());
        // a row shows the tree's mark before its name
        line(tree, "Class 1").performClick();
        // Tapping the Class 1 row takes the count from 11 rows to 9, so two rows fold away under
        // it.
        assertEquals(9, tree.getAdapter().getCount());
        settle();
        line(tree, "Class 2 bedroom").performClick();
        // Tapping a channel row starts the player instead of changing the tree, and the player's
        // intent carries the channel id and name.
        Intent play = nextStarted();
        assertEquals(RealPlayActivity_.class.getName(), play.getComponent().getClassName());
        assertEquals("1002-2", play.getStringExtra("channelId"));
        assertEquals("Class 2 bedroom", play.getStringExtra("channelName"));
    }

    @Test
    public void aParentWhoLeftTheVipGateSeesTheCamerasOnceTheDaysArePaid() throws Exception {
        logIn("yeye06", "star123");
        app.setStuPos(1);
        LiveActivity gate = start(LiveActivity_.intent(app).get());
        goOnOverMobileData(app.getString(R.string.conn));
        // Cancelling the VIP dialog, before any days are bought, finishes the screen.
        clickText(lastDialog(), app.getString(R.string.cancel));
        assertTrue(gate.isFinishing());
        // The cancelled gate is destroyed here, before a second LiveActivity is started on the
        // same app.
        leaveScreens();

        boughtAMonthFor(5);
        LiveActivity screen = start(LiveActivity_.intent(app).get());
        goOnOverMobileData(app.getString(R.string.conn));
        final ListView tree = (ListView) screen.findViewById(R.id.group_list);
        waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 11);
    }

    /** Opens the cameras with no network, goes to the settings and comes back on a network of the type. */
    private LiveActivity backFromTheSettingsOn(int type) throws Exception {
        logIn("yeye06", "star123");
        boughtAMonthFor(5);
        app.setStuPos(1);
        // No active network is reported, so the screen opens with the dialog that offers the
        // settings.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(null);
        LiveActivity screen = start(LiveActivity_.intent(app).get());
        clickText(lastDialog(), app.getString(R.string.go_set));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A connected network of the given type (wifi or mobile) is set only after the settings
        // intent is taken, so the screen finds it only when it returns.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        // Leaving the settings comes back as RESULT_CANCELED with no data, and this is the result
        // the screen gets here.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        return screen;
    }

    @Test
    public void backFromTheSettingsOnWifiTheCamerasLoad() throws Exception {
        LiveActivity screen = backFromTheSettingsOn(ConnectivityManager.TYPE_WIFI);
        // On wifi no prompt comes up, and the 11 rows load straight away.
        waitFor(() -> screen.mGroupsLv.getAdapter() != null && screen.mGroupsLv.getAdapter().getCount() == 11);
    }

    @Test
    public void backFromTheSettingsOnMobileDataTheCamerasLoadOnceAsked() throws Exception {
        LiveActivity screen = backFromTheSettingsOn(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the screen asks once more, and tapping conn lets the load go on.
        clickText(lastDialog(), app.getString(R.string.conn));
        waitFor(() -> screen.mGroupsLv.getAdapter() != null && screen.mGroupsLv.getAdapter().getCount() == 11);
    }
}
