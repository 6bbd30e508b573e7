/*
 * Tests the child-tracking map screen: its password gate and recharge gate, the child and
 * safe-area overlays, drawing a safe area, the accurate-location switch, a day's track, the SOS
 * alarm opened by a push, and switching child. Helpers read the map's overlays back as "lat,lng"
 * strings. markers collects every marker, and line takes the first polyline of a given colour: red
 * for the safe area, black for a track. Those strings are compared with the backend's own replies.
 * tracking() is the common start: logged in, a month bought, the password entered, and the first
 * location and safe area both drawn.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.bigkoo.pickerview.TimePopupWindow;
import com.welmevex.AppCase;
import com.welmevex.vo.HandStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

public class TrackActivityTest extends AppCase {

    @Before
    public void here() {
        // These properties set the phone's own position, which the first test expects to find
        // among the markers as 30.2701,120.1501.
        System.setProperty("welmevex.lat", "30.2701");
        System.setProperty("welmevex.lng", "120.1501");
        // Location permissions are granted before each test, so the screen does not stop to ask
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
    }

    /** The user, with a paid month for the child, on the tracking screen as the intent opens it. */
    private TrackActivity open(String user, String password, int studentId, Intent intent) throws Exception {
        logIn(user, password);
        // A month is bought before the screen starts, so the recharge gate does not stop the
        // child.
        boughtAMonthFor(studentId);
        return start(intent);
    }

    /** mama01 past the password, with 张小米 located and the safe area asked for. */
    private TrackActivity tracking() throws Exception {
        final TrackActivity screen = open("mama01", "sun123", 1, TrackActivity_.intent(app).get());
        enter(screen, "sun123");
        // The setup is ready only when all three have happened: the info window is up, the red
        // safe area is drawn, and the locate button is disabled by the fix that was requested.
        waitFor(() -> map(screen).getInfoWindow() != null && line(map(screen), Color.RED) != null
                && !screen.findViewById(R.id.btn_loc).isEnabled());
        return screen;
    }

    private static void enter(TrackActivity screen, String password) {
        type(screen, R.id.et_password, password);
        screen.findViewById(R.id.btn_ok).performClick();
    }

    private static BaiduMap map(TrackActivity screen) {
        return screen.mapView.getMap();
    }

    private static String at(LatLng p) {
        // This is the shared string form built from Double.toString. Backend values are passed
        // through Double.parseDouble first so that both sides format alike; for example "30.27010"
        // becomes 30.2701.
        return p.latitude + "," + p.longitude;
    }

    private static List<String> markers(BaiduMap map) {
        List<String> list = new ArrayList<>();
        // Only markers are collected, in overlay order; polylines and any other overlays are
        // skipped.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) {
                list.add(at(((Marker) o).getPosition()));
            }
        }
        return list;
    }

    /** The points of the line of that colour on the map, or null. */
    private static List<String> line(BaiduMap map, int color) {
        // Only the first polyline of the colour is read. Tests use the null result to assert that
        // no such line is drawn.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline && ((Polyline) o).getColor() == color) {
                List<String> points = new ArrayList<>();
                for (LatLng p : ((Polyline) o).getPoints()) {
                    points.add(at(p));
                }
                return points;
            }
        }
        return null;
    }

    private static String windowText(BaiduMap map, int id) {
        return text(map.getInfoWindow().getView(), id);
    }

    /** The safe area's points as the backend holds them, closed as the map draws them. */
    private static List<String> savedArea(int studentId) throws Exception {
        // The reply's List holds the points, with Latitude and Longitude given as strings.
        JSONObject area = new JSONObject(backend("GPS/GetSafeArea?studentId=" + studentId));
        List<String> points = new ArrayList<>();
        for (int i = 0; i < area.getJSONArray("List").length(); i++) {
            JSONObject p = area.getJSONArray("List").getJSONObject(i);
            points.add(Double.parseDouble(p.getString("Latitude")) + "," + Double.parseDouble(p.getString("Longitude")));
        }
        // The first point is appended again to close the ring, matching how the drawn line is
        // closed. An empty List makes get(0) throw.
        points.add(points.get(0));
        return points;
    }

    private static void tap(View map, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // The offsets are measured from the map's centre: positive dx goes right and positive dy
        // goes down. Press and release are 50 ms apart.
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsTheParentTheChildAndTheSafeAreaBehindThePassword() throws Exception {
        final TrackActivity screen = open("mama01", "sun123", 1, TrackActivity_.intent(app).get());
        // A wrong password gives an error toast and leaves the password overlay shown.
        enter(screen, "sun12");
        assertEquals(app.getString(R.string.err_pwd), lastToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_password).getVisibility());

        enter(screen, "sun123");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_password).getVisibility());
        waitFor(() -> map(screen).getInfoWindow() != null && line(map(screen), Color.RED) != null);
        // With its quotes removed, the GetGPS reply splits on '#' into latitude, longitude, and a
        // last field that the info window's location type ends with.
        String[] child = backend("GPS/GetGPS?studentId=1").replace("\"", "").split("#");
        List<String> area = savedArea(1);
        List<String> markers = markers(map(screen));
        assertTrue(markers.contains("30.2701,120.1501"));
        assertTrue(markers.contains(Double.parseDouble(child[0]) + "," + Double.parseDouble(child[1])));
        assertTrue(markers.containsAll(area));
        assertEquals(area, line(map(screen), Color.RED));
        assertEquals(app.getString(R.string.online), windowText(map(screen), R.id.tv_online));
        assertTrue(windowText(map(screen), R.id.tv_loc_type).endsWith(child[2]));
        assertEquals(app.getString(R.string.tip_open_gps), ((TextView) screen.findViewById(R.id.tv_tip)).getText());
        // the watch was asked for a fresh fix: the button waits three minutes
        waitFor(() -> !screen.findViewById(R.id.btn_loc).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_locing).getVisibility());
    }

    @Test
    public void aChildWithoutVipDaysIsSentToRechargeForThatChild() throws Exception {
        logIn("mama01", "sun123");
        // Child 2 has no bought month, so the screen opens with a recharge dialog instead.
        TrackActivity screen = start(TrackActivity_.intent(app).extra("stuid", 2).get());
        clickText(lastDialog(), app.getString(R.string.chong));
        Intent charge = nextStarted();
        assertEquals(ChargeActivity_.class.getName(), charge.getComponent().getClassName());
        // The charge screen is handed position 1 for this child.
        assertEquals(1, charge.getIntExtra("stuPos", -1));
        assertTrue(screen.isFinishing());
        // The screen finishes behind the dialog, and its password overlay was never dismissed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_password).getVisibility());

        // the gate is met on a switch to that child too; its cancel keeps the screen
        TrackActivity tracking = tracking();
        tracking.findViewById(R.id.btn_change).performClick();
        pickChild("张小豆");
        // The dialog names the child in front of the need_charge text.
        assertTrue(shows(lastDialog(), "张小豆" + app.getString(R.string.need_charge)));
        clickText(lastDialog(), app.getString(R.string.cancel));
        assertFalse(tracking.isFinishing());
    }

    @Test
    public void aClosedScreenTakesNoLaterBraceletStatus() throws Exception {
        TrackActivity screen = tracking();
        destroy(screen);
        // The flag is cleared after the screen is destroyed, so a true value afterwards could only
        // come from this post.
        screen.hasRecMsg = false;
        EventBus.getDefault().post(new HandStatus(screen.stuid, 1), "hand_status");
        // Any delivery the post would cause is allowed to run before the flag is checked.
        settle();
        assertFalse(screen.hasRecMsg);
    }

    @Test
    public void drawsAndSavesANewSafeArea() throws Exception {
        TrackActivity screen = tracking();
        screen.findViewById(R.id.btn_design).performClick();
        // Entering design mode removes the drawn safe area.
        assertEquals(null, line(map(screen), Color.RED));
        tap(screen.mapView, 100, -100);
        tap(screen.mapView, 100, 100);
        // After two points the finish button stays hidden; it only appears with the third point.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_finish).getVisibility());
        tap(screen.mapView, -100, -100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_finish).getVisibility());
        // The drawn points are captured before finishing, because the line is redrawn from the
        // saved area afterwards.
        List<String> drawn = line(map(screen), Color.RED);
        screen.findViewById(R.id.btn_finish).performClick();
        // It is closed in the same way savedArea closes the backend's points, so the two lists
        // compare equal.
        drawn.add(drawn.get(0));
        // First the backend has to hold the new area, then the map has to show it again.
        waitFor(() -> drawn.equals(savedArea(1)));
        waitFor(() -> drawn.equals(line(map(screen), Color.RED)));
    }

    @Test
    public void switchesAccurateLocationOnAndOff() throws Exception {
        final TrackActivity screen = tracking();
        screen.findViewById(R.id.btn_open).performClick();
        waitFor(() -> screen.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);
        // The backend records accurate location as switched on.
        assertEquals(1, new JSONObject(backend("GPS/GetSafeArea?studentId=1")).getInt("IsOpen"));
        assertEquals(app.getString(R.string.tip_opening_gps), ((TextView) screen.findViewById(R.id.tv_tip)).getText());
        // While accurate location is on, the locate button stays disabled.
        assertFalse(screen.findViewById(R.id.btn_loc).isEnabled());

        screen.findViewById(R.id.btn_close).performClick();
        waitFor(() -> screen.findViewById(R.id.btn_open).getVisibility() == View.VISIBLE);
        assertEquals(0, new JSONObject(backend("GPS/GetSafeArea?studentId=1")).getInt("IsOpen"));
        assertTrue(screen.findViewById(R.id.btn_loc).isEnabled());
    }

    /** Turns the date picker that the history button shows to the day, and confirms. */
    private void pickDay(TrackActivity screen, int daysAgo) {
        screen.findViewById(R.id.btn_history).performClick();
        // The history button's picker is the latest popup window.
        TimePopupWindow picker = (TimePopupWindow) shadowOf(app).getLatestPopupWindow();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.setTime(day.getTime());
        // The confirm button carries the platform's own OK label.
        clickText(picker.getContentView(), app.getString(android.R.string.ok));
    }

    @Test
    public void showsADaysTrackAndSaysWhenThereIsNone() throws Exception {
        final TrackActivity screen = tracking();
        pickDay(screen, 1);
        waitFor(() -> line(map(screen), Color.BLACK) != null);
        // Yesterday's track has four points, each with its own marker, and the info window shows
        // 08:15.
        assertEquals(4, line(map(screen), Color.BLACK).size());
        assertTrue(markers(map(screen)).containsAll(line(map(screen), Color.BLACK)));
        assertEquals("08:15", ((TextView) map(screen).getInfoWindow().getView()).getText());

        pickDay(screen, 2);
        // Two days back has no track: a toast says so, and the black line is removed.
        waitFor(() -> app.getString(R.string.no_track).equals(lastToast()));
        assertEquals(null, line(map(screen), Color.BLACK));
    }

    @Test
    public void anSosPushOpensTheAlarmThatTheParentCloses() throws Exception {
        logIn("lili04", "moon123");
        boughtAMonthFor(3);
        // The push carries stuid 3, which is the child whose month was just bought.
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"key\":16,\"stuid\":3}");
        app.sendBroadcast(push);
        Intent next;
        // Other activities the push starts first are skipped until the tracking screen's intent
        // arrives.
        do {
            next = awaitStarted();
        } while (!TrackActivity_.class.getName().equals(next.getComponent().getClassName()));
        final TrackActivity screen = start(next);
        enter(screen, "moon123");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_sos).getVisibility());
        waitFor(() -> map(screen).getInfoWindow() != null && !screen.findViewById(R.id.btn_loc).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_locing).getVisibility());

        // the watch reports itself offline: it is no longer waited for
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"key\":18,\"stuid\":3,\"IsOnLine\":0}"));
        waitFor(() -> screen.findViewById(R.id.tv_locing).getVisibility() == View.GONE);

        screen.findViewById(R.id.btn_close_sos).performClick();
        waitFor(() -> screen.findViewById(R.id.layout_sos).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.close_sos_suc), lastToast());
        // Once closed, the backend's SOS state for the child reads "0".
        assertEquals("0", new JSONObject(backend("GPS/GetSOS?StudentID=3")).getString("Msg"));
    }

    @Test
    public void switchesToTheOtherChild() throws Exception {
        logIn("mama01", "sun123");
        // Buying a month for child 2 as well lets the switch below pass the recharge gate.
        boughtAMonthFor(2);
        final TrackActivity screen = tracking();
        screen.findViewById(R.id.btn_change).performClick();
        pickChild("张小豆");
        // Child 2's device is offline: a toast says so, there is no safe area, the open button is
        // hidden and locating stays enabled.
        waitFor(() -> app.getString(R.string.offline_device).equals(lastToast()));
        String[] child = backend("GPS/GetGPS?studentId=2").replace("\"", "").split("#");
        assertTrue(markers(map(screen)).contains(Double.parseDouble(child[0]) + "," + Double.parseDouble(child[1])));
        assertEquals(null, line(map(screen), Color.RED));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_open).getVisibility());
        assertTrue(screen.findViewById(R.id.btn_loc).isEnabled());
        assertEquals(app.getString(R.string.offline), windowText(map(screen), R.id.tv_online));
    }
}
