/*
 * Holds one opening period, a week value with start and end times, which getMsg reads back as a
 * single range.
 */
package com.welmevex.vo;

public class OpenTime {

    private String OWeek;
    private String OStartTime;
    private String OEndTime;

    public String getOWeek() {
        return OWeek;
    }

    public void setOWeek(String OWeek) {
        this.OWeek = OWeek;
    }

    public String getOStartTime() {
        return OStartTime;
    }

    public void setOStartTime(String OStartTime) {
        this.OStartTime = OStartTime;
    }

    public String getOEndTime() {
        return OEndTime;
    }

    public void setOEndTime(String OEndTime) {
        this.OEndTime = OEndTime;
    }

    /**
     * Joins the two times as start - end, so 08:00 and 17:30 give "08:00 - 17:30"; an unset time
     * shows as null.
     */
    public String getMsg(){
        return getOStartTime()+" - "+getOEndTime();
    }
}
