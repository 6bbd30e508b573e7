package com.welmevex.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** What the tests of the menu, the album and the camera hours share. */
abstract class PhotoCase extends AppCase {

    private ShadowActivity.IntentForResult requested;

    /** Logs in, opens the main screen and taps an entry of its home grid; gives the screen it starts. */
    protected <T extends Activity> T openFromHome(String user, String password, int entry, Class<T> type)
            throws Exception {
        logIn(user, password);
        Activity main = start(MainActivity_.class);
        while (nextStarted() != null) {
            // what the main screen starts by itself is not what the user taps
        }
        main.findViewById(entry).findViewById(R.id.img).performClick();
        return follow(type);
    }

    /** The screen that `from` started for a result, started. */
    protected <T extends Activity> T forResult(Activity from, Class<T> type) throws Exception {
        do {
            requested = shadowOf(from).getNextStartedActivityForResult();
        } while (requested != null && !type.getName().equals(requested.intent.getComponent().getClassName()));
        if (requested == null) {
            throw new AssertionError("no " + type.getName() + " started for a result");
        }
        while (nextStarted() != null) {
            // the same start, as the application saw it
        }
        return start(requested.intent);
    }

    /** Hands the result that `child` set back to `from`, which started it for a result. */
    protected void handBack(Activity from, Activity child) throws Exception {
        shadowOf(from).receiveResult(requested.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** Lets the main thread run, and time pass by the wall clock, which the album's tap guard reads. */
    protected static void pause() throws Exception {
        settle();
        Thread.sleep(900);
    }

    /** Drags a finger down (or up) across the view: a pull to refresh (or to load more). */
    protected static void pull(View view, boolean down) {
        long t = SystemClock.uptimeMillis();
        float from = down ? 100 : 500;
        float to = down ? 500 : 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
                    from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, to, 0));
    }

    /** Picks a child by name in the child picker that is showing, and confirms. */
    protected static void pickChild(String name) {
        ListView list = (ListView) lastDialog().findViewById(R.id.lv);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv)).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
        tap(lastDialog(), "确定");
    }

    /** Taps the button of the tree whose text is exactly this (a message may hold the same word). */
    protected static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Scrolls the list to its end and pulls up there, which asks for the next page. */
    protected static void pullUp(ListView list, View layout) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        pull(layout, false);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * What the backend answers to the path (after "api/"), with this user's token unless the path
     * is one that needs none: by GET, or by POST when a form is given.
     */
    protected String backend(String path, String form) throws Exception {
        String token = CommonUtils.parent == null ? "" : "Token=" + CommonUtils.parent.getToken();
        URL url = new URL(System.getProperty("welmevex.base.url") + "api/" + path
                + (form == null ? (path.contains("?") ? "&" : "?") + token : ""));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write((form + "&" + token).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
