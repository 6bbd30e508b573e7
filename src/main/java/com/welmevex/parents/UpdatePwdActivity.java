/*
 * Changes a parent's password in one of two modes chosen by the type extra: a signed-in change
 * that needs the old password, or a forgotten-password reset identified by username, full name and
 * phone. init shows only the fields that mode needs. modifyPwd validates the input, MD5-hashes the
 * old and new passwords into fields and shows the progress dialog. requestModify then posts to the
 * URL for that mode. Replies go through CommonUtils.judgeCode, and the overridden callbacks below
 * handle the outcome. onSuccess repeats the request from the stored fields.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.MD5Util;
import com.welmevex.vo.Parent;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * Explain:修改密码
 */
@EActivity(R.layout.activity_update_pwd)
public class UpdatePwdActivity extends BaseActivity {

	@ViewById(R.id.et_old_password)
	EditText etOldPwd;	//原密码
	@ViewById(R.id.et_new_password)
	EditText etNewPwd;	//新密码
	@ViewById(R.id.et_password_confirm)
	EditText etConfirmPwd;	//确认密码

	//忘记密码
	@ViewById(R.id.et_username)
	EditText etUsername;
	@ViewById(R.id.et_truename)
	EditText etTruename;
	@ViewById(R.id.et_phone)
	EditText etPhone;
	@ViewById(R.id.tv_title)
	TextView tvTitle;

	@App
	ParentsApp app;
	/**
	 * Any value other than 0 or 1 hides no fields in init and takes the forgot-password branch in
	 * requestModify.
	 */
	@Extra
	int type;	//0表示个人中心修改密码,1表示忘记密码
	/**
	 * MD5 of the old-password field, computed in modifyPwd. requestModify reuses it, including on
	 * retries from onSuccess.
	 */
	private String password;
	/**
	 * Holds the raw new password during the length check, then its MD5, which is the value
	 * requestModify sends.
	 */
	private String newPwd;
	private AlertFragment af = AlertFragment_.builder().build();

	@AfterViews
	void init(){
		// Mode 0 hides the account-recovery fields. Mode 1 retitles the screen and hides the
		// old-password field, which that mode never checks.
		switch(type){
			case 0:
				etUsername.setVisibility(View.GONE);
				etTruename.setVisibility(View.GONE);
				etPhone.setVisibility(View.GONE);
				break;
			case 1:
				tvTitle.setText(getResources().getString(R.string.forget_pwd));
				etOldPwd.setVisibility(View.GONE);
				break;
		}
	}

	@Click({R.id.iv_left, R.id.txt_left})
	void back(){
		finish();
	}

