/*
 * Collects a new parent account's full name, username, password and phone number, checks them in a
 * fixed order and posts them to the registration endpoint. AndroidAnnotations injects the fields
 * and wires the click and text callbacks. register() validates each input and, only when every
 * check passes, shows the progress alert and calls requestRegister(). Only the MD5 of the password
 * is sent. On a 200 ReCode the server's Msg becomes parentId, which is handed to AddBabyActivity
 * with first=true before this screen closes.
 */
package com.welmevex.parents;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.MD5Util;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

/**
 * 注册第 一步
 */

@EActivity(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {


    @App
    ParentsApp app;

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.et_fullname)
    protected EditText etFullName;
    @ViewById(R.id.et_username)
    EditText etUsername;
    @ViewById(R.id.et_password)
    EditText etPassword;
    @ViewById(R.id.et_pwd_confirm)
    EditText etPasswordConfirm;
    @ViewById(R.id.et_phone_num)
    EditText etPhoneNum;
    @ViewById(R.id.btn_register)
    protected Button btnRegister;

    /**
     * Built once and reused as the progress dialog; shown just before the request and dismissed in
     * each callback path and in onReqFailure.
     */
    private AlertFragment af = AlertFragment_.builder().build();

    private String fullName;
    /**
     * Filled from the Msg field of a successful response and passed on as the parentId extra.
     */
    private int parentId;
    private String passwordMd5;
    private String username;
    private String phoneNum;

    /**
     * Selects the branch in register(): true validates and posts, false goes straight to
     * AddBabyActivity with the stored parentId.
     */
    private boolean isRegister = true;

    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.user_reg));
    }

    /**
     * 首先将不符合的字符滤过滤掉
     */
    @AfterTextChange(R.id.et_fullname)
    void afterFName(Editable s) {//字符不合法
        String afterS = s.toString();
        String str = CommonUtils.stringFilter(afterS);
        // setText re-fires this callback, so text is written back only when the filter changed it;
        // on the second pass the text already equals the filtered form and the loop stops.
        if (!afterS.equals(str)) {
            etFullName.setText(str);
            // Puts the cursor at the end of the replaced text so typing continues where the user
            // was.
            etFullName.setSelection(str.length());
        }
    }

    @Click({R.id.iv_back, R.id.tv_back})
    void back() {
        finish();
    }

    @Click(R.id.btn_register)
    void register() {
        if (!isRegister) {
            AddBabyActivity_.intent(this).extra("parentId", parentId).extra("first",true).start();
        } else {
            fullName = etFullName.getText().toString();
            username = etUsername.getText().toString();
            String password = etPassword.getText().toString();
            String passwordConfirm = etPasswordConfirm.getText().toString();

            // Hashed before any validation; only the hash is kept in a field, and the plain
            // password stays local to this call.
            passwordMd5 = MD5Util.getMd5(password);
            phoneNum = etPhoneNum.getText().toString();//将数据取出

            // The checks stop at the first failure, so each click shows at most one toast.
            if (TextUtils.isEmpty(username)) {
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.username_tip));
            } else if (CommonUtils.getByteLen(username) <= app.getResources().getInteger(R.integer.uname_min)) {
                CommonUtils.showToast(app, getResources().getString(R.string.username_short));
            } else if (TextUtils.isEmpty(fullName)) {
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.name_null));
            } else {
                // The accepted name form depends on the language flag: the English-letter check or
                // the Chinese-name check. A failure returns before any later check runs.
                if (CommonUtils.isEng()) {
                    if (!CommonUtils.strIsEnglish(fullName)) {
                        CommonUtils.showToast(app, getResources().getString(R.string.name_illegal));
                        return;
                    }
                } else if (!CommonUtils.checkNameChese(fullName)) {
                    CommonUtils.showToast(app, getResources().getString(R.string.name_illegal));
                    return;
                }
                if (CommonUtils.getByteLen(fullName) <= app.getResources().getInteger(R.integer.name_min)) {
                    CommonUtils.showToast(app, getResources().getString(R.string.name_short));
                } else if (TextUtils.isEmpty(password)) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_pwd));
                } else if (password.length() <= 2) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.pwd_short));
                } else if (!password.equals(passwordConfirm)) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.equal_pwd));
                } else if (TextUtils.isEmpty(phoneNum)) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.tel_null));
                } else if (!phoneNum.matches("^1[3-9]\\d{9}$")) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.tel_wong));
                } else {
                    af.show(getSupportFragmentManager(), "");
                    requestRegister();
                }
            }
        }
    }

    private void requestRegister() {
        // Tagged with TAG so the request can be identified by that tag later.
        OkHttpUtils.post().tag(TAG)
                .url(Constants.REGISTER_URL)
                .addParams("UserName", username)
                .addParams("FullName", fullName)
                .addParams("PassWord", passwordMd5)
                .addParams("TelePhone", phoneNum)
                .addParams("LType", CommonUtils.getLType())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // On a transport failure the progress dialog is closed and the no-network
                        // notice is shown.
                        af.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtil.e(response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // getInt on a non-numeric Msg throws JSONException, which lands in the
                            // sys_err branch below.
                            if (obj.getInt("ReCode") == 200) {
                                af.dismissAllowingStateLoss();
                                parentId = obj.getInt("Msg");
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.reg_suc));
                                AddBabyActivity_.intent(RegisterActivity.this).extra("parentId", parentId).extra("first", true).start();
                                // Finishing removes the form from the back stack, so Back from
                                // AddBabyActivity does not return to it.
                                finish();
                            } else {
                                // Any other ReCode is handed, with the whole raw response, to
                                // judgeCode.
                                CommonUtils.judgeCode(app, RegisterActivity.this, response);
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON closes the dialog and shows a
                            // generic system error.
                            af.dismissAllowingStateLoss();
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.sys_err));
                        }
                    }
                });
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onReqFailure() {
        // Closes the progress dialog when the base class reports a request failure.
        af.dismissAllowingStateLoss();
    }
}
