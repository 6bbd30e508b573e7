package com.welmevex.parents;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.jpush.android.api.JPushInterface;

import com.welmevex.adapter.MainPageAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.event.BadgeEvent;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.event.ImEvent;
import com.welmevex.event.NotiEvent_;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.home)
    ImageView btnHome;

    @ViewById(R.id.msg)
    BGABadgeImageView btnMsg;

    @ViewById(R.id.friends)
    ImageView btnFriend;

    @ViewById(R.id.contact)
    ImageView btnContact;

    @ViewById(R.id.me)
    BGABadgeImageView btnMe;

    @ViewById(R.id.layout_title)
    RelativeLayout bottomLayout;

    @ViewById(R.id.split)
    View splitView;

    @ViewById(R.id.vp)
    public ViewPager viewPager;

    @ViewById(R.id.tv_home)
    TextView tvHome;

    @ViewById(R.id.tv_contact)
    TextView tvContact;

    @ViewById(R.id.tv_me)
    TextView tvMe;

    @ViewById(R.id.tv_fg)
    TextView tvFg;

    @ViewById(R.id.tv_msg)
    TextView tvMsg;

    @Pref
    NotiEvent_ pref;

    @SystemService
    NotificationManager nm;

    List<Integer> friendIds = new ArrayList<>();
    List<Integer> shenheIds = new ArrayList<>();
    boolean hasInitView = false;

    @AfterViews
    void init() {
        pref = new NotiEvent_(this);
        checkImStatus();
        initUpdate();
        initJpush();
        EventBus.getDefault().register(this);
        initBadge();
        initView();
    }

    void initBadge() {
        final int friendEvent = pref.friendEvent().get();
        final int exEvent = pref.exEvent().get();
        final int applyEvent = pref.applyEvent().get();
        if (friendEvent > 0 || exEvent > 0 ||applyEvent > 0) {
            btnMe.showTextBadge(String.valueOf(1));
        }
    }

    void initJpush() {
        Parent mParent = CommonUtils.getParent(app);
        try{
            List<Student> list = mParent.getChildren(DbUtils.getDb(app));
            Set<String> allTags = new HashSet<>();
            if (list != null) {
                for (Student student: list) {
                    allTags.add("S_"+student.getSchoolID());
                }
            }
            JPushInterface.setAliasAndTags(getApplicationContext(), "P_"+mParent.getID(), allTags, null);
        }catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constants.currentTab = 0;
    }



    @Subscriber
    void initIm(ImEvent event){
        removeMessage();
        //消息通道断开时回调
        RongIM.getInstance();
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                if (connectionStatus!= ConnectionStatus.CONNECTED && connectionStatus!= ConnectionStatus.CONNECTING) {
                    ParentService_.intent(app).extra("initIm",true).start();
                }
            }
        });
    }

    void removeMessage(){
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations!=null && conversations.size()>0){
                    StringBuilder s = new StringBuilder();
                    List<Student> list = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
                    for (Student student:list) {
                        s.append("C_").append(student.getClassID());
                    }
                    LogUtils.e("hasInitView="+hasInitView+conversations.size());
                    for (Conversation conn:conversations) {
                        if(conn.getConversationType() == Conversation.ConversationType.GROUP && !s.toString().contains(conn.getTargetId())){
                            RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP,conn.getTargetId(),null);
                        }
                    }

                }
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeMessage();
                    }
                }, 2000);
            }
        });
    }

    @Subscriber(tag = "myReceiveUnread")
    void myReceiveUnread(int i){
        int unread = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        if(unread <= 0){
            btnMsg.hiddenBadge();
        } else if(unread > 99) {
            btnMsg.showTextBadge(String.valueOf(99) );
        } else{
            btnMsg.showTextBadge(String.valueOf(unread) );
        }
    }

    @Subscriber(tag = "groupReceiveUnread")
    void groupReceiveUnread(int i){
        int unread = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        if(unread <= 0){
            btnMsg.hiddenBadge();
        } else if(unread > 99) {
            btnMsg.showTextBadge(String.valueOf(99) );
        } else{
            btnMsg.showTextBadge(String.valueOf(unread) );
        }
    }

    void initView() {
        hasInitView = true;
        MainPageAdapter adapter = new MainPageAdapter(getSupportFragmentManager(),app);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Constants.currentTab = i;
                switch (i) {
                    case 0:
                        setHomeChecked();
                        break;
                    case 1:
                        checkImStatus();
                        setMsgChecked();
                        RongContext.getInstance().setConversationGatherState(Conversation.ConversationType.GROUP.getName(),false);
                        RongContext.getInstance().setConversationGatherState(Conversation.ConversationType.DISCUSSION.getName(),false);
                        RongContext.getInstance().setConversationGatherState(Conversation.ConversationType.PRIVATE.getName(),false);
                        RongContext.getInstance().setConversationGatherState(Conversation.ConversationType.SYSTEM.getName(),false);
                        break;
                    case 2:
                        setContactChecked();
                        break;
                    case 3:
                        setFriendsChecked();
                        break;
                    case 4:
                        setMeChecked();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        final int tabpos = getIntent().getIntExtra("tabpos", 0);
        if (tabpos!=0) {
            viewPager.setCurrentItem(tabpos);
            EventBus.getDefault().post("stop_play","stop_play");
        }
        try {
            myReceiveUnread(0);
        } catch (Exception e1) {
        }
    }

    @Click({R.id.home_layout, R.id.message_layout, R.id.contact_layout, R.id.fg_layout, R.id.me_layout})
    void clickTitle(View view) {
        switch (view.getId()) {
            case R.id.home_layout:
                Constants.currentTab = 0;
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.message_layout:
                Constants.currentTab = 1;
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
            case R.id.contact_layout:
                Constants.currentTab = 2;
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2, false);
                }
                break;
            case R.id.fg_layout:
                Constants.currentTab = 3;
                if (viewPager.getCurrentItem() != 3) {
                    viewPager.setCurrentItem(3, false);
                }
                break;
            case R.id.me_layout:
                Constants.currentTab = 4;
                if (viewPager.getCurrentItem() != 4) {
                    viewPager.setCurrentItem(4, false);
                }
                break;
        }
    }

    void enableTv(int tvId) {
        switch (tvId){
            case R.id.tv_home:
                tvHome.setTextColor(getResources().getColor(R.color.status_color));
                tvMsg.setTextColor(Color.parseColor("#787878"));
                tvContact.setTextColor(Color.parseColor("#787878"));
                tvFg.setTextColor(Color.parseColor("#787878"));
                tvMe.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.tv_msg:
                tvMsg.setTextColor(getResources().getColor(R.color.status_color));
                tvHome.setTextColor(Color.parseColor("#787878"));
                tvContact.setTextColor(Color.parseColor("#787878"));
                tvFg.setTextColor(Color.parseColor("#787878"));
                tvMe.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.tv_contact:
                tvContact.setTextColor(getResources().getColor(R.color.status_color));
                tvMsg.setTextColor(Color.parseColor("#787878"));
                tvHome.setTextColor(Color.parseColor("#787878"));
                tvFg.setTextColor(Color.parseColor("#787878"));
                tvMe.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.tv_fg:
                tvFg.setTextColor(getResources().getColor(R.color.status_color));
                tvContact.setTextColor(Color.parseColor("#787878"));
                tvMsg.setTextColor(Color.parseColor("#787878"));
                tvHome.setTextColor(Color.parseColor("#787878"));
                tvMe.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.tv_me:
                tvMe.setTextColor(getResources().getColor(R.color.status_color));
                tvFg.setTextColor(Color.parseColor("#787878"));
                tvContact.setTextColor(Color.parseColor("#787878"));
                tvMsg.setTextColor(Color.parseColor("#787878"));
                tvHome.setTextColor(Color.parseColor("#787878"));
                break;
        }
    }

    void setHomeChecked() {
        btnHome.setImageResource(R.drawable.page_);
        btnMsg.setImageResource(R.drawable.msg);
        btnContact.setImageResource(R.drawable.contact);
        btnFriend.setImageResource(R.drawable.fg);
        btnMe.setImageResource(R.drawable.me);
        enableTv(R.id.tv_home);
    }

    void setMsgChecked() {
        btnHome.setImageResource(R.drawable.page);
        btnMsg.setImageResource(R.drawable.msg_);
        btnContact.setImageResource(R.drawable.contact);
        btnFriend.setImageResource(R.drawable.fg);
        btnMe.setImageResource(R.drawable.me);
        enableTv(R.id.tv_msg);
    }

    void setContactChecked() {
        btnHome.setImageResource(R.drawable.page);
        btnMsg.setImageResource(R.drawable.msg);
        btnContact.setImageResource(R.drawable.contact_);
        btnFriend.setImageResource(R.drawable.fg);
        btnMe.setImageResource(R.drawable.me);
        enableTv(R.id.tv_contact);
    }

    void setFriendsChecked() {
        btnHome.setImageResource(R.drawable.page);
        btnMsg.setImageResource(R.drawable.msg);
        btnContact.setImageResource(R.drawable.contact);
        btnFriend.setImageResource(R.drawable.fg_);
        btnMe.setImageResource(R.drawable.me);
        enableTv(R.id.tv_fg);
    }

    void setMeChecked() {
        btnHome.setImageResource(R.drawable.page);
        btnMsg.setImageResource(R.drawable.msg);
        btnContact.setImageResource(R.drawable.contact);
        btnFriend.setImageResource(R.drawable.fg);
        btnMe.setImageResource(R.drawable.me_);
        enableTv(R.id.tv_me);
    }

    @Override
    public void onSuccess() {
    }

    void initUpdate() {
        int version=CommonUtils.getVer(app);
        String url = Constants.UPDATE_URL;
        OkHttpUtils.get().tag(TAG)
                .url(url)
                .addParams("key", "ANDROID_PARENT_VERSION")
                .addParams("value", String.valueOf(version))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(String json) {
                if (!json.contains("ReCode")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        popUpdateDialog(jsonObject.getString("Desc"), jsonObject.getString("Value"));
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    void popUpdateDialog(final String desc, final String url) {
        new AlertView(getResources().getString(R.string.have_new),desc,getResources().getString(R.string.update_late),new String[]{getResources().getString(R.string.update_now)},null,this,AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position){
                    case AlertView.CANCELPOSITION:
                        LogUtils.e("点击了取消");
                        break;
                    case 0:
                        LogUtils.e("立即更新");
                        downloadFromServer(url);
                        break;
                }
            }
        }).setCancelable(true).show();
    }

    private void downloadFromServer(String url) {
        CommonUtils.getDialog(this, url, TAG);
    }

    @Subscriber
    void updateBadge(BadgeEvent event) {
        switch (event.event) {
            case BadgeEvent.EVENT_FRIEND:
                if (event.count == 0) {
                    for (int id : friendIds) {
                        nm.cancel(id);
                    }
                    friendIds.clear();
                    btnMe.hiddenBadge();
                } else {
                    friendIds.add(event.notiId);
                    btnMe.showTextBadge(String.valueOf(1));
                }
                break;
            case BadgeEvent.EVENT_SHENHE:
                if (event.count == 0) {
                    for (int id : shenheIds) {
                        nm.cancel(id);
                    }
                    shenheIds.clear();
                    btnMe.hiddenBadge();
                } else {
                    shenheIds.add(event.notiId);
                    btnMe.showTextBadge(String.valueOf(1));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BackgroundExecutor.cancelAll("save_me", true);
        RongIMClient.setConnectionStatusListener(null);
        RongIM.setConnectionStatusListener(null);
        ParentService_.intent(this).stop();
        RongIM.getInstance().logout();
        try {
            DbUtils.getDb(app).close();
        } catch (IOException e) {
        }
        RongIM.getInstance().disconnect();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int stuid = intent.getIntExtra("stuid", 0);
        LogUtils.e("更新宝贝信息"+stuid);
        int mPos = app.getStuPos();
        Student student = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(mPos);
        if (student.getID() == stuid) {
            LogUtils.e("更新宝贝信息");
            EventBus.getDefault().post(new ChangeBabyEvent(mPos));
        }
        int tabpos = intent.getIntExtra("tabpos", 0);
        if (tabpos!=0) {
            viewPager.setCurrentItem(tabpos);
        }
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        Intent i= new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    void checkImStatus() {
        if (RongIM.getInstance() == null) {
            Constants.loginImFast = false;
            app.initIm2();
            ParentService_.intent(getApplicationContext()).extra("initIm", true).start();
        }else if (RongIM.getInstance().getCurrentConnectionStatus()!= RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING
                && RongIM.getInstance().getCurrentConnectionStatus()!= RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            Constants.loginImFast = false;
            app.initIm2();
            ParentService_.intent(getApplicationContext()).extra("initIm", true).start();
        }
    }

    @Subscriber(tag = "handle_navi")
    void watchKeyboard(boolean i) {
        if (i) {
            bottomLayout.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        }
    }
}
