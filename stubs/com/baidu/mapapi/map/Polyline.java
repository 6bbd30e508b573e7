// Stand-in for the map SDK's polyline overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps points and color only; the SDK's also keeps width.
 */
public class Polyline extends Overlay {

    private final List<LatLng> points;
    private final int color;

    Polyline(BaiduMap map, PolylineOptions options) {
        super(map);
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }
}
