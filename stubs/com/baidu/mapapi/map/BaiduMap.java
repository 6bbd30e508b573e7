// Stand-in for the map SDK's map; it draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * It keeps the overlays, info window, centre and zoom it is given and hands the taps and drags of
 * its MapView to the listeners.
 */
public class BaiduMap {

    /**
     * This stub never calls onMapPoiClick, which the SDK calls when a point of interest is tapped.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatus status = new MapStatus(null, 12f);
    private InfoWindow infoWindow;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = new MapStatus(update.target != null ? update.target : status.target,
                Float.isNaN(update.zoom) ? status.zoom : update.zoom);
    }

    /**
     * Applies the change at once with no animation, unlike the SDK, which moves the camera over
     * time.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        return overlay;
    }

    void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    /**
     * Only stores the window; no view is drawn or placed.
     */
    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /**
     * Does nothing here; the SDK shows or hides the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, status.zoom));
    }

    /** The point that lies dx, dy pixels from the centre of the view. */
    LatLng pointAt(float dx, float dy) {
        LatLng centre = status.target != null ? status.target : new LatLng(0, 0);
        double perPixel = degreesPerPixel();
        return new LatLng(centre.latitude - dy * perPixel, centre.longitude + dx * perPixel);
    }

    /** The nearest marker within radius pixels of the point, or null. */
    Marker markerAt(LatLng point, float radius) {
        Marker nearest = null;
        double best = radius * degreesPerPixel();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null) {
                LatLng p = ((Marker) overlay).getPosition();
                double d = Math.hypot(p.latitude - point.latitude, p.longitude - point.longitude);
                if (d <= best) {
                    best = d;
                    nearest = (Marker) overlay;
                }
            }
        }
        return nearest;
    }

    void click(LatLng point, Marker marker) {
        if (marker != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    void dragStart(Marker marker) {
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
    }

    void drag(Marker marker, LatLng point) {
        marker.setPosition(point);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
        }
    }

    void dragEnd(Marker marker) {
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
