// Stand-in for the map SDK's marker overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only position and draggability, unlike the SDK's marker with its icon and title.
 */
public class Marker extends Overlay {

    private LatLng position;
    private boolean draggable;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    boolean isDraggable() {
        return draggable;
    }
}
