/*
 * Shows a child's tracked position on a Baidu map beside the parent's own location. It also lets
 * the parent draw and upload a safe-area polygon, replay one day's route, switch the child's
 * device between normal and accurate modes, and close an SOS alert. After the views bind, init
 * picks the child and applies the VIP gate, but the map is only inflated once the typed password
 * matches the stored MD5 hash and location permissions are granted, which runs initScreen.
 * initChildrenInfo then starts a chain: confirmHandOnline pings the device, getBabyPos polls
 * requestLoc every 15 seconds on a Timer, and the first poll result triggers showRound, whose
 * decide step sets the SOS and mode controls and may press the locate button itself. Most requests
 * write a code into the shared status field, which onSuccess reads to send the same request again;
 * rangeLatLngs and overlayCache are shared by the fence designer, the drag listener and showRound.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.MD5Util;
import com.welmevex.views.IconImage;
import com.welmevex.vo.BabyLocMsg;
import com.welmevex.vo.HandStatus;
import com.welmevex.vo.Node;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SafeArea;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.TimePopupWindow;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * Activity holding every piece of map, polling and timer state for the child at index pos;
 * switching child resets that state through initChildrenInfo.
 */
@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_track)
public class TrackActivity extends BaseActivity implements FcPermissionsCallbacks {

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @App
    ParentsApp app;
    @ViewById(R.id.img_change)
    ImageView imgPic;
    @ViewById(R.id.map_stub)
    ViewStub viewStub;
    MapView mapView;
    private GeoCoder geocoder;
    BabyLocMsg babyLocMsg;
    View babyLocView;
    RelativeLayout locWindowLayout;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;

    private ImageView ivParent, ivChildren, ivHistory, ivLoop;
    @ViewById(R.id.btn_design)
    Button btnDesign;
    @ViewById(R.id.btn_finish)
    Button btnFinish;
    @ViewById(R.id.btn_close)
    Button btnClose;
    @ViewById(R.id.btn_open)
    Button btnOpen;
    @ViewById(R.id.btn_cancel)
    Button btnCancel;
    /**
     * True once showRound has been requested for the current child, so the first poll result,
     * success or failure, loads the safe area exactly once; initChildrenInfo and onNewIntent reset
     * it, and a showRound failure clears it again.
     */
    boolean flag = false;

