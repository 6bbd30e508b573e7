// Stand-in for the location SDK's location fix.
package com.baidu.location;

/**
 * Only these three values, without the SDK's setters.
 */
public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String locationDescribe;

    BDLocation(double latitude, double longitude, String locationDescribe) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationDescribe = locationDescribe;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
