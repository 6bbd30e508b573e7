// Stand-in for the map SDK's marker image; the stand-in map draws no markers.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
