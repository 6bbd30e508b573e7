/*
 * Lets a parent file a leave request for one child by picking a start and end date and typing a
 * reason, then posting it to the vacation endpoint. init finds the child named by the "stuId"
 * extra, using the student list from BaseActivity, and records its class id. The quick-pick
 * buttons and the two date pickers update startDate and endDate, and updateDate copies them into
 * the labels. Submitting validates, confirms, then calls requestData, whose result arrives through
 * the BaseActivity callbacks below. On success the activity returns result 101.
 */
package com.welmevex.parents;

import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.TimePopupWindow;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_leave)
public class LeaveActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.img_change)
    ImageView imgPic;
    @ViewById(R.id.layout_zh)
    RelativeLayout layoutZh;
    @ViewById(R.id.layout_en)
    RelativeLayout layoutEn;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.tv_name)
    TextView tvName;

    @ViewById(R.id.tv_start_time)
    TextView tvStartTime;
    @ViewById(R.id.tv_end_time)
    TextView tvEndTime;
    @ViewById(R.id.et_content)
    EditText etContent;

    /**
     * Current time cut down to whole minutes; the quick-pick buttons count days from it, and the
     * start picker rejects anything earlier.
     */
    private Date todayDate;
    /**
     * startDate and endDate start out as one shared Date object, so changing startDate's time also
     * changes endDate until a picker assigns one of them a new object.
     */
    private Date startDate;
    private Date endDate;

    private TimePopupWindow startDateDialog;
    private TimePopupWindow endDateDialog;

    /**
     * Shown while the submit request runs and dismissed in each outcome callback.
     */
    private AlertFragment alertFragment = AlertFragment_.builder().build();

    int stuId;
    int classId;

    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.leave_title));
        if (CommonUtils.isEng()) {
            layoutEn.setVisibility(View.VISIBLE);
            layoutZh.setVisibility(View.GONE);
        } else {
            layoutZh.setVisibility(View.VISIBLE);
            layoutEn.setVisibility(View.GONE);
        }

        todayDate = new Date();
        // Integer division drops seconds and milliseconds, e.g. 125,432 ms becomes 2 × 60000 =
        // 120,000 ms.
        todayDate.setTime(todayDate.getTime() / 60000 * 60000);

        // Both fields point at the same new Date, so the next line sets start and end together to
        // today.
        endDate = startDate = new Date();
        startDate.setTime(todayDate.getTime());

        // The labels must be filled before the child lookup, which only touches the name label.
        updateDate();
        getStuList();
        // A missing extra yields 0; if no student matches, classId stays 0 and the name label is
        // left unchanged.
        stuId = getIntent().getIntExtra("stuId", 0);
        for (Student stu : students) {
            if (stu.getID() == stuId) {
                classId = stu.getClassID();
                tvName.setText(app.getResources().getString(R.string.current_child) + stu.getTrueName());
                break;
            }
        }
    }

    @Click({R.id.img_left, R.id.tv_left})
    void back() {
        finish();
    }

    @Click(R.id.img_change)
    void change() {
        clickChild();
    }

    @Click({R.id.layout_today, R.id.img_today})
    void today() {
        // Resets the shared object and makes endDate point at it again, so a one-day leave is
        // selected.
        startDate.setTime(todayDate.getTime());
        endDate = startDate;
        updateDate();
    }

    @Click({R.id.layout_tomorrow, R.id.img_tomorrow})
    void tomorrow() {
        startDate.setTime(todayDate.getTime());
        // Date.setDate is lenient, so adding 1 to the last day of a month rolls over to the first
        // of the next month.
        startDate.setDate(todayDate.getDate() + 1);
        endDate = startDate;
        updateDate();
    }

    @Click({R.id.layout_after_day, R.id.img_after_day})
    void afterDay() {
        startDate.setTime(todayDate.getTime());
        // Same as tomorrow but two days ahead, with the same month rollover.
        startDate.setDate(todayDate.getDate() + 2);
        endDate = startDate;
        updateDate();
    }

    /**
     * Checks the range and the reason before asking for confirmation; nothing is sent if either
     * check fails.
     */
    @Click(R.id.btn)
    void requestLeave() {
        if (startDate.getTime() > endDate.getTime()) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.end_big));
            return;
        }

        if (TextUtils.isEmpty(etContent.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.l_content));
            return;
        }

        new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.leave_confirm),
                getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Position 0 is the first entry of the button array, here the confirm button;
                // cancel does not send anything.
                if (position == 0) {
                    alertFragment.show(getSupportFragmentManager(), "");

                    requestData();
                }
            }
        }).show();
    }

    /**
     * Sends the request fields as a form POST, with the reason Base64-encoded from the
     * platform-default bytes and both dates formatted by parseDate. onSuccess calls this again to
     * resend the same data.
     */
    public void requestData() {
        OkHttpUtils.post()
                .tag(TAG)
                .url(Constants.VACATION_URL)
                .addParams("ClassID", String.valueOf(classId))
                .addParams("StudentID", String.valueOf(stuId))
                .addParams("ParentID", String.valueOf(CommonUtils.getParent(app).getID()))
                .addParams("Content", Base64.encodeToString(etContent.getText().toString().getBytes(), Base64.DEFAULT))
                .addParams("TelePhone", CommonUtils.getParent(app).getTelePhone())
                .addParams("BeginDate", parseDate(startDate, false))
                .addParams("EndDate", parseDate(endDate, false))
                .addParams("LType", CommonUtils.getLType())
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
                        // This is a substring test, so "406" anywhere in the body shows the chongf
                        // message instead of passing the body to judgeCode.
                        if (!response.contains("406")) {
                            CommonUtils.judgeCode(app, LeaveActivity.this, response);
                        } else {
                            alertFragment.dismissAllowingStateLoss();
                            CommonUtils.showToast(app, getString(R.string.chongf));
                        }
                    }
                });
    }

    @Click(R.id.layout_start_time)
    public void showStartDialog(View view) {
        // The picker is built once and reused, so its year range and listener are fixed from the
        // first open.
        if (startDateDialog == null) {
            startDateDialog = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
            startDateDialog.setTime(new Date());
            Calendar c = Calendar.getInstance();    //获取年月日时分秒
            int year = c.get(Calendar.YEAR);   //获取年
            // Limits the picker to the current year and the next.
            startDateDialog.setRange(year, year + 1);
            startDateDialog.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date) {
                    // The pick is compared with the minute-truncated todayDate, so today itself is
                    // accepted. The chosen Date becomes startDate's own object, no longer shared
                    // with endDate.
                    if (date.getTime() >= todayDate.getTime()) {
                        startDate = date;
                        tvStartTime.setText(parseDate(startDate, true));
                    } else {
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.err_date));
                    }
                }
            });
        }
        // Reopens with startDate passed in, so the last chosen start is what gets shown.
        startDateDialog.showAtLocation(tvStartTime, Gravity.BOTTOM, 0, 0, startDate);
    }

    @Click(R.id.layout_end_time)
    public void showEndDialog(View view) {
        if (endDateDialog == null) {
            endDateDialog = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
            endDateDialog.setTime(new Date());
            endDateDialog.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date) {
                    // The end picker has no year range; it only rejects an end earlier than the
                    // current start. A start moved past the end is caught later in requestLeave.
                    if (startDate.getTime() > date.getTime()) {
                        CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.end_big));
                    } else {
                        endDate = date;
                        tvEndTime.setText(parseDate(endDate, true));
                    }
                }
            });
        }
        endDateDialog.showAtLocation(tvEndTime, Gravity.BOTTOM, 0, 0, endDate);
    }

    public String parseDate(Date date, boolean isSlash) {
        // Date stores the year as an offset from 1900 and the month from 0, so a getMonth of 2
        // becomes month 3. Both branches give unpadded year-month-day.
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int day = date.getDate();
        if (isSlash) {
            return year + "-" + month + "-" + day;
        } else {
            return year + "-" + month + "-" + day;
        }
    }

    /**
     * 显示开始和结束日期
     */
    private void updateDate() {
        tvStartTime.setText(parseDate(startDate, true));
        tvEndTime.setText(parseDate(endDate, true));
    }

    /**
     * Resends the same leave request built from the current fields.
     */
    @Override
    public void onSuccess() {
        requestData();
    }

    @Override
    public void onReqSuccess() {
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.send_suc));

        // LeaveListActivity reloads its list when it gets this code back for its request code 97.
        setResult(101);

        finish();
    }

    @Override
    public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.send_fail));
    }
}
