/*
 * Settings screen that shows the installed version name and offers an update check, feedback,
 * password change and logout. The update check sends the number from CommonUtils.getVer to the
 * update URL and decides by substrings of the raw response. A body without "ReCode" is read as an
 * update offer, whose Desc and Value feed popUpdateDialog. Logout clears Glide's memory cache,
 * sends an exit broadcast, disconnects RongIM and opens the login screen. onSuccess repeats the
 * update check.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.tv_ver)


    TextView tvVer;

    @AfterViews
    void init() {
        initView();
    }

    void initView() {
        tvTitle.setText(getResources().getString(R.string.set));
        // If the package lookup throws, the unknown-version string is shown instead.
        try {
            PackageManager manager = this.getPackageManager();
            // Flags 0 are enough here, since only versionName is read.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            tvVer.setText(info.versionName);

        } catch (Exception e) {
            tvVer.setText(getResources().getString(R.string.unkonw));
        }

    }

    @Click({R.id.rl_check_ver, R.id.fl_check_update, R.id.btn_check_ver})
    void clickVer() {
        int ver = CommonUtils.getVer(app);

        OkHttpUtils.get().tag(TAG).url(Constants.UPDATE_URL)
                .addParams("key", "ANDROID_PARENT_VERSION")
                .addParams("value", String.valueOf(ver))
                .build()
                .execute(new StringCallback() {
                    // A failed request is ignored: no message appears and the screen stays
                    // unchanged.
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        // A body without "ReCode" is taken as an update offer; one that fails to
                        // parse as JSON is dropped without a message.
                        if (!response.contains("ReCode")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                popUpdateDialog(jsonObject.getString("Desc"), jsonObject.getString("Value"));
                            } catch (JSONException e) {

                            }
                        } else {
                            // Plain substring tests: "300" anywhere in the body means no update.
                            // It is checked before 500/501, which send the user to login.
                            if (response.contains("300")) {
                                CommonUtils.showToast(app, getResources().getString(R.string.ver_update));//暂时没有版本更新
                            } else if (response.contains("500") || response.contains("501")) {
                                CommonUtils.login(app, SettingActivity.this);
                            }
                        }
                    }
                });
    }

    @Click({R.id.tv_feedback, R.id.rl_feedback})
    void clickFeed() {
        FeedbackActivity_.intent(this).start();
    }

    /**
     * url is the Value from the update response and goes to getDialog together with TAG.
     */
    void popUpdateDialog(String desc, final String url) {
        new AlertView(getResources().getString(R.string.have_new), desc, getResources().getString(R.string.update_late), new String[]{getResources().getString(R.string.update_now)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // CANCELPOSITION is the "update later" button; 0 is the only other button, "update
                // now".
                switch (position) {
                    case AlertView.CANCELPOSITION:
                        LogUtils.e("点击了取消");
                        break;
                    case 0:
                        LogUtils.e("立即更新");
                        CommonUtils.getDialog(SettingActivity.this, url, TAG);
                        break;
                }
            }
        }).setCancelable(true).show();
    }

    @Click({R.id.rl_logout, R.id.btn_quit})
    void clickQuit() {
        new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.quit_login), getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Only the confirm button at position 0 logs out; cancel just closes the dialog.
                if (position == 0) {
                    Glide.get(app).clearMemory();
                    // Sends the exit_parent_app action so any receiver registered for it can react
                    // before the login screen opens.
                    sendBroadcast(new Intent("exit_parent_app"));
                    System.gc();
                    RongIM.getInstance().disconnect();
                    LoginActivity_.intent(SettingActivity.this).start();
                }
            }
        }).setCancelable(true).show();
    }

    @Click({R.id.rl_forgetpwd, R.id.tv_forgetpwd})
    void clickPwd() {
        // Opens the password screen with extra type 0.
        UpdatePwdActivity_.intent(this).extra("type",0).start();
    }

    @Override
    public void onSuccess() {
        // Runs the update check again.
        clickVer();
    }

    @Click({R.id.iv_back, R.id.tv_back})
    void back() {
        finish();
    }

}
