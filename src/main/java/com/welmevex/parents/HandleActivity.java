/*
 * Shows two pull-to-refresh friend lists for the signed-in parent: incoming requests awaiting a
 * decision and the user's own sent requests, switched by two radio tabs. Each tab fetches its list
 * from the server once and keeps it behind a loaded flag, which only delay(), a pull-down refresh
 * or onSuccess clears. Switching back to a loaded tab just toggles the empty image. Rows in the
 * approval list carry agree, refuse and view buttons. Their BtnOnClickListener posts the decision
 * and, on certain reply codes, drops the row. A shared loading dialog covers each request and is
 * dismissed in its callbacks.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.AddFriend;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.Parent;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_handle)
public class HandleActivity extends BaseActivity {
    @App
    ParentsApp app;
    @ViewById(R.id.lv)
    PullableListView listView;
    @ViewById(R.id.lv2)
    PullableListView listView2;
    @ViewById(R.id.ptr_req_layout)
    PullToRefreshLayout ptr1;
    @ViewById(R.id.ptr_my_layout)
    PullToRefreshLayout ptr2;
    @ViewById(R.id.img_empty)
    ImageView imgEmpty;

    @ViewById(R.id.tv_examine)
    RadioButton tvExamine;
    @ViewById(R.id.tv_request)
    RadioButton tvRequest;

    /**
     * Both fetch callbacks replace the whole list object rather than filling it, so any code that
     * reads these lists must go through the fields and not keep an older reference.
     */
    List<AddFriend> examines = new ArrayList<>();
    List<AddFriend> requests = new ArrayList<>();

    /**
     * Also read by onSuccess to decide which tab to reload.
     */
    boolean flag = true;//true-显示待审核列表，false-显示我的请求列表

    /**
     * One loading dialog is shared by the list fetches and the button actions. Each path closes it
     * with dismissAllowingStateLoss, so it can be dismissed even after the activity state has been
     * saved.
     */
    AlertFragment alertFragment = AlertFragment_.builder().build();

    @AfterViews
    void init() {
        initViews();
        delay();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so the delayed runnable's getIntent() reads the new "pos" extra
        // instead of the one the activity was first started with.
        setIntent(intent);
        delay();
    }

    /**
     * Picks the start tab from the "pos" extra 200 ms later. A value of 0, or a missing extra,
     * clears hasReqExamine and clicks the approval tab; any other value clears hasReq and clicks
     * the sent tab. Clearing the flag first forces a refetch: for example, pos=1 runs
     * clickRequest, whose getReqList then goes to the server.
     */
    void delay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = getIntent().getIntExtra("pos", 0);
                if (pos == 0) {
                    hasReqExamine = false;
                    tvExamine.performClick();
                } else {
                    hasReq = false;
                    tvRequest.performClick();
                }
            }
        }, 200);
    }

    void initViews() {
        // Pull-down on the sent list forces a refetch. Pull-up has no paging, so it just ends the
        // load-more state at once.
        ptr2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                hasReq = false;
                getReqList();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                ptr2.loadmoreFinishNoDelay(0);
            }
        });

        // Same wiring for the approval list: pull-down clears its flag and refetches, and pull-up
        // ends at once.
        ptr1.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                hasReqExamine = false;
                getExamineList();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                ptr1.loadmoreFinishNoDelay(0);
            }
        });
    }

    /**
     * Marks this tab active by text color, shows its layout and hides the other, then loads or
     * reuses the approval list.
     */
    @Click(R.id.tv_examine)
    void clickExamine() {
        flag = true;
        tvExamine.setTextColor(Color.parseColor("#00AEED"));
        tvRequest.setTextColor(Color.parseColor("#AAFFFFFF"));

        ptr1.setVisibility(View.VISIBLE);
        ptr2.setVisibility(View.GONE);
        getExamineList();
    }

    @Click(R.id.tv_request)
    void clickRequest() {
        flag = false;
        tvExamine.setTextColor(Color.parseColor("#AAFFFFFF"));
        tvRequest.setTextColor(Color.parseColor("#00AEED"));

        ptr2.setVisibility(View.VISIBLE);
        ptr1.setVisibility(View.GONE);
        getReqList();
    }

    /**
     * Becomes true as soon as a fetch of the approval list starts. While it is true,
     * getExamineList reuses examines instead of requesting again.
     */
    private boolean hasReqExamine = false;

    /**
     * The reuse branch only matches the empty image to the cached size; zero entries shows it. The
     * fetch branch sets the flag before the request, so a second call made while the request is in
     * flight takes the reuse path.
     */
    void getExamineList() {
        if (hasReqExamine) {
            if (examines.size() == 0)
                imgEmpty.setVisibility(View.VISIBLE);
            else
                imgEmpty.setVisibility(View.GONE);
        } else {
            hasReqExamine = true;
            alertFragment.show(getSupportFragmentManager(), "");
            Parent parent = CommonUtils.getParent(app);
            // Sends the parent's ID, UserType 1 and the stored token. The reply is either a status
            // object or a JSON array of AddFriend.
            OkHttpUtils.get().url(Constants.FRIEND_REQ_URL)
                    .addParams("UserId", String.valueOf(parent.getID()))
                    .addParams("UserType", "1")
                    .addParams("Token", parent.getToken())
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    alertFragment.dismissAllowingStateLoss();
                    CommonUtils.showNoNet(app);
                    try {
                        // Any exception from refreshFinish is swallowed so the callback continues.
                        ptr1.refreshFinish(PullToRefreshLayout.FAIL);
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onResponse(String response) {
                    alertFragment.dismissAllowingStateLoss();
                    try {
                        ptr1.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } catch (Exception e) {
                    }
                    LogUtils.e(response);
                    // Any body containing the text "ReCode" is handed to judgeCode, and if it also
                    // contains "300" anywhere, the empty image is shown. Any other body is parsed
                    // as a list of AddFriend that replaces examines, and the adapter is then built
                    // or refreshed.
                    if (response.contains("ReCode")) {
                        CommonUtils.judgeCode(app, HandleActivity.this, response);
                        if (response.contains("300")) {
                            imgEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        imgEmpty.setVisibility(View.GONE);
                        examines = new Gson().fromJson(response, new TypeToken<List<AddFriend>>() {
                        }.getType());
                        initExamineList();
                    }
                }
            });
        }
    }

    /**
     * Plays the same role for the sent list that hasReqExamine plays for the approval list.
     */
    private boolean hasReq = false;

    /**
     * Mirrors getExamineList for the sent list, using FRIEND_ME_URL, ptr2 and requests, and ending
     * in initReqList.
     */
    void getReqList() {
        if (hasReq) {
            if (requests.size() == 0)
                imgEmpty.setVisibility(View.VISIBLE);
            else
                imgEmpty.setVisibility(View.GONE);
        } else {
            hasReq = true;
            alertFragment.show(getSupportFragmentManager(), "");
            final Parent parent = CommonUtils.getParent(app);
            OkHttpUtils.get().url(Constants.FRIEND_ME_URL)
                    .addParams("UserId", String.valueOf(parent.getID()))
                    .addParams("UserType", "1")
                    .addParams("Token", parent.getToken())
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    alertFragment.dismissAllowingStateLoss();
                    CommonUtils.showNoNet(app);
                    try {
                        ptr2.refreshFinish(PullToRefreshLayout.FAIL);
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onResponse(String response) {
                    alertFragment.dismissAllowingStateLoss();
                    try {
                        ptr2.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } catch (Exception e) {
                    }
                    LogUtil.e(response);
                    if (response.contains("ReCode")) {
                        CommonUtils.judgeCode(app, HandleActivity.this, response);
                        if (response.contains("300")) {
                            imgEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        imgEmpty.setVisibility(View.GONE);
                        requests = new Gson().fromJson(response, new TypeToken<List<AddFriend>>() {
                        }.getType());
                        initReqList();
                    }
                }
            });
        }
    }

    @Override
    public void onSuccess() {
        if (flag) {
            hasReqExamine = false;
            getExamineList();
        } else {
            hasReq = false;
            getReqList();
        }
    }

    /**
     * Each adapter is created when its first data arrives and is only notified after that.
     */
    private ArrayAdapter examineAdapter;
    private BaseAdapter applyAdapter;

    void initExamineList() {
        // getCount and getView are overridden to read the examines field. After a refetch replaces
        // that list, notifyDataSetChanged therefore shows the new entries, even though the list
        // passed to the ArrayAdapter constructor is the first one. Resource id 0 is never
        // inflated, because getView supplies its own layout.
        if (examineAdapter == null) {
            examineAdapter = new ArrayAdapter(getApplicationContext(), 0, examines) {
                @Override
                public int getCount() {
                    return examines.size();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Only freshly inflated rows get a new holder; recycled rows reuse the one
                    // stored in their tag.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_friend_examine, null);
                        ExamineHolder holder = new ExamineHolder();
                        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                        holder.imgPic = (ImageView) convertView.findViewById(R.id.pic);
                        holder.btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
                        holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_refuse);
                        holder.btnSee = (Button) convertView.findViewById(R.id.btn_see);
                        convertView.setTag(holder);
                    }
                    ExamineHolder holder = (ExamineHolder) convertView.getTag();
                    AddFriend friend = examines.get(position);
                    holder.tvName.setText(friend.getName());
                    Glide.with(HandleActivity.this).load(friend.getPicSrc())
                            .dontAnimate().error(R.drawable.rc_default_portrait).into(holder.imgPic);
                    // Listeners are set on every bind, not only at inflate, so a recycled row's
                    // buttons act on the friend now at this position. Codes 1, 2 and 3 select
                    // agree, refuse and view in BtnOnClickListener.
                    holder.btnAgree.setOnClickListener(new BtnOnClickListener(friend, 1));
                    holder.btnRefuse.setOnClickListener(new BtnOnClickListener(friend, 2));
                    holder.btnSee.setOnClickListener(new BtnOnClickListener(friend, 3));
                    return convertView;
                }
            };
            listView.setAdapter(examineAdapter);
        } else examineAdapter.notifyDataSetChanged();
    }

    private class ExamineHolder {
        private TextView tvName;
        private ImageView imgPic;
        private Button btnAgree, btnRefuse, btnSee;
    }

    void initReqList() {
        // Raises listView2 above its siblings in its parent's drawing order before the list is
        // filled.
        listView2.bringToFront();
        if (applyAdapter == null) {
            applyAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return requests.size();
                }

                @Override
                public Object getItem(int position) {
                    return requests.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_friend_request, null);
                        ViewHolder holder = new ViewHolder();
                        holder.tvTrueName = (TextView) convertView.findViewById(R.id.tv_truename);
                        holder.tvResult = (TextView) convertView.findViewById(R.id.tv_result);
                        holder.imgPic = (ImageView) convertView.findViewById(R.id.avatar);
                        convertView.setTag(holder);
                    }
                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    holder.tvTrueName.setText(requests.get(position).getName());
                    Glide.with(HandleActivity.this).load(requests.get(position).getPicSrc())
                            .dontAnimate().error(R.drawable.rc_default_portrait).into(holder.imgPic);

                    // Statuses 0, 1 and 2 each set their own label string and text color.
                    switch (requests.get(position).getStatus()) {
                        case 0:
                            holder.tvResult.setText(getResources().getString(R.string.have_shen));
                            holder.tvResult.setTextColor(Color.parseColor("#ff8800"));
                            break;
                        case 1:
                            holder.tvResult.setText(getResources().getString(R.string.have_tong));
                            holder.tvResult.setTextColor(Color.parseColor("#008000"));
                            break;
                        case 2:
                            holder.tvResult.setText(getResources().getString(R.string.have_ju));
                            holder.tvResult.setTextColor(Color.parseColor("#E60112"));
                            break;
                    }
                    return convertView;
                }
            };
            listView2.setAdapter(applyAdapter);
        } else applyAdapter.notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView tvTrueName, tvResult;
        private ImageView imgPic;
    }

    @Click({R.id.btn_back, R.id.btn_back2})
    void back() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // CommonUtils.startActivity is called with name first. Then the usual back handling
        // finishes this activity, and the slide animation pair replaces the default exit
        // transition.
        CommonUtils.startActivity(this, name);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Handles the three row buttons of the approval list. status is the code chosen by the button,
     * and for agree and refuse it is also sent as the Status parameter.
     */
    public class BtnOnClickListener implements View.OnClickListener {

        private int status;
        private AddFriend friend;

        public BtnOnClickListener(AddFriend f, int status) {
            friend = f;
            this.status = status;
        }

        @Override
        public void onClick(View v) {
            LogUtils.e("id=" + friend.getId() + ",status=" + status);

            // View (3) opens FriendInfoActivity with the fid, and with fType 1 when the Imid
            // starts with "P", otherwise 2; for example, Imid "P12" gives 1. No request or dialog
            // is involved.
            if (status == 3) {
                FriendInfoActivity_.intent(HandleActivity.this)
                        .extra("fid", friend.getFid())
                        .extra("fType", friend.getImid().startsWith("P") ? 1 : 2)
                        .start();
            } else {
                alertFragment.show(getSupportFragmentManager(), "");
                // On agree, the friend is stored in the local database and its name and picture
                // are pushed into the RongIM user info cache before the server reply arrives. An
                // empty picture source becomes a null portrait Uri, and database errors are
                // ignored.
                if (status == 1) {
                    ImFriend imFriend = new ImFriend(friend.getImid(), friend.getName(), friend.getPicSrc());
                    try {
                        DbUtils.getDb(app).saveOrUpdate(imFriend);
                    } catch (DbException e) {
                    }
                    if (TextUtils.isEmpty(imFriend.getPicSrc()))
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(imFriend.getImid(), imFriend.getFriendName(), null));
                    else
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(imFriend.getImid(), imFriend.getFriendName(), Uri.parse(imFriend.getPicSrc())));
                }
                // Posts the record ID, the status 1 or 2, the token and LType.
                OkHttpUtils.post().url(Constants.HANDLE_REQ_URL)
                        .addParams("ID", String.valueOf(friend.getId()))
                        .addParams("Status", String.valueOf(status))
                        .addParams("Token", CommonUtils.getParent(app).getToken())
                        .addParams("LType", CommonUtils.getLType())
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        LogUtils.e(e.getMessage());
                        alertFragment.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        try {
                            // Reads the reply as a JSON object and parses its ReCode string to an
                            // int. Codes 200 and 407 show different toasts, but both remove this
                            // same friend object from examines and refresh the list. Code 501
                            // shows a toast and then calls onFailure, 500 only calls onFailure,
                            // and other codes change nothing. The dialog is dismissed after the
                            // switch for any code, and also when the body is not JSON.
                            int code = Integer.parseInt(new JSONObject(response).getString("ReCode"));
                            switch (code) {
                                case 200:
                                    CommonUtils.showToast(app, getResources().getString(R.string.op_suc));
                                    examines.remove(friend);
                                    examineAdapter.notifyDataSetChanged();
                                    break;
                                case 501:
                                    CommonUtils.showToast(app, getResources().getString(R.string.has_login));
                                    HandleActivity.this.onFailure();
                                    break;
                                case 500:
                                    HandleActivity.this.onFailure();
                                    break;
                                case 407:
                                    CommonUtils.showToast(app, getString(R.string.op_did));
                                    examines.remove(friend);
                                    examineAdapter.notifyDataSetChanged();
                                    break;
                            }
                        } catch (JSONException e) {
                            alertFragment.dismissAllowingStateLoss();
                        }
                        alertFragment.dismissAllowingStateLoss();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
