/*
 * Checks the weekly camera hours shown on the live screen when no camera is open. The @Before
 * method shifts the default time zone so local time is just past three at night, and the @After
 * method restores the saved zone. row flattens one hours row into "day time,time" text, and the
 * test compares the five weekday rows and requires the highlight colour on today's row alone.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.AppCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class CameraTimesTest extends AppCase {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) is index 0 and Monday (2) is index 1.
     */
    private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * The zone in force before each test, put back afterwards so later tests run in it.
     */
    private TimeZone zone;

    /** The phone and the school in a zone where it is now past three at night, when no camera is open. */
    @Before
    public void threeAtNight() {
        zone = TimeZone.getDefault();
        // Picks the whole-hour offset that turns the current UTC hour into 3, kept within -12 to
        // 11: at 20 UTC, 3 - 20 + 12 = -5, floorMod gives 19, minus 12 gives +7, and 20 + 7 is 03
        // the next day.
        int offset = Math.floorMod(3 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    @After
    public void backToTheZone() {
        TimeZone.setDefault(zone);
    }

    /** A row of the hours: its day and its times, "星期一 08:30 - 11:30,14:30 - 17:00". */
    private static String row(View row) {
        // Each day row holds its own nested list of time ranges.
        ListView times = (ListView) row.findViewById(R.id.lv);
        StringBuilder sb = new StringBuilder(text(row, R.id.tv_week));
        for (int i = 0; i < times.getAdapter().getCount(); i++) {
            // The first range follows the day after a space and later ones are joined with commas,
            // giving the form shown above.
            sb.append(i == 0 ? " " : ",").append(((TextView) times.getAdapter().getView(i, null, times)).getText());
        }
        return sb.toString();
    }

    @Test
    public void theClassCamerasHoursAreShownDayByDayWithTodayMarked() throws Exception {
        // A month of VIP for 张小米, paid through the payment stand-in.
        logIn("mama01", "sun123");
        boughtAMonthFor(1);
        // Makes a connected Wi-Fi network the active one before the live screen opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        final LiveActivity live = openFromHome("mama01", "sun123", R.id.video, LiveActivity_.class);
        // The hours arrive asynchronously, so the adapter is awaited before anything is read.
        waitFor(() -> live.mTimeLv.getAdapter() != null);
        assertEquals(View.VISIBLE, live.tvMsg.getVisibility());
        ListAdapter hours = live.mTimeLv.getAdapter();
        // Five rows, Monday to Friday, so row i is WEEK[i + 1].
        assertEquals(5, hours.getCount());
        String today = WEEK[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        for (int i = 0; i < 5; i++) {
            View row = hours.getView(i, null, live.mTimeLv);
            assertEquals(WEEK[i + 1] + " 08:30 - 11:30,14:30 - 17:00", row(row));
            Drawable background = row.getBackground();
            // A row counts as marked only when its background is a ColorDrawable of #EC8E5B; on a
            // weekend no row should be marked.
            boolean marked = background instanceof ColorDrawable
                    && ((ColorDrawable) background).getColor() == Color.parseColor("#EC8E5B");
            // The day's name is the failure message, so a failure shows which row is wrong.
            assertEquals(WEEK[i + 1], WEEK[i + 1].equals(today), marked);
        }
    }
}
