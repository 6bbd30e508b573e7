/*
 * Shows one location on a map: after the views are bound, it sets the title, fixes the zoom at 15,
 * puts a marker at the latLng extra and animates the camera to it. The activity's pause, resume
 * and destroy are forwarded to the MapView so the map follows the screen lifecycle, and back and
 * home clicks both act as the back button.
 */
package com.welmevex.im;

import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.welmevex.app.ParentsApp;
import com.welmevex.parents.BaseActivity;
import com.welmevex.parents.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_track2)
public class TrackActivity2 extends BaseActivity {

    @ViewById(R.id.tv_title)
    TextView tvTitle;

    @App
    ParentsApp app;
    @ViewById(R.id.map)
    MapView mapView;
    private BaiduMap mBaiduMap;

    /**
     * Position to mark, injected from the launching intent's extras.
     */
    @Extra
    LatLng latLng;
    private final double EARTH_RADIUS = 6378.137;

    @AfterViews
    void init() {
        tvTitle.setText("好友位置");
        initTrack();
    }


    void initTrack() {

        // Scale and zoom controls are hidden, so the view stays at the level set just below unless
        // the user zooms with gestures.
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        mapView.getMap().setMapStatus(
                MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15).build()));
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMyLocationEnabled(false);

        // An anchor of 0.5, 0.5 centres the icon on the point instead of placing its corner there.
        OverlayOptions options = new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory
                .fromResource(R.drawable.parent_loc)).position(latLng);
        mBaiduMap.addOverlay(options);

        // Animating to the marker centres the map on it while keeping the zoom set earlier.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
    }


    @Click({R.id.ivBack, R.id.tvHome})
    void back() {
        this.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // Each lifecycle call is forwarded to the map view before the parent call, so the map
        // releases or pauses with the activity.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onSuccess() {

    }
}
