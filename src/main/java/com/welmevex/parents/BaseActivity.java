/*
 * Serves as the common parent of the app's screens. Each instance locks to portrait and listens
 * for the "exit_parent_app" broadcast, so one jumpLogin call finishes every open screen that
 * extends it before the login screen starts. It also cancels its own tagged OkHttp requests on
 * stop and on destroy. It holds the parent's children in students and the chosen child's index in
 * pos and selpos. These start from the application's stored position in onCreate and are then
 * changed by delChildren or by the chooser in clickChild, which calls the initChildrenInfo hook.
 */
package com.welmevex.parents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.finalteam.galleryfinal.utils.StatusBarCompat;

import com.welmevex.app.ParentsApp;
import com.welmevex.app.ParentsApp_;
import com.welmevex.interfaces.OnBabySel;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Student;
import com.bumptech.glide.Glide;
import com.lypeer.fcpermission.FcPermissions;
import com.zhy.autolayout.AutoLayoutActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbUtils;

public abstract class BaseActivity extends AutoLayoutActivity implements ReLoginListener {

    /**
     * Read at construction from the runtime class, so each subclass tags and cancels its requests
     * under its own simple name.
     */
    public final String TAG = getClass().getSimpleName();
    protected List<Student> students;
    protected int pos, selpos;
    public String name;

    boolean isInit = false;

    /**
     * Finishes this screen on the exit broadcast and clears Glide's memory cache; it is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i("收到退出广播");
            finish();
            Glide.get(getApplicationContext()).clearMemory();
            System.gc();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerReceiver(exitReceiver, new IntentFilter("exit_parent_app"));

        String className = getClass().getSimpleName();
        // Screens shown before a child is chosen (splash, login, register, adding a child and the
        // like) skip this; the rest start with pos and selpos at the child index stored in the
        // application.
        if (!className.contains("SplashActivity") && !className.contains("LoginActivity") && !className.contains("UpdatePwdActivity")
                && !className.contains("RegisterActivity") && !className.contains("AddBabyActivity") && !className.contains("ClassNameActivity")) {
            pos = ParentsApp_.getInstance().getStuPos();
            selpos = pos;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isInit limits the status bar styling, and the save of this screen's canonical class name
        // under the "act" preference, to the first resume of each instance.
        if (!isInit) {
            isInit = true;
            // 修改状态栏颜色
            String className = getClass().getSimpleName();
            // Matched by substring of the runtime simple name; these screens get status bar colour
            // 0, the others the library's default.
            if (className.contains("SplashActivity_")
                    || className.contains("RealPlayActivity_") || className.contains("LoginActivity")) {
                StatusBarCompat.compat(this, 0);
            } else {
                StatusBarCompat.compat(this);
            }

            // 存储当前界面名称
            SharedPreferences sp = getApplicationContext().getSharedPreferences("act", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("act", getClass().getCanonicalName());
            editor.apply();
        }
    }


    //初始化孩子信息
    protected void initChildrenInfo() {

    }

    // 获取孩子列表
    public void getStuList() {
        // A fresh list is filled with the children read through the app database, so calling this
        // again brings back any children that delChildren removed.
        students = new ArrayList<>();
        students.addAll(CommonUtils.getParent((ParentsApp) getApplicationContext()).getChildren(DbUtils.getDb(ParentsApp_.getInstance())));
    }

    protected void delChildren() {
        if (students == null)
            getStuList();
        // 依据当前选择的位置获取对象
        Student temp = students.get(ParentsApp_.getInstance().getStuPos());
        // 删除未绑定班级的孩子
        for (int i = 0; i < students.size(); i++) {
            // Children with class ID 0 are dropped, and i-- re-checks the slot the next child
            // shifts into. Example: [A(5), B(0), C(0), D(3)] with D selected becomes [A, D], and
            // indexOf then puts pos and selpos at 1.
            if (students.get(i).getClassID() == 0) {
                students.remove(i);
                i--;
                pos = 0;
                selpos = 0;
            }
        }

        selpos = pos = students.indexOf(temp);
        // 当前选择的孩子已被删除时，pos需要修改
        if (pos == -1) {
            pos = 0;
            selpos = 0;
        }
    }

    // 点击小孩
    protected void clickChild() {
        if (students == null) {
            getStuList();
        }
        // The chooser opens on the current pos only with two or more children; with one child or
        // none, a toast is shown instead.
        if (students != null && students.size() > 1) {
            // 显示宝贝选择框
            CommonUtils.showSelBaby(this, students, new OnBabySel() {
                @Override
                public void babySel(int sel) {
                    selpos = sel;
                    pos = sel;
                    // Hook for subclasses, empty here, that runs after a new child is picked.
                    initChildrenInfo();
                }
            },pos);
        } else {
            CommonUtils.showToast(ParentsApp_.getInstance(), getString(R.string.only_one));
        }
    }

    // 取消网络请求
    @Override
    protected void onStop() {
        // Drops pending requests tagged with TAG so their callbacks don't reach a stopped screen.
        OkHttpUtils.getInstance().cancelTag(TAG);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(TAG);
        super.onDestroy();
        unregisterReceiver(exitReceiver);
    }

    @Override
    public void onFailure() {
        // A failed session reported through ReLoginListener sends the user back to login.
        jumpLogin();
    }

    @Override
    public void onReqSuccess() {

    }

    @Override
    public void onReqFailure() {

    }

    /**
     * 跳转到登录
     */
    public void jumpLogin() {
        // 发送广播退出当前app，跳转登录页面
        sendBroadcast(new Intent("exit_parent_app"));

        // Runs after the exit broadcast is sent, so the open screens finish while the login screen
        // is brought to the front with CLEAR_TOP.
        LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to FcPermissions so the library can handle the grant results for
        // this activity.
        FcPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
