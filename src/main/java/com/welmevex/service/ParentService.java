/*
 * Runs in the background to connect the user to instant messaging and to refresh the splash
 * advertisement images. onStartCommand connects with the stored IM token unless
 * Constants.loginImFast is set, and downloads ads unless the start intent carries initIm=true. A
 * rejected token leads to getIMToken, which may log the parent in again, saves a fresh token and
 * calls loginIm once more. downloadAdv replaces the files in the advfiles directory and records
 * under the splashtype preference whether ads are ready. The service stops itself once the ad list
 * request ends, and onDestroy cancels requests tagged with it.
 */
package com.welmevex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.ImEvent;
import com.welmevex.im.GroupReceiveUnreadCountChangedListener;
import com.welmevex.im.MyReceiveUnreadCountChangedListener;
import com.welmevex.im.MySendMessageListener;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EService;
import org.json.JSONArray;
import org.json.JSONException;
import org.simple.eventbus.EventBus;

@EService
public class ParentService extends Service {
    @App
    ParentsApp app;
    /**
     * Counts the ad images downloaded successfully in the current batch; it is compared with the
     * array length to decide when every file has arrived.
     */
    private int curPos;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Constants.loginImFast) {
            loginIm();
        }

        // A null intent counts as a plain start, so ads are downloaded; only an intent with initIm
        // set to true skips them.
        if (null == intent ? true : !intent.getBooleanExtra("initIm", false)) {
            downloadAdv(app);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    void initIm() {
        // Initialises IM only in the app's main process or the push process, so that other
        // processes do not set up the client.
        if (getApplicationInfo().packageName.equals(ParentsApp.getCurProcessName(getApplicationContext())) || "io.rong.push".equals(ParentsApp.getCurProcessName(getApplicationContext()))) {
            RongIM.init(app);
            loginIm();
        }
    }

    private void loginIm() {
        // Connects only from the main process; in the push process initIm initialises without
        // connecting.
        if (getApplicationInfo().packageName.equals(ParentsApp.getCurProcessName(getApplicationContext()))) {
            // With no context yet, initIm calls RongIM.init and then calls back into loginIm,
            // which now reaches connect.
            if (RongContext.getInstance() == null) {
                initIm();
            } else {
                try {
                    RongIM.connect(CommonUtils.getParent(app).getIMToken(), new RongIMClient.ConnectCallback() {
                        @Override
                        public void onTokenIncorrect() {
                            // Clearing the flag lets a later onStartCommand try the connection
                            // again.
                            Constants.loginImFast = false;
                            LogUtils.e("登录昵称无效");
                            // Fetches a new token; on success it is saved and loginIm runs again.
                            getIMToken();
                        }

                        @Override
                        public void onSuccess(String s) {
                            Constants.loginImFast = false;
                            LogUtils.e("登录成功:" + s);
                            //监听器，用于收集红点数
                            initIm2();
                            EventBus.getDefault().post(new ImEvent());
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // Only error code 30015 sets loginImFast, so later starts skip
                            // loginIm, and stops the service; other errors are just logged.
                            if (errorCode.getValue() == 30015) {
                                Constants.loginImFast = true;
                                stopSelf();
                            }
                            LogUtils.e("--onError:" + errorCode.getValue() + "-->" + errorCode);
                        }
                    });
                } catch (Exception e) {
                    // If connect throws, the SDK is initialised again and the connection retried.
                    RongIM.init(app);
                    loginIm();
                }
            }
        }
    }

    void initIm2() {
        // Separate listeners count unread messages for private and group chats.
        RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new MyReceiveUnreadCountChangedListener(), Conversation.ConversationType.PRIVATE);
        RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new GroupReceiveUnreadCountChangedListener(), Conversation.ConversationType.GROUP);
        RongIM.getInstance().setSendMessageListener(new MySendMessageListener(app));
    }

    private void getIMToken() {
        final Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.get().url(Constants.GET_IM_TOKEN_URL).addParams("UserId", String.valueOf(parent.getID())).addParams("Token", parent.getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                // A body containing ReCode is an error object; only when it also contains 500 does
                // the parent log in again and then retry getIMToken.
                if (response.contains("ReCode")) {
                    if (response.contains("500")) {
                        CommonUtils.login(app, new ReLoginListener() {
                            @Override
                            public void onSuccess() {
                                getIMToken();
                            }

                            @Override
                            public void onFailure() {
                                LogUtils.e("无语，失败了：");
                            }

                            @Override
                            public void onReqSuccess() {

                            }

                            @Override
                            public void onReqFailure() {

                            }
                        });
                    }
                } else {
                    //去掉首尾的引号
                    parent.setIMToken(response.substring(1, response.lastIndexOf("\"")));
                    // The token is saved before loginIm, which reads it through
                    // CommonUtils.getParent; a response of "abc" is stored as abc.
                    CommonUtils.setParent(parent, app);
                    loginIm();
                }
            }
        });
    }

    private void downloadAdv(Context context) {
        //下载广告开始
        OkHttpUtils.get().url(Constants.AD_URL).addParams("Type", String.valueOf(1))
                .tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                OkHttpUtils.getInstance().cancelTag(ParentService.this);
                stopSelf();
            }

            @Override
            public void onResponse(String response) {
                // An error object instead of an ad array ends the service without touching the
                // existing ad files.
                if (response.contains("ReCode")) {
                    OkHttpUtils.getInstance().cancelTag(ParentService.this);
                    stopSelf();
                } else {
                    try {
                        SharedPreferences sp = context.getSharedPreferences("sharedconfig", MODE_PRIVATE);
                        final File file = new File(context.getFilesDir(), "advfiles");
                        // Old ad files are deleted and the directory recreated, so only the new
                        // batch remains.
                        if (file.exists()) {
                            CommonUtils.deleteFiles(file);
                        }
                        file.mkdir();
                        final JSONArray array = new JSONArray(response);
                        // An empty list sets splashtype to 0 and returns; the finally block still
                        // stops the service.
                        if (array.length() == 0) {
                            sp.edit().putInt("splashtype", 0).apply();
                            return;
                        }
                        final String[] filePath = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            filePath[i] = (array.getJSONObject(i).getString("ImgMD5Id"));
                        }
                        // Reset before queuing the downloads so the count starts fresh for this
                        // batch.
                        curPos = 0;

                        for (int i = 0; i < array.length(); i++) {
                            // Each ImgMD5Id value is used as the download URL, and the file name
                            // keeps the leading slash: a URL ending in /img/a.jpg saves as /a.jpg
                            // inside advfiles.
                            OkHttpUtils.get().url(filePath[i]).build().execute(new FileCallBack(file.getAbsolutePath(), filePath[i].substring(filePath[i].lastIndexOf("/"))) {
                                @Override
                                public void inProgress(float progress) {

                                }

                                @Override
                                public void onError(Request request, Exception e) {

                                }

                                @Override
                                public void onResponse(File response) {
                                    // Only successful downloads increment the count; with three
                                    // entries, splashtype becomes 1 after the third success, and a
                                    // failed download leaves it unchanged.
                                    if (++curPos == array.length()) {
                                        sp.edit().putInt("splashtype", 1).apply();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                    } finally {
                        // Runs as soon as the downloads are queued, not when they finish.
                        stopSelf();
                    }
                }
            }
        });
        //下载广告结束
    }

    @Override
    public void onDestroy() {
        // Cancels the tagged ad list request.
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }
}
