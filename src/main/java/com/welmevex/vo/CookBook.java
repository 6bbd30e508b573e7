/*
 * Gson model of a cookbook response: a title and content with its image list, plus request fields
 * (token, school and user ids) and the outcome fields ResultInt, IsSucess and ErrorMsg.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookBook {
    @SerializedName("Title")
    public String title;
    @SerializedName("ErrorMsg")
    public String errorMsg;
    /**
     * ImageList : []
     * ImgID : 0
     * Token : string
     * SchoolID : 0
     * UserID : 0
     * ResultInt : 0
     * IsSucess : true
     */

    @SerializedName("ImageList")
    public List<String> imageList;
    @SerializedName("ImgID")
    public int imgId;
    @SerializedName("Token")
    public String token;
    @SerializedName("SchoolID")
    public int schoolId;
    @SerializedName("UserID")
    public int userId;
    @SerializedName("ResultInt")
    public int resultInt;
    /**
     * Filled from the JSON key IsSucess, spelled exactly as the annotation gives it.
     */
    @SerializedName("IsSucess")
    public boolean isSuccess;

    @SerializedName("Content")
    public String content;
}
