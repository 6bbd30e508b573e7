package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

/**
 * The latest state of a child's bracelet, from GetSHLastestInfo or from a push (key 13).
 */
public class HandInfo {

    @SerializedName("IsWear")
    private int wear;
    @SerializedName("IsOnLine")
    private int online;
    /**
     * Body temperature, shown with " ℃".
     */
    @SerializedName("TiWen")
    private String temp;
    /**
     * Battery level in percent.
     */
    @SerializedName("Batter")
    private int elect;
    @SerializedName("CreateTime")
    private String time;

    public int getWear() {
        return wear;
    }

    public void setWear(int wear) {
        this.wear = wear;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public int getElect() {
        return elect;
    }

    public void setElect(int elect) {
        this.elect = elect;
    }

    public String getTime() {
        return time;
    }

    /**
     * The server writes "yyyy-MM-ddTHH:mm:ss"; it is kept as "yyyy-MM-dd HH:mm:ss".
     */
    public void setTime(String time) {
        this.time = time == null ? null : time.replace("T", " ");
    }

    @Override
    public String toString() {
        return "HandInfo{wear=" + wear + ", online=" + online + ", temp=" + temp
                + ", elect=" + elect + ", time=" + time + "}";
    }
}
