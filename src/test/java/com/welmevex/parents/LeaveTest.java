/*
 * Checks the leave screens: LeaveListActivity lists a child's leave requests and LeaveActivity
 * asks for a new one. leaves() logs in and waits until the list has rows. The request form is
 * opened from the list for a result and handed back, and the list then reloads. Dates are chosen
 * through the date dialog and computed from today with Calendar, so the tests hold on any run
 * date. The tests also cover the form's checks: a missing reason, an end before the start, a
 * repeated request, and a child without a class.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LeaveTest extends ChildCase {

    /** The list as the home tab's leave entry starts it. */
    private LeaveListActivity leaves() throws Exception {
        logIn("mama01", "sun123");
        LeaveListActivity list = start(LeaveListActivity_.intent(app).get());
        waitFor(() -> list.lv.getAdapter() != null && list.lv.getAdapter().getCount() > 0);
        return list;
    }

    private static Calendar daysFromToday(int n) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year ends; three days from January 30 give
        // February 2 in a non-leap year.
        c.add(Calendar.DAY_OF_MONTH, n);
        return c;
    }

    private void pickDate(Calendar c) {
        // Calendar months count from 0, so one is added for the picker's 1-based month.
        pickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static String day(Calendar c) {
        // Formats in the yyyy-MM-dd form that the list's time text is expected to contain.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void aLeaveIsAskedForThePickedDaysAndListedAsPending() throws Exception {
        LeaveListActivity list = leaves();
        assertEquals(2, list.lv.getAdapter().getCount());
        assertEquals("回老家探亲。", text(row(list.lv, 0), R.id.tv_reason));
        assertEquals(app.getString(R.string.wait), text(row(list.lv, 0), R.id.tv_status));
        assertEquals(app.getString(R.string.yqr), text(row(list.lv, 1), R.id.tv_status));

        tap(list, R.id.img_right);
        // The form is started for a result. Its result code of 101 is what handBack returns to the
        // list, which then reloads.
        LeaveActivity leave = forResult(list, LeaveActivity_.class);
        assertEquals(app.getString(R.string.current_child) + "张小米", text(leave, R.id.tv_name));
        Calendar from = daysFromToday(3);
        Calendar to = daysFromToday(4);
        tap(leave, R.id.layout_start_time);
        pickDate(from);
        tap(leave, R.id.layout_end_time);
        pickDate(to);
        type(leave, R.id.et_content, "去医院复查。");
        tap(leave, R.id.btn);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.send_suc).equals(lastToast()));
        assertEquals(101, shadowOf(leave).getResultCode());

        handBack(list, leave);
        // The new leave is expected on top, marked pending, with both picked days in its time
        // text.
        waitFor(() -> list.lv.getAdapter().getCount() == 3);
        assertEquals("去医院复查。", text(row(list.lv, 0), R.id.tv_reason));
        assertEquals(app.getString(R.string.wait), text(row(list.lv, 0), R.id.tv_status));
        String days = text(row(list.lv, 0), R.id.tv_time);
        assertTrue(days, days.contains(day(from)) && days.contains(day(to)));
    }

    @Test
    public void aLeaveWithoutReasonEndingBeforeItStartsOrTakenAgainIsRefused() throws Exception {
        logIn("mama01", "sun123");
        LeaveActivity leave = start(LeaveActivity_.intent(app).extra("stuId", 1).get());
        tap(leave, R.id.btn);
        assertEquals(app.getString(R.string.l_content), lastToast());

        type(leave, R.id.et_content, "家里有事。");
        // layout_after_day sets a start later than tomorrow, so picking tomorrow as the end raises
        // the end_big toast and the end label then matches the start.
        tap(leave, R.id.layout_after_day);
        tap(leave, R.id.layout_end_time);
        pickDate(daysFromToday(1));
        assertEquals(app.getString(R.string.end_big), lastToast());
        assertEquals(text(leave, R.id.tv_start_time), text(leave, R.id.tv_end_time));

        tap(leave, R.id.layout_tomorrow);
        tap(leave, R.id.btn);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.send_suc).equals(lastToast()));
        // A second form for the same child and day must be refused with the chongf toast and stay
        // open.
        LeaveActivity again = start(LeaveActivity_.intent(app).extra("stuId", 1).get());
        type(again, R.id.et_content, "家里有事。");
        tap(again, R.id.layout_tomorrow);
        tap(again, R.id.btn);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.chongf).equals(lastToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void onlyAPendingLeaveCanBeDeleted() throws Exception {
        LeaveListActivity list = leaves();
        // The list's long-click listener is called directly with a null view. Position 1 is the
        // confirmed leave and must get no delete option.
        list.lv.getOnItemLongClickListener().onItemLongClick(list.lv, null, 1, 1);
        assertFalse(shows(lastDialog(), app.getString(R.string.del_list)));
        list.lv.getOnItemLongClickListener().onItemLongClick(list.lv, null, 0, 0);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.del_suc).equals(lastToast()));
        assertEquals(1, list.lv.getAdapter().getCount());
        assertFalse(backend("Vacation/GetAll?StudentId=1").contains("回老家探亲"));
    }

    @Test
    public void aChildWithoutAClassHasNoLeaveAndCannotAskForOne() throws Exception {
        logIn("yeye06", "star123");
        LeaveListActivity list = start(LeaveListActivity_.intent(app).get());
        // This account's child has no class, so the list shows its empty view and the add button
        // only toasts, starting no form.
        waitFor(() -> list.emptyView.getVisibility() == View.VISIBLE);
        tap(list, R.id.img_right);
        assertEquals(app.getString(R.string.baby_no_bang), lastToast());
        assertNull(nextStarted());
    }
}
