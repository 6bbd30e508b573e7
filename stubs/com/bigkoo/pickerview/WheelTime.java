// Stand-in for the old Bigkoo pickerview's WheelTime: year, month and day pickers (plain NumberPickers).
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelTime {

    final LinearLayout view;
    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;

    /**
     * Builds its own horizontal row of year, month and day NumberPickers from a Context, whereas
     * the library's WheelTime is handed a view that already holds its WheelViews.
     */
    WheelTime(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        year = picker(context, 1900, 2100);
        month = picker(context, 1, 12);
        day = picker(context, 1, 31);
        NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        year.setOnValueChangedListener(fitDays);
        month.setOnValueChangedListener(fitDays);
    }

    private NumberPicker picker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        view.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** Shows this date; month counts from 0. */
    public void setPicker(int year, int month, int day) {
        this.year.setValue(year);
        this.month.setValue(month + 1);
        fitDays();
        this.day.setValue(day);
    }

    void setRange(int startYear, int endYear) {
        year.setMinValue(Math.min(startYear, year.getMinValue()));
        year.setMaxValue(endYear);
        year.setMinValue(startYear);
        fitDays();
    }

    /** The given time moved to the picked day. */
    Calendar picked(Calendar time) {
        time.set(year.getValue(), month.getValue() - 1, day.getValue());
        return time;
    }
}
