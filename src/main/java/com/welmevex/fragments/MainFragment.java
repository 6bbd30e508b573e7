/*
 * Runs the parents' home screen: a rotating advertisement banner loaded over HTTP, a header
 * showing the selected child, and a grid of tiles that open feature screens. Badge counts come
 * from saved preferences at startup and from BadgeEvent messages on the EventBus. Each badged tile
 * keeps a list of system notification ids, which are cancelled when the tile is opened or a
 * zero-count event arrives. A child picker dialog posts ChangeBabyEvent, which this fragment also
 * receives so it can redraw its header. Paid features check the child's VIP days and offer a
 * charge screen; after a successful charge, a delayed request refreshes the days.
 */
package com.welmevex.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeButton;
import cn.bingoogolapple.badgeview.BGABadgeable;

import com.welmevex.adapter.ImagePagerAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.event.BadgeEvent;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.event.NotiEvent_;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.BaseActivity;
import com.welmevex.parents.ChargeActivity_;
import com.welmevex.parents.CourseActivity_;
import com.welmevex.parents.DishActivity_;
import com.welmevex.parents.EduActivity_;
import com.welmevex.parents.HandinfoActivity_;
import com.welmevex.parents.LeaveListActivity_;
import com.welmevex.parents.LiveActivity_;
import com.welmevex.parents.NotifyActivity_;
import com.welmevex.parents.PhotoActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.SchoolActivity_;
import com.welmevex.parents.SignActivity_;
import com.welmevex.parents.TrackActivity_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.CircleFlowIndicator;
import com.welmevex.views.ViewFlow;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * AndroidAnnotations generates a subclass that inflates fragment_main and injects the annotated
 * views, app, preferences and system service before init runs.
 */
