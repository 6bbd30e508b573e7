/*
 * Stores one point of a location history: Gson fills it from server JSON, and xUtils keeps it in
 * the history table under the columns lat, longt and time.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "history")
public class Node {

    @SerializedName("Latitude")
    @Column(name = "lat")
    public double latitude;

    @SerializedName("Longitude")
    @Column(name = "longt")
    public double longitude;

    @SerializedName("CreatedTime")
    @Column(name = "time")
    public String createTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;

        Node node = (Node) o;

        // Two nodes are equal when both coordinates match, whatever their times; Double.compare
        // treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (Double.compare(node.latitude, latitude) != 0) return false;
        return Double.compare(node.longitude, longitude) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each coordinate's 64-bit pattern into 32 bits as Double.hashCode does, matching
        // the Double.compare test in equals.
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
