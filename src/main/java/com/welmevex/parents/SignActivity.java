/*
 * Shows one child's clock-in records as a month calendar, plus a list of the records for one
 * chosen day. init resolves the child, fills mYear, mMonth and mDay, and builds date;
 * initChildrenInfo then sends two GET requests. requestData colors the calendar days and fills
 * haveTime, and requestSignInfo fills list, which MyAdapter draws. The left, right and today
 * buttons and calendar taps change the shared year, month and day fields, rebuild date through
 * genDate and send the requests again. The af dialog is shown before a request and dismissed in
 * its callbacks, and status records which request ran last so onSuccess can repeat it.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.calendar.DateUtils;
import com.welmevex.calendar.MonthDateView;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.SignInfo;
import com.welmevex.vo.Student;
import com.welmevex.vo.ViewHolder;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.config.AutoLayoutConifg;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_sign)
public class SignActivity extends BaseActivity {

    @App
    ParentsApp app;

    /**
     * Student id; 0 means none was passed, and init then takes the child from the app's stored
     * position.
     */
    @Extra
    int stuid;

    @ViewById(R.id.monthDateView)
    MonthDateView monthDateView;

    @ViewById(R.id.date_text)
    TextView tv_date;
    @ViewById(R.id.week_text)
    TextView tv_week;
    @ViewById(R.id.tv_today)
    TextView tv_today;

    @ViewById(R.id.lv)
    ListView lv;

    @ViewById(R.id.img_change)
    ImageView imgPic;

    @ViewById(R.id.tv_title)
    TextView tvTitle;

    @ViewById(R.id.iv_right)
    ImageView imgRight;

    private MyAdapter adapter;

    /**
     * 儿童信息Bean
     */
    private List<Student> students;

    /**
     * 记录当前请求的类型：0为当月打卡日期，1为当日打卡信息
     */
    private int status;

    /**
     * 当前的年、月、日
     */
    private int mDay, mMonth, mYear;

    /**
     * 请求的日期格式
     */
    private String date;

    /**
     * 打卡信息列表
     */
    private List<SignInfo> list;

    /**
     * 今天是本月的第几日
     */
    private int today;

    /**
     * 记录当前月有打卡的日期
     */
    List<String> haveTime = new ArrayList<>();

    /**
     * Holds the moment init ran; setToday reads its year and month from here, not from a fresh
     * clock.
     */
    private Calendar c;

    /**
     * Loading dialog shared by the requests; callers show it and the network callbacks dismiss it
     * with dismissAllowingStateLoss, which also works after the activity has saved its state.
     */
    private AlertFragment af = AlertFragment_.builder().build();

    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.sign));
        imgPic.setVisibility(View.VISIBLE);
        students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        // A nonzero stuid selects the index of the matching child; if no child matches, pos keeps
        // the value it had before.
        if (stuid != 0) {
            for (int i = 0; i < students.size(); i++) {
                if (stuid == students.get(i).getID()) {
                    pos = i;
                    break;
                }
            }
        } else {
            pos = app.getStuPos();
            stuid = students.get(pos).getID();
        }
        c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR); // 获取当前年份
        // Calendar.MONTH is zero-based, so one is added to keep mMonth in the 1 to 12 range that
        // genDate and the month navigation work in.
        mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
        mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前日期
        // today is the day of month at startup; the today button returns to it.
        today = mDay;

        genDate(mYear, mMonth, mDay);
        monthDateView.setTextView(tv_date, tv_week);
        monthDateView.setDateClick(new MonthDateView.DateClick() {
            @Override
            public void onClickOnDate(int day) {
                // A tapped day loads details only when its formatted date is in haveTime, which
                // requestData fills only for statuses 1 to 3; any other day clears the list and
                // shows a toast.
                mDay = day;
                genDate(mYear, mMonth, mDay);
                if (haveTime.contains(date)) {
                    af.show(getSupportFragmentManager(), "");
                    requestSignInfo();
                } else {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    CommonUtils.showToast(SignActivity.this.getApplicationContext(), getResources().getString(R.string.no_today_info));
                }
            }
        });
        imgRight.setVisibility(View.GONE);
        // list and adapter must exist before initChildrenInfo, because requestSignInfo clears list
        // and notifies adapter as soon as it is called.
        list = new ArrayList<>();
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
        initChildrenInfo();
    }

    @Click({R.id.iv_back, R.id.btn_back})
    void back() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition is called after super.onBackPressed so the slide animation
        // applies to this activity as it closes.
        CommonUtils.startActivity(this, name);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Click(R.id.tv_choose)
    void change() {
        clickChild();
    }

    @Click(R.id.tv_today)
    void setToday() {
        // Resets to the current day from c and moves the calendar back, then reloads both the
        // month marks and that day's records.
        mDay = today;
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        imgRight.setVisibility(View.GONE);
        monthDateView.setTodayToView();// 返回今天
        genDate(mYear, mMonth, mDay);// 生成日期
        requestData();
        requestSignInfo();
    }

    @Click(R.id.left)
    void left() {
        monthDateView.onLeftClick();
        // Going back from January wraps to December of the previous year. Otherwise, when mDay
        // equals the DateUtils day count for these arguments, mDay is replaced by the DateUtils
        // value for the new month.
        if (mMonth == 1) {
            mYear -= 1;
            mMonth = 12;
        } else {
            if (DateUtils.getMonthDays(mYear, mMonth - 1) == mDay) {
                mMonth -= 1;
                mDay = DateUtils.getMonthDays(mYear, mMonth - 1);
            } else
                mMonth -= 1;
        }
        // Date.getYear counts from 1900 and getMonth from zero, hence the corrections; the forward
        // arrow shows only while the viewed month is before the current one.
        Date today = new Date();
        if (mYear < today.getYear() + 1900) {
            imgRight.setVisibility(View.VISIBLE);
        } else if (mYear == today.getYear() + 1900 && mMonth < today.getMonth() + 1) {
            imgRight.setVisibility(View.VISIBLE);
        } else {
            imgRight.setVisibility(View.GONE);
        }
        genDate(mYear, mMonth, mDay);
        // The month marks are always requested and the old records cleared; day records are
        // fetched only when judgeDate returns false.
        af.show(getSupportFragmentManager(), "");
        requestData();
        list.clear();
        adapter.notifyDataSetChanged();
        if (!judgeDate(mYear, mMonth, mDay))
            requestSignInfo();
    }

    @Click(R.id.right)
    void right() {
        monthDateView.onRightClick();

        // December wraps to January of the next year; the month-end handling mirrors left.
        if (mMonth == 12) {
            mYear += 1;
            mMonth = 1;
        } else {
            if (DateUtils.getMonthDays(mYear, mMonth - 1) == mDay) {
                mMonth += 1;
                mDay = DateUtils.getMonthDays(mYear, mMonth - 1);
            } else
                mMonth += 1;
        }
        Date today = new Date();
        // The forward arrow is hidden only on the current month.
        if ((mYear == today.getYear() + 1900) && (mMonth == today.getMonth() + 1)) {
            imgRight.setVisibility(View.GONE);
        } else {
            imgRight.setVisibility(View.VISIBLE);
        }

        // For a month after the current one the calendar still moves, but the method returns
        // before date is rebuilt or anything is requested.
        if (mYear > today.getYear() + 1900 || (mYear == today.getYear() + 1900 && mMonth > today.getMonth() + 1))
            return;
        genDate(mYear, mMonth, mDay);
        af.show(getSupportFragmentManager(), "");
        requestData();
        list.clear();
        adapter.notifyDataSetChanged();
        if (!judgeDate(mYear, mMonth, mDay))
            requestSignInfo();

    }

    /**
     * 返回true表示无需请求当日打卡信息（周末或晚于本月）
     */
    boolean judgeDate(int year, int month, int day) {
        // In the current month with today as the 15th, day 20 sets mDay to 15, rebuilds date and
        // returns false, so the request is for today. Other days that pass the first test return
        // true on Saturday or Sunday. A later month in a year not earlier than the current one
        // returns true. Month is 1-based here, so month - 1 is passed to Calendar.set.
        Calendar calendar = Calendar.getInstance();
        if (year < calendar.get(Calendar.YEAR) || month <= calendar.get(Calendar.MONTH) + 1) {
            if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH) + 1 &&
                    day > calendar.get(Calendar.DAY_OF_MONTH)) {
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                genDate(year, month, mDay);
                return false;
            } else {
                Calendar c = Calendar.getInstance();
                c.set(year, month - 1, day);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                        || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * 初始化孩子的基本信息
     */
    @Override
    protected void initChildrenInfo() {
        // Takes stuid from pos so both requests target the selected child, loads the avatar with a
        // fallback drawable, then requests the month marks and the records for date.
        stuid = students.get(pos).getID();
        Glide.with(this)
                .load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);
        af.show(getSupportFragmentManager(), "");
        requestData();
        requestSignInfo();
    }

    /**
     * 请求当前月有打卡信息的时间
     */
    public void requestData() {
        // status 0 marks the month request as the last one sent; only date is sent, and the STime
        // values in the response are read as days of the viewed month.
        status = 0;
        LogUtils.e("请求日期：" + date);
        OkHttpUtils.get().tag(TAG).url(Constants.GET_SIGN_URL).addParams("StudentId", String.valueOf(stuid))
                .addParams("Day", date).addParams("Token", CommonUtils.getParent(app).getToken()).build()
                .connTimeOut(10000).execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                // haveTime is cleared on every callback, so after a failed load no day tap opens
                // details.
                haveTime.clear();
                af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                haveTime.clear();
                LogUtils.e(response);
                af.dismissAllowingStateLoss();
                // A body containing ReCode is a status reply, not a list. If it also contains 300,
                // every color list on the calendar is cleared and the view is redrawn; any other
                // status reply goes to CommonUtils.judgeCode.
                if (response.contains("ReCode")) {
                    if (response.contains("300")) {
                        monthDateView.setNormalList(null);
                        monthDateView.setLateList(null);
                        monthDateView.setEarlyList(null);
                        monthDateView.setLeaveList(null);
                        monthDateView.setAbsenceList(null);
                        monthDateView.invalidate();
                    } else {
                        CommonUtils.judgeCode(app, SignActivity.this, response);
                    }
                } else {
                    try {
                        List<SignInfo> signInfos = new Gson().fromJson(response, new TypeToken<List<SignInfo>>() {
                        }.getType());
                        List<Integer> normalList = new ArrayList<>();
                        List<Integer> lateList = new ArrayList<>();
                        List<Integer> earlyList = new ArrayList<>();
                        List<Integer> leaveList = new ArrayList<>();
                        List<Integer> absenceList = new ArrayList<>();
                        // IsLated picks the list for each record: 1 normal, 2 late, 3 early, 4
                        // leave, 5 absence; only 1 to 3 go into haveTime. The day is parsed from
                        // STime starting at index 8, so "Y-05-07" with a four-digit year gives 7.
                        // An empty array leaves the current marks untouched, and a parse error
                        // shows a system-error toast.
                        if (signInfos != null && signInfos.size() != 0) {
                            for (SignInfo info : signInfos) {
                                switch (info.getIsLated()) {
                                    case 1:
                                        haveTime.add(info.getSTime());
                                        normalList.add(Integer.parseInt(info.getSTime().substring(8)));
                                        break;
                                    case 2:
                                        haveTime.add(info.getSTime());
                                        lateList.add(Integer.parseInt(info.getSTime().substring(8)));
                                        break;
                                    case 3:
                                        haveTime.add(info.getSTime());
                                        earlyList.add(Integer.parseInt(info.getSTime().substring(8)));
                                        break;
                                    case 4:
                                        leaveList.add(Integer.parseInt(info.getSTime().substring(8)));
                                        break;
                                    case 5:
                                        absenceList.add(Integer.parseInt(info.getSTime().substring(8)));
                                        break;
                                }
                            }
                            monthDateView.setNormalList(normalList);
                            monthDateView.setLateList(lateList);
                            monthDateView.setEarlyList(earlyList);
                            monthDateView.setLeaveList(leaveList);
                            monthDateView.setAbsenceList(absenceList);
                            monthDateView.invalidate();
                        }
                    } catch (Exception e) {
                        CommonUtils.showToast(app, app.getString(R.string.sys_err));
                    }
                }
            }
        });
    }

    public void requestSignInfo() {
        // Clears the shown records before sending, so another day's records do not stay visible
        // while the reply is pending; status 1 makes onSuccess repeat this call.
        list.clear();
        adapter.notifyDataSetChanged();
        status = 1;
        OkHttpUtils.get().tag(TAG).url(Constants.GET_SIGN_INFO_URL).addParams("StudentId", String.valueOf(stuid)).
                addParams("TheDay", date).addParams("Token", CommonUtils.getParent(app).getToken()).build()
                .connTimeOut(10000).execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e("请求打卡信息：" + date + "-->" + response);
                // On a ReCode reply other than 300 the dialog is not dismissed here, and handling
                // is left to judgeCode. A list reply fills list; parse errors are swallowed and
                // leave the list empty.
                if (response.contains("ReCode")) {
                    if (response.contains("300")) {
                        af.dismissAllowingStateLoss();
                        CommonUtils.showToast(SignActivity.this.getApplicationContext(), getResources().getString(R.string.no_today_info));
                    } else {
                        CommonUtils.judgeCode(app, SignActivity.this, response);
                    }
                } else {
                    af.dismissAllowingStateLoss();
                    try {
                        List<SignInfo> signInfos = new Gson().fromJson(response, new TypeToken<List<SignInfo>>() {
                        }.getType());
                        if (signInfos == null || signInfos.size() == 0) {
                            CommonUtils.showToast(SignActivity.this.getApplicationContext(), getResources().getString(R.string.no_today_info));
                        } else {
                            list.addAll(signInfos);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void genDate(int year, int month, int day) {
        // Zero-pads month and day to two digits: year Y, month 3, day 7 gives "Y-03-07", and month
        // 11, day 25 gives "Y-11-25". date is the parameter for both requests and the key looked
        // up in haveTime.
        date = new StringBuilder().append(year).append("-")
                .append((month > 9 ? "" : "0") + month).append("-")
                .append((day > 9 ? "" : "0") + day).toString();
    }

    /**
     * Draws list directly: each row shows the selected child's name and one record's time. getItem
     * returns null, so the adapter always works by position.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sign_info, null);
            }
            TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
            TextView tvTime = ViewHolder.get(convertView, R.id.tv_time);
            View picView = ViewHolder.get(convertView, R.id.img);

            CommonUtils.autoLayout(convertView);

            // Names of 7 or more characters get 13 sp text instead of 18 sp.
            String name = students.get(pos).getTrueName();
            if (name.length() >= 7) {
                tvName.setTextSize(13);
            } else {
                tvName.setTextSize(18);
            }
            tvName.setText(name);
            // Characters 11 to 15 of STime are shown in green; for a "yyyy-MM-dd HH:mm…" value
            // that is the hour and minute.
            tvTime.setText(
                    Html.fromHtml("<font color=#2BB807>" + list.get(position)
                            .getSTime().substring(11, 16) + "</font>" + getResources().getString(R.string.have_daka)));
            // The listener reads list when tapped, so position must still be in range then; a
            // record without picSrc shows a toast instead of the popup.
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(list.get(position).picSrc)) {
                        CommonUtils.showToast(app, getResources().getString(R.string.no_sign_pic));
                    } else {
                        popWindow(list.get(position).picSrc);
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void onSuccess() {
        if (status == 0) {
            requestData();
        } else requestSignInfo();
    }

    @Override
    public void onReqFailure() {
        af.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getString(R.string.no_msg));
    }

    /**
     * Scales design-space pixels to the screen. With designHeight 1920 and screenHeight 1280,
     * height 1200 becomes 800 and the offset 220 becomes 146 after truncation; with designWidth
     * 1080 and screenWidth 720, width 984 becomes 656. A background drawable together with
     * setOutsideTouchable lets a touch outside close the popup.
     */
    void popWindow(String src) {
        final ImageView imgView = new ImageView(app);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.sign_bg));
        final PopupWindow pw = new PopupWindow(imgView);
        pw.setFocusable(true);

        int screenHeight = AutoLayoutConifg.getInstance().getScreenHeight();
        int designHeight = AutoLayoutConifg.getInstance().getDesignHeight();
        int height = (int) (1200f / designHeight * screenHeight);

        int screenWidth = AutoLayoutConifg.getInstance().getScreenWidth();
        int width = (int) (984f / AutoLayoutConifg.getInstance().getDesignWidth() * screenWidth);

        pw.setWidth(width);
        pw.setHeight(height);
        pw.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.sign_bg));
        pw.setOutsideTouchable(true);

        pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,
                0, (int) (220f / designHeight * screenHeight));
        // skipMemoryCache keeps each photo out of Glide's memory cache; a failed load shows
        // default_error.
        Glide.with(this).load(src).error(R.drawable.default_error).skipMemoryCache(true).into(imgView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the whole setup again on a new intent, which rebuilds the adapter and sends both
        // requests again.
        init();
    }
}
