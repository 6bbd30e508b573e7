/*
 * Shows the latest state of a child's device: update time, temperature, online status and a
 * battery icon. The child is chosen by its index pos in the parent's stored child list.
 * getHandInfo runs after the views are bound and again on each tap of the info area or the refresh
 * icon. While the POST is pending, the refresh icon spins, and a parsed HandInfo is drawn by
 * initHandInfo. The activity is also registered on the default EventBus from init until onDestroy,
 * so HandInfo events posted there redraw the same views.
 */
package com.welmevex.parents;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.HandInfo;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

@EActivity(R.layout.pop_state)
public class HandinfoActivity extends BaseActivity {

    @App
    ParentsApp app;
    @ViewById(R.id.tv_update_time)
    TextView tvUpdateTime;
    @ViewById(R.id.img_fresh)
    ImageView imgRefresh;
    @ViewById(R.id.img_elect)
    ImageView imgElect;
    @ViewById(R.id.tv_temp)
    TextView tvTemp;
    @ViewById(R.id.img_online)
    ImageView imgOnline;
    @ViewById(R.id.tv_online)
    TextView tvOnline;
    @ViewById(R.id.l)
    RelativeLayout layoutInfo;
    @ViewById(R.id.ll)
    RelativeLayout layoutInfoExtra;

    /**
     * Index into the list returned by parent.getChildren. An index outside that list makes
     * List.get throw in getHandInfo.
     */
    @Extra
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Registration happens after the first request has been started, and onDestroy unregisters.
     */
    @AfterViews
    void init() {
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getHandInfo();
        EventBus.getDefault().register(this);
    }


    HandInfo handInfo;

    /**
     * A bus subscriber that getHandInfo also calls directly. Battery bands are 10 wide and are
     * chosen by the first threshold met from the top. For example, 87 reaches ">= 85" and gets the
     * 90 icon, 4 falls through to the 5 icon, and anything 95 or above gets the full icon.
     */
    @Subscriber
    void initHandInfo(HandInfo handInfo) {

        tvUpdateTime.setText(handInfo.getTime());
        tvTemp.setText(handInfo.getTemp() + " ℃");
        if (handInfo.getOnline() == 1) {
            imgOnline.setImageResource(R.drawable.online);
            tvOnline.setText(getString(R.string.online));
        } else {
            imgOnline.setImageResource(R.drawable.disline);
            tvOnline.setText(getString(R.string.offline));
        }
        int el = handInfo.getElect();
        if (el == 100 || el >= 95) {
            imgElect.setImageResource(R.drawable.elc100);
        } else if (el >= 85) {
            //90的电量图标
            imgElect.setImageResource(R.drawable.ele90);
        } else if (el >= 75) {
            //80的电量图标
            imgElect.setImageResource(R.drawable.ele80);
        } else if (el >= 65) {
            //70的电量图标
            imgElect.setImageResource(R.drawable.ele70);
        } else if (el >= 55) {
            //60的电量图标
            imgElect.setImageResource(R.drawable.ele60);
        } else if (el >= 45) {
            //50的电量图标
            imgElect.setImageResource(R.drawable.ele50);
        } else if (el >= 35) {
            //40的电量图标
            imgElect.setImageResource(R.drawable.ele40);
        } else if (el >= 25) {
            //30的电量图标
            imgElect.setImageResource(R.drawable.ele30);
        } else if (el >= 15) {
            //20的电量图标
            imgElect.setImageResource(R.drawable.ele20);
        } else if (el >= 5) {
            //10的电量图标
            imgElect.setImageResource(R.drawable.ele10);
        } else {
            //5的电量图标
            imgElect.setImageResource(R.drawable.ele5);
        }
    }

    /**
     * Bound as the click handler for the info layout and the refresh icon, so every tap starts a
     * fresh request and restarts the spin animation.
     */
    @Click({R.id.layout_info, R.id.img_fresh})
    void getHandInfo() {
        startAnim();
        Parent parent = CommonUtils.getParent(app);
        Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);

        OkHttpUtils.post().url(Constants.GET_BABY_INFO_URL)
                .addParams("StuId", String.valueOf(student.getID()))
                .addParams("ParentId", String.valueOf(parent.getID()))
                .addParams("DeviceCode", student.getDeviceCode())
                .addParams("Token", parent.getToken())
                .tag(TAG).build().execute(new StringCallback() {
            // A network error stops the spinner but leaves the info layouts as they were.
            @Override
            public void onError(Request request, Exception e) {
                CommonUtils.showToast(app, getString(R.string.server_error));
                stopAnim();
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                // A status reply containing "ReCode" goes to CommonUtils.judgeCode, and the
                // spinner is not stopped on this path. A parsed reply shows both info layouts
                // before drawing. Any exception while parsing or drawing is caught, so the views
                // keep their previous content.
                if (response.contains("ReCode")) {
                    CommonUtils.judgeCode(app, HandinfoActivity.this, response);
                } else {
                    stopAnim();
                    try {
                        handInfo = new Gson().fromJson(response, HandInfo.class);
                        handInfo.setTime(handInfo.getTime());
                        layoutInfo.setVisibility(View.VISIBLE);
                        layoutInfoExtra.setVisibility(View.VISIBLE);
                        initHandInfo(handInfo);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Hides both info layouts and stops the spinner after showing the "no message" toast.
     */
    @Override
    public void onReqFailure() {
        CommonUtils.showToast(app, getString(R.string.no_msg));
        layoutInfo.setVisibility(View.GONE);
        layoutInfoExtra.setVisibility(View.GONE);
        stopAnim();
    }

    /**
     * Repeats the whole request, including restarting the animation.
     */
    @Override
    public void onSuccess() {
        getHandInfo();
    }

    /**
     * Time in milliseconds when the current spin started. stopAnim reads it.
     */
    long start;

    void startAnim() {
        start = System.currentTimeMillis();
        // One full turn around the icon's centre every 1000 ms, repeated until it is cleared.
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        imgRefresh.startAnimation(animation);
    }

    /**
     * If the reply came within a second of the start, the spin is cleared 500 ms later rather than
     * at once. For example, a reply at 300 ms stops the icon at about 800 ms.
     */
    void stopAnim() {
        long end = System.currentTimeMillis();
        if (end - start < 1000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgRefresh.clearAnimation();
                }
            }, 500);
        } else {
            imgRefresh.clearAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
