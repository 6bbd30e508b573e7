package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of membership payments. PageCount is the number of pages.
 */
public class ChargeInfo {

    @SerializedName("PageCount")
    private int pageCount;

    @SerializedName("List")
    private List<PayInfo> infos = new ArrayList<>();

    public int getPageCount() {
        return pageCount;
    }

    public List<PayInfo> getInfos() {
        return infos;
    }

    /**
     * A payment: the child it was for, the months bought, the sum, the order and its date.
     */
    public static class PayInfo {

        @SerializedName("TrueName")
        public String name;
        @SerializedName("Type")
        public int month;
        @SerializedName("Money")
        public String money;
        @SerializedName("OrderNo")
        public String orderNo;
        @SerializedName("CreatedDate")
        public String date;
    }
}
