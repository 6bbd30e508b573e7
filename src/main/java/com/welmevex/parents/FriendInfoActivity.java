/*
 * Shows another user's profile and lets the signed-in parent chat with them, phone them, add them
 * as a friend or open their feed. After the views are bound, init applies the hideSend flag and
 * getMsg fetches the profile for fid and fType. The parsed FriendInfo is kept in friendInfo, and
 * the name, phone, sex and student list are filled from it. The click handlers read friendInfo and
 * do nothing while it is still null. Dialling has two steps: clickDial stores telUri and asks for
 * CALL_PHONE, and the permission callback then starts the call.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.NoScrollListView;
import com.welmevex.vo.FriendInfo;
import com.welmevex.vo.Parent;
import com.google.gson.Gson;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_friend_info)
public class FriendInfoActivity extends BaseActivity implements FcPermissionsCallbacks {
    @App
    ParentsApp app;
    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_tel)
    TextView tvTel;
    @ViewById(R.id.tv_sex)
    TextView tvSex;
    @ViewById(R.id.layout_tel)
    RelativeLayout layoutTel;
    @ViewById(R.id.btn_send)
    Button btnSend;
    @ViewById(R.id.btn_dial)
    Button btnDial;
    @ViewById(R.id.lv)
    NoScrollListView listView;
    /**
     * The target user's ID and type. Both are sent to the server and passed on to the feed screen,
     * and together they detect whether the profile is the signed-in parent's own.
     */
    @Extra
    int fid, fType;
    /**
     * When true, the chat button is hidden for the whole life of the screen.
     */
    @Extra
    boolean hideSend;

    /**
     * Null until the first response parses. It is replaced again when onSuccess reloads the
     * profile.
     */
    FriendInfo friendInfo;

    /**
     * Built once when the activity is constructed and reused by both the profile request and the
     * add-friend request. Each callback path dismisses it with state loss allowed, since a
     * response can arrive after the activity has saved its state.
     */
    AlertFragment loadingFragment = AlertFragment_.builder().build();

    @AfterViews
    void init() {

        initView();
        getMsg();
    }

    /**
     * Any body that contains the text "ReCode" anywhere is treated as a status reply and handed to
     * CommonUtils.judgeCode. Every other body is parsed as a FriendInfo.
     */
    void getMsg() {
        loadingFragment.show(getSupportFragmentManager(), "");
        final Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.get().url(Constants.GET_FRIEND_INFO_URL)
                .addParams("UserId", String.valueOf(parent.getID()))
                .addParams("FriendId", String.valueOf(fid))
                .addParams("UserType", "1")
                .addParams("FriendType", String.valueOf(fType))
                .addParams("Token", parent.getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                loadingFragment.dismissAllowingStateLoss();
                LogUtils.e(e.getMessage());
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (response.contains("ReCode")) {
                    CommonUtils.judgeCode(app, FriendInfoActivity.this, response);
                } else {
                    friendInfo = new Gson().fromJson(response, FriendInfo.class);
                    // IsFriend 0 means not yet a friend. The add button is then shown unless the
                    // profile is the parent's own, that is fType 1 with fid equal to the parent's
                    // ID. For example, fType 1 and fid 42 while the parent's ID is 42 keeps the
                    // button hidden.
                    boolean notFriend = friendInfo.getIsFriend() == 0 ? true : false;
                    if (notFriend) {
                        if (!(fType == 1 && fid == parent.getID())) {
                            btnAdd.setVisibility(View.VISIBLE);
                        } else {
                            btnAdd.setVisibility(View.GONE);
                        }
                    } else {
                        btnAdd.setVisibility(View.GONE);
                    }

                    initView2();

                    // Only UserType 1 gets the "P_" chat ID and the student list. Any other type
                    // gets "T_" and the list is hidden. clickSend later relies on the imId set
                    // here.
                    if (friendInfo.getUserType() == 1) {
                        friendInfo.imId = "P_" + friendInfo.getID();
                        initList();
                    } else {
                        friendInfo.imId = "T_" + friendInfo.getID();
                        listView.setVisibility(View.GONE);
                    }

                }
                loadingFragment.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Both callback overrides only close the loading dialog.
     */
    @Override
    public void onReqSuccess() {
        loadingFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onReqFailure() {
        loadingFragment.dismissAllowingStateLoss();
    }

    private void initView() {
        if (hideSend) {
            btnSend.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * IsOpen 0 shows the number and the dial button. Any other value hides the whole phone row.
     * Sex 0 and 1 map to female and male, and any other value shows the "not set" text.
     */
    private void initView2() {
        tvName.setText(friendInfo.getName());
        if (friendInfo.getIsOpen() == 0) {
            tvTel.setText(friendInfo.getTelePhone());
            btnDial.setVisibility(View.VISIBLE);
        } else {
            layoutTel.setVisibility(View.GONE);
            btnDial.setVisibility(View.GONE);
        }
        if (friendInfo.getSex() == 0) {
            tvSex.setText(getResources().getString(R.string.female));
        } else if (friendInfo.getSex() == 1) {
            tvSex.setText(getResources().getString(R.string.male));
        } else {
            tvSex.setText(getResources().getString(R.string.no_set));
        }

    }

    /**
     * The list is made visible before the emptiness check, so a null or empty student list shows a
     * visible list with no adapter.
     */
    private void initList() {
        listView.setVisibility(View.VISIBLE);
        final List<FriendInfo.ListEntity> students = friendInfo.getList();
        if (students != null && students.size() > 0) {
            ArrayAdapter<FriendInfo.ListEntity> adapter = new ArrayAdapter<FriendInfo.ListEntity>(app, R.layout.item_stu, students) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row is inflated and scaled with AutoUtils only when no recycled row
                    // exists. A recycled row reuses the ViewHolder stored in its tag, so only the
                    // text is rebound.
                    if (convertView == null) {
                        ViewHolder holder = new ViewHolder();

                        convertView = LayoutInflater.from(app).inflate(R.layout.item_stu, parent, false);
                        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                        holder.tvSch = (TextView) convertView.findViewById(R.id.tv_sch);

                        convertView.setTag(holder);

                        //设置数据的适配
                        AutoUtils.auto(convertView);
                        AutoUtils.auto(holder.tvName);
                        AutoUtils.auto(holder.tvSch);
                    }

                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    FriendInfo.ListEntity student = students.get(position);
                    holder.tvName.setText(student.getName());
                    holder.tvSch.setText(student.getSchoolName());
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
        }
    }

    @Click({R.id.img_back, R.id.tv_back})
    void back() {
        finish();
    }

    /**
     * Opens the feed screen for the same fid and fType this profile was opened with.
     */
    @Click({R.id.layout_btn, R.id.btn_feed})
    void clickGroup() {
        UserFeedActivity_.intent(this)
                .extra("userId", fid)
                .extra("fType", fType)
                .start();
    }

    @Click(R.id.btn_send)
    void clickSend() {
        // Chat opens only after a profile has loaded and set imId. The chat title is the friend's
        // name followed by a new line and a fixed label.
        if (friendInfo != null && !TextUtils.isEmpty(friendInfo.imId)) {
            RongIM.getInstance().startPrivateChat(this, friendInfo.imId, friendInfo.getName() + "\n聊天");
        }
    }

    @Click(R.id.btn_dial)
    void clickDial() {
        // The URI is stored before the permission request because the grant callback builds the
        // call intent from telUri. 0xC4 is the request code passed along.
        if (friendInfo != null && !TextUtils.isEmpty(friendInfo.getTelePhone())) {
            telUri = Uri.parse("tel:" + friendInfo.getTelePhone());
            FcPermissions.requestPermissions(this, app.getString(R.string.dial_per), 0xC4, Manifest.permission.CALL_PHONE);
        }
    }

    Uri telUri;

    /**
     * The request code is not checked here. Any failure to start the call shows the same "no
     * phone" toast that a denied permission shows.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Intent intent = new Intent(Intent.ACTION_CALL, telUri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            CommonUtils.showToast(app, app.getString(R.string.no_tel));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        CommonUtils.showToast(app, app.getString(R.string.no_tel));
    }

    @ViewById(R.id.btn_add)
    Button btnAdd;

    @Click(R.id.btn_add)
    void clickAdd() {
        if (friendInfo != null) {
            loadingFragment.show(getSupportFragmentManager(), "");
            Parent parent = CommonUtils.getParent(app);
            // Unlike the GET profile request, this one is a POST. It also sends LType from
            // CommonUtils.
            OkHttpUtils.post().url(Constants.ADD_FRIEND_URL)
                    .addParams("UserId", String.valueOf(parent.getID()))
                    .addParams("LType", CommonUtils.getLType())
                    .addParams("UserType", "1")
                    .addParams("Token", parent.getToken())
                    .addParams("FriendId", String.valueOf(fid))
                    .addParams("FriendType", String.valueOf(fType))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    loadingFragment.dismissAllowingStateLoss();
                    LogUtils.e("添加好友失败" + e.getMessage());
                    CommonUtils.showNoNet(app);
                }

                @Override
                public void onResponse(String response) {
                    LogUtils.e(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The reply must be JSON with a numeric ReCode. If parsing fails, or the
                        // code is not one of the listed cases, nothing is shown, but the dialog
                        // below is still dismissed.
                        String rc = jsonObject.getString("ReCode");
                        int code = Integer.parseInt(rc);
                        switch (code) {
                            case 100:
                                CommonUtils.showToast(app, getResources().getString(R.string.server_error));
                                break;
                            case 200:
                                CommonUtils.showToast(app, getResources().getString(R.string.add_friend_suc));
                                break;
                            case 210:
                                CommonUtils.showToast(app, getResources().getString(R.string.add_friend_fail));
                                break;
                            case 406:
                                CommonUtils.showToast(app, getResources().getString(R.string.has_add));
                                break;
                            case 500:
                                onFailure();
                                break;
                            case 501:
                                CommonUtils.showToast(app, getResources().getString(R.string.has_login));
                                onFailure();
                                break;
                        }
                    } catch (Exception e) {
                    }

                    loadingFragment.dismissAllowingStateLoss();

                }
            });
        }

    }

    /**
     * The profile is fetched again from scratch, so friendInfo and every view are refreshed.
     */
    @Override
    public void onSuccess() {
        getMsg();
    }

    private static class ViewHolder {
        public TextView tvName;
        public TextView tvSch;
    }
}
