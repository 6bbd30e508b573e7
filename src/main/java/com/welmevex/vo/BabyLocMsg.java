/*
 * Holds a tracked child's last location for display: coordinates and address are public, while
 * type, time and online state become localized labels as they are set or read. setTime and
 * setOnLine expect non-null strings, and getOnline falls back to the offline text until setOnLine
 * has run.
 */
package com.welmevex.vo;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.welmevex.parents.R;

public class BabyLocMsg {

    /**
     * 位置经纬度
     */
    public LatLng babyLocation;
    /**
     * 定位类型
     */
    private String type;
    /**
     * 地址
     */
    public String address;
    /**
     * 定位时间
     */
    private String time;
    /**
     * 是否在线
     */
    private String onLine;

    public void setTime(String time) {

        time = time.replaceAll("/", "-");
        // Keeps the text from index 5 up to the last colon, so a value shaped yyyy-MM-dd HH:mm:ss
        // becomes MM-dd HH:mm; the input needs a colon at index 5 or later.
        this.time = time.substring(5, time.lastIndexOf(":"));
    }

    public String getTime(Context context) {
        return context.getString(R.string.loc_time) + time;
    }

    public void setOnLine(Context context, String onLine) {
        // Tests for a 0 anywhere in the value, so both "0" and "10" map to offline and anything
        // without a 0 maps to online.
        if (onLine.contains("0")) {
            this.onLine = context.getString(R.string.offline);
        } else {
            this.onLine = context.getString(R.string.online);
        }
    }

    public String getOnline(Context context) {
        if (TextUtils.isEmpty(onLine)) {
            return context.getString(R.string.offline);
        } else {
            return onLine;
        }
    }

    public void setType(Context context, String type) {
        this.type = context.getString(R.string.loc_type) + type;
    }

    public String getType() {
        return type;
    }
}
