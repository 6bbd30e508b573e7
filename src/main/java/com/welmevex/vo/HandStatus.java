/*
 * Pairs a student id with an int online flag, set by the constructor.
 */
package com.welmevex.vo;

public class HandStatus {

    public int stuId;
    public int isOnline;

    public HandStatus(int stuId, int isOnline) {
        this.stuId = stuId;
        this.isOnline = isOnline;
    }
}
