/*
 * Shows a school's weekly menus for last, current and next week in a three-page ViewPager for the
 * selected child. On start, initChildrenInfo loads the child's picture and calls downloadCook when
 * the school differs from the one already loaded. parseData splits the reply into lastDish,
 * currentDish and nextDish, initDummy pads each week with empty Dish entries for missing dates,
 * and initViews builds the adapter over those same lists. A loading dialog covers the request and
 * is dismissed on a network error, on a parsed reply or in onReqFailure. Swiping and tapping the
 * three week titles both keep the highlighted title in step with the page.
 */
package com.welmevex.parents;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.adapter.DishPageAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.fragments.DishFragment;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Dish;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_dish)
public class DishActivity extends BaseActivity{
    @ViewById(R.id.current_week)
    TextView tvCurrent;
    @ViewById(R.id.next_week)
    TextView tvNext;
    @ViewById(R.id.last_week)
    TextView tvLast;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.pager)
    ViewPager viewPager;
    @ViewById(R.id.img_change)
    ImageView imgPic;
    @App
    ParentsApp app;

    /**
     * The three week lists are the same objects handed to DishPageAdapter in initViews;
     * clearHistory empties them before each download, and parseData plus the padding steps refill
     * them in place.
     */
    ArrayList<Dish> lastDish = new ArrayList<Dish>();
    ArrayList<Dish> currentDish = new ArrayList<Dish>();
    ArrayList<Dish> nextDish = new ArrayList<Dish>();

    /**
     * Loading dialog shown by downloadCook; it is dismissed with dismissAllowingStateLoss so a
     * callback arriving after the activity state is saved does not throw.
     */
    private AlertFragment af = AlertFragment_.builder().build();
    DishPageAdapter adapter;
    public int currentPage;
    /**
     * School id of the menu currently loaded; 0 means nothing has been loaded yet, so the first
     * initChildrenInfo call always downloads.
     */
    public int currentSchid;


    @AfterViews
    protected void init() {
        tvTitle.setText(getResources().getString(R.string.dish));
        imgPic.setVisibility(View.VISIBLE);
        delChildren();
        initChildrenInfo();
    }

    private void initViews() {
        // The adapter is built from the lists only after initDummy has padded them, together with
        // the selected child's school id.
        adapter =  new DishPageAdapter(getSupportFragmentManager(),lastDish,currentDish,nextDish,students.get(pos).getSchoolID());
        viewPager.setAdapter(adapter);
        // A limit of 3 covers both neighbours of any page among three pages, so all week fragments
        // stay alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is last week, 1 current and 2 next, matching the list order given to
                // the adapter; the selected title gets the highlight colour and the other two turn
                // black, the same colouring clickTitle applies.
                switch (position) {
                    case 0:
                        tvLast.setTextColor(Color.parseColor("#ed8f5c"));
                        tvCurrent.setTextColor(Color.BLACK);
                        tvNext.setTextColor(Color.BLACK);
                        break;

                    case 1:
                        tvCurrent.setTextColor(Color.parseColor("#ed8f5c"));
                        tvLast.setTextColor(Color.BLACK);
                        tvNext.setTextColor(Color.BLACK);
                        break;

                    case 2:
                        tvNext.setTextColor(Color.parseColor("#ed8f5c"));
                        tvCurrent.setTextColor(Color.BLACK);
                        tvLast.setTextColor(Color.BLACK);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the current week, which is the middle page.
        viewPager.setCurrentItem(1);
        currentPage = 2;
    }

    @Click({R.id.iv_back,R.id.back_arrow})
    void back() {
        finish();
    }

    @Click(R.id.iv_right)
    void change() {
        clickChild();
    }

    @Override
    protected void initChildrenInfo() {
        // With no bound child there is nothing to show, so the activity closes after a toast.
        if (students.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
            finish();
        } else {
            // Glide shows the default drawable when the picture fails to load.
            Glide.with(this).load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);
            // The menu is downloaded on first load (currentSchid 0) or when the selected child
            // attends a different school; switching to a sibling at the same school, say both with
            // school id 12, keeps the menu already shown.
            if (currentSchid == 0) {
                currentSchid = students.get(pos).getSchoolID();
                downloadCook();
            } else if (currentSchid != students.get(pos).getSchoolID()) {
                currentSchid = students.get(pos).getSchoolID();
                downloadCook();
            }
        }
    }

    public void downloadCook() {
        af.show(getSupportFragmentManager(), "");
        // Clearing first means parseData appends to empty lists rather than adding a second copy
        // of each week.
        clearHistory();
        OkHttpUtils
                .get()
                .tag(TAG)
                .url(Constants.COOK_BOOK_URL)
                .addParams("SchoolId", String.valueOf(students.get(pos).getSchoolID()))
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
                        // A body containing ReCode is treated as a status reply rather than the
                        // menu array and handed to judgeCode; the dialog is not dismissed on this
                        // path, and onReqFailure dismisses it.
                        if (response.contains("ReCode")) {
                            CommonUtils.judgeCode(app, DishActivity.this, response);
                        } else {
                            af.dismissAllowingStateLoss();
                            parseData(response);
                        }
                    }


                });
    }

    /**
     * Resets state before a new download: the day map every time, and the three lists with their
     * pages only once an adapter exists, that is after a first successful parse.
     */
    private void clearHistory() {
        dummyDish.clear();
        if (adapter != null) {
            // Pages are fetched by index in the adapter's order, 0 last, 1 current, 2 next, and
            // each is cleared together with the list it shows.
            DishFragment lastFragment = (DishFragment) adapter.getItem(0);
            lastDish.clear();
            lastFragment.clear();

            DishFragment currentFragment = (DishFragment) adapter.getItem(1);
            currentDish.clear();
            currentFragment.clear();

            DishFragment nextFragment = (DishFragment) adapter.getItem(2);
            nextDish.clear();
            nextFragment.clear();
        }
    }

    /**
     * Every parsed day from all three weeks, keyed by its Day string; the padding steps look dates
     * up here to decide which still need a placeholder.
     */
    private Map<String,Dish> dummyDish = new HashMap<>();
    /**
     * 解析食谱，分为上周，本周，下周
     */
    private void parseData(String data) {
        try {
            // The reply must be an array whose first three objects are last, current and next
            // week, each holding a List of day objects; fewer than three objects or a missing key
            // throws JSONException, ends in the server-error toast and skips building the pager.
            JSONArray array = new JSONArray(data);
            JSONObject object = array.getJSONObject(0);
            // 解析上周数据
            JSONArray daysArray = object.getJSONArray("List");
            int daysLen = daysArray.length();
            for (int i = 0; i < daysLen; i++) {
                JSONObject dayObj = daysArray.getJSONObject(i);
                // getString and getInt throw when a key is absent, so one incomplete day aborts
                // the whole parse.
                Dish dish = new Dish(dayObj.getString("Day"),dayObj.getString("Week"),dayObj.getString("Breakfast"),
                        dayObj.getString("AddBreakfast"),dayObj.getString("Lunch"),dayObj.getString("AddLunch"),
                        dayObj.getString("Dinner"),dayObj.getString("Remarks"), dayObj.getInt("CreatedBy"),
                        dayObj.getInt("SchoolId"));
                lastDish.add(dish);
                // A later week with the same Day string replaces the earlier entry in the map,
                // while each list keeps its own entry.
                dummyDish.put(dish.Day, dish);
            }

            // 解析本周数据
            JSONObject object1 = array.getJSONObject(1);
            JSONArray daysArray1 = object1.getJSONArray("List");
            int daysLen1 = daysArray1.length();
            for (int i = 0; i < daysLen1; i++) {
                JSONObject dayObj = daysArray1.getJSONObject(i);
                Dish dish = new Dish(dayObj.getString("Day"),dayObj.getString("Week"),dayObj.getString("Breakfast"),
                        dayObj.getString("AddBreakfast"),dayObj.getString("Lunch"),dayObj.getString("AddLunch"),
                        dayObj.getString("Dinner"),dayObj.getString("Remarks"), dayObj.getInt("CreatedBy"),
                        dayObj.getInt("SchoolId"));
                currentDish.add(dish);
                dummyDish.put(dish.Day, dish);
            }

            // 解析下周数据
            JSONObject object2 = array.getJSONObject(2);
            JSONArray daysArray2 = object2.getJSONArray("List");
            int daysLen2 = daysArray2.length();
            for (int i = 0; i < daysLen2; i++) {
                JSONObject dayObj = daysArray2.getJSONObject(i);
                Dish dish = new Dish(dayObj.getString("Day"),dayObj.getString("Week"),dayObj.getString("Breakfast"),
                        dayObj.getString("AddBreakfast"),dayObj.getString("Lunch"),dayObj.getString("AddLunch"),
                        dayObj.getString("Dinner"),dayObj.getString("Remarks"), dayObj.getInt("CreatedBy"),
                        dayObj.getInt("SchoolId"));
                nextDish.add(dish);
                dummyDish.put(dish.Day, dish);
            }

            initDummy();
        } catch (JSONException e) {
            CommonUtils.showToast(app, getResources().getString(R.string.server_error));
        }
    }

    /**
     * Padding has to finish before initViews, because the adapter is built over these same lists.
     */
    void initDummy() {
        // 处理当前周的数据
        dummyCurrent();

        // 处理上/下个周的数据
        dummyNext(true);
        dummyNext(false);

        initViews();
    }

    void dummyCurrent() {
        // Only a week with fewer than seven entries is padded; a week with seven or more is left
        // as parsed.
        if (currentDish.size() < 7) {
            String week = "",day;
            int len = 7;
            for (int i = 0 ; i < len ; i++) {
                // Index 0 is this week's Monday; later indices ask getNextDay for a date based on
                // that Monday with i - 1, so Tuesday (i = 1) passes 0 and Sunday (i = 6) passes 5.
                if (i == 0) {
                    day = CommonUtils.getCurrentMonday();
                    week = app.getString(R.string.monday);
                } else {
                    day = CommonUtils.getNextDay(CommonUtils.getCurrentMonday(),i - 1);
                    switch (i) {
                        case 1:
                            week = app.getString(R.string.tuesday);
                            break;
                        case 2:
                            week = app.getString(R.string.wednesday);
                            break;
                        case 3:
                            week = app.getString(R.string.thursday);
                            break;
                        case 4:
                            week = app.getString(R.string.friday);
                            break;
                        case 5:
                            week = app.getString(R.string.saturday);
                            break;
                        case 6:
                            week = app.getString(R.string.sunday);
                            break;
                    }
                }

                // A placeholder is added only when no parsed day in any of the three weeks has
                // this exact date string, so the date format from CommonUtils has to match the
                // server's Day field or a real entry and a placeholder for one date would sit side
                // by side.
                Dish dish = dummyDish.get(day);
                if (dish == null) {
                    dish = new Dish();
                    dish.setWeek(week);
                    dish.setDay(day);
                    currentDish.add(dish);
                }
            }
            // Sorting puts the placeholders, which were appended at the end, back into order using
            // the ordering Dish itself defines.
            Collections.sort(currentDish);
        }
    }

    /**
     * isNext true pads next week (getNextMonday with 1) into nextDish, false pads last week
     * (getNextMonday with -1) into lastDish; otherwise the steps match dummyCurrent.
     */
    void dummyNext(boolean isNext) {
        if ((isNext && nextDish.size() < 7) || (!isNext && lastDish.size() < 7)) {
            String week = "",day;
            int len = 7;
            for (int i = 0; i < len ; i++) {
                if (i == 0) {
                    day = CommonUtils.getNextMonday(isNext ? 1:-1);
                    week = app.getString(R.string.monday);
                } else {
                    day = CommonUtils.getNextDay(CommonUtils.getNextMonday(isNext ? 1:-1),i - 1);
                    switch (i) {
                        case 1:
                            week = app.getString(R.string.tuesday);
                            break;
                        case 2:
                            week = app.getString(R.string.wednesday);
                            break;
                        case 3:
                            week = app.getString(R.string.thursday);
                            break;
                        case 4:
                            week = app.getString(R.string.friday);
                            break;
                        case 5:
                            week = app.getString(R.string.saturday);
                            break;
                        case 6:
                            week = app.getString(R.string.sunday);
                            break;
                    }
                }

                Dish dish = dummyDish.get(day);
                if (dish == null) {
                    dish = new Dish();
                    dish.setWeek(week);
                    dish.setDay(day);
                    if (isNext) {
                        nextDish.add(dish);
                    } else {
                        lastDish.add(dish);
                    }
                }
            }
            if (isNext) {
                Collections.sort(nextDish);
            } else {
                Collections.sort(lastDish);
            }
        }
    }

    @Override
    public void onSuccess() {
        // Re-runs the whole download, including clearHistory, for the selected child's school.
        downloadCook();
    }

    @Override
    public void onReqFailure() {
        af.dismissAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory image cache, which holds the avatar loaded here, before the
        // activity is torn down.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Click({R.id.last_week,R.id.current_week,R.id.next_week})
    void clickTitle(View view) {
        // Each title both recolours the titles and switches the page; when the page actually
        // changes, onPageSelected applies the same colours again.
        switch (view.getId()) {
            case R.id.last_week:
                tvLast.setTextColor(Color.parseColor("#ed8f5c"));
                tvCurrent.setTextColor(Color.BLACK);
                tvNext.setTextColor(Color.BLACK);
                viewPager.setCurrentItem(0);
                break;
            case R.id.current_week:
                tvCurrent.setTextColor(Color.parseColor("#ed8f5c"));
                tvLast.setTextColor(Color.BLACK);
                tvNext.setTextColor(Color.BLACK);
                viewPager.setCurrentItem(1);
                break;
            case R.id.next_week:
                tvNext.setTextColor(Color.parseColor("#ed8f5c"));
                tvCurrent.setTextColor(Color.BLACK);
                tvLast.setTextColor(Color.BLACK);
                viewPager.setCurrentItem(2);
                break;
        }
    }
}
