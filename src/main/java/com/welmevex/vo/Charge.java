package com.welmevex.vo;

/**
 * A school's membership prices for one, three, six and twelve months. Gson fills the fields by
 * their names, the server's keys.
 */
public class Charge {

    private int Month;
    private int Month3;
    private int Month6;
    private int Year;

    public int getMonth() {
        return Month;
    }

    public int getMonth3() {
        return Month3;
    }

    public int getMonth6() {
        return Month6;
    }

    public int getYear() {
        return Year;
    }
}
