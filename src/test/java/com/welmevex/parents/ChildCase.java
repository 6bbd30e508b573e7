package com.welmevex.parents;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;

import com.welmevex.AppCase;

import java.util.ArrayList;

/** What the tests of the children's screens share: the date picker. */
abstract class ChildCase extends AppCase {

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
}