	@Click(R.id.btn_modify)
	void modifyPwd(){
		// Checks run in order, and the first failure shows a toast and stops. Identity fields are
		// checked in mode 1 only and the old password in mode 0 only; then come the new password,
		// the confirmation and their equality.
		if(type == 1 && TextUtils.isEmpty(etUsername.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_username));
		}else if(type == 1 && TextUtils.isEmpty(etTruename.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getString(R.string.enter_truename));
		}else if(type == 1 && TextUtils.isEmpty(etPhone.getText().toString())) {
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_tel));
		}else if(type == 1 && !etPhone.getText().toString().matches("^1[3-9]\\d{9}$")){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.tel_err));
		}else if(type == 0 && TextUtils.isEmpty(etOldPwd.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_last));
		}else if(TextUtils.isEmpty(etNewPwd.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_new));
		}else if(TextUtils.isEmpty(etConfirmPwd.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_pwd_again));
		}else if(!(etNewPwd.getText().toString().equals(etConfirmPwd.getText().toString()))){
			CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.wrong_pwd));
		}else{
			password = MD5Util.getMd5(etOldPwd.getText().toString());
			// This is compared with the MD5 of the typed old password, so the prefs entry must
			// hold a hash. A missing key gives null, and the comparison fails.
			String sharedPwd = getSharedPreferences("sharedconfig", MODE_PRIVATE).getString("password", null);
			if(type == 0){
				if(!password.equals(sharedPwd)){
					CommonUtils.showToast(app, getResources().getString(R.string.wrong_last_pwd));
					return;
				}
				// Compares plain text, so the new password must differ from the old one as typed.
				if(etNewPwd.getText().toString().equals(etOldPwd.getText().toString())){
					CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.pwd_canot_equal));
					return;
				}
			}
			//not equal username
			try{
				// Finds the parent by the parentId in prefs, or 0 if absent. Any database
				// exception is caught, and the username check is then skipped.
				Parent parent = DbUtils.getDb(app).findById(Parent.class, app.getSharedPreferences("sharedconfig", MODE_PRIVATE).getInt("parentId", 0));
				if(parent != null && etNewPwd.getText().toString().equals(parent.getUserName())){
					CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.pwd_canot_uname));
					return;
				}
			}catch (Exception e){

			}
			newPwd = etNewPwd.getText().toString();

			// The length must exceed pwd_min. With a pwd_min of 6, a 6-character password is
			// rejected and a 7-character one passes.
			if((newPwd.length()<=app.getResources().getInteger(R.integer.pwd_min))){
				CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.pwd_short));
			}else{
				newPwd = MD5Util.getMd5(etNewPwd.getText().toString());
				af.show(getSupportFragmentManager(), "");
				requestModify();
			}
		}
	}

	private void requestModify(){
		PostFormBuilder builder = OkHttpUtils
				.post()
				.tag(TAG);
		// Mode 0 authenticates with the parent ID, the old-password hash and the token. The other
		// branch identifies the account by username, full name and phone instead.
		if(type == 0){
			builder
					.url(Constants.MODIFY_PASSWORD_URL)
					.addParams("ID", String.valueOf(CommonUtils.getParent(app).getID()))
					.addParams("PassWord", password)
					.addParams("NewPassWord", newPwd)
					.addParams("Token", CommonUtils.getParent(app).getToken());
		}else{
			builder.url(Constants.FORGET_PWD_URL)
					.addParams("UserName", etUsername.getText().toString());
			if(!TextUtils.isEmpty(etTruename.getText().toString())){
				builder.addParams("FullName", etTruename.getText().toString());
			}
			builder.addParams("NewPassWord", newPwd)
					.addParams("TelePhone", etPhone.getText().toString());
		}

		builder.build()
			.execute(new StringCallback() {

				@Override
				public void onError(Request request, Exception e) {
					af.dismissAllowingStateLoss();
					CommonUtils.showNoNet(app);
				}

				@Override
				public void onResponse(String response) {
					LogUtils.e(response);
					CommonUtils.judgeCode(app, UpdatePwdActivity.this, response);
				}
			});
	}

	@Override
	public void onSuccess() {
		// Retries with the hashes already stored in password and newPwd. It does not re-read or
		// re-validate the fields.
		requestModify();
	}

	@Override
	public void onReqSuccess() {
		af.dismissAllowingStateLoss();
		AlertView av = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.update_pwd_tip), getResources().getString(R.string.commit), null, null, this, AlertView.Style.Alert, new OnItemClickListener() {
			@Override
			public void onItemClick(Object o, int position) {
				// Mode 0 broadcasts exit_parent_app instead of calling finish; other modes just
				// close this screen. Both paths then open the login screen with modify set to
				// true.
				if(type == 0){
					sendBroadcast(new Intent("exit_parent_app"));
				}else{
					finish();
				}
				LoginActivity_.intent(UpdatePwdActivity.this).extra("modify", true).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();
			}
		});
		av.show();
	}

	@Override
	public void onReqFailure() {
		// Shows one generic message whatever the response contains.
		af.dismissAllowingStateLoss();
		CommonUtils.showToast(app, getResources().getString(R.string.wrong_input));
	}
}
