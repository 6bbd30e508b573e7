/*
 * Shows the parent's profile, the selected child's name and VIP days left, and badge counts on the
 * request and review buttons, and opens the related screens. Badge counts live in the NotiEvent_
 * preferences. BadgeEvent messages on the EventBus show or hide each badge, and opening the
 * request or review screen resets the stored counts to 0. A change of selected child arrives as a
 * ChangeBabyEvent or from the child picker's result. updateVip fetches VIP days from the server
 * for the child at stuPos. Screen results are routed by request code: 89 child picker, 12 profile,
 * 97 charge, 98 add child.
 */
package com.welmevex.fragments;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.BadgeEvent;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.event.NotiEvent_;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.AddBabyActivity_;
import com.welmevex.parents.BabyActivity_;
import com.welmevex.parents.CardNumActivity_;
import com.welmevex.parents.ChargeActivity_;
import com.welmevex.parents.ExamineActivity_;
import com.welmevex.parents.HandleActivity_;
import com.welmevex.parents.HistoryActivity_;
import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.MeActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.SettingActivity_;
import com.welmevex.parents.ZhiDouActivity_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

@EFragment(R.layout.fragment_setting)
public class SettingFragment extends BaseFragment implements ReLoginListener {

    @ViewById(R.id.img_profile)
    ImageView imgP;
    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_baby)
    TextView tvBabyName;
    @ViewById(R.id.tv_vip)
    TextView tvVip;
    @ViewById(R.id.btn_req)
    BGABadgeTextView btnReq;
    @ViewById(R.id.btn_shenhe)
    BGABadgeTextView btnShenhe;

    @App
    ParentsApp app;

    private AlertFragment af = AlertFragment_.builder().build();
    @Pref
    NotiEvent_ pref;


    @AfterViews
    void init() {
        // Creates the preference wrapper from the host activity before initBadge and the click
        // handlers read it.
        pref = new NotiEvent_(getActivity());
        initParent();
        // Registration lets changeBaby, updateVipByEvent and updateBadge receive posted events; it
        // runs before initView and initBadge.
        EventBus.getDefault().register(this);
        initView();
        initBadge();
    }


    private void initBadge(){
        // The request badge shows the sum of friend and apply counts, so 2 and 3 show "5". The
        // review badge here shows only exEvent, while updateBadge also adds myExEvent.
        int friendEvent = pref.friendEvent().get();
        int applyEvent = pref.applyEvent().get();

        if(friendEvent>0||applyEvent>0){
            btnReq.showTextBadge(String.valueOf(friendEvent+applyEvent));
        }

        int exEvent = pref.exEvent().get();
        if(exEvent>0){
            btnShenhe.showTextBadge(String.valueOf(exEvent));
        }

    }

    private void initParent() {
        Parent parent = CommonUtils.getParent(app);
        if (parent == null){
            // With no stored parent, this broadcast asks the main screen to close and login is
            // opened; the else branch is skipped, so name and avatar stay unset.
            getActivity().sendBroadcast(new Intent("exit_parent_app")); //finish 主界面
            LoginActivity_.intent(this).start();
        }else{
            tvName.setText(parent.getFullName());
            // DiskCacheStrategy.ALL caches both the source and the resized image; the profile
            // drawable is shown if loading fails.
            Glide.with(this)
                    .load(parent.getImgSrc())
                    .error(R.drawable.profile)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgP);
        }
    }

    @Subscriber
    void changeBaby(ChangeBabyEvent event){
        initView();
    }

    void initView() {
        Parent parent = CommonUtils.getParent(app);
        // Unlike initParent, a missing parent here just leaves the views as they are.
        if (parent == null) return;
        // Indexed by the app's selected position into the same children list that updateVip
        // indexes with stuPos.
        Student student = (Student) parent.getChildren(DbUtils.getDb(app)).get(app.getStuPos());
        tvBabyName.setText(student.getTrueName());
        // Zero or negative days show the expired text; 12 shows "12" followed by the day string.
        if (student.VipExpireDay <= 0) {
            tvVip.setText(getResources().getString(R.string.expired));
        } else {
            tvVip.setText(student.VipExpireDay + getResources().getString(R.string.day));
        }
        // Calls the no-argument profile refresher, not the framework result method, to reload
        // avatar and name.
        onActivityResult();
    }

    @Click({R.id.tv_baby, R.id.rl_baby})
    void clickBaby() {
        BabyActivity_.intent(this).startForResult(89);
    }

    @Click(R.id.rl_read)
    void clickRecord() {
        HistoryActivity_.intent(this).start();
    }

    @Click(R.id.rl_notread)
    void clickZhidou() {
        ZhiDouActivity_.intent(this).start();
    }

    @OnActivityResult(89)
    void onResult() {
        // Shows the newly selected child and posts ChangeBabyEvent with the app's position so
        // every subscriber switches as well.
        Student student = (Student) CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(app.getStuPos());
        tvBabyName.setText(student.getTrueName());
        tvVip.setText(student.VipExpireDay + getResources().getString(R.string.day));
        EventBus.getDefault().post(new ChangeBabyEvent(app.getStuPos()));
    }

    @Click(R.id.btn_charge)
    void clickCharge() {
        // The charge screen gets the current position; a result of 101 for request 97 is handled
        // in onActivityResult(int, int, Intent), which reads "stuPos" back.
        ChargeActivity_.intent(this).extra("stuPos", app.getStuPos()).extra("isSet", true).startForResult(97);
    }



    @Click(R.id.rl_baby_card)
    void changeCard() {
        CardNumActivity_.intent(this).start();
    }

    @Click({R.id.rl_shenhe, R.id.btn_shenhe})
    void shenhe() {
        ExamineActivity_.IntentBuilder_ builder = ExamineActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        int exEvent = pref.exEvent().get();
        int myExevent = pref.myExEvent().get();

        // Pending reviews of others come first: type 0 when exEvent is above 0, type 1 when only
        // myExEvent is, and no extra when both are 0.
        if (exEvent > 0) {
            builder.extra("type", 0);
        } else if (myExevent > 0) {
            builder.extra("type", 1);
        }

        // Both counters are cleared before the screen opens, and the BadgeEvent with count 0 below
        // hides the badge.
        pref.exEvent().put(0);
        pref.myExEvent().put(0);

        builder.start();
        getActivity().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
        //清除审核的小红点
        EventBus.getDefault().post(new BadgeEvent(0,BadgeEvent.EVENT_SHENHE));
    }

    @Click({R.id.rl_profile, R.id.img_profile})
    void clickMe() {
        MeActivity_.intent(this).startForResult(12);
    }

    @Click(R.id.rl_sets)
    void clickSet() {
        SettingActivity_.intent(this).start();
    }

    @OnActivityResult(12)
    void onActivityResult() {
        // Reads the stored parent again on each call, so edits made on the profile screen (request
        // 12) appear.
        Glide.with(this)
                .load(CommonUtils.getParent(app).getImgSrc())
                .error(R.drawable.profile)
                .dontAnimate()
                .into(imgP);


        tvName.setText(CommonUtils.getParent(app).getFullName());

    }


    /**
     * Position, in the parent's full child list, of the child whose VIP days updateVip fetches;
     * set from the charge result or the "updateVipTime" event.
     */
    int stuPos;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 97 && resultCode == 101) {
            // Result 101 from the charge screen carries the charged child's position; the app's
            // selected position is used when the extra is absent.
            stuPos = data.getIntExtra("stuPos", app.getStuPos());
            updateVip();
        }
        if (requestCode == 98 && resultCode == 102) {
            // After a child is added (result 102), a 0 is posted under the "updateClass" tag for
            // whatever subscribes to that tag.
            EventBus.getDefault().post(0, "updateClass");
        }
    }

    @Subscriber(tag = "updateVipTime")
    void updateVipByEvent(int stupos) {
        // Other screens post a child position with the tag "updateVipTime" to refresh that child's
        // days.
        stuPos = stupos;
        updateVip();
    }

    @Click({R.id.btn_req, R.id.rl_req})
    void clickReq() {
        HandleActivity_.IntentBuilder_ builder = HandleActivity_.intent(this);


        int fevent = pref.friendEvent().get();
        int applyEvent = pref.applyEvent().get();

        // Pending friend requests open tab 0; only when there are none does a nonzero apply count
        // open tab 1; with both at 0 no "pos" is passed.
        if (fevent != 0) {
            builder.extra("pos", 0);
        } else if (applyEvent != 0) {
            builder.extra("pos", 1);
        }

        builder.start();
        getActivity().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
        //清除待处理的小红点
        EventBus.getDefault().post(new BadgeEvent(0,BadgeEvent.EVENT_FRIEND));

        pref.friendEvent().put(0);
        pref.applyEvent().put(0);

    }

    @Click(R.id.rl_add_baby)
    void addBaby() {
        AddBabyActivity_.intent(this)
                .extra("parentId", CommonUtils.getParent(app).getID())
                .extra("isLogin", true)
                .startForResult(98);
    }

    /**
     * Each call is posted to the UI thread and runs one second later, so stuPos is read when the
     * request runs, not when updateVip was called.
     */
    @UiThread(delay = 1000)
    public void updateVip() {

        OkHttpUtils
                .get()
                .tag(TAG)
                .url(Constants.GET_VIP_DAY_URL)
                .addParams("StuID", String.valueOf(((Student) CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(stuPos)).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // The error message is shown only while the fragment is attached.
                        if(!isDetached()) {
                            CommonUtils.showNoNet(app);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        if(!isDetached()){
                            LogUtils.e(response);
                        // A reply containing "ReCode" is a status handled by judgeCode with this
                        // fragment as relogin listener; otherwise the body is the day count as
                        // plain integer text.
                        if (response.contains("ReCode")) {
                            CommonUtils.judgeCode(app, SettingFragment.this, response);
                        } else {
                            ((Student) CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(stuPos))
                                    .setVipExpireDay(Integer.parseInt(response));
                            CommonUtils.setParent(CommonUtils.getParent(app), app);
                            if (app.getStuPos() == stuPos) {
                                tvVip.setText(response + getResources().getString(R.string.day));
                            }
                        }
                    }
                    }
                });

    }
    @Override
    public void onSuccess() {
        // After a relogin, the base handling runs first and then VIP days are fetched again for
        // stuPos.
        super.onSuccess();
        //登录成功也要刷新一遍vip
        updateVip();
    }

    @Subscriber
    void updateBadge(BadgeEvent event){
        if(event.event==BadgeEvent.EVENT_FRIEND) {
            // The event's count is only a switch: 0 hides the badge, and any other value redraws
            // it from the stored counts. Friend 1 and apply 2 show "3"; if the sum is 0, the badge
            // is left as it was.
            if (event.count != 0) {
                int friendEvent = pref.friendEvent().get();
                int applyEvent = pref.applyEvent().get();
                int req = friendEvent + applyEvent;
                if (req > 0) {
                    btnReq.showTextBadge(String.valueOf(req));
                }
            }else {
                btnReq.hiddenBadge();
            }
        }else if(event.event==BadgeEvent.EVENT_SHENHE){
            if(event.count!=0){
                int exEvent = pref.exEvent().get();
                int myEx = pref.myExEvent().get();
                // Here the review badge adds myExEvent to exEvent, unlike initBadge, which shows
                // exEvent alone.
                int ex = exEvent+myEx;
                if(ex>0){
                    btnShenhe.showTextBadge(String.valueOf(ex));
                }
            }else {
                btnShenhe.hiddenBadge();
            }
        }
    }


}
