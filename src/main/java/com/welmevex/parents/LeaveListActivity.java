/*
 * Shows the leave requests of the currently selected child, at index pos, in a pull-to-refresh
 * list. Each load is a GET to the vacation list endpoint that replaces leaveList. The adapter is
 * built once over that same list and told to redraw after each change. Tapping a row expands its
 * reason, and a long press on a status-0 row confirms and deletes it through deleteLeaveInfo, with
 * outcomes arriving through the BaseActivity callbacks. The right-hand button opens LeaveActivity
 * with request code 97, and a result of 101 triggers a reload.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.LeaveInfo;
import com.welmevex.vo.Student;
import com.welmevex.vo.ViewHolder;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_leave_list)
public class LeaveListActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.img_change)
    ImageView imgPic;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.refresh_view)
    PullToRefreshLayout refreshLayout;
    @ViewById(R.id.lv)
    PullableListView lv;
    @ViewById(R.id.img_empty)
    View emptyView;

    private AlertFragment alertFragment = AlertFragment_.builder().build();
    /**
     * Created lazily by setOrNotifyAdapter and backed by leaveList itself, so list changes appear
     * after notifyDataSetChanged.
     */
    private ArrayAdapter adapter;

    private List<LeaveInfo> leaveList = new ArrayList<>();
    /**
     * Row index saved at long press; deleteLeaveInfo and onReqSuccess both use it, so it must
     * still point at the same entry when the delete finishes.
     */
    private int leavePos;

    /**
     * Set to 1 when a delete is confirmed; onSuccess repeats the delete only while it is 1.
     */
    private int status;
    /**
     * Index of the one row whose reason is fully shown, or -1 when every row is collapsed.
     */
    private int curPos = -1;

    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.leave_list));
        imgPic.setVisibility(View.VISIBLE);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                requestData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // There is no paging, so load-more ends at once.
                refreshLayout.loadmoreFinishNoDelay(0);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the expanded row collapses it; tapping another row moves the expansion
                // there, so at most one row is open.
                if (curPos == i) {
                    curPos = -1;
                } else {
                    curPos = i;
                }
                adapter.notifyDataSetChanged();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                LeaveInfo leaveInfo = leaveList.get(i);
                // Only entries with status 0 can be deleted; long presses on other rows do nothing
                // visible.
                if (leaveInfo.getStatus() == 0) {
                    leavePos = i;

                    new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.del_list),
                            getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null, LeaveListActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                status = 1;

                                alertFragment.show(getSupportFragmentManager(), "");
                                deleteLeaveInfo();
                            }
                        }
                    }).show();
                }
                // Returning true consumes the long press, so the tap listener does not also toggle
                // the row.
                return true;
            }
        });

        getStuList();
        initChildrenInfo();
    }

    public void deleteLeaveInfo() {
        OkHttpUtils.post()
                .tag(TAG)
                .url(Constants.DELETE_VACATION_URL)
                .addParams("ID", String.valueOf(leaveList.get(leavePos).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        alertFragment.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);

                        CommonUtils.judgeCode(app, LeaveListActivity.this, response);
                    }
                });
    }

    @Click({R.id.img_left, R.id.tv_left})
    void back() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // CommonUtils.startActivity runs before the default back handling; the slide animation is
        // then applied to the closing transition.
        CommonUtils.startActivity(this, name);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Click(R.id.img_change)
    void change() {
        clickChild();
    }

    @Click(R.id.img_right)
    void leave() {
        alertFragment.dismissAllowingStateLoss();

        Student stu = students.get(pos);
        // A child whose class id is 0 cannot file leave, so only a toast is shown.
        if (stu.getClassID() == 0) {
            CommonUtils.showToast(app, app.getString(R.string.baby_no_bang));
        } else {
            // Request code 97 pairs with the check in onActivityResult.
            LeaveActivity_.intent(LeaveListActivity.this).extra("stuId", stu.getID()).startForResult(97);
        }
    }

    @Override
    protected void initChildrenInfo() {
        // With no students the screen has nothing to show, so it closes after the toast.
        if (students.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
            finish();
        } else {
            Glide.with(this).load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);

            alertFragment.show(getSupportFragmentManager(), "");

            // Clearing and redrawing first removes the previous child's rows before the new
            // request returns.
            leaveList.clear();
            setOrNotifyAdapter();

            requestData();
        }
    }

    /**
     * Hides the empty view, then requests the list for the child at index pos of the parent's
     * children read from the database.
     */
    public void requestData() {
        emptyView.setVisibility(View.GONE);
        OkHttpUtils.get()
                .tag(TAG)
                .url(Constants.VACATION_LIST_URL)
                .addParams("StudentId", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        alertFragment.dismissAllowingStateLoss();
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        CommonUtils.showNoNet(app);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);

                        // Substring checks: a body containing "ReCode" and "300" anywhere counts
                        // as an empty result and shows the empty view; other ReCode bodies go to
                        // judgeCode.
                        if (response.contains("ReCode")) {
                            if (response.contains("300")) {
                                alertFragment.dismissAllowingStateLoss();
                                try {
                                    // Exceptions from refreshFinish are ignored, so a refresh that
                                    // was never started does not stop the result handling.
                                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                                } catch (Exception ex) {

                                }
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                CommonUtils.judgeCode(app, LeaveListActivity.this, response);
                            }
                        } else {
                            alertFragment.dismissAllowingStateLoss();

                            emptyView.setVisibility(View.GONE);

                            leaveList.clear();
                            // Any other body is parsed as a JSON array of LeaveInfo and replaces
                            // the whole list.
                            List<LeaveInfo> tempList = new Gson().fromJson(response, new TypeToken<List<LeaveInfo>>() {
                            }.getType());
                            leaveList.addAll(tempList);

                            try {
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            } catch (Exception ex) {

                            }
                            setOrNotifyAdapter();
                        }
                    }
                });
    }

    public void setOrNotifyAdapter() {
        if (adapter == null) {
            // The layout id 0 is never inflated because getView inflates item_leave_info itself.
            adapter = new ArrayAdapter(app, 0, leaveList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_leave_info, null);
                    }

                    TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
                    TextView tvTime = ViewHolder.get(convertView, R.id.tv_time);
                    TextView tvReason = ViewHolder.get(convertView, R.id.tv_reason);
                    TextView tvCreateDate = ViewHolder.get(convertView, R.id.tv_create_date);
                    TextView tvStatus = ViewHolder.get(convertView, R.id.tv_status);

                    // The name comes from the database children at index pos, so every row shows
                    // the selected child.
                    String trueName = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getTrueName();
                    // Names longer than four characters are cut, e.g. a six-character name shows
                    // its first four plus "..".
                    if (trueName.length() <= 4) {
                        tvName.setText(trueName);
                    } else {
                        tvName.setText(trueName.substring(0, 4) + "..");
                    }

                    // In English the parts are joined with spaces; otherwise they are joined with
                    // nothing between them.
                    tvTime.setText(getResources().getString(R.string.leave_time) + (CommonUtils.isEng() ? " " : "") +
                            parseDate(leaveList.get(position).getBeginDate(), true) + (CommonUtils.isEng() ? " " : "") +
                            getResources().getString(R.string.zhi) + (CommonUtils.isEng() ? " " : "") +
                            parseDate(leaveList.get(position).getEndDate(), false));

                    // Reverses the Base64 encoding applied by LeaveActivity when the request was
                    // sent.
                    tvReason.setText(new String(Base64.decode(leaveList.get(position).getContent().getBytes(), Base64.DEFAULT)));
                    // Only the row at curPos wraps its reason; all others stay single-line.
                    if (position == curPos) {
                        tvReason.setSingleLine(false);
                    } else {
                        tvReason.setSingleLine(true);
                    }

                    tvCreateDate.setText(parseTime(leaveList.get(position).getCreateDate()));
                    if (leaveList.get(position).getStatus() == 0) {
                        tvStatus.setText(getResources().getString(R.string.wait));
                    } else {
                        tvStatus.setText(getResources().getString(R.string.yqr));
                    }

                    return convertView;
                }
            };
            lv.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the server string unchanged; isShowYear has no effect.
     */
    public String parseDate(String date, boolean isShowYear) {
        return date;
    }

    /**
     * Drops the last three characters, e.g. a 19-character string keeps 16. Input shorter than
     * three characters throws StringIndexOutOfBoundsException.
     */
    public String parseTime(String time) {
        return time.substring(0, time.length() - 3);
    }

    @Override
    public void onSuccess() {
        // Only a pending delete is repeated; status stays 0 for list loads, so they are not resent
        // here.
        if (status == 1) {
            deleteLeaveInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        alertFragment.show(getSupportFragmentManager(), "");

        requestData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when LeaveActivity finished with 101; cancelled or failed submissions leave
        // the list as it is.
        if (requestCode == 97 && resultCode == 101) {
            alertFragment.show(getSupportFragmentManager(), "");

            requestData();
        }
    }

    @Override
    public void onReqSuccess() {
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.del_suc));

        // Removes the row locally using the saved position instead of reloading the list.
        leaveList.remove(leavePos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
        // Also ends any pull-to-refresh that was waiting on the failed request.
        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends any running refresh before the activity is torn down.
        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);

        super.onDestroy();
    }
}
