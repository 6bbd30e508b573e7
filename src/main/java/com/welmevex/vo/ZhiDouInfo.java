/*
 * Maps a Gson entry with a description, a count and a creation-date string.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

public class ZhiDouInfo {

    @SerializedName("Desc")
    public String desc;

    @SerializedName("Count")
    public int count;

    @SerializedName("CreatedDate")
    public String createdDate;

}
