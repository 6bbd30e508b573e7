// Stand-in for the map SDK's forward geocoding result; the stand-in geocoder gives none.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
