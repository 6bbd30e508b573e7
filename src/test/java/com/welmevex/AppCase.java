package com.welmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.welmevex.app.ParentsApp;
import com.welmevex.backend.BackendServer;
import com.welmevex.fragments.MainFragment;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.R;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.GroupListManager;
import com.welmevex.utils.MD5Util;
import com.welmevex.vo.Student;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;
import org.xutils.DbUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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

    /** The controller of each screen that start() opened, as the system drives it. */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** What each screen that started another for a result asked with, by the screen that asked. */
    private final Map<Activity, Intent> requested = new HashMap<>();

    /** Static fields of the app's classes outlive a test: each test is a fresh process. */
    @Before
    public void fresh() {
        BackendServer.reset();
        CommonUtils.parent = null;
        GroupListManager.getInstance().setRootNode(null);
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

    /**
     * Screens left open would still answer the events of the tests that follow, and their timers
     * would still ask the backend there: they leave the event bus, and those that start() opened
     * are destroyed, as the system does (their pages leave the bus as their views go).
     */
    @After
    public void forgetScreens() {
        for (Activity screen : screens) {
            EventBus.getDefault().unregister(screen);
        }
        for (Activity screen : controllers.keySet()) {
            if (!screen.isDestroyed()) {
                destroy(screen);
            }
        }
    }

    /** Runs the main thread, its timers and the replies that arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 30 s of real time: a loaded machine may take that long for a first reply.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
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
        logInAgain();
    }

    /** Logs in again with the name and hash that the last login stored, as the app renews a session. */
    protected void logInAgain() throws Exception {
        final boolean[] done = new boolean[1];
        CommonUtils.login(app, new ReLoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
            public void onReqSuccess() { }
            public void onReqFailure() { }
        });
        waitFor(() -> done[0]);
    }

    /** The children of the parent logged in, as the app holds them now. */
    protected List<Student> children() {
        return CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
    }

    /**
     * The parent logged in buys a month of VIP for the child: the order that the backend signs,
     * paid through the payment stand-in, which this call sets paid; then the app logs in again, as
     * it does, to hold the new days.
     */
    protected void boughtAMonthFor(int studentId) throws Exception {
        JSONObject order = new JSONObject(backend("Pay/GetSign?ParentId=" + CommonUtils.parent.getID()
                + "&StuID=" + studentId + "&Type=1"));
        PayTask.setNextPaid(true);
        String paid = new PayTask(null).pay(order.getString("OrderInfo"), true);
        assertTrue(paid, paid.startsWith("resultStatus={9000}"));
        logInAgain();
    }

    /**
     * What the backend answers to the path (after "api/"), with the token of the parent logged in,
     * if any: by GET, or by POST when a form is given, as its names and values one after another.
     */
    protected static String backend(String path, String... form) throws Exception {
        String token = CommonUtils.parent == null ? ""
                : "Token=" + URLEncoder.encode(CommonUtils.parent.getToken(), "UTF-8");
        String url = Constants.BASE_URL + "api/" + path;
        if (form.length == 0 && !token.isEmpty()) {
            url += (path.contains("?") ? "&" : "?") + token;
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder(token);
            for (int i = 0; i < form.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream(); Scanner reply = new Scanner(in, "UTF-8")) {
            return reply.useDelimiter("\\A").hasNext() ? reply.next() : "";
        }
    }

    protected <T extends Activity> T start(Class<T> type) throws Exception {
        return start(new Intent(app, type));
    }

    protected <T extends Activity> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Destroys a screen that start() opened, as the system does with a finished one. */
    protected void destroy(Activity screen) {
        controllers.get(screen).pause().stop().destroy();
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
        shadowOf(from).receiveResult(requested.get(from), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** Runs the service that the app started last, the app's own, as the system would. */
    protected void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ParentService_.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ParentService_.class, started).create().startCommand(0, 1);
    }

    /** Logs in and opens the main screen, as after a login. */
    protected MainActivity_ openMain(String user, String password) throws Exception {
        logIn(user, password);
        return openMain();
    }

    /** Opens the main screen for the user logged in. */
    protected MainActivity_ openMain() throws Exception {
        MainActivity_ main = start(MainActivity_.class);
        while (nextStarted() != null) {
            // what the main screen starts by itself is not what a test taps
        }
        return main;
    }

    /** The page of the screen (a fragment that it holds) of the given type. */
    protected static <T extends Fragment> T page(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    /** Taps a tab of the main screen by its button; gives the page that it shows. */
    protected static <T extends Fragment> T tab(FragmentActivity main, int button, Class<T> type) throws Exception {
        main.findViewById(button).performClick();
        settle();
        return page(main, type);
    }

    /** Logs in and opens the main screen, as after a login; gives its home tab. */
    protected MainFragment home(String user, String password) throws Exception {
        return page(openMain(user, password), MainFragment.class);
    }

    /** Taps a cell of the home grid. */
    protected static void tapCell(MainFragment home, int cell) {
        home.getView().findViewById(cell).findViewById(R.id.img).performClick();
    }

    /** Logs in, opens the main screen and taps an entry of its home grid; gives the screen it starts. */
    protected <T extends Activity> T openFromHome(String user, String password, int entry, Class<T> type)
            throws Exception {
        tapCell(home(user, password), entry);
        return follow(type);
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

    /** The first view of the type in the tree, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        find(root, type, found);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /** The text that the view of the id shows, in the tree. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text that the view of the id shows, on the screen. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the view of the id, on the screen. */
    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Types the text into the box of the id, on the screen. */
    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The views of the tree whose text holds the text. */
    private static ArrayList<View> showing(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        if (root != null) {
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found;
    }

    /** Whether the tree shows the text, alone or among other words; no tree shows nothing. */
    protected static boolean shows(View root, String text) {
        return !showing(root, text).isEmpty();
    }

    /** The line of text in the tree that shows the text, alone or among other words. */
    protected static TextView line(View root, String text) {
        ArrayList<View> found = showing(root, text);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows " + text);
        }
        return (TextView) found.get(0);
    }

    /**
     * Taps the view (a button, most often) whose whole text is the given one, in the given tree:
     * a dialog's message that holds the same word is not it.
     */
    protected static void clickText(View root, String text) {
        for (View view : showing(root, text)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows just " + text);
    }

    /** All the texts that a view shows, its children's one after another, each followed by a bar. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The adapter of a list's rows, without the headers that were added to it. */
    private static Adapter rowsOf(ListView list) {
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The rows of a list, each as texts(); a header added to the list is not a row. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = rowsOf(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /** A row of a list as its adapter shows it, the header left out. */
    protected static View row(ListView list, int i) {
        return rowsOf(list).getView(i, null, list);
    }

    /** Where the row that shows the text is in the rows of the list. */
    private static int rowShowing(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows);
    }

    /** The row of the list that shows the text. */
    protected static View row(ListView list, String text) {
        return row(list, rowShowing(list, text));
    }

    /** Taps the row of the list that shows the text. */
    protected static void clickRow(ListView list, String text) {
        int i = rowShowing(list, text);
        int position = i + list.getHeaderViewsCount();
        list.performItemClick(row(list, i), position, list.getItemIdAtPosition(position));
    }

    /** Taps an entry of the drop-down list that the screen opened last. */
    protected void pickFromList(int position) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks a child by name in the child picker that is showing, and confirms. */
    protected void pickChild(String name) {
        clickRow((ListView) lastDialog().findViewById(R.id.lv), name);
        clickText(lastDialog(), app.getString(R.string.confirm));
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

    /** Scrolls the list to its end and pulls up there, on its pull layout, which asks for the next page. */
    protected static void pullUp(ListView list, View layout) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        pull(layout, false);
    }

    /**
     * A picture of one colour, 64 by 48, PNG or JPEG as its name ends, in a public folder of the
     * phone where the gallery finds it, last changed that many milliseconds ago.
     */
    protected static void picture(String folder, String name, int rgb, long age) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        file.setLastModified(System.currentTimeMillis() - age);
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
