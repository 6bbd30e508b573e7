/*
 * Entry screen: it asks for permission to write external storage, then shows either saved
 * advertisement images or the video view, depending on a stored splash type. After the permission
 * is granted, initScreen checks the network. With no network, a dialog offers exit or the wireless
 * settings; with a network, initLogin starts timing and either logs in automatically or schedules
 * the login screen. The login callbacks and the skip button post to handler, where message 0 opens
 * login and message 1 opens child setup or the main screen, after at least AD_TIME. Both messages
 * finish this activity.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welmevex.app.ParentsApp;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.views.CircleFlowIndicator;
import com.welmevex.views.ViewFlow;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbUtils;

@Fullscreen
@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseActivity implements FcPermissionsCallbacks {

	@ViewById(R.id.indicator)
	CircleFlowIndicator indicator;

	@ViewById(R.id.adv_type)
	ViewFlow viewPager;

	@ViewById(R.id.video_type)
	VideoView videoView;

	@ViewById(R.id.btn_skip)
	Button btnSkip;

	@App
	ParentsApp app;

	@SystemService
	ConnectivityManager manager;

	private SharedPreferences sp;

	private long startTime;

	/**
	 * Minimum time the splash stays on screen, in milliseconds, measured from startTime.
	 */
	private final int AD_TIME = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launcher brings an existing task to the front, this instance finishes at once,
		// so the splash flow does not run again over a running app.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		initScreen();
	}

	/**
	 * On denial initScreen is never reached; FcPermissions is asked to point to the settings
	 * screen for permissions marked never ask again.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		FcPermissions.checkDeniedPermissionsNeverAskAgain(this,
				app.getString(R.string.req_SD_per), R.string.setting,
				R.string.cancel, null, list);
	}

	void checkSDPer() {
		FcPermissions.requestPermissions(this,
				app.getString(R.string.req_SD_per), 196,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@AfterViews
	void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		sp = getApplicationContext().getSharedPreferences("sharedconfig",
				Context.MODE_PRIVATE);
		checkSDPer();
	}

	private void initScreen() {
		// splashtype 1 shows the images in the advfiles folder of app storage, if there are any; 2
		// shows the video view; any other value leaves the layout as inflated.
		int type = sp.getInt("splashtype", 0);
		if (type == 1) {
			final File[] files = new File(getFilesDir(), "advfiles").listFiles();
			if (files != null && files.length != 0) {
				viewPager.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				viewPager.setFlowIndicator(indicator);
				// The side buffer equals the file count. Each page loads its file with Glide into
				// a full-size ImageView and reuses convertView when one is given.
				viewPager.setmSideBuffer(files.length);
				ArrayAdapter<File> adapter = new ArrayAdapter<File>(
						getApplicationContext(), 0, files) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						if (null == convertView) {
							convertView = new ImageView(getApplicationContext());
						}
						convertView.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
						Glide.with(getApplicationContext())
								.load(files[position])
								.into((ImageView) convertView);
						return convertView;
					}
				};
				viewPager.setAdapter(adapter);
				viewPager.setFlowIndicator(indicator);
			}
		} else if (type == 2) {
			viewPager.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
		}
		// Login starts only when a network is active; otherwise the dialog waits, and coming back
		// from settings goes on to initLogin without checking again.
		if (!checkNetworks()) {
			handleNet();
		} else {
			initLogin();
		}
	}

	/**
	 * Cancels pending navigation and navigates at once. With auto-login on it sends message 1,
	 * because the button stays hidden in that case until login succeeds; otherwise it sends
	 * message 0 for the login screen.
	 */
	public void skip(View view) {
		btnSkip.setEnabled(false);
		btnSkip.setVisibility(View.INVISIBLE);
		Message message = handler.obtainMessage();
		message.recycle();
		handler.removeCallbacksAndMessages(null);
		if(sp.getBoolean("isautologin", false)) 
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(0);
	}

	private void initLogin() {
		// startTime anchors the minimum display time that onSuccess and onFailure compute against.
		startTime = SystemClock.elapsedRealtime();
		if(sp.getBoolean("isautologin", false)) {
			btnSkip.setVisibility(View.GONE);
			CommonUtils.login(app,this);
		}else
			handler.sendEmptyMessageDelayed(0, AD_TIME);
	}

	void handleNet() {
		new AlertView(getString(R.string.tip), getString(R.string.wrong_net),
				getString(R.string.exit),
				new String[] { getString(R.string.go_set) }, null, this,
				AlertView.Style.Alert, new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						if (position == AlertView.CANCELPOSITION) {
							finish();
						} else if (position == 0) {
							startActivityForResult(
									new Intent(Settings.ACTION_WIRELESS_SETTINGS),
									1);
						}
					}
				}).show();
	}

	@OnActivityResult(1)
	void onResult() {
		initLogin();
	}

	boolean checkNetworks() {
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	@Override
	public void onSuccess() {
		showSkipBtn();
		// If login answers after 1200 ms, message 1 is posted with an 1800 ms delay; if it answers
		// after 3500 ms, it is posted at once.
		long cost = SystemClock.elapsedRealtime() - startTime;
		if (cost > AD_TIME) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessageDelayed(1, AD_TIME - cost);
		}
	}

	void showSkipBtn() {
		btnSkip.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFailure() {
		// A failed auto-login goes to the login screen after the same minimum wait.
		long cost = SystemClock.elapsedRealtime() - startTime;
		if (cost > AD_TIME) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessageDelayed(0, AD_TIME - cost);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 with no stored children opens AddBabyActivity with the parent id and
			// showHome; otherwise it starts ParentService and MainActivity. Both cases finish the
			// splash.
			switch (msg.what) {
				case 0:
					LoginActivity_.intent(SplashActivity.this).start();
					break;
				case 1:
					List<Student> allStu = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
					if (allStu == null || allStu.size() == 0) {
						AddBabyActivity_.intent(SplashActivity.this)
								.extra("parentId", CommonUtils.getParent(app).getID())
								.extra("showHome", true).start();
					} else {
						ParentService_.intent(getApplicationContext()).start();
						MainActivity_.intent(SplashActivity.this).start();
					}
					break;
			}
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Dropping the queued messages keeps a delayed navigation from firing after the splash is
		// destroyed.
		Message message = handler.obtainMessage();
		message.recycle();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Back does nothing, so the splash is left only through its own navigation or the exit choice
	 * in the network dialog.
	 */
	@Override
	public void onBackPressed() {
	}
}
