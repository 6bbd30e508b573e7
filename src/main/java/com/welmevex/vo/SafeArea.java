/*
 * Maps a student's location and safe-area state to and from JSON with Gson. Each SerializedName
 * ties a field to its capitalized key, so renaming a Java field leaves the JSON key unchanged.
 * Coordinates are kept as strings.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SafeArea {

    @SerializedName("StudentId")
    public int id;
    @SerializedName("SOS")
    public int SOS;
    @SerializedName("UserID")
    public int userId;
    @SerializedName("Longitude")
    public String longitude;
    @SerializedName("Latitude")
    public String latitude;
    @SerializedName("IsOpen")
    public int isOpen;
    @SerializedName("IsOnLine")
    public int isOnline;
    @SerializedName("SafeAreaStr")
    public String safeAreaStr;
    @SerializedName("Token")
    public String token;

    /**
     * The list nests the same type, so one response can carry further SafeArea entries.
     */
    @SerializedName("List")
    public List<SafeArea> list;


}
