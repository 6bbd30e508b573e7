/*
 * Runs the parent login screen: init restores the saved username, the saved MD5 password hash and
 * the two checkbox states from the "sharedconfig" preferences, and login either reuses that stored
 * pair or hashes what was typed. requestLogin posts the pair and sorts the reply by substring
 * checks. A successful reply stores the parent and the credentials, then opens the add-child
 * screen or the main screen. The hasUserInfo flag, shared by init, both text watchers and login,
 * decides whether the edit fields or the stored hash are sent.
 */
package com.welmevex.parents;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.NotiEvent_;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.MD5Util;
import com.welmevex.vo.Parent;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
	@App
	ParentsApp app;
	@Pref
	NotiEvent_ pref;

	@ViewById(R.id.main_layout)
	LinearLayout mainLayout;
	@ViewById(R.id.et_username)
	EditText etUsername;
	@ViewById(R.id.et_password)
	EditText etPassword;
	@ViewById(R.id.rem_pwd)
	CheckBox cbRemPwd;
	@ViewById(R.id.auto_login)
	CheckBox cbAutoLogin;
	private String username, password;
	/**
	 * hasUserInfo is true only while the fields still show restored data, so login sends the
	 * stored username and hash unchanged.
	 */
	private boolean isRemPwd, isAutoLogin, hasUserInfo;
	/**
	 * The progress dialog is shown by login and dismissed by both network callbacks.
	 */
	private AlertFragment af = AlertFragment_.builder().build();
	private SharedPreferences sp;

	@AfterViews
	void init() {
		pref = new NotiEvent_(this);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Holds the username, password hash, uname and the two checkbox flags used across this
		// screen.
		sp = getApplicationContext().getSharedPreferences(
				"sharedconfig", Context.MODE_PRIVATE);
		isRemPwd = sp.getBoolean("isrempwd", false);
		isAutoLogin = sp.getBoolean("isautologin", false);
		cbRemPwd.setChecked(isRemPwd);
		cbAutoLogin.setChecked(isAutoLogin);
		// The watchers are attached before the fields are filled, so the setText calls below fire
		// them. Setting the username clears the password and resets hasUserInfo; hasUserInfo is
		// then set to true only after the dummy password is in place.
		etUsername.addTextChangedListener(usernameWatcher);
		etPassword.addTextChangedListener(pwdWatcher);

		username = sp.getString("username", null);
		password = sp.getString("password", null);
		if (!TextUtils.isEmpty(username)) {
			etUsername.setText(username);
			if (isRemPwd) {
				// dummy text; the stored hash is sent instead
				etPassword.setText("123456");
				hasUserInfo = true;
			}
		}

		// A "modify" extra forces a fresh password entry even when one was remembered.
		if (getIntent().getBooleanExtra("modify", false)) {
			etPassword.setText("");
			hasUserInfo = false;
		}
	}

	private TextWatcher usernameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Any username edit invalidates the stored hash, so the password has to be typed again.
		@Override
		public void afterTextChanged(Editable s) {
			etPassword.setText("");
			hasUserInfo = false;
		}
	};

	private TextWatcher pwdWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Once the password is edited, login reads and hashes the typed text instead of
			// reusing the stored hash.
			hasUserInfo = false;
		}
	};

	@Click(R.id.rem_pwd)
	void remPwd() {
		boolean select = cbRemPwd.isChecked();
		cbRemPwd.setChecked(select);
		sp.edit().putBoolean("isrempwd", select).apply();
		// Turning off remember-password also turns off auto-login, so auto-login is never saved
		// without remember-password.
		if (!select) {
			cbAutoLogin.setChecked(false);
			sp.edit().putBoolean("isautologin", select).apply();
		}
	}

	@Click(R.id.auto_login)
	void autoLogin() {
		boolean select = cbAutoLogin.isChecked();
		cbAutoLogin.setChecked(select);
		sp.edit().putBoolean("isautologin", select).apply();
		// Turning on auto-login forces remember-password on as well.
		if (select) {
			cbRemPwd.setChecked(true);
			sp.edit().putBoolean("isrempwd", true).apply();
		}
	}

	@Click(R.id.register)
	void register() {
		RegisterActivity_.intent(this).start();
	}

	@Click(R.id.forget_pwd)
	void findPwd() {
		UpdatePwdActivity_.intent(this).extra("type", 1).start();
	}

	@Click(R.id.login)
	void login() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
		// When not reusing stored data, an empty username or password stops with a toast, and only
		// the typed password is MD5-hashed.
		if (!hasUserInfo) {
			username = etUsername.getText().toString();
			password = etPassword.getText().toString();

			if (TextUtils.isEmpty(username)) {
				CommonUtils.showToast(getApplicationContext(),
						getResources().getString(R.string.username_tip));
				return;
			} else if (TextUtils.isEmpty(password)) {
				CommonUtils.showToast(getApplicationContext(),
						getResources().getString(R.string.pwd_tip));
				return;
			}
			password = MD5Util.getMd5(password);
		}

		isRemPwd = sp.getBoolean("isrempwd", false);
		if (isRemPwd) {
			SharedPreferences.Editor editor = sp.edit();
			String preUser = sp.getString("uname", "");
			// When a different user logs in with remember-password on, the pref store is cleared
			// and the new name is kept under "uname".
			if (TextUtils.isEmpty(preUser) || !preUser.equals(username)) {
				pref.clear();
				editor.putString("uname", username);
				editor.apply();
			}
		}

		af.show(getSupportFragmentManager(), "");
		requestLogin();
	}

	public void requestLogin() {
		// The PassWord field always carries the MD5 hash, either stored or freshly computed.
		OkHttpUtils.post().url(Constants.LOGIN_URL).tag(TAG)
				.addParams("UserName", username)
				.addParams("PassWord", password).build()
				.execute(new StringCallback() {
					@Override
					public void onError(Request request, Exception e) {
						af.dismissAllowingStateLoss();
						CommonUtils.showNoNet(app);
					}

					@Override
					public void onResponse(String response) {
						LogUtils.e(response);
						af.dismissAllowingStateLoss();
						// Replies are sorted by substring: text holding both "ReCode" and "501"
						// gives the login error toast, text holding "ReCode" alone goes to
						// CommonUtils.judgeCode, and any other text is parsed as a Parent.
						if (response.contains("ReCode")
								&& response.contains("501")) {
							CommonUtils.showToast(getApplicationContext(),
									getString(R.string.login_err));
						} else if (response.contains("ReCode")) {
							CommonUtils.judgeCode(app, LoginActivity.this,
									response);
						} else {
							Gson gson = new Gson();
							Parent parent = gson.fromJson(response,
									Parent.class);
							CommonUtils.setParent(parent, app);

							// The username and hash are saved after every successful login,
							// whether or not remember-password is checked.
							sp.edit().putString("username", username)
									.putString("password", password).apply();
							// A parent with no students goes to AddBabyActivity with first and
							// isLogin set, and this screen is left open; otherwise the service and
							// the main screen start and this screen finishes.
							if (parent.getStudents().size() == 0) {
								AddBabyActivity_.intent(LoginActivity.this)
										.extra("parentId", parent.getID())
										.extra("first", true)
										.extra("isLogin", true).start();
							} else {
								ParentService_.intent(getApplicationContext())
										.start();
								MainActivity_.intent(LoginActivity.this)
										.start();
								finish();
							}
						}
					}
				});
	}

	@Override
	public void onSuccess() {

	}

	@Override
	protected void onDestroy() {
		// Detaching the watchers stops them from firing on fields of a destroyed activity.
		etUsername.removeTextChangedListener(usernameWatcher);
		etPassword.removeTextChangedListener(pwdWatcher);
		super.onDestroy();
	}
}
