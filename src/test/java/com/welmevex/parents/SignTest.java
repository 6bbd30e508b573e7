/*
 * Tests the attendance calendar: stepping back through months, tapping a day's cell and reading
 * the records listed for that day. schoolDaysBack finds weekday dates that line up with the seeded
 * records. showMonthOf moves back to that date's month and waits until the screen's haveTime set
 * holds the day, and tapDay turns the date into a touch at the centre of its cell. The month must
 * be shown and its marked days loaded before a day is tapped.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import com.welmevex.calendar.DateUtils;
import com.welmevex.calendar.MonthDateView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SignTest extends ChildCase {

    /** The screen as the home tab's attendance entry starts it. */
    private SignActivity attendance() throws Exception {
        logIn("mama01", "sun123");
        return start(SignActivity_.intent(app).get());
    }

    /** A weekday n school days before today, as the seed counts them. */
    private static Calendar schoolDaysBack(int n) {
        // Weekends are stepped over without being counted. On a Monday, n=1 goes back through
        // Sunday and Saturday and lands on Friday.
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < n; ) {
            c.add(Calendar.DAY_OF_MONTH, -1);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                i++;
            }
        }
        return c;
    }

    private static String day(Calendar c) {
        // This yyyy-MM-dd form is the one the haveTime entries are matched against.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Steps back to the month of the day with the arrow, and waits for its marked days. */
    private void showMonthOf(SignActivity sign, Calendar day) throws Exception {
        Calendar now = Calendar.getInstance();
        // The month difference carries across years. With the day in December of the year before
        // and now in January, 12 + 0 - 11 = 1 arrow tap.
        int back = (now.get(Calendar.YEAR) - day.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - day.get(Calendar.MONTH);
        for (int i = 0; i < back; i++) {
            tap(sign, R.id.left);
            // After each step back, the right arrow must be visible, since a later month now
            // exists to return to.
            assertEquals(View.VISIBLE, sign.findViewById(R.id.iv_right).getVisibility());
        }
        waitFor(() -> sign.haveTime.contains(day(day)));
    }

    /** Taps the day's cell in the month shown. */
    private static void tapDay(MonthDateView month, Calendar day) {
        // The cell index is the month's first-day offset plus the day minus one. An offset of 3
        // and day 10 give cell 12, which is row 1, column 5.
        int cell = DateUtils.getFirstDayWeek(day.get(Calendar.YEAR), day.get(Calendar.MONTH)) + day.get(Calendar.DAY_OF_MONTH) - 1;
        // The grid is taken as 7 equal columns and 6 equal rows, and the touch goes to the cell's
        // centre.
        float x = month.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = month.getHeight() / 6f * (cell / 7 + 0.5f);
        // A press and a release at the same point, 10 ms apart, are dispatched as a tap.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aMarkedDayListsItsRecordsWithTheirPhotos() throws Exception {
        SignActivity sign = attendance();
        // The seeded records for two school days back give 张小米 two entries, one at 08:42 and one
        // at 17:05.
        Calendar late = schoolDaysBack(2);
        showMonthOf(sign, late);
        tapDay(sign.monthDateView, late);
        waitFor(() -> sign.lv.getAdapter().getCount() == 2);
        assertEquals("张小米", text(row(sign.lv, 0), R.id.tv_name));
        assertEquals("08:42" + app.getString(R.string.have_daka), text(row(sign.lv, 0), R.id.tv_time));
        assertEquals("17:05" + app.getString(R.string.have_daka), text(row(sign.lv, 1), R.id.tv_time));

        // Tapping a record's photo opens it in a popup window.
        row(sign.lv, 0).findViewById(R.id.img).performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void theTodayButtonComesBackToThisMonthsRecords() throws Exception {
        SignActivity sign = attendance();
        // The screen is moved off the current month first, so that the today button has a month to
        // return from.
        tap(sign, R.id.left);
        settle();
        tap(sign, R.id.tv_today);
        // the replies asked for before (the month left, today's records) land before a day is tapped
        waitFor(() -> OkHttpUtils.getInstance().getOkHttpClient().getDispatcher().getRunningCallCount() == 0);
        settle();
        Calendar present = schoolDaysBack(1);
        showMonthOf(sign, present);
        tapDay(sign.monthDateView, present);
        waitFor(() -> sign.lv.getAdapter().getCount() == 2);
    }

    @Test
    public void anotherChildsDayWithoutRecordsSaysSo() throws Exception {
        SignActivity sign = attendance();
        tap(sign, R.id.tv_choose);
        pickChild("张小豆");
        Calendar present = schoolDaysBack(1);
        showMonthOf(sign, present);
        tapDay(sign.monthDateView, present);
        waitFor(() -> sign.lv.getAdapter().getCount() == 1);
        assertEquals("张小豆", text(row(sign.lv, 0), R.id.tv_name));
        assertEquals("08:20" + app.getString(R.string.have_daka), text(row(sign.lv, 0), R.id.tv_time));

        Calendar other = (Calendar) present.clone();
        // This picks another day of the same month: day 1, or day 2 when the present day is itself
        // the 1st.
        other.set(Calendar.DAY_OF_MONTH, present.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        tapDay(sign.monthDateView, other);
        assertEquals(app.getString(R.string.no_today_info), lastToast());
        assertEquals(0, sign.lv.getAdapter().getCount());
    }
}
