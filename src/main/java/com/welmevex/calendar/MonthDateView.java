/*
 * Draws one month as a 7×6 grid and keeps the selection as year, month and day fields, which the
 * month buttons, setTodayToView and taps change. Each change rewrites the two optional text views
 * through showDateText and redraws. onDraw recomputes every cell from the month's first weekday
 * and length, colouring each day by the first attendance list that contains it. The caller sets
 * those lists for the month on screen, and they are replaced by empty ones whenever the month
 * changes.
 */
package com.welmevex.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Attendance calendar of one month, weeks from Sunday. Days are marked by their attendance
 * (normal, late, early, leave, absent, each in its own colour); the selected day is ringed in dark
 * grey and today's number is in blue. A tap on a day selects it and reports it through DateClick. The marks
 * belong to the month shown, so moving to another month clears them. The two text views show the
 * selected date and its weekday.
 */
public class MonthDateView extends View {

    private static final int COLUMNS = 7;
    /**
     * Six rows fit any month: a 31-day month that starts on Saturday uses cells 6 to 36 out of 0
     * to 41.
     */
    private static final int ROWS = 6;
    /**
     * Preferred height of one row; onMeasure asks for six of them.
     */
    private static final int ROW_HEIGHT_DP = 44;

    private static final int NORMAL_COLOR = Color.parseColor("#2BB807");
    private static final int LATE_COLOR = Color.parseColor("#F5A623");
    private static final int EARLY_COLOR = Color.parseColor("#9C6ADE");
    private static final int LEAVE_COLOR = Color.parseColor("#3D8EF0");
    private static final int ABSENCE_COLOR = Color.parseColor("#E84C3D");
    private static final int SELECT_COLOR = Color.parseColor("#333333");
    private static final int TODAY_COLOR = Color.parseColor("#00AEED");
    private static final int DAY_COLOR = Color.parseColor("#555555");

    /**
     * The month counts from 0 as in Calendar; all three fields start at today.
     */
    private int selYear;
    private int selMonth;
    private int selDay;

    /**
     * Each list holds day numbers of the month on screen; a day found in several lists takes the
     * colour that comes first in markColor's order.
     */
    private List<Integer> normalList = new ArrayList<>();
    private List<Integer> lateList = new ArrayList<>();
    private List<Integer> earlyList = new ArrayList<>();
    private List<Integer> leaveList = new ArrayList<>();
    private List<Integer> absenceList = new ArrayList<>();

    private TextView dateView;
    private TextView weekView;
    private DateClick dateClick;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Movement smaller than this between down and up counts as a tap.
     */
    private final int touchSlop;
    private float downX;
    private float downY;