@EFragment(R.layout.fragment_main)
public class MainFragment extends BaseFragment implements
		ReLoginListener {

	/**
	 * Each tile layout holds a child with id img, the clickable and possibly badged button, and a
	 * child with id tv, its caption; initView and updateBadge look these up inside the tile.
	 */
	@ViewById(R.id.loc)
	RelativeLayout loc;
	@ViewById(R.id.leave)
	RelativeLayout leave;
	@ViewById(R.id.course)
	RelativeLayout course;
	@ViewById(R.id.food)
	RelativeLayout food;
	@ViewById(R.id.video)
	RelativeLayout video;
	@ViewById(R.id.edu)
	RelativeLayout edu;
	@ViewById(R.id.upload)
	RelativeLayout upload;
	/**
	 * Bound to the kaoqin tile; the sign-in screen, the signEvent counter and lateIds all belong
	 * to this field.
	 */
	@ViewById(R.id.kaoqin)
	RelativeLayout today;
	@ViewById(R.id.noti)
	RelativeLayout noti;
	@ViewById(R.id.tv_name)
	TextView tvName;
	@ViewById(R.id.img_change)
	ImageView imgPic;
	@ViewById(R.id.tv_sch)
	TextView tvSch;
	@ViewById(R.id.viewflow)
	ViewFlow viewFlow;
	@ViewById(R.id.indicator)
	CircleFlowIndicator indicator;
	@App
	ParentsApp app;
	/**
	 * Set to 0 after opening the hand-info screen; no other code in this class reads or writes it.
	 */
	int reqTime;
	ImagePagerAdapter adapter;
	/**
	 * Banner entries: the ImgMD5Id values from the ad response, or a single empty string when
	 * there is no ad to show.
	 */
	List<CharSequence> all = new ArrayList<CharSequence>();
	/**
	 * System notification ids collected per tile by handleEvent; clearNoti cancels and empties
	 * them when the tile is opened or a zero-count event arrives.
	 */
	List<Integer> leaveIds = new ArrayList<Integer>();
	List<Integer> trackIds = new ArrayList<Integer>();
	List<Integer> lateIds = new ArrayList<Integer>();
	List<Integer> notiIds = new ArrayList<Integer>();

	@SystemService
	NotificationManager nm;
	/**
	 * Holds per-tile unread counts; init replaces the injected instance with a fresh NotiEvent_
	 * for the hosting activity.
	 */
	@Pref
	NotiEvent_ pref;
	private int TIME_INTERVAL = 7000;

	/**
	 * Child id taken from a location or attendance BadgeEvent; 0 means none. It is passed once as
	 * the "stuid" extra and then reset to 0.
	 */
	int stuid;

	/**
	 * selpos must be set before initTitle, because initTitle indexes the student list with it; the
	 * EventBus registration here is what lets updateBadge and changeBaby receive events.
	 */
	@AfterViews
	void init() {
		pref = new NotiEvent_(getActivity());
		 selpos=app.getStuPos();
		initAd();
		initView();
		initTitle();
		EventBus.getDefault().register(this);
		// 初始化badge
		initBadge();
	}

	/**
	 * Only the leave, sign-in and notification tiles have stored counts; the location tile gets
	 * its badge from events alone. A count of zero or less leaves the badge untouched.
	 */
	void initBadge() {
		int leaveEvent = pref.leaveEvent().get();
		if (leaveEvent > 0) {
			BGABadgeButton btnLeave = (BGABadgeButton) leave.findViewById(R.id.img);
			btnLeave.showTextBadge(String.valueOf(leaveEvent));
		}

		int sign = pref.signEvent().get();
		if (sign > 0) {
			BGABadgeButton todayImg = (BGABadgeButton) today.findViewById(R.id.img);
			todayImg.showTextBadge(String.valueOf(sign));
		}

		int notiS = pref.notiEvent().get();
		if (notiS > 0) {
			BGABadgeButton notiImg = (BGABadgeButton) noti.findViewById(R.id.img);
			notiImg.showTextBadge(String.valueOf(notiS));
		}

	}

	/**
	 * Shows the child at selpos. A classID of 0 shows the yi_jie_bang text instead of a school
	 * name, and Glide falls back to the tou drawable if the photo fails to load.
	 */
	void initTitle() {
		Parent parent = CommonUtils.getParent(app);
		List<Student> students = parent.getStudents();

		if (students == null || students.size() == 0) {
			// 无宝宝
			tvName.setText(getResources().getString(R.string.no_baby_));

			tvSch.setText("");
		} else {
			Student student = students.get(selpos);
			tvName.setText(student.getTrueName());

			if (student.getClassID() == 0) {
				tvSch.setText(getResources().getString(R.string.yi_jie_bang));
			} else {
				tvSch.setText(student.getSchoolName());
			}

			Glide.with(this).load(student.getPicSrc()).error(R.drawable.tou)
					.dontAnimate().into(imgPic);
		}

	}

	/**
	 * Requests ads of Type 2, tagged with TAG so that onDestroyView can cancel the request.
	 * Failure and error replies both produce a one-page banner with the indicator hidden.
	 */
	private void initAd() {
		OkHttpUtils.get().url(Constants.AD_URL)
				.addParams("Type", "2").tag(TAG).build()
				.execute(new StringCallback() {

					@Override
					public void onError(Request request, Exception e) {
						// Skips UI work when the fragment is no longer attached to its activity.
						if (MainFragment.this.isDetached()) {
							return;
						}
						CommonUtils.showNoNet(app);

						// 广告
						all.clear();
						// A single empty entry keeps the banner with one page instead of an empty
						// adapter.
						all.add("");

						adapter = new ImagePagerAdapter(app, all);
						viewFlow.setAdapter(adapter);
			
						indicator.setVisibility(View.GONE);

					}

					@Override
					public void onResponse(String response) {
						if (MainFragment.this.isDetached()) {
							return;
						}
						LogUtils.e("ad:"+response);
						try {
							// An error reply is an object carrying ReCode rather than an array, so
							// it is detected by text before any JSON parsing.
							if (response.contains("ReCode")) {

								// 广告
								all.clear();
								all.add("");

								adapter = new ImagePagerAdapter(app, all);
								viewFlow.setAdapter(adapter);

								indicator.setVisibility(View.GONE);

							} else {
								// If the body is not a JSON array this throws before all is
								// cleared, so the current banner entries stay as they were.
								JSONArray array = new JSONArray(
										response);
								int len = array.length();

								all.clear();
								
								// For example, [{"ImgMD5Id":"a"},{"ImgMD5Id":"b"}] gives all = [a,
								// b] and the indicator is shown; a one-element array hides it.
								for (int i = 0; i < len; i++) {
									JSONObject img = array.getJSONObject(i);
									all.add(img.getString("ImgMD5Id"));
								}
								adapter = new ImagePagerAdapter(app, all);
								viewFlow.setAdapter(adapter);
								viewFlow.setmSideBuffer(all.size());
								if (len <= 1) {
									indicator.setVisibility(View.GONE);
								} else {
									indicator.setVisibility(View.VISIBLE);
									viewFlow.setFlowIndicator(indicator);
								}
								viewFlow.setTimeSpan(4500);
								// Starts at a multiple of the entry count; with two images the
								// selection is 2000.
								viewFlow.setSelection(all.size() * 1000);
							}

						} catch (JSONException e) {

						}
					}

				});
	}

	private int ALL = 5;

	/**
	 * Wires every tile with a click listener, a background drawable and a caption. Clicking a
	 * badged tile hides its badge and cancels its collected notifications; the leave, sign-in and
	 * notification tiles also zero their stored counter.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {

		final BGABadgeButton btnLoc = (BGABadgeButton) loc.findViewById(R.id.img);
		btnLoc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 必须有宝宝
				Parent parent = CommonUtils.getParent(app);
				List<Student> students = parent.getStudents();

				// The track screen opens only when the parent has at least one child.
				if (students == null || students.size() == 0) {
					return;
				}
				Glide.get(app).clearMemory();
				TrackActivity_.IntentBuilder_ builder = TrackActivity_
						.intent(getActivity());
				// The event-supplied child id is used for one launch only, so a later plain click
				// opens the screen without it.
				if (stuid != 0) {
					builder.extra("stuid", stuid);
					stuid = 0;
				}
				builder.start();

				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
				// 足迹消失
				btnLoc.hiddenBadge();
				// 清空
				clearNoti(trackIds);

			}
		});
		btnLoc.setBackgroundResource(R.drawable.loc);
		TextView tvLoc = (TextView) loc.findViewById(R.id.tv);
		tvLoc.setText(getResources().getString(R.string.loc_icon));

		// 签到
		final BGABadgeButton todayImg = (BGABadgeButton) today
				.findViewById(R.id.img);
		todayImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清空事件
				pref.signEvent().put(0);

				SignActivity_.IntentBuilder_ builder = SignActivity_
						.intent(getActivity());
				if (stuid != 0) {
					builder.extra("stuid", stuid);
					stuid = 0;
				}
				builder.start();

				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
				// 考勤消失
				todayImg.hiddenBadge();
				// 清空
				clearNoti(lateIds);
			}
		});
		TextView todayTxt = (TextView) today.findViewById(R.id.tv);
		todayTxt.setText(getResources().getString(R.string.sign_icon));
		todayImg.setBackgroundResource(R.drawable.kq);

		// 上传照片
		Button upImg = (Button) upload.findViewById(R.id.img);
		upImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties Glide's memory cache before opening the photo screen.
				Glide.get(app).clearMemory();
				PhotoActivity_.intent(MainFragment.this)
						.start();

			}
		});
		upImg.setBackgroundResource(R.drawable.upload);
		TextView upTxt = (TextView) upload.findViewById(R.id.tv);
		upTxt.setText(getResources().getString(R.string.photo_icon));

		// 请假
		final BGABadgeButton btnLeave = (BGABadgeButton) leave.findViewById(R.id.img);
		btnLeave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清空事件
				pref.leaveEvent().put(0);

				LeaveListActivity_.intent(getActivity()).start();

				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
				// 请假消失
				btnLeave.hiddenBadge();
				// 清空
				clearNoti(leaveIds);
				
			}
		});
		btnLeave.setBackgroundResource(R.drawable.leave);
		TextView tvLeave = (TextView) leave.findViewById(R.id.tv);
		tvLeave.setText(getResources().getString(R.string.leave_icon));

		// 育儿
		Button btnEdu = (Button) edu.findViewById(R.id.img);
		btnEdu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts the education screen with FLAG_ACTIVITY_BROUGHT_TO_FRONT set on the
				// intent.
				EduActivity_
						.intent(MainFragment.this)
						.flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();

			}
		});
		btnEdu.setBackgroundResource(R.drawable.yuer);
		TextView tvEdu = (TextView) edu.findViewById(R.id.tv);
		tvEdu.setText(getResources().getString(R.string.edu_icon));

		final Button btnVideo = (Button) video.findViewById(R.id.img);
		btnVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 必须有宝宝
				List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
				if (students == null || students.size() == 0) {
					return;
				}
				// 是否毕业、过期
				Student student = CommonUtils.getParent(app)
						.getChildren(DbUtils.getDb(app)).get(app.getStuPos());
				if (student != null) {
					if (student.getClassID() == 0) {
						CommonUtils
								.showToast(
										app,
										getResources().getString(R.string.baby)
												+ student.getTrueName()
												+ getResources().getString(
														R.string.canot_video));
						return;
					}
					// checkExpireDay shows its own charge dialog, so here a true result just ends
					// the click.
					if (checkExpireDay(student)) {
						return;
					}
				} else {
					return;
				}
				ConnectivityManager connMgr = (ConnectivityManager) app
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// A null NetworkInfo means there is no active network, which counts as
				// unavailable.
				NetworkInfo info = connMgr.getActiveNetworkInfo();
				boolean netAvail = (info != null && info.isAvailable());
				if (!netAvail) {
					CommonUtils.showToast(
							app,
							getResources().getString(R.string.net_unavail));
					return;
				}

				LiveActivity_.intent(MainFragment.this).start();
			}
		});
		btnVideo.setBackgroundResource(R.drawable.video);
		TextView tvVideo = (TextView) video.findViewById(R.id.tv);
		tvVideo.setText(getResources().getString(R.string.live_icon));

		// 通知
		final BGABadgeButton notiImg = (BGABadgeButton) noti
				.findViewById(R.id.img);
		notiImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// 清空事件
				pref.notiEvent().put(0);

				
				NotifyActivity_.intent(MainFragment.this).start();
				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
				// 通知消失
				notiImg.hiddenBadge();
				// 清空
				clearNoti(notiIds);
			}
		});
		notiImg.setBackgroundResource(R.drawable.noti);
		TextView notiTxt = (TextView) noti.findViewById(R.id.tv);
		notiTxt.setText(getResources().getString(R.string.noti_icon));

		// 课程
		Button cImg = (Button) course.findViewById(R.id.img);
		cImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Glide.get(app).clearMemory();

				CourseActivity_.intent(MainFragment.this).start();
			}
		});
		cImg.setBackgroundResource(R.drawable.course);
		TextView cTxt = (TextView) course.findViewById(R.id.tv);
		cTxt.setText(getResources().getString(R.string.course_icon));

		// 美食
		Button fImg = (Button) food.findViewById(R.id.img);
		fImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Glide.get(app).clearMemory();

				DishActivity_.intent(getActivity()).start();
			}
		});
		fImg.setBackgroundResource(R.drawable.food);
		TextView fTxt = (TextView) food.findViewById(R.id.tv);
		fTxt.setText(getResources().getString(R.string.dish_icon));

	}

	/**
	 * Checks run in order: having a child, the selected child having a class, then a non-empty
	 * school URL. Only when all pass does the school screen open.
	 */
	@Click(R.id.title)
	void clickSch() {

		// 必须有宝宝
		Parent parent = CommonUtils.getParent(app);
		List<Student> students = parent.getStudents();

		if (students == null || students.size() == 0) {
			CommonUtils.showToast(app,
					getResources().getString(R.string.no_baby));
			return;
		}
		if (students.get(app.getStuPos()).getClassID() == 0) {
			CommonUtils.showToast(app,
					getResources().getString(R.string.baby_no_bang));
			return;
		}
		if (TextUtils.isEmpty(students.get(app.getStuPos()).getSchoolUrl())) {
			CommonUtils.showToast(app,
					getResources().getString(R.string.no_sch_info));
		} else {
			SchoolActivity_.intent(this).start();
		}

	}

	@Click(R.id.handinfo)
	void clickHand() {

		// 必须有宝宝
		Parent parent = CommonUtils.getParent(app);
		if (parent == null) {
			return;
		}
		List<Student> students = parent.getStudents();

		if (students == null || students.size() == 0) {
			return;
		}

		// Opens hand info for the selected position only when checkExpireDay reports no expiry;
		// otherwise the charge dialog is already showing.
		if (!checkExpireDay(students.get(app.getStuPos()))) {
			HandinfoActivity_.intent(this).extra("pos", app.getStuPos()).start();
			reqTime = 0;
		}
	}

	/**
	 * A child with Free equal to 1 is never expired. Otherwise VipExpireDay below 1 counts as
	 * expired. For example, Free 0 with 0 days shows the non-cancelable dialog and returns true,
	 * while 5 days returns false.
	 */
	boolean checkExpireDay(Student student) {
		boolean expire = false;
		if (student.getFree() == 1) {
			return false;
		}
		if (student.getVipExpireDay() < 1) {
			expire = true;
			AlertView alert = new AlertView(getResources().getString(
					R.string.warn), getResources().getString(R.string.baby)
					+ student.getTrueName()
					+ getResources().getString(R.string.need_charge),
					getResources().getString(R.string.cancel), new String[] { getResources().getString(R.string.chong) },

			null, getActivity(), AlertView.Style.Alert, new OnItemClickListener() {

				@Override
				public void onItemClick(Object o, int position) {
					// Position 0 is the single charge button; the cancel choice does nothing.
					// Request code 97 routes the result to chargeBack.
					if (position == 0) {
						ChargeActivity_.intent(MainFragment.this)
								.extra("stuPos", app.getStuPos())
								.startForResult(97);
					}
				}
			});
			alert.setCancelable(false).show();
		}
		return expire;
	}
	
	/**
	 * Index of the child whose VIP days updateVip refreshes.
	 */
	int stuPos ;
	// 充值回来
		@OnActivityResult(97)
		void chargeBack(Intent data, int resultCode) {
			// Only result code 101 counts as a completed charge; the child index falls back to the
			// current selection when the extra is missing.
			if (resultCode == 101) {
				stuPos = data.getIntExtra("stuPos", app.getStuPos());
				updateVip();
			}
		}
		
		/**
		 * Runs on the UI thread one second after being called. It sends the child's ID and the
		 * parent's token and tags the request so it can be cancelled.
		 */
		@UiThread(delay = 1000)
		public void updateVip(){
			OkHttpUtils.get().tag(TAG)
			.url(Constants.GET_VIP_DAY_URL)
			.addParams(
					"StuID",
					String.valueOf(((Student) CommonUtils.getParent(app)
							.getChildren(DbUtils.getDb(app)).get(stuPos))
							.getID()))
			.addParams("Token", CommonUtils.getParent(app).getToken()).build()
			.execute(new StringCallback() {

				@Override
				public void onError(Request request, Exception e) {
					
					if (MainFragment.this.isDetached()) {
						return;
					}
					CommonUtils.showNoNet(app);

				}

				@Override
				public void onResponse(String response) {
					if (MainFragment.this.isDetached()) {
						return;
					}
					LogUtils.e(response);
					// An error reply goes to judgeCode with this fragment as the ReLoginListener;
					// a successful re-login comes back through onSuccess.
					if (response.contains("ReCode")) {

						CommonUtils.judgeCode(app, MainFragment.this, response);
						return;
					}

					((Student) CommonUtils.getParent(app)
							.getChildren(DbUtils.getDb(app))
							.get(stuPos)).setVipExpireDay(Integer
							.parseInt(response));

					// Any other body is the remaining day count; it is stored on the child, and
					// the parent record is saved.
					CommonUtils.setParent(CommonUtils.getParent(app), app);
				}
			});
		}

	/**
	 * The notice, leave and attendance badges show the stored preference count rather than
	 * event.count. The location case shows no text badge here and only records its id and child.
	 */
	@Subscriber
	void updateBadge(BadgeEvent event) {

		switch (event.event) {
		case BadgeEvent.EVENT_NOTI:
			// 新通知
			BGABadgeButton notiImg = (BGABadgeButton) noti
					.findViewById(R.id.img);
			notiImg.showTextBadge(String.valueOf(pref.notiEvent().get()));
			// 存通知id
			handleEvent(event, notiIds, notiImg);

			break;
		case BadgeEvent.EVENT_LEAVE:
			// 请假
			BGABadgeButton btnLeave = (BGABadgeButton) leave
					.findViewById(R.id.img);
			btnLeave.showTextBadge(String.valueOf(pref.leaveEvent().get()));

			// 存通知id
			handleEvent(event, leaveIds, btnLeave);

			break;
		case BadgeEvent.EVENT_BABY:
			// 足迹
			BGABadgeButton btnLoc = (BGABadgeButton) loc.findViewById(R.id.img);
			// 存通知id
			handleEvent(event, trackIds, btnLoc);

			break;

		case BadgeEvent.EVENT_LATE:
			// 考勤
			BGABadgeButton todayImg = (BGABadgeButton) today
					.findViewById(R.id.img);
			todayImg.showTextBadge(String.valueOf(pref.signEvent().get()));

			// 存通知id
			handleEvent(event, lateIds, todayImg);

			break;

		default:
			break;
		}
	}

	/**
	 * A count of 0 cancels the tile's notifications and hides its badge. For the location and
	 * attendance tiles it also clears stuid. Example: EVENT_LATE with count 2, notiId 15 and
	 * selPos 42 adds 15 to lateIds and sets stuid to 42, which the next sign-in click passes and
	 * then resets.
	 */
	void handleEvent(BadgeEvent event, List<Integer> ids, BGABadgeable view) {
		if (event.count == 0) {
			// 清空
			clearNoti(ids);
			// 按钮消失
			view.hiddenBadge();
			// 特定情况清空id
			if (view == loc.findViewById(R.id.img)
					|| view == today.findViewById(R.id.img)) {
				stuid = 0;
			}
		} else {

			// 添加notification
			if (event.notiId != 0) {
				ids.add(event.notiId);
			}
			// 有选择id
			if (event.selPos != 0) {

				if (view == loc.findViewById(R.id.img)
						|| view == today.findViewById(R.id.img)) {
					stuid = event.selPos;
				}
			}
		}
	}

	/**
	 * Cancels each posted system notification by id, then empties the list so the ids are not
	 * cancelled again; an empty list does nothing.
	 */
	void clearNoti(List<Integer> ids) {

		for (Integer id : ids) {
			nm.cancel(id);
		}
		ids.clear();
	}

	/**
	 * Row highlighted in the child picker. It reaches the app only when the picker is confirmed,
	 * and changeBaby syncs it back.
	 */
	int selpos;

	@Click({R.id.tv_name, R.id.img_change, R.id.layout_child})
	void clickChild() {

		final List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));

		// The picker opens only when there are at least two children.
		if (students == null || students.size() <=1) {
			CommonUtils.showToast(app,
					getResources().getString(R.string.only_one_baby));
			return;
		}

		// 处理选中
		final List<Boolean> res = new ArrayList<Boolean>(students.size());

		for (int i = 0; i < students.size(); i++) {
			if (i == app.getStuPos()) {
				res.add(i, true);
			} else {
				res.add(i, false);
			}
		}
		final LayoutInflater inflater = (LayoutInflater) app
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pop_lv, null);
		ListView lv = (ListView) layout.findViewById(R.id.lv);

		final BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return students.size();
			}

			@Override
			public Object getItem(int position) {
				return students.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.pop_lv_item,
							parent, false);
				}
				TextView name = (TextView) convertView.findViewById(R.id.tv);
				name.setText(students.get(position).getTrueName());
				ImageView cb = (ImageView) convertView.findViewById(R.id.cb);
				// The check mark follows selpos, so tapping a row and calling notifyDataSetChanged
				// moves the mark without closing the dialog.
				if (position == selpos) {
					cb.setImageResource(R.drawable.cb_sel);
				} else {
					cb.setImageResource(R.drawable.cb);
				}
				return convertView;
			}
		};
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selpos = position;
				adapter.notifyDataSetChanged();
			}
		});

		AlertView alertView = new AlertView(getResources()
				.getString(R.string.sel_baby), null, null, new String[] {getResources()
				.getString(R.string.cancel)},
				new String[] { getResources()
						.getString(R.string.confirm)}, getActivity(),
				AlertView.Style.Alert, new OnItemClickListener() {

					@Override
					public void onItemClick(Object o, int position) {
						// 确定
						if (position == 1) {
							// Confirming the current child changes nothing; a different choice
							// updates the app's position and posts ChangeBabyEvent to every
							// subscriber, including this fragment.
							if (selpos != app.getStuPos()) {
								app.setStuPos(selpos);
								EventBus.getDefault().post(
										new ChangeBabyEvent(selpos));
							}

						}
					}

				}).setCancelable(true);
		alertView.addExtView(layout);
		alertView.show();

	}

	/**
	 * Resets selpos to the app's position and redraws the header for the newly selected child.
	 */
	@Subscriber
	void changeBaby(ChangeBabyEvent event) {
		selpos=app.getStuPos();
		initTitle();
	}

	/**
	 * Stops the banner timer and cancels the requests tagged TAG, so that ad and VIP callbacks do
	 * not reach views that are gone.
	 */
	@Override
	public void onDestroyView() {

		viewFlow.stopAutoFlowTimer();
		OkHttpUtils.getInstance().cancelTag(TAG);
		super.onDestroyView();
	}

	/**
	 * Called back as the ReLoginListener after judgeCode; repeats the VIP refresh with the same
	 * stuPos.
	 */
	@Override
	public void onSuccess() {
		updateVip();
	}

	@Override
	public void onReqSuccess() {

	}

	@Override
	public void onReqFailure() {

	}
	

	/**
	 * The banner's automatic paging runs only while the fragment is resumed.
	 */
	@Override
	public void onPause() {
		viewFlow.stopAutoFlowTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		viewFlow.startAutoFlowTimer();
	}

}
