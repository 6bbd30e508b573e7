package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

/**
 * A day's attendance mark. IsLated: 1 normal, 2 late, 3 early, 4 leave, 5 absent. STime is
 * "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; picSrc is the photo taken at the gate.
 */
public class SignInfo {

    private int IsLated;
    private String STime;

    @SerializedName("PicSrc")
    public String picSrc;

    public int getIsLated() {
        return IsLated;
    }

    public String getSTime() {
        return STime;
    }
}
