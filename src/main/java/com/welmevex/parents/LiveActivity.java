/*
 * Shows live camera video for the parent's currently selected child. On open it checks the network
 * and asks the server for that child's live access: an expired VIP term sends the user to
 * ChargeActivity, a reply containing "Port" becomes a Passport used to log in to the video server,
 * and any other reply is shown as a grid of OpenTime entries. Login runs on a background thread,
 * and a successful login loads the device tree into mGroupListAdapter. That load is driven by
 * either a Handler message or an EventBus "videoServerSuc" event. The SDK handle and login flag
 * are static and are released on back press, on a child switch or on restore.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevex.adapter.CameraAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.app.ParentsApp_;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.interfaces.IVideoSucListener;
import com.welmevex.live.ChannelInfoExt;
import com.welmevex.live.GroupListAdapter;
import com.welmevex.live.TreeNode;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.GroupListManager;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.OpenTime;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Passport;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Login_Info_t;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * Both listener interfaces receive callbacks from GroupListAdapter, which initVideo wires to this
 * activity through setListner(this, this).
 */
@EActivity(R.layout.activity_live)
public class LiveActivity extends BaseActivity implements GroupListAdapter.IOnItemClickListener, GroupListAdapter.IOnCheckBoxClick {

    /**
     * DPSDK_Create writes the SDK handle into nReturnValue here, and every later DPSDK call passes
     * that value back. Being static, it outlives each activity instance.
     */
    @NonConfigurationInstance static Return_Value_Info_t m_ReValue = new Return_Value_Info_t();
    /**
     * Login flag: loginVideoServer's result callback sets 1 after a successful login, and logout
     * or a failed login sets 0. It is read by getDpsdkHandle, logout and loginVideoServer.
     */
    @NonConfigurationInstance static long m_loginHandle = 0;
    @ViewById(R.id.tv_title) TextView tvTitle;
    @ViewById(R.id.img_change) ImageView imgPic;
    @ViewById(R.id.group_list) ListView mGroupsLv;
    @ViewById(R.id.time_list) StaggeredGridView mTimeLv;
    @ViewById(R.id.tv_msg) TextView tvMsg;
    @App ParentsApp app;
    @SystemService ConnectivityManager manager;
    /**
     * dummy counts broadcasts that report no active network, so onNetChange toasts only on every
     * second one.
     */
    int stuPos, dummy;
    /**
     * Counts how many times init runs once a child has already been shown. Being retained across
     * configuration changes, it lets init skip odd-numbered runs.
     */
    @NonConfigurationInstance int times;
    /**
     * Stays -1 until initChildrenInfo first shows a child. After that it holds the shown child's
     * index, and initAppVideo restores pos and selpos from it when the activity is recreated.
     */
    @NonConfigurationInstance int currentSelPos = -1;
    @NonConfigurationInstance GroupListAdapter mGroupListAdapter = null;
    @NonConfigurationInstance TreeNode root = null;
    @NonConfigurationInstance Handler mHandler = null;
    /**
     * Set by the child picker's confirm button so that the dismiss listener calls getUrl only
     * after a real switch.
     */
    boolean showDialog = false;
    @NonConfigurationInstance IVideoSucListener mIOnSuccessListener = new IVideoSucListener();
    /**
     * Set to true by updateVip and to false by getUrl, so onSuccess can retry whichever request
     * ran last.
     */
    boolean vipRequest = false;
    @NonConfigurationInstance GroupListManager mGroupListManager = null;
    public static final int MSG_GROUP_TO_PLAYBACK = 1005;
    /**
     * Becomes true only after a successful video-server login. onBackPressed checks it before
     * releasing SDK resources.
     */
    private boolean hasSuc = false;
    /**
     * Loading dialog that is shown before network work and dismissed on every success or failure
     * path, using dismissAllowingStateLoss so it can run after state is saved.
     */
    private AlertFragment alertFragment = AlertFragment_.builder().build();
    /**
     * Login credentials (ip, port, name, pwd) parsed from the live-URL reply. loginVideoServer
     * reads them.
     */
    Passport passport;
    public static final int MSG_GROUPLIST_UPDATELIST = 1000;

    /**
     * Returns the real SDK handle only while logged in (m_loginHandle == 1), and 0 otherwise, so
     * callers can tell whether the video session exists.
     */
    public static int getDpsdkHandle(){
        return m_loginHandle == 1?m_ReValue.nReturnValue:0;
    }

