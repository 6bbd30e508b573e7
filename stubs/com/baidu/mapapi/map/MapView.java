// Stand-in for the map SDK's map view: a plain view with no tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

/**
 * Its taps and drags reach its BaiduMap as points around the map's centre at the map's zoom.
 */
public class MapView extends View {

    /**
     * Draws no map and never pans or zooms on gestures, unlike the SDK's view; touches only become
     * taps and marker drags.
     */
    private final BaiduMap map = new BaiduMap();
    private final int touchSlop;
    private final float markerRadius;
    private float downX, downY;
    private Marker touched;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerRadius = 24 * getResources().getDisplayMetrics().density;
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * This and the lifecycle calls below do nothing here.
     */
    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LatLng point = map.pointAt(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        boolean moved = Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touched = map.markerAt(point, markerRadius);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && moved && touched != null && touched.isDraggable()) {
                    dragging = true;
                    map.dragStart(touched);
                }
                if (dragging) {
                    map.drag(touched, point);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragEnd(touched);
                } else if (!moved) {
                    map.click(point, touched);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
