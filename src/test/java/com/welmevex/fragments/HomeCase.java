package com.welmevex.fragments;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.welmevex.AppCase;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/** What the tests of the home tab and the screens it opens share: the main screen and its lists. */
abstract class HomeCase extends AppCase {

    protected MainActivity_ main;

    /** Logs in and opens the main screen, as after a login; gives its home tab. */
    protected MainFragment home(String user, String password) throws Exception {
        logIn(user, password);
        return main();
    }

    /** Opens the main screen for the user logged in; gives its home tab. */
    protected MainFragment main() throws Exception {
        main = start(MainActivity_.class);
        while (nextStarted() != null) {
            // what the main screen starts by itself is not what a test taps
        }
        return tab(MainFragment.class);
    }

    protected <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    /** Taps a cell of the home grid. */
    protected static void tapCell(MainFragment home, int cell) {
        home.getView().findViewById(cell).findViewById(R.id.img).performClick();
    }

    /** All the texts a view shows, its children's one after another. */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The rows of a list, each as texts(); a header added to the list is not a row. */
    protected static String[] rows(ListView list) {
        int n = list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount();
        String[] rows = new String[n];
        for (int i = 0; i < n; i++) {
            rows[i] = texts(row(list, i));
        }
        return rows;
    }

    /** A row of a list as its adapter shows it, the header left out. */
    protected static View row(ListView list, int i) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getView(i, null, list);
    }

    /** Taps the button of the dialog shown last that reads the text, no more and no less. */
    protected static void press(String text) {
        ArrayList<View> found = new ArrayList<>();
        lastDialog().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button reads " + text);
    }

    /** The line of text in the tree that shows the text. */
    protected static TextView line(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows " + text);
        }
        return (TextView) found.get(0);
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drawn up the list at its end, which asks for the next page. */
    protected static void pullUp(PullToRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        for (int y = 380; y >= 0; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
    }

    /** What the backend answers to the path (after "api/") with this user's token, by GET or POST. */
    protected String backend(String path, String... form) throws Exception {
        String token = "Token=" + URLEncoder.encode(CommonUtils.getParent(app).getToken(), "UTF-8");
        URL url = new URL(System.getProperty("welmevex.base.url") + "api/" + path
                + (form.length == 0 ? (path.contains("?") ? "&" : "?") + token : ""));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder(token);
            for (int i = 0; i < form.length; i += 2) {
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = http.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
