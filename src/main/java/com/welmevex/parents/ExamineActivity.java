package com.welmevex.parents;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Approval;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_examine)
public class ExamineActivity extends BaseActivity {
    @ViewById(R.id.tv_examine)
    RadioButton tvExamine;
    @ViewById(R.id.tv_request)
    RadioButton tvRequest;
    @ViewById(R.id.lv_examine)
    ListView lvExamine;
    @App
    ParentsApp app;

    @ViewById(R.id.layout_refresh)
    PullToRefreshLayout layoutRefresh;

    @ViewById(R.id.img_empty)
    ImageView imgEmpty;
    @Extra
    int type;

    private boolean isRequest;// 是否是加入申请

    private ArrayAdapter examineAdapter; // 审核Adapter
    private ArrayAdapter requestAdapter; // 申请Adapter

    private List<Approval> auditors = new ArrayList<>();
    private List<Student> waiters = new ArrayList<>();

    // 同意或者拒绝的view_id
    private View viewCache;

    private int status;

    private AlertFragment af = AlertFragment_.builder().build();

    private AlertView mAlertView;

    @AfterViews
    void init() {
        af.show(getSupportFragmentManager(), "");
        if (type==0) {
            tvExamine.setChecked(true);
            tvExamine.setTextColor(Color.parseColor("#00AEED"));
            tvRequest.setTextColor(Color.parseColor("#AAFFFFFF"));

            requestExamineList();
        } else {
            tvRequest.setChecked(true);
            tvRequest.setTextColor(Color.parseColor("#00AEED"));
            tvExamine.setTextColor(Color.parseColor("#AAFFFFFF"));

            request(null);
        }

        layoutRefresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                if (isRequest) {
                    requestList();
                } else {
                    requestExamineList();
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                layoutRefresh.loadmoreFinishNoDelay(0);
            }
        });


    }

    // 解除监护关系
    Approval approval;

    private void delReal() {
        status = 99;
        af.show(getSupportFragmentManager(), "");
        Parent parent = CommonUtils.getParent(app);

        OkHttpUtils
                .get()
                .tag(TAG)
                .url(Constants.DelRelation_URL)
                .addParams("ParentID", String.valueOf(parent.getID()))
                .addParams("RowSign", approval.sign)
                .addParams("LType", String.valueOf(CommonUtils.getLType()))
                .addParams("Token", parent.getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        af.dismissAllowingStateLoss();
                        layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        af.dismissAllowingStateLoss();
                        if (response.contains("200")) {
                            CommonUtils.showToast(app, app.getString(R.string.op_suc));
                            auditors.remove(auditors.indexOf(approval));
                            examineAdapter.notifyDataSetChanged();
                        } else if (response.contains("210")) {
                            CommonUtils.showToast(app, app.getString(R.string.req_error));
                        } else {
                            CommonUtils.judgeCode(app, ExamineActivity.this, response);
                        }
                    }
                });
    }


    // 申请中的ViewHolder
    private class ViewHolder {
        private TextView tvName;
        private TextView tvBracelet;
        private TextView tvResult;
    }

    // 要解除监护的学生下标
    int delStuPos;

    private void noMonitor() {
        status = 98;
        af.show(getSupportFragmentManager(), "");

        final Student student = waiters.get(delStuPos);

        Parent parent = CommonUtils.getParent(app);

        OkHttpUtils
                .get()
                .tag(TAG)
                .url(Constants.DelRelation_URL)
                .addParams("ParentID", String.valueOf(parent.getID()))
                .addParams("RowSign", student.sign)
                .addParams("LType", String.valueOf(CommonUtils.getLType()))
                .addParams("Token", parent.getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        af.dismissAllowingStateLoss();
                        layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        af.dismissAllowingStateLoss();
                        if (response.contains("200")) {
                            CommonUtils.showToast(app, app.getString(R.string.op_suc));
                            waiters.remove(delStuPos);
                            requestAdapter.notifyDataSetChanged();

                            List<Student> allStu = parent.getChildren(DbUtils.getDb(app));
                            int size = allStu.size();

                            // 记录被删除的ClassID
                            int delClassId = 0;

                            for (int i = 0; i < size; i++) {
                                Student student1 = allStu.get(i);
                                if (student1.getTrueName().equals(student.getTrueName())) {
                                    delClassId = student1.getClassID();
                                    size--;

                                    DbManager dbManager = DbUtils.getDb(app);
                                    try {
                                        dbManager.deleteById(Student.class,student1.getID());
                                    } catch (DbException e) {
                                        onFailure();
                                        break;
                                    }
                                    allStu.remove(student1);
                                    break;
                                }
                            }

                            boolean hasSameClass = false;

                            if (allStu.size() >= 1) {
                                for (Student student1 : allStu) {
                                    if (student1.getClassID() == delClassId) {
                                        hasSameClass = true;
                                        break;
                                    }
                                }
                            }

                            // 本地没有同班学生，移除群会话
                            if(!hasSameClass){
                                RongIM.getInstance().getRongIMClient().removeConversation(Conversation.ConversationType.GROUP,"C_"+delClassId);
                            }

                            // 重新设置极光推送标签
                            Set<String> tags = new HashSet<>();
                            if (allStu != null && allStu.size() > 0) {
                                for (Student student1 : allStu) {
                                    tags.add("S_" + student1.getSchoolID());
                                }
                            }
                            JPushInterface.setTags(app, tags, null);

                            if (size == 0) {
                                onFailure();
                            } else {
                                parent.setStudents(allStu);
                                // 重置学生下标,发事件
                                app.setStuPos(0);
                                EventBus.getDefault().post(new ChangeBabyEvent());
                                EventBus.getDefault().post(0, "updateClass");
                            }
                        } else if (response.contains("210")) {
                            CommonUtils.showToast(app, app.getString(R.string.req_error));
                        } else {
                            CommonUtils.judgeCode(app, ExamineActivity.this, response);
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        isRequest = false;
        type = intent.getIntExtra("type", 0);

        if (type == 1) {
            lvExamine.setAdapter(requestAdapter);
            waiters.clear();
            if (requestAdapter != null) {
                requestAdapter.notifyDataSetChanged();
            }
        } else {
            lvExamine.setAdapter(examineAdapter);
        }

        init();
    }

    @Click({R.id.back, R.id.ib_back})
    void back() {
        onBackPressed();
    }

    @Click(R.id.tv_examine)
    public void examine(View view) {
        if (isRequest) {
            isRequest = false;

            if (examineAdapter == null || auditors.size() == 0) {
                af.show(getSupportFragmentManager(), "");
                requestExamineList();
            } else {
                lvExamine.setAdapter(examineAdapter);
                if (auditors.size() == 0) {
                    imgEmpty.setVisibility(View.VISIBLE);
                } else {
                    imgEmpty.setVisibility(View.GONE);
                }
            }

            tvExamine.setTextColor(Color.parseColor("#00AEED"));
            tvRequest.setTextColor(Color.parseColor("#AAFFFFFF"));
        }
    }

    @Click(R.id.tv_request)
    public void request(View view) {
        if (!isRequest) {
            isRequest = true;

            if (requestAdapter == null || waiters.size() == 0) {
                af.show(getSupportFragmentManager(), "");
                requestList();
            } else {
                lvExamine.setAdapter(requestAdapter);
                if (waiters.size() == 0) {
                    imgEmpty.setVisibility(View.VISIBLE);
                } else {
                    imgEmpty.setVisibility(View.GONE);
                }
            }

            tvExamine.setTextColor(Color.parseColor("#AAFFFFFF"));
            tvRequest.setTextColor(Color.parseColor("#00AEED"));
        }
    }

    public void requestExamineList() {
        status = 0;

        OkHttpUtils.get()
                .tag(TAG)
                .url(Constants.EXAMINE_URL)
                .addParams("UserID", String.valueOf(CommonUtils.getParent(app).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                af.dismissAllowingStateLoss();
                layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (response.contains("ReCode") && response.contains("300")) {
                    af.dismissAllowingStateLoss();
                    layoutRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
                    imgEmpty.setVisibility(View.VISIBLE);

                    // 空数据Adapter
                    auditors.clear();
                    ArrayAdapter adapter = new ArrayAdapter<Approval>(ExamineActivity.this, 0, auditors);
                    lvExamine.setAdapter(adapter);
                } else if (response.contains("ReCode")) {
                    CommonUtils.judgeCode(app, ExamineActivity.this, response);
                } else {
                    imgEmpty.setVisibility(View.GONE);
                    af.dismissAllowingStateLoss();
                    layoutRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
                    auditors.clear();
                    auditors.addAll(new Gson().fromJson(response, new TypeToken<List<Approval>>() {
                    }.getType()));

                    if (examineAdapter == null) {
                        examineAdapter = new ArrayAdapter(ExamineActivity.this, 0, auditors) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View view;
                                ExamineHolder holder;
                                if (convertView == null) {
                                    view = getLayoutInflater().inflate(R.layout.item_examine_info2, null);
                                    holder = new ExamineHolder();

                                    holder.handleLayout = view.findViewById(R.id.layout_handle);
                                    holder.btnAgree = view.findViewById(R.id.btn_agree);
                                    holder.btnRefuse = view.findViewById(R.id.btn_refuse);
                                    holder.tvName = view.findViewById(R.id.tv_name);
                                    holder.tvYi = view.findViewById(R.id.tv_yi);
                                    holder.tvRelation = view.findViewById(R.id.tv_relation);
                                    holder.tvPhone = view.findViewById(R.id.tv_phone);
                                    view.setTag(holder);
                                } else {
                                    view = convertView;
                                    holder = (ExamineHolder) view.getTag();
                                }

                                final Approval approval = auditors.get(position);

                                holder.tvName.setText(approval.parentName + getResources().getString(R.string.shen_wei) + approval.studentName + getResources().getString(R.string.de_ren));

                                if (approval.status == 0) {
                                    holder.handleLayout.setVisibility(View.GONE);
                                    holder.tvYi.setVisibility(View.VISIBLE);
                                    holder.tvYi.setText(app.getString(R.string.argeed));
                                } else if (approval.status == 2) {
                                    holder.handleLayout.setVisibility(View.GONE);
                                    holder.tvYi.setVisibility(View.VISIBLE);
                                    holder.tvYi.setText(app.getString(R.string.have_ju));
                                } else {
                                    holder.handleLayout.setVisibility(View.VISIBLE);
                                    holder.tvYi.setVisibility(View.GONE);
                                    holder.btnAgree.setId(position * 2);
                                    holder.btnRefuse.setId(position * 2 + 1);
                                    holder.btnAgree.setOnClickListener(examineListener);
                                    holder.btnRefuse.setOnClickListener(examineListener);
                                }

                                holder.tvRelation.setText(getResources().getString(R.string.guan_xi) + approval.relationName);
                                holder.tvPhone.setText(getResources().getString(R.string.lian_xi) + approval.phone);

                                // 添加解除节点操作
                                view.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        ExamineActivity.this.approval = auditors.get(position);

                                        if (ExamineActivity.this.approval.status == 0) {
                                            new AlertView(getString(R.string.tip), "解除" + ExamineActivity.this.approval.parentName + "监护" +
                                                    ExamineActivity.this.approval.studentName + "的权限吗？", getString(R.string.cancel), new String[]{getString(R.string.confirm)},
                                                    null, ExamineActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(Object o, int position) {
                                                    if (position == 0) {
                                                        LogUtils.e("执行解除监护权限");
                                                        // 解除监护关系
                                                        delReal();
                                                    }
                                                }
                                            }).show();
                                        }
                                        return true;
                                    }
                                });

                                return view;
                            }
                        };

                        lvExamine.setAdapter(examineAdapter);
                    } else {
                        lvExamine.setAdapter(examineAdapter);
                        examineAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void requestList() {
        status = 2;

        OkHttpUtils.get()
                .tag(TAG)
                .url(Constants.REQUEST_URL)
                .addParams("ParentID", String.valueOf(CommonUtils.getParent(app).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                af.dismissAllowingStateLoss();
                layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (response.contains("ReCode")) {
                    if (response.contains("300")) {
                        af.dismissAllowingStateLoss();
                        imgEmpty.setVisibility(View.VISIBLE);
                        layoutRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);

                        // 空数据Adapter
                        waiters.clear();
                        ArrayAdapter adapter = new ArrayAdapter<Student>(ExamineActivity.this, 0, waiters);
                        lvExamine.setAdapter(adapter);
                    } else {
                        CommonUtils.judgeCode(app, ExamineActivity.this, response);
                    }
                } else {
                    af.dismissAllowingStateLoss();
                    imgEmpty.setVisibility(View.GONE);
                    layoutRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);

                    try {
                        JSONObject object = new JSONObject(response);
                        String response2 = object.getString("StudentList");
                        if (response2 == null || response2.equals("null")) {
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_msg));
                        } else {
                            waiters.clear();

                            waiters.addAll(new Gson().fromJson(response2, new TypeToken<List<Student>>() {
                            }.getType()));
                        }
                        initRequestAdapter();

                    } catch (JSONException e) {
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.sys_err));
                    }
                }
            }
        });
    }

    void initRequestAdapter() {
        if (requestAdapter == null) {
            requestAdapter = new ArrayAdapter<Student>(this, 0, waiters) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view;
                    ViewHolder holder;
                    if (convertView == null) {
                        view = getLayoutInflater().inflate(R.layout.item_request_info, null);
                        holder = new ViewHolder();

                        holder.tvName = view.findViewById(R.id.tv_name);
                        holder.tvBracelet = view.findViewById(R.id.tv_bracelet);
                        holder.tvResult = view.findViewById(R.id.tv_result);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) view.getTag();
                    }
                    holder.tvName.setText(waiters.get(position).getTrueName());

                    holder.tvBracelet.setText(getResources().getString(R.string.jian_hu) + waiters.get(position).getRelationName());
                    if (waiters.get(position).getStatus() == 0) {
                        holder.tvResult.setText(getResources().getString(R.string.have_tong));

                        holder.tvResult.setTextColor(Color.parseColor("#008000"));
                    } else if (waiters.get(position).getStatus() == 1) {
                        holder.tvResult.setText(getResources().getString(R.string.dai_shen));

                        holder.tvResult.setTextColor(Color.parseColor("#ff8800"));
                    } else {
                        holder.tvResult.setText(getResources().getString(R.string.have_ju));
                        holder.tvResult.setTextColor(Color.parseColor("#E60112"));
                    }

                    // 添加解除监护权限操作
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Student student = waiters.get(position);

                            if (student.getStatus() == 0) {
                                delStuPos = position;

                                new AlertView(getString(R.string.tip), "确定解除监护" + student.getTrueName() + "的权限吗？", getString(R.string.cancel), new String[]{getString(R.string.confirm)},
                                        null, ExamineActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        if (position == 0) {
                                            LogUtils.e("执行解除权限");
                                            noMonitor();
                                        }
                                    }
                                }).show();
                            }
                            return true;
                        }
                    });

                    return view;
                }
            };

            lvExamine.setAdapter(requestAdapter);
        } else {
            lvExamine.setAdapter(requestAdapter);
            requestAdapter.notifyDataSetChanged();
        }
    }

    private class ExamineHolder {
        private LinearLayout handleLayout;
        private Button btnAgree;
        private Button btnRefuse;
        private TextView tvYi;
        private TextView tvName;
        private TextView tvRelation;
        private TextView tvPhone;
    }

    /**
     * 同意拒绝的点击事件
     * id == even，同意
     * id = odd 拒绝
     */
    private View.OnClickListener examineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewCache = v;
            switch (v.getId() % 2) {
                case 0:
                    LogUtils.e("同意");
                    mAlertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.agree), getResources().getString(R.string.cancel),
                            new String[]{getResources().getString(R.string.confirm)}, null, ExamineActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                af.show(getSupportFragmentManager(), "");

                                status = 1;
                                // 调用接口
                                handleApproval(0);
                            }
                        }
                    });
                    mAlertView.show();
                    break;
                case 1:
                    LogUtils.e("拒绝");
                    mAlertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.decline), getResources().getString(R.string.cancel),
                            new String[]{getResources().getString(R.string.confirm)}, null, ExamineActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                af.show(getSupportFragmentManager(), "");

                                status = 3;
                                // 调用接口
                                handleApproval(2);
                            }
                        }
                    });
                    mAlertView.show();
                    break;
            }

        }
    };

    // 审批申请
    public void handleApproval(int status) {
        final int pos = viewCache.getId() / 2;

        OkHttpUtils.post()
                .url(Constants.DOEXAMINE_URL)
                .addParams("ID", String.valueOf(auditors.get(pos).id))
                .addParams("Status", String.valueOf(status))
                .addParams("LType", CommonUtils.getLType())
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        af.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        if (response.contains("ReCode")) {
                            CommonUtils.judgeCode(app, ExamineActivity.this, response);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        if (mAlertView == null || !mAlertView.isShowing()) {
            CommonUtils.startActivity(this, name);

            super.onBackPressed();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    @Override
    public void onSuccess() {
        if (status == 0) {
            requestExamineList();
        } else if (status == 1) {
            handleApproval(0);
        } else if (status == 2) {
            requestList();
        } else if (status == 3) {
            handleApproval(2);
        } else if (status == 99) {
            delReal();
        } else if (status == 98) {
            noMonitor();
        }
    }

    @Override
    public void onReqSuccess() {
        af.dismissAllowingStateLoss();
        if (status == 1) {
            // 改变父控件的status
            auditors.get(viewCache.getId() / 2).status = 0;
            examineAdapter.notifyDataSetChanged();
        } else if (status == 3) {
            // 左移动
            delShenhe(viewCache.getId() / 2);
        }
    }

    /**
     * 从审批列表中删除
     *
     * @param pos
     */
    private void delShenhe(final int pos) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                auditors.remove(pos);

                examineAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ((ViewGroup) viewCache.getParent().getParent()).startAnimation(animation);
    }

    @Override
    public void onReqFailure() {
        af.dismissAllowingStateLoss();
        layoutRefresh.refreshFinish(PullToRefreshLayout.FAIL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
