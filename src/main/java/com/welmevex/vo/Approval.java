/*
 * Gson model for one approval row from the server; each field is filled from the JSON key named in
 * its SerializedName annotation, with status and the RowSign value kept as received.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

public class Approval {

    @SerializedName("ID")
    public int id;
    @SerializedName("ParentName")
    public String parentName;

    @SerializedName("StudentName")
    public String studentName;
    @SerializedName("RelationName")
    public String relationName;

    @SerializedName("TelePhone")
    public String phone;

    @SerializedName("Status")
    public int status;


    @SerializedName("RowSign")
    public String sign;


}