    public MonthDateView(Context context) {
        this(context, null);
    }

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 15sp, so the text follows the user's font size setting.
        textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(SELECT_COLOR);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Calendar today = Calendar.getInstance();
        selYear = today.get(Calendar.YEAR);
        selMonth = today.get(Calendar.MONTH);
        selDay = today.get(Calendar.DAY_OF_MONTH);
    }

    public void setTextView(TextView date, TextView week) {
        dateView = date;
        weekView = week;
        showDateText();
    }

    public void setDateClick(DateClick dateClick) {
        this.dateClick = dateClick;
    }

    /**
     * Goes back to today's month and selects today.
     */
    public void setTodayToView() {
        Calendar today = Calendar.getInstance();
        // Marks are cleared only when today falls in another month, so going to today from within
        // today's month keeps them.
        if (today.get(Calendar.YEAR) != selYear || today.get(Calendar.MONTH) != selMonth) {
            clearMarks();
        }
        selYear = today.get(Calendar.YEAR);
        selMonth = today.get(Calendar.MONTH);
        selDay = today.get(Calendar.DAY_OF_MONTH);
        showDateText();
        invalidate();
    }

    public void onLeftClick() {
        changeMonth(-1);
    }

    public void onRightClick() {
        changeMonth(1);
    }

    /**
     * A selected last day stays the last day of the new month; any other day stays, cut to the
     * new month's length.
     */
    private void changeMonth(int step) {
        // Length of the month being left, needed to tell whether its last day was selected.
        int oldDays = DateUtils.getMonthDays(selYear, selMonth);
        selMonth += step;
        // Wraps the year: stepping back from January (0) gives December (11) of the year before,
        // and stepping forward from December gives January of the next year.
        if (selMonth < 0) {
            selMonth = 11;
            selYear--;
        } else if (selMonth > 11) {
            selMonth = 0;
            selYear++;
        }
        int days = DateUtils.getMonthDays(selYear, selMonth);
        // For example, 31 Jan to Feb gives 28 or 29, 28 Feb in a non-leap year to Mar gives 31, 30
        // Jan to Feb gives 28, and day 15 stays 15.
        if (selDay == oldDays || selDay > days) {
            selDay = days;
        }
        clearMarks();
        showDateText();
        invalidate();
    }

    /**
     * The list is kept as given and nothing is redrawn, so the caller must invalidate after
     * setting marks for them to appear.
     */
    public void setNormalList(List<Integer> days) {
        normalList = orEmpty(days);
    }

    public void setLateList(List<Integer> days) {
        lateList = orEmpty(days);
    }

    public void setEarlyList(List<Integer> days) {
        earlyList = orEmpty(days);
    }

    public void setLeaveList(List<Integer> days) {
        leaveList = orEmpty(days);
    }

    public void setAbsenceList(List<Integer> days) {
        absenceList = orEmpty(days);
    }

    /**
     * A null list becomes an empty one, so markColor can call contains without checks.
     */
    private List<Integer> orEmpty(List<Integer> days) {
        return days == null ? new ArrayList<Integer>() : days;
    }

    private void clearMarks() {
        normalList = new ArrayList<>();
        lateList = new ArrayList<>();
        earlyList = new ArrayList<>();
        leaveList = new ArrayList<>();
        absenceList = new ArrayList<>();
    }

    private void showDateText() {
        Calendar selected = Calendar.getInstance();
        selected.clear();
        // clear() drops the current time of day first, so the Date holds only the selected day.
        selected.set(selYear, selMonth, selDay);
        if (dateView != null) {
            // Long date format of the default locale; the weekday comes from the full-name "EEEE"
            // pattern.
            dateView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(selected.getTime()));
        }
        if (weekView != null) {
            weekView.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(selected.getTime()));
        }
    }

    private int markColor(int day) {
        if (normalList.contains(day)) return NORMAL_COLOR;
        if (lateList.contains(day)) return LATE_COLOR;
        if (earlyList.contains(day)) return EARLY_COLOR;
        if (leaveList.contains(day)) return LEAVE_COLOR;
        if (absenceList.contains(day)) return ABSENCE_COLOR;
        // 0 means no mark, and onDraw then draws no mark fill.
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // For example, 44dp at density 3 is 132 px, so six rows ask for 792 px; resolveSize keeps
        // that within the parent's limit.
        int rowHeight = (int) (ROW_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(rowHeight * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / ROWS;
        // 40% of the smaller cell side, so each circle spans 80% of it and leaves a gap to its
        // neighbours.
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        // The ascent is negative, so this is the offset from the baseline to the middle of the
        // text; subtracting it from cy centres the digits vertically.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == selYear && today.get(Calendar.MONTH) == selMonth;
        int first = DateUtils.getFirstDayWeek(selYear, selMonth);
        int days = DateUtils.getMonthDays(selYear, selMonth);
        for (int day = 1; day <= days; day++) {
            // For example, if the month starts on Wednesday (first = 3), day 10 falls in cell 12,
            // which is column 5, row 1.
            int cell = first + day - 1;
            float cx = cellWidth * (cell % COLUMNS) + cellWidth / 2;
            float cy = cellHeight * (cell / COLUMNS) + cellHeight / 2;
            int mark = markColor(day);
            boolean selected = day == selDay;
            if (mark != 0) {
                markPaint.setColor(mark);
                canvas.drawCircle(cx, cy, radius, markPaint);
            } else if (selected) {
                markPaint.setColor(SELECT_COLOR);
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            if (selected) {
                canvas.drawCircle(cx, cy, radius, ringPaint);
            }
            boolean isToday = thisMonth && day == today.get(Calendar.DAY_OF_MONTH);
            // White on any fill; otherwise blue for today and grey for other days, with today also
            // drawn bold.
            textPaint.setColor(mark != 0 || selected ? Color.WHITE : isToday ? TODAY_COLOR : DAY_COLOR);
            textPaint.setFakeBoldText(isToday);
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on down is required to receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                // A move larger than the slop on either axis is treated as a drag and selects
                // nothing.
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                    tapAt(event.getX(), event.getY());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void tapAt(float x, float y) {
        int column = (int) (x / ((float) getWidth() / COLUMNS));
        int row = (int) (y / ((float) getHeight() / ROWS));
        // Reverses onDraw's mapping: column 5, row 1 with first = 3 gives 7 + 5 - 3 + 1 = 10.
        // Blank cells before day 1 or after the last day give numbers out of range and are
        // ignored.
        int day = row * COLUMNS + column - DateUtils.getFirstDayWeek(selYear, selMonth) + 1;
        // column reaches 7 only when x equals the view's width.
        if (column < COLUMNS && day >= 1 && day <= DateUtils.getMonthDays(selYear, selMonth)) {
            selDay = day;
            showDateText();
            invalidate();
            if (dateClick != null) {
                // Reported after the selection and text views are updated, so the listener sees
                // the new state.
                dateClick.onClickOnDate(day);
            }
        }
    }

    public interface DateClick {
        void onClickOnDate(int day);
    }
}
