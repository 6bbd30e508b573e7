// Stand-in for the map SDK's reverse geocoding result.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The coordinates asked about, an address written from them, and that address as the one place
 * found there.
 */
public class ReverseGeoCodeResult {

    private final LatLng location;
    private final String address;

    ReverseGeoCodeResult(LatLng location) {
        this.location = location;
        address = String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude);
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getPoiList() {
        return Collections.singletonList(address);
    }
}
