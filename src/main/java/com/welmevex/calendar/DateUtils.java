package com.welmevex.calendar;

import java.util.Calendar;

/**
 * Date sums for the month calendar.
 */
public class DateUtils {

    /**
     * Number of days in a month; month counts from 0 (January) as in Calendar.
     */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Column of the month's first day in a week that starts on Sunday (0 = Sunday).
     */
    public static int getFirstDayWeek(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
