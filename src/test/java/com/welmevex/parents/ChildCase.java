package com.welmevex.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Student;

import org.robolectric.shadows.ShadowActivity;
import org.xutils.DbUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** What the tests of the children's screens share: taps, drop-downs, results and the backend. */
abstract class ChildCase extends AppCase {

    private final Map<Activity, Intent> requested = new HashMap<>();

    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Picks an item of the drop-down list shown last. */
    protected void pick(int position) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, position);
    }

    /** Taps the row of a list that shows the text. */
    protected static void pickRow(ListView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The views of a type in a tree, in tree order. */
    protected static void find(View root, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
    }

    /** Sets the date picker shown last to the day (month from 1) and confirms it. */
    protected void pickDate(int year, int month, int day) {
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ArrayList<View> wheels = new ArrayList<>();
        find(picker, NumberPicker.class, wheels);
        ((NumberPicker) wheels.get(0)).setValue(year);
        ((NumberPicker) wheels.get(1)).setValue(month);
        ((NumberPicker) wheels.get(2)).setValue(day);
        clickText(picker, app.getString(android.R.string.ok));
    }

    /** Picks another child in the child dialog shown last. */
    protected void pickChild(int position) {
        ((ListView) lastDialog().findViewById(R.id.lv)).performItemClick(null, position, position);
        press(app.getString(R.string.confirm));
    }

    /** Whether the last dialog shows the text. */
    protected static boolean dialogShows(String text) {
        ArrayList<View> found = new ArrayList<>();
        if (lastDialog() != null) {
            lastDialog().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /** Presses the button of the last dialog that says exactly this (its message may say it too). */
    protected static void press(String text) {
        ArrayList<View> buttons = new ArrayList<>();
        find(lastDialog(), Button.class, buttons);
        for (View b : buttons) {
            if (((Button) b).getText().toString().equals(text)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button says " + text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The screen that `from` started for a result, started. */
    protected <T extends Activity> T forResult(Activity from, Class<T> type) throws Exception {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && !type.getName().equals(started.intent.getComponent().getClassName()));
        if (started == null) {
            throw new AssertionError("no " + type.getName() + " started for a result");
        }
        while (nextStarted() != null) {
            // the same start, as the application saw it
        }
        requested.put(from, started.intent);
        return start(started.intent);
    }

    /** Hands the result that `child` set back to `from`, which started it for a result. */
    protected void handBack(Activity from, Activity child) throws Exception {
        shadowOf(from).receiveResult(requested.get(from), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** What the backend answers to a plain GET of the path (after "api/"), with the token of who is logged in. */
    protected String backend(String path) throws Exception {
        String token = CommonUtils.parent == null ? "" : (path.contains("?") ? "&" : "?") + "Token=" + CommonUtils.parent.getToken();
        try (InputStream in = new URL(System.getProperty("welmevex.base.url") + "api/" + path + token).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The children as the app holds them now. */
    protected List<Student> children() {
        return CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
    }
}
