/*
 * Application entry point. It initializes the IM kit in the app's own process and in the IM push
 * process. In the main process only, it then installs leak detection, sets the debug flag and
 * crash reporting, network timeouts, push, maps and the image gallery, and registers the IM
 * providers. The IM user and group providers answer from the local database first. On a miss they
 * fall back to a network fetch or to the parent's student list, which refresh the IM cache later.
 * The class also keeps the selected student index, persisted in shared preferences.
 */
package com.welmevex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.welmevex.im.ImCameraInputProvider;
import com.welmevex.im.MyConversationBehaviorListener;
import com.welmevex.im.MyReceiveMsgListener;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.GlideImageLoader;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.ImGroup;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.okhttp.Request;
import com.tencent.bugly.crashreport.CrashReport;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.LocationInputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EApplication;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;

@EApplication
public class ParentsApp extends Application {
    /**
     * Last user info built by getInfo's response callback; getInfo clears it before each request.
     */
    UserInfo info;


    /**
     * Finds the entry in the running process list that matches this process id and returns its
     * name, or null when no entry matches; onCreate treats a null or empty result as a non-main
     * process.
     */
    public static String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * -1 means the index has not yet been read from preferences.
     */
    private int stuPos = -1;

    /**
     * Loads the stored index lazily, defaulting to 0. When a parent exists and has no children, or
     * the index is past the end, the index is reset to 0 and saved: a stored 3 with two children
     * becomes 0. Without a parent, the stored value is returned unchecked.
     */
    public int getStuPos() {
        if (stuPos == -1) {
            stuPos = getSharedPreferences("stuPos", MODE_PRIVATE).getInt("stuPos", 0);
        }
        Parent parent = CommonUtils.getParent(this);
        if (parent != null) {
            List<Student> students = parent.getChildren(DbUtils.getDb(this));
            if (students == null || stuPos >= students.size()) {
                stuPos = 0;
                setStuPos(0);
            }
        }

        return stuPos;
    }

    /**
     * Updates memory immediately; apply writes the preference asynchronously, so the in-memory
     * field is the value later reads rely on.
     */
    public void setStuPos(int stuPos) {
        this.stuPos = stuPos;
        SharedPreferences sp = getSharedPreferences("stuPos", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("stuPos", stuPos);
        e.apply();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initIm();
        // initIm runs in every process. The rest of startup runs only in the main
        // "com.welmevex.parents" process, so other processes skip push, map, gallery and IM provider
        // setup.
        String processName = getCurProcessName(this);
        if (!TextUtils.isEmpty(processName)) {
            boolean defaultProcess = processName.equals("com.welmevex.parents");

            if (defaultProcess) {
                initBug();
                initApp();
                initIm2();
            }
        }
    }

    private void initBug() {
        LeakCanary.install(this);
    }

    /**
     * Initializes the IM kit only when the current process name equals the package name or
     * "io.rong.push"; any other process skips it.
     */
    void initIm() {
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
            RongIM.init(this);
        }
    }

    void initApp() {
        initDebug();
        initNet();
        initPush();
        initMap();
        initGallery();
    }

    void initDebug() {
        // Must run before initPush, which reads Constants.DEBUG; initApp calls initDebug first for
        // that reason.
        Constants.DEBUG = isApkDebugable();
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
    }

    private void initNet() {
        // Sets 5-second connect and read timeouts on the shared client behind OkHttpUtils, so
        // every request made through it, including the friend delete and getInfo, inherits these
        // limits.
        OkHttpUtils.getInstance().getOkHttpClient().setConnectTimeout(5000, TimeUnit.MILLISECONDS);
        OkHttpUtils.getInstance().getOkHttpClient().setReadTimeout(5000, TimeUnit.MILLISECONDS);
    }

    void initPush() {
        JPushInterface.setDebugMode(Constants.DEBUG);
        JPushInterface.init(this);     		// 初始化 JPush
    }

    void initMap() {

        SDKInitializer.initialize(getApplicationContext());
    }

    void initGallery() {

        // Gallery setup: the camera and preview are on, edit, crop and rotate are off,
        // multi-select is capped at 9, images load through Glide, and the title bar uses the
        // status color.
        ThemeConfig themeConfig = new ThemeConfig.Builder().setTitleBarBgColor(getResources().getColor(R.color.status_color)).build();
//配置功能
        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(false)
                .setEnableCrop(false)
                .setEnableRotate(false)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setMutiSelectMaxSize(9)
                .build();
//配置imageloader
        CoreConfig coreConfig = new CoreConfig
                .Builder(this, new GlideImageLoader(), themeConfig)
                .setFunctionConfig(functionConfig).build();
        GalleryFinal.init(coreConfig);
    }


    /**
     * Requires the IM kit to be initialized already, which initIm does earlier in onCreate.
     * Private and group chats share the same three extension providers: image, camera and
     * location.
     */
    public void initIm2() {
        final DbManager dbUtils = DbUtils.getDb(this);
        InputProvider.ExtendProvider[] provider = {new ImageInputProvider(RongContext.getInstance()),//图片
                new ImCameraInputProvider(RongContext.getInstance()),//相机
                new LocationInputProvider(RongContext.getInstance())//地理位置

        };

        RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, provider);

        RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.GROUP, provider);


        // Looks the group up in the local database by id. A database error triggers getGroupInfo2,
        // but this call still returns null, so the name only appears once the cache refresh from
        // that fallback takes effect.
        RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
            @Override
            public Group getGroupInfo(String s) {
                Group group = null;
                try {
                    ImGroup imGroup = dbUtils.findById(ImGroup.class, s);
                    group = imGroup == null ? null : new Group(imGroup.id, imGroup.name, null);
                } catch (DbException e) {
                    LogUtils.e("数据库查找群信息失败");
                    getGroupInfo2(s);
                }

                return group;
            }
        }, true);

        RongIM.setConversationBehaviorListener(new MyConversationBehaviorListener());
        // On a database hit, builds the user info with a portrait URI only when a picture source
        // exists, pushes it into the IM cache and returns it. On a miss or a database error, it
        // starts getInfo and returns null for now.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {

            @Override
            public UserInfo getUserInfo(String s) {
                try {
                    ImFriend friend = dbUtils.findById(ImFriend.class, s);
                    if (friend != null) {
                        UserInfo info;
                        if (friend.getPicSrc() == null) {
                            info = new UserInfo(friend.getImid(), friend.getFriendName(), null);
                        } else {
                            info = new UserInfo(friend.getImid(), friend.getFriendName(), Uri.parse(friend.getPicSrc()));
                        }
                        RongIM.getInstance().refreshUserInfoCache(info);
                        return info;
                    }
                } catch (DbException e) {

                }
                getInfo(s);
                return null;
            }
        }, true);
        RongIM.setOnReceiveMessageListener(new MyReceiveMsgListener(ParentsApp.this));
        // Creates a new location client for each request; its listener stops the client after the
        // first result, so each request yields one fix.
        RongIM.setLocationProvider(new RongIM.LocationProvider() {
            @Override
            public void onStartLocation(Context context, LocationCallback locationCallback) {
                LocationClient mLocationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
                initLocation(mLocationClient);
                mLocationClient.registerLocationListener(new MyLocationListener(mLocationClient, locationCallback)); //注册监听函数
                mLocationClient.start();
            }
        });

    }

    public class MyLocationListener implements BDLocationListener {
        RongIM.LocationProvider.LocationCallback locationCallback;
        LocationClient mClient;

        public MyLocationListener(LocationClient mLocationClient, RongIM.LocationProvider.LocationCallback lc) {
            locationCallback = lc;
            mClient = mLocationClient;

        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Stops the client first so that later updates do not call the callback again.
            mClient.stop();
            if (bdLocation == null)
                locationCallback.onFailure("定位失败!");
            else {
                // Builds "longitude,latitude" for the static map image's center and marker at
                // 400×300, zoom 11, while LocationMessage.obtain takes latitude first.
                String value = bdLocation.getLongitude() + "," + bdLocation.getLatitude();

                // 用百度静态地图图片作为位置消息的缩略图
                Uri uri = Uri.parse("http://api.map.baidu.com/staticimage?center=" + value + "&width=400&height=300&zoom=11&markers=" + value + "&markerStyles=m,A");
                LocationMessage locationMessage = LocationMessage.obtain(bdLocation.getLatitude(), bdLocation.getLongitude(), bdLocation.getLocationDescribe(), uri);
                locationCallback.onSuccess(locationMessage);
            }
        }
    }

    /**
     * Matches the group id against "C_" plus each student's class id, so class id 7 gives "C_7".
     * It caches the first match under the class name and stops; without a parent, students or a
     * match, nothing is cached.
     */
    void getGroupInfo2(String gid) {
        Parent parent = CommonUtils.getParent(this);
        if (parent != null) {
            List<Student> list = parent.getStudents();
            if (list != null && list.size() >= 1) {
                for (Student s : list) {
                    if (("C_" + s.getClassID()).equals(gid)) {
                        Group group = new Group(gid, s.getClassName(), null);
                        RongIM.getInstance().refreshGroupInfoCache(group);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fetches the name and picture for an IM id with an empty token. On success it refreshes the
     * IM cache and saves the friend, so the next getUserInfo lookup is answered from the database.
     * Network and parse errors are ignored, which leaves the user unresolved.
     */
    private void getInfo(final String sid) {
        final DbManager dbUtils = DbUtils.getDb(this);
        info = null;
        String itemUrl = Constants.GET_IM_INFO_URL;

        OkHttpUtils

                .get()
                .url(itemUrl)
                .addParams("IMID", sid)

                .addParams("Token", "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(String s) {

                        try {
                            JSONObject object = new JSONObject(s);
                            ImFriend f = new ImFriend(sid, object.getString("Name"), object.getString("PicSrc"));
                            if (f.getPicSrc() == null) {
                                info = new UserInfo(f.getImid(), f.getFriendName(), null);
                            } else {
                                info = new UserInfo(f.getImid(), f.getFriendName(), Uri.parse(f.getPicSrc()));
                            }
                            RongIM.getInstance().refreshUserInfoCache(info);
                            dbUtils.saveOrUpdate(f);

                        } catch (Exception e) {

                        }

                    }
                })
        ;
    }

    /**
     * High-accuracy mode with bd09ll coordinates; the address and location description are
     * requested because MyLocationListener passes the description into the location message.
     */
    private void initLocation(LocationClient mLocationClient) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);//设置是否需要地址描述
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }


    //   判断app是否是debug版的
    boolean isApkDebugable() {
        try {
            ApplicationInfo info = getApplicationContext().getApplicationInfo();
            // Reports debuggable when the FLAG_DEBUGGABLE bit is set in the application flags; any
            // exception yields false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }


}