    // 是否是第一次定位
    private boolean isFirstLocation = true;
    private Date startDate;
    private boolean isSelected;
    /**
     * 设定WINDOW
     */
    private TimePopupWindow startDateDialog;
    /**
     * Set by designRound so the next map tap starts a fresh vertex list instead of extending the
     * old one.
     */
    private boolean isCenter;
    /**
     * While true, map taps add fence vertices; loopFinish and cancel turn it off.
     */
    private boolean isDesign;
    /**
     * Runs for each fix from the location client, which initTrack sets to a 30-second scan span.
     * It keeps parentLocation current for parentLoc, and while isFirstLocation is still true (no
     * child marker placed yet) it also centres the map on the parent.
     */
    private BDLocationListener myListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            parentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // 移动地图到指定位置
            if (isFirstLocation) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(parentLocation));
            }
            LogUtils.e(location.getLatitude() + "," + location.getLongitude());
            if (babyLocMsg != null) {
                if (babyLocMsg.babyLocation != null) {
                    double distance = getDistance(babyLocMsg.babyLocation.latitude, babyLocMsg.babyLocation.longitude, location.getLatitude(),
                            location.getLongitude());
                    if (distance < 100) {
                    }
                }
            }
            // The parent marker is created once from the ivParent view and moved on later fixes,
            // so the map never holds more than one parent marker.
            if (locationOverlay == null) {
                locationOverlay = mBaiduMap.addOverlay(new MarkerOptions().anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromView(ivParent)).position(parentLocation));
            } else {
                ((Marker) locationOverlay).setPosition(parentLocation);
            }
        }

    };
    /**
     * Child id passed in by the caller; zero means no child was chosen, and init then falls back
     * to the app's stored index.
     */
    @Extra
    int stuid;
    private LatLng parentLocation;
    /**
     * Repeating poll task built by getBabyPos; cancelTimer cancels it without touching longTimer.
     */
    private TimerTask task;
    Timer longTimer;
    int locTime;
    private Overlay babyOverlay;
    private Overlay locationOverlay;
    private Overlay strokeOverlay;
    /**
     * Fence vertices in tap or server order. Its entries line up index by index with overlayCache,
     * which the drag listener depends on; after a finish or a server load the first vertex is
     * appended again to close the outline.
     */
    private List<LatLng> rangeLatLngs;
    private Overlay historyOverlay;
    /**
     * Vertex markers for the fence, kept in the same order as rangeLatLngs so a marker's index is
     * also its vertex index.
     */
    private List<Overlay> overlayCache;
    /**
     * Markers for the history route, removed together by clearHistory.
     */
    private List<Overlay> historyIcons;
    /**
     * Builds the fence outline from map taps, but only in design mode.
     */
    private BaiduMap.OnMapClickListener listener = new BaiduMap.OnMapClickListener() {

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            return false;
        }

        @Override
        public void onMapClick(LatLng point) {
            if (isDesign) {
                // The first tap after designRound clears any old vertices, so a new fence never
                // mixes with the previous one.
                if (isCenter) {
                    isCenter = false;
                    rangeLatLngs.clear();
                    rangeLatLngs.add(point);
                    Overlay overlay = mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromView(ivLoop))
                            .draggable(true).anchor(0.5f, 0.5f));
                    overlayCache.add(overlay);
                } else {
                    rangeLatLngs.add(point);
                    Overlay addOverlay = mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromView(ivLoop))
                            .draggable(true).anchor(0.5f, 0.5f));
                    overlayCache.add(addOverlay);
                    // The red line is redrawn through every vertex after each tap, so the outline
                    // is still open; loopFinish closes it.
                    if (strokeOverlay != null) {
                        strokeOverlay.remove();
                    }
                    strokeOverlay = mBaiduMap.addOverlay(new PolylineOptions().points(rangeLatLngs).color(Color.RED));
                    // The finish button appears when the third vertex is placed, so a fence has at
                    // least three points, and it stays visible as more points are added.
                    if (rangeLatLngs.size() == 3) {
                        btnFinish.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * Index of the marker being dragged, captured at drag start and reused on every drag move.
     */
    private int position;
    private BaiduMap.OnMarkerDragListener dragListener = new BaiduMap.OnMarkerDragListener() {

        @Override
        public void onMarkerDragStart(Marker marker) {
            // overlayCache and rangeLatLngs share indexes, so the marker's cache index picks the
            // vertex to replace.
            position = overlayCache.indexOf(marker);
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {

        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // Replaces the vertex in place, keeping list order and size, and the line below is
            // redrawn with the default colour instead of red.
            rangeLatLngs.remove(position);
            rangeLatLngs.add(position, marker.getPosition());
            // The outline is only redrawn when at least two points exist; strokeOverlay must
            // already be non-null here.
            if (rangeLatLngs.size() >= 2) {
                strokeOverlay.remove();
                strokeOverlay = mBaiduMap.addOverlay(new PolylineOptions().points(rangeLatLngs));
            }
        }
    };
    /**
     * Nodes of the loaded history day; null after an error reply, which makes the marker click
     * listener stop consuming taps.
     */
    List<Node> infoList;
    @ViewById(R.id.start_month)
    EditText etStartMonth;
    @ViewById(R.id.start_day)
    EditText etStartDay;
    @ViewById(R.id.history_dialog)
    RelativeLayout historyDialog;
    @ViewById(R.id.btn_loc)
    Button tvLoc;
    /**
     * True between onResume and onPause; requestLoc only polls and toasts while the screen is in
     * front.
     */
    boolean isActive;
    @ViewById(R.id.tv_tip)
    TextView tvTip;
    /**
     * Value sent as IsOpen by changeState: 1 after the open button, 0 after the close button.
     */
    int mode;
    /**
     * Extra telling the screen to start with the SOS banner visible; decide later overwrites it
     * from the server's SOS flag.
     */
    @Extra("alert")
    boolean alert;
    @ViewById(R.id.layout_sos)
    RelativeLayout layoutSos;
    @ViewById(R.id.tv_sos)
    TextView tvSos;
    /**
     * While a history time label is open, showBabyLocWindow does nothing, so the child window
     * cannot cover the route.
     */
    boolean isShowHistory;
    @ViewById(R.id.layout_password)
    LinearLayout llPassword;
    @ViewById(R.id.et_password)
    EditText etPassword;
    /**
     * One-shot timer that re-enables the locate button after TIME_INTERVAL; a cancelled Timer
     * cannot be reused, so init3Minute builds a new one each time.
     */
    private Timer threeMinuteTimer;
    TimerTask threeTimerTask;
    /**
     * Code of the request in flight: 0 safe area, 1 position poll, 2 history, 3 fence upload, 66
     * close SOS, 99 locate, 100 mode change, 199 SOS check, 250 device ping, -1 idle. onSuccess
     * maps it back to the matching call; 3 has no branch there.
     */
    private int status;
    /**
     * Earth radius in kilometres, so getDistance first gets kilometres and then scales to metres.
     */
    private final double EARTH_RADIUS = 6378.137;
    /**
     * 3 × 60 × 1000 = 180000 ms, the time the locate button stays disabled after a manual locate.
     */
    private final int TIME_INTERVAL = 3 * 60 * 1000;
    /**
     * Gates the polling task: false while the history date picker is up, true again after a date
     * is loaded or the picker is backed out of.
     */
    private boolean isResume;
    @ViewById(R.id.tv_locing)
    TextView tvLocMsg;
    /**
     * MD5 hex of the screen password read from shared preferences; checkPassword compares the
     * typed text's hash against it.
     */
    private String password;

    /**
     * Runs only after location permission is granted. initMap must come before initTrack because
     * initTrack reads mapView, and initTrack fills students-dependent state that initChildrenInfo
     * uses.
     */
    void initScreen() {
        llPassword.setVisibility(View.GONE);
        llPassword.setBackgroundDrawable(null);
        isResume = true;
        initMap();
        initTrack();
        initSosTitle();
    }

    /**
     * Hashes the typed password and compares it with the stored hash; a null stored value never
     * matches, so the user stays on the password screen.
     */
    @Click(R.id.btn_ok)
    void checkPassword() {
        String md5Pwd = MD5Util.getMd5(etPassword.getText().toString());
        if (md5Pwd.equals(password)) {
            // Request code 196 is not read back in the callbacks; any grant goes on to initScreen.
            FcPermissions.requestPermissions(this, app.getString(R.string.req_loc), 196, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            etPassword.startAnimation(shake);
            CommonUtils.showToast(app, getResources().getString(R.string.err_pwd));
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        initScreen();
    }

    /**
     * When the user has chosen never to be asked again, FcPermissions offers a settings dialog;
     * the cancel button does nothing, so initScreen never runs and the map stays uninflated.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        FcPermissions.checkDeniedPermissionsNeverAskAgain(this, app.getString(R.string.req_loc), R.string.setting, R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, perms);
    }

    /**
     * An empty click handler still makes the password background clickable, so taps on it are
     * absorbed instead of reaching the views behind.
     */
    @Click(R.id.layout_pwd_bg)
    void clickPassBg() {

    }

    /**
     * Styles the SOS banner title: characters 2 to 4 red at 27dp, characters 0–1 and 5–6 at 18dp.
     * The sos_alert string must be at least seven characters long, because setSpan rejects ranges
     * past the end.
     */
    private void initSosTitle() {
        String title = getString(R.string.sos_alert);
        SpannableStringBuilder style = new SpannableStringBuilder(title);
        style.setSpan(new ForegroundColorSpan(Color.RED), 2, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(27, true), 2, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(18, true), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(18, true), 5, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvSos.setText(style);
        showSos();
    }

    void showSos() {
        if (alert) {
            layoutSos.setVisibility(View.VISIBLE);
        } else {
            layoutSos.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the map from its ViewStub on first use and registers for EventBus so
     * receiveHandStatus starts getting hand_status events; a ViewStub can only be inflated once,
     * so this must run only once.
     */
    void initMap() {
        mapView = (MapView) viewStub.inflate();
        EventBus.getDefault().register(this);
    }

    /**
     * Converts degrees to radians.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Great-circle distance in whole metres using the haversine form.
     */
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // For example, two points 0.001° of latitude apart on the same meridian give a = 1.745e-5
        // rad, and the asin term returns almost exactly a.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Radians times 6378.137 km gives kilometres: 1.745e-5 × 6378.137 ≈ 0.1113 km in the
        // example.
        s = s * EARTH_RADIUS;
        // Scaling by 1000 and rounding gives metres, so the example returns 111.0.
        s = Math.round(s * 1000);
        return s;
    }

    /**
     * Runs once the views are bound. It finishes when no parent is stored, picks the child index
     * and applies the VIP gate with finish-on-cancel, because here the screen has no other child
     * to fall back to.
     */
    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.loc_title));
        // Loaded before the password screen is used; checkPassword compares against this value.
        password = getSharedPreferences("sharedconfig", Context.MODE_PRIVATE).getString("password", null);
        Parent parent = CommonUtils.getParent(app);
        if (parent == null) {
            finish();
            return;
        }
        students = parent.getChildren(DbUtils.getDb(app));
        // A stuid that matches no child leaves pos unchanged.
        if (stuid != 0) {
            for (int i = 0; i < students.size(); i++) {
                if (stuid == students.get(i).getID()) {
                    pos = i;
                    break;
                }
            }
        } else {
            // The fallback branch needs at least one child, since students.get(pos) runs without a
            // size check.
            pos = app.getStuPos();
            stuid = students.get(pos).getID();
        }
        checkExpireDay(students.get(pos), true);
    }

    /**
     * Returns true when the child is not on the free plan and has fewer than one VIP day left. In
     * that case it shows a dialog that cannot be dismissed by tapping outside: the charge button
     * opens ChargeActivity for this child and closes the screen, and cancel closes it only when
     * isFinish is true.
     */
    boolean checkExpireDay(Student stu, final boolean isFinish) {
        boolean free = false;
        // A free value of 1 skips the gate entirely, whatever the expiry count.
        if (stu.getFree() != 1) {
            if (stu.getVipExpireDay() < 1) {
                free = true;
                new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.baby) + stu.getTrueName()
                        + getResources().getString(R.string.need_charge), getResources().getString(R.string.cancel), new String[]{getResources()
                        .getString(R.string.chong)}, null, this, AlertView.Style.Alert,
                        new OnItemClickListener() {

                            @Override
                            public void onItemClick(Object o, int position) {
                                // Button index 0 is the single charge entry in the string array
                                // passed above; AlertView reports cancel through CANCELPOSITION.
                                if (position == 0) {
                                    ChargeActivity_.intent(TrackActivity.this).extra("stuPos", pos).extra("isSet", false).start();
                                    finish();
                                } else if (position == AlertView.CANCELPOSITION) {
                                    if (isFinish) {
                                        finish();
                                    }
                                }
                            }
                        }).setCancelable(false).show();
            }
        }
        // The returned flag is true exactly when the blocking dialog was shown, which
        // initChildrenInfo uses to abandon a child switch.
        return free;
    }

    /**
     * 初始化孩子信息窗
     */
    void initBabyLocWindow() {
        // Inflated once and reused by every later showBabyLocWindow call.
        babyLocView = View.inflate(app, R.layout.baby_loc_info, null);
        locWindowLayout = (RelativeLayout) babyLocView.findViewById(R.id.layout_content);
        ViewGroup.LayoutParams params = locWindowLayout.getLayoutParams();
        // AutoUtils turns the 600-unit design width into a width scaled to this screen.
        params.width = AutoUtils.getPercentWidthSize(600);
        locWindowLayout.setLayoutParams(params);
        AutoUtils.auto(babyLocView);
    }

    /**
     * 显示孩子信息窗
     */
    void showBabyLocWindow() {
        // Each guard leaves the current info window as it is: the user closed it, no fix has
        // arrived yet, or a history time label is showing.
        if (userHide) {
            return;
        }
        if (babyLocMsg == null) {
            return;
        }
        if (isShowHistory) {
            return;
        }
        if (babyLocMsg.babyLocation == null) {
            return;
        }
        if (babyLocView == null) {
            initBabyLocWindow();
        }
        // The close handler is set again on every show; it sets userHide, which stops later polls
        // from reopening the window until babyLoc, clickLoc or a mode change clears the flag.
        babyLocView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userHide = true;
                mBaiduMap.hideInfoWindow();
            }
        });
        TextView tvOnline = (TextView) babyLocView.findViewById(R.id.tv_online);
        TextView tvType = (TextView) babyLocView.findViewById(R.id.tv_loc_type);
        TextView tvTime = (TextView) babyLocView.findViewById(R.id.tv_loc_time);
        TextView tvMsg = (TextView) babyLocView.findViewById(R.id.tv_loc_msg);
        // Offset -47 lifts the window above the point so it does not cover the child marker.
        InfoWindow mInfoWindow = new InfoWindow(babyLocView, babyLocMsg.babyLocation, -47);
        tvTime.setText(babyLocMsg.getTime(app));
        tvType.setText(babyLocMsg.getType());
        tvOnline.setText(babyLocMsg.getOnline(app));
        tvOnline.setTextColor(Color.BLACK);
        tvTime.setTextColor(Color.BLACK);
        tvType.setTextColor(Color.BLACK);
        // The previous address stays on screen until a reverse-geocode result replaces it.
        if (!TextUtils.isEmpty(babyLocMsg.address)) {
            tvMsg.setText(babyLocMsg.address);
        }
        ViewGroup.LayoutParams params = locWindowLayout.getLayoutParams();
        // The info window gets an explicit height: the measured heights of the four text rows plus
        // the top and bottom padding, so a long address that wraps makes the window taller.
        params.height = initBabyLocWindowHeight(tvMsg) + initBabyLocWindowHeight(tvOnline) + initBabyLocWindowHeight(tvType) + initBabyLocWindowHeight(tvTime)
                + ((RelativeLayout) babyLocView.findViewById(R.id.layout_content)).getPaddingBottom()
                + ((RelativeLayout) babyLocView.findViewById(R.id.layout_content)).getPaddingTop();
        locWindowLayout.setLayoutParams(params);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * Measures one row with its width capped at the layout's content width and its height
     * unbounded, so wrapped lines are counted in the measured height.
     */
    private int initBabyLocWindowHeight(TextView tvMsg) {
        int w = View.MeasureSpec.makeMeasureSpec((locWindowLayout.getWidth() - locWindowLayout.getPaddingLeft() - locWindowLayout.getPaddingRight()), View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tvMsg.measure(w, h);
        return tvMsg.getMeasuredHeight();
    }

    /**
     * Sets up the map, icons, location client, listeners and lists, then starts the per-child
     * flow. It must run after initMap and before anything that touches mBaiduMap or overlayCache.
     */
    void initTrack() {
        startDate = new Date();
        // Date months count from 0, hence the +1 shown in the month field.
        etStartMonth.setText(String.valueOf(startDate.getMonth() + 1));
        etStartDay.setText(String.valueOf(startDate.getDate()));
        // 隐藏比例尺
        mapView.showScaleControl(false);
        // 隐藏缩放按钮
        mapView.showZoomControls(false);
        // Starts at zoom level 15 before any fix arrives.
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15f).build()));
        ivParent = new IconImage(this);
        ivParent.setImageResource(R.drawable.parent_loc);
        ivChildren = new IconImage(this);
        ivChildren.setImageResource(R.drawable.student);
        ivHistory = new IconImage(this);
        ivHistory.setImageResource(R.drawable.icon_travel);
        // Marker icons come from views so BitmapDescriptorFactory.fromView can render them;
        // ivHistory and ivLoop use the same drawable.
        ivLoop = new IconImage(this);
        ivLoop.setImageResource(R.drawable.icon_travel);
        // 得到实例并记住
        mBaiduMap = mapView.getMap();
        // 定位图层相关属性配置
        mBaiduMap.setMyLocationEnabled(true);
        // 初始化定位客户端
        mLocClient = new LocationClient(app);
        // Fixes are delivered to myListener; onDestroy unregisters it and stops the client.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption geoOption = new LocationClientOption();
        geoOption.setOpenGps(true);// 打开卫星GPS
        geoOption.setCoorType("bd09ll");// 设置坐标类型
        // Requests a fix every 30 seconds in bd09ll coordinates, the map's own coordinate type, so
        // the positions need no conversion.
        geoOption.setScanSpan(30 * 1000);
        mLocClient.setLocOption(geoOption);
        mLocClient.start();
        // 地图点击事件
        mBaiduMap.setOnMapClickListener(listener);
        // 标注拖拽事件
        mBaiduMap.setOnMarkerDragListener(dragListener);
        // These lists must exist before initChildrenInfo below, which clears overlayCache.
        rangeLatLngs = new ArrayList<LatLng>();
        overlayCache = new ArrayList<Overlay>();
        historyIcons = new ArrayList<Overlay>();
        geocoder = GeoCoder.newInstance();
        // A reverse-geocode result with a non-empty POI list fills in the child's address and
        // refreshes the window; an empty or missing list keeps the old address.
        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result.getPoiList() == null || result.getPoiList().size() == 0) {
                } else {
                    babyLocMsg.address = result.getAddress();
                    showBabyLocWindow();
                }
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }
        });
        // Without children the design and history buttons are disabled and no polling chain
        // starts.
        if (students.size() == 0) {
            btnDesign.setEnabled(false);
            btnHistory.setEnabled(false);
        } else {
            initChildrenInfo();
        }
    }

    @Click({R.id.btn_back, R.id.ll_back})
    void back() {
        onBackPressed();
    }

    @Click(R.id.btn_change)
    void change() {
        clickChild();
    }

    @Click(R.id.btn_today)
    void today() {
        startDate = new Date();
        etStartMonth.setText(String.valueOf(startDate.getMonth() + 1));
        etStartDay.setText(String.valueOf(startDate.getDate()));
    }

    /**
     * Date.setDate is lenient, so on the 1st of a month setDate(0) rolls back to the last day of
     * the previous month, and both fields show that date.
     */
    @Click(R.id.btn_yesterday)
    void yesterday() {
        startDate = new Date();
        startDate.setDate(startDate.getDate() - 1);
        etStartMonth.setText(String.valueOf(startDate.getMonth() + 1));
        etStartDay.setText(String.valueOf(startDate.getDate()));
    }

    /**
     * Same rollback as yesterday: on the 2nd, setDate(0) gives the last day of the previous month.
     */
    @Click(R.id.btn_lastday)
    void lastday() {
        startDate = new Date();
        startDate.setDate(startDate.getDate() - 2);
        etStartMonth.setText(String.valueOf(startDate.getMonth() + 1));
        etStartDay.setText(String.valueOf(startDate.getDate()));
    }

    /**
     * Set when the user closes the child window; showBabyLocWindow then stays hidden until the
     * flag is cleared.
     */
    boolean userHide;
    /**
     * Makes the "no location" toast appear once for the life of the activity, since child switches
     * do not reset it.
     */
    boolean hasTipChildLoc;
    boolean hasRecMsg;
    /**
     * Makes decide's normal-mode setup, including the automatic locate press, happen once per
     * child; initChildrenInfo clears it.
     */
    boolean has3Minute;

    /**
     * Resets the screen for the child at pos and starts the ping-and-poll chain. It is called from
     * initTrack, from onNewIntent and, through clickChild, from the change button.
     */
    @Override
    protected void initChildrenInfo() {
        // a switch of child meets the VIP gate too: its cancel keeps the child on screen
        if (pos < students.size() && preStuid != -1 && preStuid != students.get(pos).getID()
                && checkExpireDay(students.get(pos), false)) {
            // Returning here keeps the previous child's timers, overlays and stuid running;
            // preStuid equal to -1 marks the first call, which init has already gated.
            return;
        }
        // Both the poll timer and the three-minute timer stop before the new child's state is
        // built, so no callback for the old child fires afterwards.
        cancelTimer();
        cancelLongTimer();
        userHide = false;
        hasRecMsg = false;
        has3Minute = false;
        babyLocMsg = null;
        if (pos < students.size()) {
            stuid = students.get(pos).getID();
            // shouldReqHand is true only on a real change of child, so reqSend's handshake-failure
            // toast appears once per switch.
            if (preStuid != stuid) {
                preStuid = stuid;
                shouldReqHand = true;
            } else {
                shouldReqHand = false;
            }
            imgPic.setVisibility(View.VISIBLE);
            Glide.with(this).load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);
            flag = false;
            // Fence markers and outline of the previous child are removed; showRound will load the
            // new child's fence.
            if (overlayCache != null) {
                for (Overlay overlay : overlayCache) {
                    overlay.remove();
                }
                overlayCache.clear();
            }
            if (strokeOverlay != null) {
                strokeOverlay.remove();
            }
            tvLoc.setEnabled(true);
            // Pinging the device leads to getBabyPos, so polling for the new child starts only
            // after the ping reply or error.
            confirmHandOnline();
            if (mBaiduMap != null) {
                mBaiduMap.hideInfoWindow();
            }
            // Cancelling here does not null the field; clickLoc then takes the cancel-and-rebuild
            // path.
            if (threeMinuteTimer != null) {
                threeMinuteTimer.purge();
                threeMinuteTimer.cancel();
            }
        }
    }

    /**
     * Children of the stored parent, loaded in init; pos indexes into this list.
     */
    private List<Student> students;
    @ViewById(R.id.btn_history)
    Button btnHistory;

    /**
     * One poll of the child's last position. It runs on the Timer thread through getBabyPos and is
     * skipped while an SOS close (66) or SOS check (199) is pending, or while the screen is
     * paused.
     */
    public void requestLoc() {
        if (status != 66 && status != 199) {
            if (isActive) {
                status = 1;
                // babyLocMsg is created before the request so the callbacks and showRound can
                // write into it.
                if (babyLocMsg == null) {
                    babyLocMsg = new BabyLocMsg();
                }
                OkHttpUtils.get().tag(TAG).url(Constants.GET_GPS_URL).addParams("studentId", String.valueOf(stuid))
                        .addParams("Token", CommonUtils.getParent(app).getToken()).build().execute(new StringCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        // Network errors toast every time until the once-only "empty" toast has
                        // fired, since both use hasTipChildLoc.
                        if (!hasTipChildLoc) {
                            if (isActive) {
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_loc_info));
                            }
                        }
                        // Whatever the outcome, the first reply for a child triggers the safe-area
                        // load.
                        if (!flag) {
                            flag = true;
                            showRound();
                        }
                        showBabyLocWindow();
                    }

                    @Override
                    public void onResponse(String result) {
                        LogUtils.e("请求宝贝位置信息：" + result);
                        if (!flag) {
                            flag = true;
                            showRound();
                        }
                        // Replies carrying ReCode are error envelopes handled by judgeCode;
                        // anything else is treated as location data.
                        if (result.contains("ReCode")) {
                            CommonUtils.judgeCode(app, TrackActivity.this, result);
                        } else {
                            // A body of two double quotes means no position is stored for the
                            // child.
                            if ("\"\"".equals(result)) {
                                if (isActive) {
                                    if (!hasTipChildLoc) {
                                        hasTipChildLoc = true;
                                        // 只提示一次
                                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.get_loc_info_no));
                                    }
                                }
                                showBabyLocWindow();
                            } else {
                                // The body is a '#'-separated record after dropping its first
                                // character: latitude, longitude, type, time. For example
                                // "31.23#121.47#x#y with a leading quote gives latitude 31.23 and
                                // longitude 121.47.
                                String[] infos = result.substring(1).split("#");
                                double latitude = Double.parseDouble(infos[0]);
                                double longitude = Double.parseDouble(infos[1]);
                                babyLocMsg.babyLocation = new LatLng(latitude, longitude);
                                babyLocMsg.setType(app, infos[2]);
                                babyLocMsg.setTime(infos[3]);
                                // The child marker is created on the first fix and moved
                                // afterwards. Setting isFirstLocation to false also stops
                                // myListener from recentring on the parent.
                                if (isFirstLocation) {
                                    try {
                                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(babyLocMsg.babyLocation));
                                        babyOverlay = mBaiduMap.addOverlay(new MarkerOptions().anchor(0.5f, 0.5f)
                                                .icon(BitmapDescriptorFactory.fromView(ivChildren)).position(babyLocMsg.babyLocation).zIndex(1));
                                        isFirstLocation = false;
                                    } catch (Exception e) {
                                        // If the map call throws, the flag stays true and the next
                                        // poll tries to create the marker again.
                                        isFirstLocation = true;
                                    }
                                } else {
                                    ((Marker) babyOverlay).setPosition(babyLocMsg.babyLocation);
                                }
                                // The address arrives asynchronously in the geocoder listener,
                                // which then shows the window.
                                try {
                                    geocoder.reverseGeoCode(new ReverseGeoCodeOption().location(babyLocMsg.babyLocation));
                                } catch (Exception e) {
                                    // 忽略
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the child's safe area, online flag, SOS flag and mode from the server, redraws the
     * fence, then hands the reply to decide. Status 0 lets onSuccess repeat it.
     */
    public void showRound() {
        status = 0;
        OkHttpUtils.get().tag(TAG).url(Constants.SAFE_AREA_URL).addParams("studentId", String.valueOf(stuid))
                .addParams("Token", CommonUtils.getParent(app).getToken()).build().connTimeOut(6000).execute(new StringCallback() {

            @Override
            public void onError(Request request, Exception e) {
                flag = false;
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.get_wl_fail));
            }

            @Override
            public void onResponse(String result) {
                LogUtils.e("" + result);
                if (result.contains("ReCode")) {
                    CommonUtils.judgeCode(app, TrackActivity.this, result);
                } else {
                    // A reply without list entries hides the fence controls but still goes through
                    // decide, so the SOS and mode state are applied anyway.
                    SafeArea safeArea = new Gson().fromJson(result, SafeArea.class);
                    if (safeArea.list == null || safeArea.list.size() == 0) {
                        hideWl();
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_set_wl));
                        decide(safeArea);
                        return;
                    }
                    // Any isOnline value other than 1 shows the child as offline.
                    if (safeArea.isOnline == 1) {
                        babyLocMsg.setOnLine(app, "1");
                    } else {
                        babyLocMsg.setOnLine(app, "0");
                    }
                    showBabyLocWindow();
                    // Old markers and vertices are cleared first, so a reload never duplicates the
                    // fence.
                    for (Overlay overlay : overlayCache) {
                        overlay.remove();
                    }
                    rangeLatLngs.clear();
                    overlayCache.clear();
                    for (SafeArea area : safeArea.list) {
                        LatLng latLng = new LatLng(Double.parseDouble(area.latitude), Double.parseDouble(area.longitude));
                        rangeLatLngs.add(latLng);
                        Overlay overlay = mBaiduMap.addOverlay(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromView(ivLoop))
                                .draggable(true).anchor(0.5f, 0.5f));
                        overlayCache.add(overlay);
                    }
                    // Appending the first vertex closes the outline: vertices A, B, C become A, B,
                    // C, A and draw a triangle.
                    rangeLatLngs.add(rangeLatLngs.get(0));
                    if (strokeOverlay != null) {
                        strokeOverlay.remove();
                    }
                    strokeOverlay = mBaiduMap.addOverlay(new PolylineOptions().points(rangeLatLngs).color(Color.RED));
                    // decide runs after the fence is drawn, so the mode controls it shows sit on
                    // top of a current map.
                    decide(safeArea);
                }
            }
        });
    }

    /**
     * Hides both mode buttons and the tip, used whenever there is no fence to switch modes for.
     */
    void hideWl() {
        btnClose.setVisibility(View.GONE);
        btnOpen.setVisibility(View.GONE);
        tvTip.setVisibility(View.GONE);
    }

    /**
     * Applies the server flags: SOS 1 shows the banner, otherwise an open banner is closed with an
     * "already closed" toast. isOpen 0 means normal mode and isOpen 1 means accurate mode.
     */
    private void decide(SafeArea safeArea) {
        if (safeArea.SOS == 1) {
            alert = true;
            showSos();
        } else {
            if (alert) {
                alert = false;
                CommonUtils.showToast(app, getString(R.string.alerday_close_sos));
            }
            layoutSos.setVisibility(View.GONE);
        }
        if (safeArea.isOpen == 0) {
            showNormal();
            // Only once per child and only while the locate button is enabled: it resets the
            // button look and, unless a fence edit was just cancelled, presses it to run clickLoc.
            if (tvLoc.isEnabled() && !has3Minute) {
                has3Minute = true;
                tvLoc.setBackgroundResource(R.drawable.loc_sel);
                tvLocMsg.setVisibility(View.GONE);
                // cancel sets this flag so that the showRound it triggers does not fire a locate;
                // the flag is cleared here after one use.
                if (cancelDesign) {
                    cancelDesign = false;
                } else {
                    tvLoc.performClick();
                }
            }
        } else {
            // In accurate mode manual locating is blocked: the three-minute timer stops and the
            // button stays disabled.
            cancel3Minute();
            showAccurate();
            tvLoc.setEnabled(false);
            tvLoc.setBackgroundResource(R.drawable.locdisable);
        }
        if (safeArea.list == null || safeArea.list.size() == 0) {
            hideWl();
        }
    }

    /**
     * Set by cancel so the next normal-mode decide skips its automatic locate press.
     */
    boolean cancelDesign;

    /**
     * Enters fence design mode: history and the old fence are removed, and the next map tap begins
     * a fresh vertex list.
     */
    @Click(R.id.btn_design)
    public void designRound(View view) {
        clearHistory();
        for (Overlay overlay : overlayCache) {
            overlay.remove();
        }
        overlayCache.clear();
        if (strokeOverlay != null) {
            strokeOverlay.remove();
        }
        isDesign = true;
        isCenter = true;
        btnDesign.setSelected(true);
        btnCancel.setVisibility(View.VISIBLE);
        hideWl();
    }

    /**
     * Opens the date picker and pauses polling until a date is loaded or the picker is dismissed
     * through back.
     */
    @Click(R.id.btn_history)
    public void getHistory(View view) {
        isResume = false;
        showStartDialog(null);
    }

    /**
     * Uploads the drawn fence and locks it. convertJson is evaluated while the request is built,
     * before the closing vertex is appended below, so the upload holds only the distinct vertices.
     */
    @Click(R.id.btn_finish)
    public void loopFinish() {
        status = 3;
        OkHttpUtils.post().tag(TAG).url(Constants.UPLOAD_AREA_URL).addParams("Token", CommonUtils.getParent(app).getToken())
                .addParams("SafeAreaStr", convertJson()).build().execute(new StringCallback() {

            @Override
            public void onError(Request request, Exception e) {
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                // A reply containing 200 reloads the fence from the server, replacing the local
                // drawing with the stored one.
                if (response.contains("200")) {
                    showRound();
                } else {
                    CommonUtils.judgeCode(app, TrackActivity.this, response);
                }
            }
        });
        // Markers stop being draggable so the drag listener cannot change an uploaded fence.
        for (Overlay overlay : overlayCache) {
            ((Marker) overlay).setDraggable(false);
        }
        strokeOverlay.remove();
        // Closing the outline locally gives an immediate closed shape before showRound reloads it.
        rangeLatLngs.add(rangeLatLngs.get(0));
        strokeOverlay = mBaiduMap.addOverlay(new PolylineOptions().points(rangeLatLngs).color(Color.RED));
        isDesign = false;
        btnDesign.setSelected(false);
        btnFinish.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    /**
     * A successful request clears status, so onSuccess has nothing to repeat.
     */
    @Override
    public void onReqSuccess() {
        super.onReqSuccess();
        status = -1;
    }

    /**
     * Leaves design mode without uploading: it removes the drawn markers and line and reloads the
     * stored fence through showRound.
     */
    @Click(R.id.btn_cancel)
    void cancel() {
        // Consumed by decide so this reload does not trigger a locate press.
        cancelDesign = true;
        isDesign = false;
        btnDesign.setSelected(false);
        btnFinish.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        for (Overlay overlay : overlayCache) {
            overlay.remove();
        }
        if (strokeOverlay != null) {
            strokeOverlay.remove();
        }
        showRound();
    }

    /**
     * Removes the history route and its markers and lets the child window show again if a fix
     * exists; the design, locate, mode and map-button handlers call it first.
     */
    void clearHistory() {
        // 清除历史轨迹
        isShowHistory = false;
        if (babyLocMsg != null && babyLocMsg.babyLocation != null) {
            showBabyLocWindow();
        }
        if (historyIcons != null) {
            for (Overlay overlay : historyIcons) {
                overlay.remove();
            }
            historyIcons.clear();
        }
        if (historyOverlay != null) {
            historyOverlay.remove();
        }
    }

    /**
     * Loads one day's route for the date in the month and day fields, using startDate only for the
     * year, and draws it as markers joined by a black line.
     */
    public void accessHistory(View view) {
        clearHistory();
        // getYear counts from 1900, and the two ints add before string concatenation; one-digit
        // month and day get a leading zero, so month "3" and day "7" give "-03-07" after the year.
        String startDateStr = startDate.getYear() + 1900 + "-" + (etStartMonth.getText().toString().length() == 1 ? "0" : "")
                + etStartMonth.getText().toString() + "-" + (etStartDay.getText().toString().length() == 1 ? "0" : "") + etStartDay.getText().toString();
        historyDialog.setVisibility(View.GONE);
        isResume = true;
        // Status 2 lets onSuccess load the same day again; start and end dates are equal, so one
        // calendar day is asked for.
        status = 2;
        OkHttpUtils.get().tag(TAG).url(Constants.HISTORY_URL).addParams("studentId", String.valueOf(stuid)).addParams("startDate", startDateStr)
                .addParams("endDate", startDateStr).addParams("Token", CommonUtils.getParent(app).getToken()).build().execute(new StringCallback() {

            @Override
            public void onError(Request request, Exception e) {
                LogUtils.e(e.getMessage());
                CommonUtils.showNoNet(app);
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public void onResponse(String result) {
                LogUtils.e(result);
                mBaiduMap.hideInfoWindow();
                if (result.contains("ReCode")) {
                    // A ReCode reply containing 300 means there is no route that day; other codes
                    // go to judgeCode.
                    if (result.contains("300")) {
                        // 无轨迹
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_track));
                    } else {
                        CommonUtils.judgeCode(app, TrackActivity.this, result);
                    }
                    infoList = null;
                } else {
                    infoList = new Gson().fromJson(result, new TypeToken<List<Node>>() {
                    }.getType());
                    // A route needs at least two points to draw a line, so zero or one node is
                    // reported as no route.
                    if (infoList == null || infoList.size() <= 1) {
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_track));
                        return;
                    }
                    List<LatLng> points = new ArrayList<LatLng>();
                    for (Node vo : infoList) {
                        points.add(new LatLng(vo.latitude, vo.longitude));
                        LogUtils.e(vo.latitude + ".." + vo.longitude);
                        Overlay addOverlay = mBaiduMap.addOverlay(new MarkerOptions().position(new LatLng(vo.latitude, vo.longitude)).anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromView(ivHistory)));
                        historyIcons.add(addOverlay);
                    }
                    // The line is width 5 and solid, and it joins the nodes in the order the
                    // server returned them.
                    OverlayOptions ooPolyline = new PolylineOptions().points(points).visible(true).focus(true).width(5).color(Color.BLACK).dottedLine(false);
                    historyOverlay = mBaiduMap.addOverlay(ooPolyline);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(points.get(0)));
                    // Marker taps show the time label while a route is loaded; returning true
                    // consumes the tap.
                    mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            boolean flag = false;
                            if (infoList == null) {
                                flag = false;
                            } else {
                                flag = true;
                                showTimeMark(marker);
                            }
                            return flag;
                        }
                    });
                    // The label of the first node is opened right away, next to where the map was
                    // centred.
                    showTimeMark((Marker) historyIcons.get(0));
                }
            }
        });
    }

    /**
     * Finds the node at the tapped marker's coordinates through Node equality and shows its time
     * in a small button anchored above it. A marker with no equal node, such as the child or
     * parent marker, shows nothing.
     */
    private void showTimeMark(Marker marker) {
        Node createVo = new Node();
        createVo.latitude = marker.getPosition().latitude;
        createVo.longitude = marker.getPosition().longitude;
        // Setting isShowHistory keeps polling from replacing this label with the child window.
        if (infoList.contains(createVo)) {
            isShowHistory = true;
            Button button = new Button(getApplicationContext());
            button.setWidth(AutoUtils.getPercentWidthSize(96));
            button.setHeight(AutoUtils.getPercentHeightSize(58));
            button.setBackgroundResource(R.drawable.time_pop);
            button.setPadding(0, 0, 0, AutoUtils.getPercentHeightSize(24));
            button.setGravity(Gravity.CENTER);
            // Takes characters 11 to 15 of createTime; for a value laid out as yyyy-MM-dd HH:mm:ss
            // this is HH:mm, and shorter values throw.
            button.setText(infoList.get(infoList.indexOf(createVo)).createTime.substring(11, 16));
            button.setTextColor(Color.parseColor("#333333"));
            button.setTextSize(16F);
            LatLng pt = new LatLng(createVo.latitude, createVo.longitude);
            InfoWindow mInfoWindow = new InfoWindow(button, pt, -47);
            mBaiduMap.showInfoWindow(mInfoWindow);
        }
    }

    /**
     * Centres on the parent's last fix; before the first fix it only clears history.
     */
    @Click(R.id.btn_parent)
    public void parentLoc(View view) {
        clearHistory();
        if (parentLocation != null) {
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(parentLocation));
        }
    }

    /**
     * Centres on the child and reopens its window, overriding an earlier close by the user.
     */
    @Click(R.id.btn_baby)
    public void babyLoc(View view) {
        clearHistory();
        if (babyLocMsg != null) {
            if (babyLocMsg.babyLocation != null) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(babyLocMsg.babyLocation));
            }
        }
        userHide = false;
        showBabyLocWindow();
    }

    /**
     * Builds the date picker on first use, limited to last year and this year, and shows it at
     * startDate.
     */
    public void showStartDialog(View view) {
        if (startDateDialog == null) {
            startDateDialog = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
            int endIndex = Calendar.getInstance().get(Calendar.YEAR);
            int startIndex = endIndex - 1;
            startDateDialog.setRange(startIndex, endIndex);
            startDateDialog.setTime(startDate);
            startDateDialog.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date) {
                    isSelected = true;
                    // A future date is rejected and empties both fields instead of loading a
                    // route.
                    if (date.getTime() > new Date().getTime()) {
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.sel_date_));
                        etStartMonth.setText("");
                        etStartDay.setText("");
                        return;
                    }
                    startDate = date;
                    etStartMonth.setText(String.valueOf(startDate.getMonth() + 1));
                    etStartDay.setText(String.valueOf(startDate.getDate()));
                    accessHistory(null);
                }
            });
            // Dismissing without choosing hides the history panel; isSelected tells a choice apart
            // from a plain dismiss.
            startDateDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (!isSelected) {
                        historyDialog.setVisibility(View.GONE);
                    }
                }
            });
        }
        startDateDialog.showAtLocation(etStartMonth, Gravity.BOTTOM, 0, 0, startDate);
        // Reset after each show, so every opening begins in the not-selected state.
        isSelected = false;
    }

    /**
     * Builds the fence upload as a JSON array by hand, one object per vertex with StudentId,
     * Latitude, Longitude and UserID.
     */
    public String convertJson() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (LatLng vo : rangeLatLngs) {
            stringBuilder.append("{\"StudentId\":" + stuid + ",");
            stringBuilder.append("\"Latitude\":" + vo.latitude + ",");
            stringBuilder.append("\"Longitude\":" + vo.longitude + ",");
            stringBuilder.append("\"UserID\":" + CommonUtils.getParent(app).getID() + "},");
        }
        // Drops the comma after the last object. For two vertices this gives [{…},{…}]; with an
        // empty list it would drop the opening bracket instead and leave only "]".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append("]");
        LogUtils.e(stringBuilder.toString());
        return stringBuilder.toString();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request tagged with TAG, so callbacks for requests still in flight do not
        // run on a stopped screen.
        OkHttpUtils.getInstance().cancelTag(TAG);
    }

    /**
     * Releases the map, geocoder and location client, stops both timers and leaves EventBus; the
     * null checks cover the case where the password or permission step never reached initScreen.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (geocoder != null) {
            geocoder.destroy();
        }
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(myListener);
            mLocClient.stop();
        }
        cancelTimer();
        cancelLongTimer();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Stops only the polling task and resets the counter; the Timer itself stays alive until
     * cancelLongTimer.
     */
    void cancelTimer() {
        locTime = 0;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * True after a change of child; reqSend clears it when it shows the handshake-failure toast,
     * so that toast appears once per child.
     */
    boolean shouldReqHand = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as in front, which re-allows polls and their toasts.
        isActive = true;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Sends the request named by status again: safe area, polling restart, history, locate, mode
     * change, SOS close or device ping. Idle (-1), upload (3) and SOS check (199) fall through and
     * do nothing.
     */
    @Override
    public void onSuccess() {
        if (status == 0) {
            showRound();
        } else if (status == 1) {
            getBabyPos();
        } else if (status == 2) {
            accessHistory(null);
        } else if (status == 99) {
            reqSend();
        } else if (status == 100) {
            changeState();
        } else if (status == 66) {
            closeSos();
        } else if (status == 250) {
            confirmHandOnline();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the history panel and its picker and resumes polling; only a second
        // back leaves the screen.
        if (historyDialog.isShown()) {
            historyDialog.setVisibility(View.GONE);
            if (startDateDialog != null && startDateDialog.isShowing()) {
                startDateDialog.dismiss();
            }
            isResume = true;
        } else {
            isResume = false;
            // Called before super.onBackPressed so the slide-out animation set below applies to
            // leaving this screen.
            CommonUtils.startActivity(this, name);
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /**
     * A failed request clears status and, if no safe-area load happened yet for this child, starts
     * one so the screen still gets its mode and SOS state.
     */
    @Override
    public void onReqFailure() {
        status = -1;
        if (!flag) {
            flag = true;
            showRound();
        }
    }

    /**
     * Id of the child whose chain last started; -1 until the first initChildrenInfo, which skips
     * the VIP gate on that call.
     */
    int preStuid = -1;
    /**
     * Shared blocking dialog shown while a mode change or SOS close is in flight and dismissed in
     * their callbacks.
     */
    AlertFragment alertFragment = AlertFragment_.builder().build();

    /**
     * Pings the child's device and then starts polling in every outcome except a reply handled by
     * judgeCode. Status 250 lets onSuccess ping again.
     */
    void confirmHandOnline() {
        status = 250;
        Parent p = CommonUtils.getParent(app);
        if (babyLocMsg == null) {
            babyLocMsg = new BabyLocMsg();
        }
        OkHttpUtils.post().tag(TAG).url(Constants.REQ_GPS_URL).addParams("Token", p.getToken()).addParams("DeviceCode", students.get(pos).getDeviceCode())
                .build().execute(new StringCallback() {

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                // Matching is by substring, checked in order, so a reply containing 200 anywhere
                // takes the online branch before 505 or 210 are tested.
                if (response.contains("200")) {
                    babyLocMsg.setOnLine(app, "1");
                    tvLocMsg.setVisibility(View.VISIBLE);
                    getBabyPos();
                } else if (response.contains("505")) {
                    babyLocMsg.setOnLine(app, "0");
                    tvLocMsg.setVisibility(View.GONE);
                    getBabyPos();
                } else if (response.contains("210")) {
                    babyLocMsg.setOnLine(app, "0");
                    getBabyPos();
                } else {
                    CommonUtils.judgeCode(app, TrackActivity.this, response);
                }
            }

            // A network error counts as offline but still starts polling, so stored positions keep
            // showing.
            @Override
            public void onError(Request request, Exception e) {
                babyLocMsg.setOnLine(app, "0");
                tvLocMsg.setVisibility(View.GONE);
                getBabyPos();
            }
        });
    }

    /**
     * Asks the device for a fresh fix; unlike confirmHandOnline it does not start polling, but it
     * re-enables the locate button when the device is offline, the handshake fails or the request
     * errors.
     */
    private void reqSend() {
        status = 99;
        Parent p = CommonUtils.getParent(app);
        OkHttpUtils.post().tag(TAG).url(Constants.REQ_GPS_URL).addParams("Token", p.getToken()).addParams("DeviceCode", students.get(pos).getDeviceCode())
                .build().execute(new StringCallback() {

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (response.contains("200")) {
                    babyLocMsg.setOnLine(app, "1");
                } else if (response.contains("505")) {
                    babyLocMsg.setOnLine(app, "0");
                    CommonUtils.showToast(app, getString(R.string.offline_device));
                    showTvLoc();
                } else if (response.contains("210")) {
                    babyLocMsg.setOnLine(app, "0");
                    // The handshake-failure toast shows only on the first failure after a child
                    // switch.
                    if (shouldReqHand) {
                        shouldReqHand = false;
                        CommonUtils.showToast(app, getString(R.string.hand_fail));
                    }
                    showTvLoc();
                } else {
                    CommonUtils.judgeCode(app, TrackActivity.this, response);
                }
                showBabyLocWindow();
            }

            @Override
            public void onError(Request request, Exception e) {
                CommonUtils.showToast(app, getString(R.string.server_error));
                showTvLoc();
            }
        });
    }

    /**
     * Manual locate: it sends the request, disables the button and (re)starts the three-minute
     * timer that turns the button back on.
     */
    @Click(R.id.btn_loc)
    void clickLoc() {
        locTime = 0;
        userHide = false;
        clearHistory();
        reqSend();
        closeTvLoc();
        // A Timer that has been cancelled cannot schedule again, so an existing one is always
        // cancelled and replaced.
        if (threeMinuteTimer == null) {
            init3Minute();
        } else {
            cancel3Minute();
            init3Minute();
        }
    }

    /**
     * Cancels the one-shot re-enable task and its Timer.
     */
    private void cancel3Minute() {
        if (threeTimerTask != null) {
            threeTimerTask.cancel();
            // Nulling the task matters: a cancelled TimerTask cannot be scheduled again, so
            // init3Minute must build a new one.
            threeTimerTask = null;
        }
        if (threeMinuteTimer != null) {
            threeMinuteTimer.cancel();
            threeMinuteTimer.purge();
        }
    }

    /**
     * Schedules showTvLoc once, TIME_INTERVAL (180000 ms) from now, on a fresh Timer.
     */
    private void init3Minute() {
        threeMinuteTimer = new Timer();
        // The task is reused only when not yet cancelled; after cancel3Minute it is null and is
        // rebuilt here.
        if (threeTimerTask == null) {
            threeTimerTask = new TimerTask() {

                @Override
                public void run() {
                    showTvLoc();
                }
            };
        }
        threeMinuteTimer.schedule(threeTimerTask, TIME_INTERVAL);
    }

    /**
     * AndroidAnnotations runs this on the main thread, so it is safe to call from network or timer
     * callbacks.
     */
    @UiThread
    void closeTvLoc() {
        tvLoc.setEnabled(false);
        tvLoc.setBackgroundResource(R.drawable.locdisable);
        tvLocMsg.setVisibility(View.VISIBLE);
    }

    @UiThread
    void showTvLoc() {
        cancel3Minute();
        tvLoc.setEnabled(true);
        tvLoc.setBackgroundResource(R.drawable.loc_sel);
        tvLocMsg.setVisibility(View.GONE);
    }

    /**
     * Accurate-mode controls: the close button and the "GPS opening" tip, with the open button
     * hidden.
     */
    private void showAccurate() {
        btnClose.setVisibility(View.VISIBLE);
        tvTip.setText(app.getResources().getString(R.string.tip_opening_gps));
        tvTip.setVisibility(View.VISIBLE);
        btnOpen.setVisibility(View.GONE);
    }

    /**
     * Normal-mode controls: the open button and the "open GPS" tip, with the close button hidden.
     */
    private void showNormal() {
        btnClose.setVisibility(View.GONE);
        tvTip.setVisibility(View.VISIBLE);
        tvTip.setText(app.getResources().getString(R.string.tip_open_gps));
        btnOpen.setVisibility(View.VISIBLE);
    }

    /**
     * Shared handler for both mode buttons: open requests accurate mode and stops the polling
     * task, close requests normal mode; both go through changeState.
     */
    @Click({R.id.btn_open, R.id.btn_close})
    void handle(View v) {
        clearHistory();
        if (v.getId() == R.id.btn_open) {
            mode = 1;
            cancelTimer();
        } else {
            mode = 0;
        }
        changeState();

    }

    /**
     * Sends the mode in the mode field with 12-second timeouts, behind the blocking dialog. Status
     * 100 lets onSuccess resend it.
     */
    void changeState() {
        alertFragment.show(getSupportFragmentManager(), "");
        status = 100;
        OkHttpUtils.post().tag(TAG).url(Constants.CIRCLE_URL).addParams("StudentId", String.valueOf(stuid)).addParams("IsOpen", String.valueOf(mode))
                .addParams("Token", CommonUtils.getParent(app).getToken()).build().connTimeOut(12000).readTimeOut(12000).writeTimeOut(12000)
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        if (response.contains("200")) {
                            userHide = false;
                            // On success the UI follows the requested mode, and the locate button
                            // is enabled only in normal mode.
                            if (mode == 0) {
                                showNormal();
                                showTvLoc();
                            } else {
                                showAccurate();
                                closeTvLoc();
                            }
                            if (babyLocMsg != null) {
                                babyLocMsg.setOnLine(app, "1");
                            }
                        } else if (response.contains("210")) {
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.retry));
                        } else if (response.contains("505")) {
                            if (babyLocMsg != null) {
                                babyLocMsg.setOnLine(app, "0");
                            }
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.offline_device));
                        } else if (response.contains("500") || response.contains("501")) {
                            CommonUtils.judgeCode(app, TrackActivity.this, response);
                        } else {
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.retry));
                        }
                        // The dialog is dismissed after each reply branch and on error, with state
                        // loss allowed because the reply may arrive after the activity has saved
                        // its state.
                        alertFragment.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        alertFragment.dismissAllowingStateLoss();
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.retry));
                    }
                });
    }

    /**
     * Restarts polling: both timers are cancelled (including the three-minute one, through
     * cancelLongTimer), then a new Timer runs requestLoc at once and every 15000 ms.
     */
    void getBabyPos() {
        cancelLongTimer();
        longTimer = new Timer();
        if (task != null) {
            task.cancel();
        }
        task = new TimerTask() {

            @Override
            public void run() {
                // Polls are skipped, not stopped, while the history picker is open.
                if (isResume) {
                    requestLoc();
                }
            }
        };
        longTimer.schedule(task, 0, 15 * 1000);
    }

    /**
     * Stops the three-minute timer, the polling task and the polling Timer together; a new Timer
     * is needed afterwards.
     */
    void cancelLongTimer() {
        cancel3Minute();
        if (task != null) {
            task.cancel();
        }
        if (longTimer != null) {
            longTimer.cancel();
            longTimer.purge();
        }
    }

    /**
     * Asks the server to close the child's SOS behind the blocking dialog. Status 66 pauses
     * requestLoc until a reply clears it.
     */
    @Click(R.id.btn_close_sos)
    void closeSos() {
        alertFragment.show(getSupportFragmentManager(), "");
        status = 66;
        Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.post().tag(TAG).url(Constants.CLOSE_SOS_URL).addParams("Token", parent.getToken())
                .addParams("DeviceCode", students.get(pos).getDeviceCode()).build().execute(new StringCallback() {

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                alertFragment.dismissAllowingStateLoss();
                // The banner stays visible unless the reply contains 200.
                layoutSos.setVisibility(View.VISIBLE);
                if (response.contains("200")) {
                    status = -1;
                    try {
                        JSONObject jo = new JSONObject(response);
                        String msg = jo.getString("Msg");
                        // On success, an empty or "null" Msg means this call closed the SOS; any
                        // other Msg, or unparsable JSON, is reported as success too, with
                        // differing toasts.
                        if ("null".equals(msg) || TextUtils.isEmpty(msg)) {
                            CommonUtils.showToast(app, getString(R.string.close_sos_suc));
                        } else {
                            CommonUtils.showToast(app, getString(R.string.alerday_close_sos));
                        }
                    } catch (Exception e) {
                        CommonUtils.showToast(app, getString(R.string.close_sos_suc));
                    }
                    layoutSos.setVisibility(View.GONE);
                } else if (response.contains("210")) {
                    status = -1;
                    CommonUtils.showToast(app, getString(R.string.close_sos_fail));
                } else if (response.contains("505")) {
                    status = -1;
                    CommonUtils.showToast(app, getString(R.string.offline_device));
                } else {
                    CommonUtils.judgeCode(app, TrackActivity.this, response);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                alertFragment.dismissAllowingStateLoss();
                CommonUtils.showToast(app, getString(R.string.server_error));
                status = -1;
            }
        });
    }

    /**
     * Reads the SOS flag for the child and shows the banner only when ReCode is 200 and Msg is
     * non-zero; any other reply or parse error hides it. Status 199 pauses polling until the
     * reply.
     */
    void checkSosExists() {
        status = 199;
        OkHttpUtils.get().tag(TAG).url(Constants.CHECK_SOS_URL).addParams("StudentID", String.valueOf(stuid)).build().execute(new StringCallback() {

            @Override
            public void onError(Request request, Exception e) {
                CommonUtils.showToast(app, getString(R.string.server_error));
                layoutSos.setVisibility(View.GONE);
                status = -1;
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                status = -1;
                try {
                    JSONObject jo = new JSONObject(response);
                    // ReCode and Msg are read as integers; a non-numeric value throws
                    // JSONException and hides the banner.
                    int recode = jo.getInt("ReCode");
                    if (recode == 200) {
                        int sos = jo.getInt("Msg");
                        if (sos == 0) {
                            CommonUtils.showToast(app, getString(R.string.alerday_close_sos));
                            layoutSos.setVisibility(View.GONE);
                        } else {
                            layoutSos.setVisibility(View.VISIBLE);
                        }
                    } else {
                        CommonUtils.showToast(app, getString(R.string.alerday_close_sos));
                        layoutSos.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    CommonUtils.showToast(app, getString(R.string.alerday_close_sos));
                    layoutSos.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Receives device online events posted with the hand_status tag after initMap registers this
     * activity.
     */
    @Subscriber(tag = "hand_status")
    void receiveHandStatus(HandStatus status) {
        // Events for other children are ignored, so a late event after a switch cannot change the
        // current window.
        if (status.stuId == stuid) {
            hasRecMsg = true;
            // When the device is online, the "locating" message mirrors the locate button: hidden
            // while it is enabled, shown while a locate is pending.
            if (status.isOnline == 1) {
                if (tvLoc.isEnabled()) {
                    tvLocMsg.setVisibility(View.GONE);
                } else {
                    tvLocMsg.setVisibility(View.VISIBLE);
                }
            } else {
                tvLocMsg.setVisibility(View.GONE);
            }
            // babyLocMsg must already exist here; initChildrenInfo clears it and confirmHandOnline
            // recreates it.
            babyLocMsg.setOnLine(app, String.valueOf(status.isOnline));
            showBabyLocWindow();
        }
    }

    /**
     * A new launch can name another child; the same lookup as init picks the index and
     * initChildrenInfo switches to it, applying the VIP gate if the child changed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An extra of 0 or a missing extra falls back to the app's stored index.
        stuid = intent.getIntExtra("stuid", 0);
        if (stuid != 0) {
            for (int i = 0; i < students.size(); i++) {
                if (stuid == students.get(i).getID()) {
                    pos = i;
                    break;
                }
            }
        } else {
            pos = app.getStuPos();
            stuid = students.get(pos).getID();
        }
        // Clearing the flag lets the next poll result load the safe area for this child again.
        flag = false;
        initChildrenInfo();
    }
}