    /**
     * Runs on the main thread when an EventBus event tagged "videoServerSuc" arrives. It clears
     * the stored task first, so initVideo will not try to cancel a finished one.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "videoServerSuc")
    void videoServerSuc(boolean res){
        mGroupListManager.setTask(null);
        // On false the list is left as it was and only the loading dialog is closed. On true a
        // null root empties the list, and a non-null root is shown expanded to level 3.
        if (res) {
            root = mGroupListManager.getRootNode();
            if (root != null) {
                mGroupListAdapter.clearDate();
                mGroupListAdapter.addNode(root);
                mGroupListAdapter.setExpandLevel(3);
                mGroupListAdapter.notifyDataSetChanged();
            } else {
                mGroupListAdapter.clearDate();
                mGroupListAdapter.notifyDataSetChanged();
            }
        }
        alertFragment.dismissAllowingStateLoss();
    }

    /**
     * For a recreated instance (currentSelPos not -1) the counter alternates. For example, times
     * goes 0→1 and returns, then 1→2 and continues, so only every second run proceeds.
     */
    @AfterViews void init(){
        if(currentSelPos != -1){//当前视频信息已经请求过
            ++ times;
            if(times % 2 != 0){
                return;
            }
        }
        if(currentSelPos != -1){//当前视频信息已经请求过
            // A recreated instance waits 3500 ms before starting, which leaves time for the
            // previous instance's background releaseRes to log out and destroy the SDK.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initAppVideo();
                }
            }, 3500);
        }else{
            initAppVideo();
        }
    }

    /**
     * Registers for EventBus events, then branches on the active network: no network, a network
     * that is neither Wi-Fi nor Ethernet, or Wi-Fi/Ethernet.
     */
    private void initAppVideo() {
        EventBus.getDefault().register(this);
        tvTitle.setText(getResources().getString(R.string.live_title));
        imgPic.setVisibility(View.VISIBLE);
        //noinspection MissingPermission
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means no connection. The settings button uses request code 1, which
        // onResult handles when the user returns.
        if (networkInfo == null) {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.wrong_net), getResources().getString(R.string.exit), new String[]{getResources().getString(R.string.go_set)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == AlertView.CANCELPOSITION) {
                        finish();
                    } else if (position == 0) {
                        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 1);
                    }
                }
            }).show();
        } else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
            new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.no_wifi), getResources().getString(R.string.exit), new String[]{getResources().getString(R.string.conn)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == 0) {//使用手机流量
                        delChildren();
                        if(currentSelPos != -1){//当前视频信息已经请求过
                            selpos = pos = currentSelPos;
                        }
                        alertFragment.show(getSupportFragmentManager(), "");
                        initChildrenInfo();
                        getUrl();
                    } else if (position == AlertView.CANCELPOSITION) {//取消
                        finish();
                    }
                }
            }).show();
        } else {
            // The order matters: delChildren runs before pos is restored from currentSelPos,
            // initChildrenInfo then shows that child, and getUrl requests its stream.
            alertFragment.show(getSupportFragmentManager(), "");
            delChildren();
            if(currentSelPos != -1){//当前视频信息已经请求过
                selpos = pos = currentSelPos;
            }
            initChildrenInfo();
            getUrl();
        }
    }


    /**
     * Asks the server how the child at pos may watch live video. The reply decides between logging
     * in to the video server, showing opening times, or handing an error code to
     * CommonUtils.judgeCode.
     */
    void getUrl() {
        vipRequest = false;
        Parent parent = CommonUtils.getParent(app);
        final Student student;
        // An out-of-range pos (for example, an empty students list) throws here, and the activity
        // then closes instead of continuing.
        try{
            student = students.get(pos);
        }catch (Exception e){
            alertFragment.dismissAllowingStateLoss();
            finish();
            return;
        }
        // A VIP term of zero or fewer days blocks the request. The charge screen receives the
        // child's index in the parent's stored children, and its result comes back under request
        // code 97.
        if(student.getVipExpireDay() <= 0){
            alertFragment.dismissAllowingStateLoss();
            new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.baby) + student.getTrueName() + getResources().getString(R.string.cz), getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.chong)}, null, LiveActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if(position == 0){
                        ChargeActivity_.intent(LiveActivity.this).extra("stuPos", CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).indexOf(student)).startForResult(97);
                    }else{
                        back();
                    }
                }
            }).show();
        }else{
            OkHttpUtils.get().url(Constants.GET_LIVE_URL)
                    .addParams("ClassID", String.valueOf(student.getClassID()))
                    .addParams("StudentId", String.valueOf(student.getID()))
                    .addParams("Token", parent.getToken()).build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    alertFragment.dismissAllowingStateLoss();
                    CommonUtils.showNoNet(app);
                }
                @Override
                public void onResponse(String response) {
                    LogUtils.e(response);
                    if (response.contains("ReCode")) {
                        alertFragment.dismissAllowingStateLoss();
                        CommonUtils.judgeCode(app, LiveActivity.this, response);
                    }else if(response.contains("Port")){
                        // Removing every square bracket turns a one-element JSON array into a
                        // single object. For example, [{"Port":1}] becomes {"Port":1}, which Gson
                        // can parse as a Passport.
                        String res = response.replace("[","").replaceAll("]","");
                        mTimeLv.setVisibility(View.GONE);
                        tvMsg.setVisibility(View.GONE);
                        mGroupsLv.setVisibility(View.VISIBLE);
                        passport = new Gson().fromJson(res, Passport.class);
                        loginLive();
                    }else{
                        alertFragment.dismissAllowingStateLoss();
                        mGroupsLv.setVisibility(View.GONE);
                        mTimeLv.setVisibility(View.VISIBLE);
                        tvMsg.setVisibility(View.VISIBLE);
                        List<OpenTime> allTimes = new Gson().fromJson(response ,new TypeToken<List<OpenTime>>(){}.getType());
                        initTimeLv(allTimes);
                    }
                }
            });
        }


    }

    void initTimeLv(List<OpenTime> allTimes){
        mTimeLv.setAdapter(new CameraAdapter(app, allTimes));
    }


    @Click({R.id.title_back, R.id.back_text})
    void back() {
        onBackPressed();
    }

    /**
     * Shows the child at pos. An empty students list produces a toast and leaves the screen, and
     * otherwise currentSelPos records pos so a recreated instance can restore it.
     */
    @Override protected void initChildrenInfo() {
        if(students.size() == 0){
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
            onBackPressed();
        }else{
            currentSelPos = pos;
            Glide.with(LiveActivity.this).load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);
        }
    }

    /**
     * Creates the SDK instance, which fills m_ReValue with the handle, before the background login
     * that uses it.
     */
    void loginLive() {
        IDpsdkCore.DPSDK_Create(1, m_ReValue);
        loginVideoServer();
    }


    @Override public void onCheckBoxClick(TreeNode treeNode,boolean isCheckAll, int position) {
    }

    /**
     * Non-channel nodes toggle their children, and the list jumps to the top when ExpandOrCollapse
     * returns true. Channel nodes open RealPlayActivity_ with the channel's name and id as extras.
     */
    @Override public void onItemClick(TreeNode treeNode, boolean isNotify,int position) {
        // type 3 is a channel node, any other type expands or collapses
        if (treeNode.getType() != TreeNode.TYPE_CHANNEL) {
            if (mGroupListAdapter.ExpandOrCollapse(position)) {
                mGroupsLv.setSelection(0);
            }
        } else {
            Intent intent = new Intent();
            ChannelInfoExt chnlInfoExt = ((TreeNode) mGroupListAdapter.getItem(position)).getChannelInfo();
            if(chnlInfoExt != null){
                String channelName = chnlInfoExt.getSzName();
                String channelId = chnlInfoExt.getSzId();
                intent.putExtra("channelName", channelName);
                intent.putExtra("channelId", channelId);
                intent.setClass(LiveActivity.this, RealPlayActivity_.class);
                startActivity(intent);
            }else{
                CommonUtils.showToast(app, getResources().getString(R.string.cam_no));
            }
        }
    }



        /**
         * Runs on the UI thread after a successful login. It builds the adapter and either reuses
         * the tree cached by the GroupListManager singleton or starts a fetch.
         */
        private void initVideo() {
            if(!isFinishing()){
                mHandler = createHandler();
                mGroupListManager = GroupListManager.getInstance();
                mGroupListAdapter = new GroupListAdapter(app);
                mGroupListAdapter.setListner(this, this);
                mGroupsLv.setAdapter(mGroupListAdapter);
                root = mGroupListManager.getRootNode();
                // Any running fetch is cancelled and cleared. As a result getTask() is null below,
                // and the else branch starts a fetch whenever there is no root.
                if(mGroupListManager.getTask() != null){
                    mGroupListManager.getTask().cancel(true);
                    mGroupListManager.setTask(null);
                }
                // A finished fetch with a cached root is shown at once through the handler. An
                // empty root also starts a new fetch, whose completion arrives later.
                if(mGroupListManager.isFinish() && root != null){
                    if(root.getChildren().size() == 0){
                        mGroupListManager.startGroupListGetTask();
                    }
                    LogUtils.e("getGroupList finished---" + root.getChildren().size());
                    sendMessage(mHandler, MSG_GROUPLIST_UPDATELIST, 0, 0);
                }else{
                    if(root == null && mGroupListManager.getTask() == null){
                        LogUtils.e("开始 执行GroupListGetTask");
                        mGroupListManager.startGroupListGetTask();
                        mGroupListManager.setGroupListGetListener(mIOnSuccessListener);
                    }
                }
            }
        }


    /**
     * Repeats the request that last ran: the VIP-days update if updateVip set vipRequest,
     * otherwise the live-URL request.
     */
    @Override public void onSuccess() {
        if(vipRequest){
            updateVip();
        }else{
            getUrl();
        }
    }

    @Override public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
        mGroupsLv.setVisibility(View.GONE);
        mTimeLv.setVisibility(View.GONE);
        tvMsg.setVisibility(View.GONE);
        // The "no class camera" alert is posted 500 ms later, after the loading dialog has been
        // dismissed just above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.class_cam_no), getResources().getString(R.string.confirm), null, null,  LiveActivity.this, AlertView.Style.Alert, null).show();
            }
        }, 500);


    }

    @Click(R.id.img_change)
    void change(){
        if(students != null && students.size() > 1){
            List<Boolean> res = new ArrayList<Boolean>(students.size());
            for (int i = 0; i < students.size(); i++) {
                if (i == pos) {
                    res.add(i, true);
                } else {
                    res.add(i, false);
                }
            }
            final LayoutInflater inflater = (LayoutInflater) app.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.pop_lv, null);
            final ListView lv = (ListView) layout.findViewById(R.id.lv);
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
                        convertView = inflater.inflate(R.layout.pop_lv_item, parent, false);
                    }
                    TextView name = (TextView) convertView.findViewById(R.id.tv);
                    name.setText(students.get(position).getTrueName());
                    ImageView cb = (ImageView) convertView.findViewById(R.id.cb);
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
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtils.e("点击了" + position);
                    selpos = position;
                    adapter.notifyDataSetChanged();
                }
            });
            AlertView alertView = new AlertView(getResources().getString(R.string.sel_baby), null, null, new String[]{getResources().getString(R.string.cancel)}, new String[]{getResources().getString(R.string.confirm)}, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == 1) {//确定
                        // Confirming the child already shown does nothing, and clearing showDialog
                        // stops the dismiss listener from reloading.
                        if(selpos == pos){
                            showDialog = false;
                            return;
                        }else{
                            // Before pos changes, the current session is torn down: logout,
                            // cancelling a pending background login, dropping queued list updates,
                            // and releasing the SDK in the background.
                            alertFragment.show(getSupportFragmentManager(), "");
                            logout();//退出当前页登录
                            //取消后台登录与列表
                            BackgroundExecutor.cancelAll("loginVideoServer", true);
                            if (mHandler != null) {
                                mHandler.removeCallbacksAndMessages(null);
                            }
                            releaseRes();//释放当前资源
                            pos = selpos;
                            initChildrenInfo();
                            showDialog = true;
                        }
                    }else if(position == AlertView.CANCELPOSITION){//取消
                        showDialog = false;
                    }
                }
            }).setCancelable(false).setOnDismissListener(new OnDismissListener() {
                // getUrl runs only after the dialog has closed and only when a different child was
                // confirmed. showDialog is then reset so a later dismissal does not reload.
                @Override public void onDismiss(Object o) {
                    if(showDialog){
                        getUrl();
                        showDialog = false;
                    }
                }
            });
            alertView.addExtView(layout);
            alertView.show();
        }else{
            CommonUtils.showToast(ParentsApp_.getInstance(), getResources().getString(R.string.only_one));
        };
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 97 with result 101 comes back from the charge screen. stuPos falls back to
        // pos when the extra is missing, and then the VIP days are refreshed.
        if(requestCode == 97 && resultCode == 101){
            stuPos = data.getIntExtra("stuPos", pos);
            updateVip();
        }
    }

    /**
     * AndroidAnnotations runs this on the main thread 1000 ms after the call. It queries the VIP
     * days of the stored child at stuPos.
     */
    @UiThread(delay = 1000)
    public void updateVip() {
        vipRequest = true;
        OkHttpUtils.get().tag(TAG).url(Constants.GET_VIP_DAY_URL).addParams("StuID", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(stuPos).getID())).addParams("Token", CommonUtils.getParent(app).getToken()).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                CommonUtils.showNoNet(app);
            }
            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (response.contains("ReCode")) {
                    CommonUtils.judgeCode(app, LiveActivity.this, response);
                } else {
                    // The reply is parsed as a day count, written to the stored child and saved
                    // with the parent. getUrl then repeats the VIP check with the new value.
                    CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(stuPos).setVipExpireDay(Integer.parseInt(response));
                    CommonUtils.setParent(CommonUtils.getParent(app), app);
                    getUrl();
                }
            }
        });
    }


    /**
     * VideoServer注销
     */
    public void logout(){
        long begin = System.currentTimeMillis();
        // Logout is called only while logged in, and the flag is cleared only when the SDK returns
        // 0, so a failed logout leaves m_loginHandle at 1.
        if(m_loginHandle != 0 ){
            int nRet = IDpsdkCore.DPSDK_Logout(m_ReValue.nReturnValue, 30 * 1000);
            if(nRet == 0){
                m_loginHandle = 0;
            }
            LogUtils.e("logout时间" + (System.currentTimeMillis() - begin));
        }
    }


    @Override public void onBackPressed() {
        // Cancels a pending login and queued list updates before leaving, so neither touches this
        // activity after it closes. The SDK is released only when a login succeeded.
        BackgroundExecutor.cancelAll("loginVideoServer", true);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if(hasSuc){
            releaseRes();
        }
        super.onBackPressed();
    }

    /**
     * Runs off the main thread with the id "releaseRes". It logs out, destroys the SDK handle and
     * clears the cached tree, so the next initVideo starts a fresh fetch.
     */
    @Background(id = "releaseRes")
    void releaseRes(){
        long begin = System.currentTimeMillis();
        logout();
        IDpsdkCore.DPSDK_Destroy(m_ReValue.nReturnValue);
        if(mGroupListManager != null && mGroupListManager.getRootNode() != null){
            mGroupListManager.setRootNode(null);
        }
        LogUtils.e("结束用时：" + (System.currentTimeMillis() - begin));
    }


    /**
     * The no-argument Handler binds to the looper of the calling thread. initVideo runs on the UI
     * thread, so list updates are handled there.
     */
    private Handler createHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_GROUPLIST_UPDATELIST:
                        handleUpdateList();
                        break;
                    default:
                        break;
                }
            }

            // Shows the cached tree expanded to level 1, dismisses the loading dialog and
            // registers mIOnSuccessListener with the manager.
            private void handleUpdateList() {
                root = mGroupListManager.getRootNode();
                mGroupListManager.setOnSuccessListener(mIOnSuccessListener);
                alertFragment.dismissAllowingStateLoss();
                mGroupListAdapter.clearDate();
                mGroupListAdapter.addNode(root);
                mGroupListAdapter.setExpandLevel(1);
                mGroupListAdapter.notifyDataSetChanged();
            }
        };
        return handler;
    }


    /**
     * Does nothing when the handler is null, for example before the first successful login.
     * handleMessage uses only what, not arg1 or arg2.
     */
    protected void sendMessage(Handler mHandler, int msg, int param1, int param2) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = msg;
            message.arg1 = param1;
            message.arg2 = param2;
            mHandler.sendMessage(message);
        }

    }



    /**
     * Called on every connectivity broadcast. A lost network toasts on every second such
     * broadcast: dummy 1 is silent and dummy 2 toasts.
     */
    @Receiver(actions = ConnectivityManager.CONNECTIVITY_ACTION)
    void onNetChange(Intent intent) {
        //noinspection MissingPermission
        NetworkInfo tmpInfo = manager.getActiveNetworkInfo();
        if (tmpInfo == null) {
            ++dummy;
            if (dummy % 2 == 0)
                handleNet();
        } else {
            // Moving to a network other than Wi-Fi or Ethernet shows the data warning, where only
            // cancel closes the activity and the other button just dismisses it.
            if (tmpInfo.getType() != ConnectivityManager.TYPE_WIFI && tmpInfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
                new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.no_wifi), getResources().getString(R.string.exit), new String[]{getResources().getString(R.string.conn)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == AlertView.CANCELPOSITION) {
                            finish();
                        }
                    }
                }).show();
            }
        }
    }



    void handleNet(){
        CommonUtils.showToast(app, getResources().getString(R.string.net_unavail));
    }


    /**
     * Handles the return from the wireless settings started with request code 1. Without a usable
     * connection the activity closes, and otherwise loading resumes as in initAppVideo.
     */
    @OnActivityResult(1)
    void onResult(){
        //noinspection MissingPermission
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isAvailable();
        if (!isConnected) {
            CommonUtils.showToast(app, getResources().getString(R.string.net_unavail));
            finish();
        }else{
            // Unlike initAppVideo, this branch does not restore pos from currentSelPos before
            // showing the child.
            delChildren();
            if (info.getType() != ConnectivityManager.TYPE_WIFI && info.getType() != ConnectivityManager.TYPE_ETHERNET) {
                new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.no_wifi), getResources().getString(R.string.exit), new String[]{getResources().getString(R.string.conn)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            alertFragment.show(getSupportFragmentManager(), "");
                            initChildrenInfo();
                            getUrl();
                        } else if (position == AlertView.CANCELPOSITION) {
                            finish();
                        }
                    }
                }).show();
            } else {
                alertFragment.show(getSupportFragmentManager(), "");
                initChildrenInfo();
                getUrl();
            }
        }
    }


    /**
     * Runs off the main thread with the id "loginVideoServer", so back press, a child switch or
     * restore can cancel it. An existing session is logged out first.
     */
    @Background(id= "loginVideoServer")
    void loginVideoServer(){
        if(m_loginHandle != 0 ){
            IDpsdkCore.DPSDK_Logout(m_ReValue.nReturnValue, 30 * 1000);
            m_loginHandle = 0;
        }
        Login_Info_t struLoginInfo = new Login_Info_t();
        // getBytes uses the platform default charset to build the byte fields the SDK login
        // structure takes.
        struLoginInfo.szIp = passport.getIp().getBytes();
        struLoginInfo.nPort = passport.getPort();
        struLoginInfo.szUsername = passport.getName().getBytes();
        struLoginInfo.szPassword = passport.getPwd().getBytes();
        struLoginInfo.nProtocol = 2;
        int nRet = IDpsdkCore.DPSDK_Login(m_ReValue.nReturnValue, struLoginInfo, 30000);
        // Passes the SDK return code to the UI thread, where 0 means success.
        hanleLoginResult(nRet);
    }


    @UiThread
    void hanleLoginResult(int result){
        // The check skips all UI work once the fragment manager is destroyed, which happens when
        // the activity ended while the background login was running.
        if(getSupportFragmentManager() !=null && !getSupportFragmentManager().isDestroyed()){
            alertFragment.dismissAllowingStateLoss();
            if (result == 0) {
                LogUtils.e("DpsdkLogin success:" + result);
                IDpsdkCore.DPSDK_SetCompressType(m_ReValue.nReturnValue, 0);
                // Setting the flag to 1 makes getDpsdkHandle return the live handle. hasSuc lets
                // onBackPressed release the session later.
                m_loginHandle = 1;
                initVideo();
                hasSuc = true;
            } else {
                alertFragment.dismissAllowingStateLoss();
                m_loginHandle = 0;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_server_fail) + result, Toast.LENGTH_SHORT).show();
                hasSuc = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the register call in initAppVideo.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Restored state drops the cached root and tears down any session (logout, queued messages,
     * pending login, SDK release), so this instance starts without a leftover session.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        root = null;
        logout();
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        BackgroundExecutor.cancelAll("loginVideoServer", true);
        releaseRes();
    }
}
