package com.welmevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevex.app.ParentsApp;
import com.welmevex.backend.BackendServer;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The app as a phone runs it, against the backend stand-in on this machine, which each test
 * finds as its seed left it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected ParentsApp app;

    @BeforeClass
    public static void backend() {
        BackendServer.start();
    }

    /** The screens this test opened, which the app's event bus must forget after it. */
    private final List<Activity> screens = new ArrayList<>();

    @Before
    public void fresh() {
        BackendServer.reset();
        CommonUtils.parent = null;
        app = (ParentsApp) RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Screens left open would still answer the events of the tests that follow. */
    @After
    public void forgetScreens() {
        for (Activity screen : screens) {
            EventBus.getDefault().unregister(screen);
            if (screen instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                    EventBus.getDefault().unregister(fragment);
                }
            }
        }
    }

    /** Runs the main thread, its timers and the replies that arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("waited in vain");
    }

    /** Lets the main thread run for a while, for what should not happen. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Logs in as the app's auto-login does: the stored name and hash through CommonUtils.login. */
    protected void logIn(String user, String password) throws Exception {
        app.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", MD5Util.getMd5(password)).apply();
        final boolean[] done = new boolean[1];
        CommonUtils.login(app, new ReLoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
            public void onReqSuccess() { }
            public void onReqFailure() { }
        });
        waitFor(() -> done[0]);
    }

    protected <T extends Activity> T start(Class<T> type) throws Exception {
        return start(new Intent(app, type));
    }

    protected <T extends Activity> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The next screen the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the app to start a screen, and takes it. */
    protected Intent awaitStarted() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** The next screen started, as started; it must be of the given class. */
    protected <T extends Activity> T follow(Class<T> type) throws Exception {
        Intent next = nextStarted();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " but got " + next);
        }
        return start(next);
    }

    /** Taps the view that shows the text, in the given tree. */
    protected static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows " + text);
        }
        found.get(0).performClick();
    }

    /** The views of the dialog shown last (AlertView and the other dialogs). */
    protected static View lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** The text of the last toast, which CommonUtils shows in its own layout. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        TextView message = view == null ? null : (TextView) view.findViewById(R.id.message);
        return message != null ? message.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
