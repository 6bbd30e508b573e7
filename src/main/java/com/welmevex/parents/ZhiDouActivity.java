/*
 * Shows a parent two tabs, a ZhiDou total with its records and a per-child red-flower total with
 * its records, in a two-page ViewPager whose pages stay in step with the header tabs. Creating the
 * first page fetches the ZhiDou data. The flower data for all children is fetched once, on the
 * first switch to the flower tab. parseJson feeds both responses into the two list adapters, and
 * the flower data also into maps keyed by child ID, so changing the selected child only reads
 * cached data. Every count reaches the header through runInt, and a shared loading dialog covers
 * each request.
 */
package com.welmevex.parents;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.welmevex.vo.ViewHolder;
import com.welmevex.vo.ZhiDouInfo;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * The annotation framework injects the views and the app before init runs; pos, which picks the
 * selected child, is inherited.
 */
@EActivity(R.layout.activity_zhi_dou)
public class ZhiDouActivity extends BaseActivity {
    @App
    ParentsApp app;
    @ViewById(R.id.rl_zhi_dou)
    RelativeLayout rlZhiDou;
    @ViewById(R.id.rl_red_flower)
    RelativeLayout rlRedFlower;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.vp)
    ViewPager viewPager;
    @ViewById(R.id.tv_num)
    TextView tvNum;
    @ViewById(R.id.iv_drop_down)
    ImageView ivDropDown;
    @ViewById(R.id.img_change)
    ImageView imgPic;
    @ViewById(R.id.tv_name)
    TextView tvName;
    private Parent parent;
    private List<Student> students;
    /**
     * Read when a response arrives, so a count is animated only if its tab is showing; onSuccess
     * also uses it to pick the endpoint.
     */
    private int state;//0表示智豆，1表示红花
    /**
     * Set on the first visit to the flower tab, so the flower request and its dialog happen only
     * once per activity.
     */
    private boolean hasRedFlower;
    private PopupWindow ruleWindow;
    private MyAdapter zhidouAdapter;
    private MyAdapter honghuaAdapter;
    /**
     * One loading dialog for every request: it is dismissed on a network error or a parsed
     * response, and left showing when the response contains ReCode.
     */
    private AlertFragment af = AlertFragment_.builder().build();
    private int zhidouNum, honghuaNum;
    /**
     * Both maps are keyed by student ID and filled only from the flower response; an ID absent
     * from that response has no entry in either.
     */
    private HashMap<Integer, Integer> flowerMap = new HashMap<>();
    private HashMap<Integer, List<ZhiDouInfo>> honghuaMap = new HashMap<>();
    /**
     * Kept so runInt can cancel a count that is still running.
     */
    private ValueAnimator valueAnimator;

    @AfterViews
    void init() {
        tvTitle.setText(getString(R.string.zd));
        parent = CommonUtils.getParent(app);
        students = parent.getChildren(DbUtils.getDb(app));
        // The adapter must be set before zhidouClick moves the pager to page 0; creating page 0
        // then starts the ZhiDou request.
        setAdapter();
        zhidouClick();
    }

    @Override
    protected void initChildrenInfo() {
        Glide.with(this).load(students.get(pos).getPicSrc())
                .error(R.drawable.tou).dontAnimate().into(imgPic);
        tvName.setText(students.get(pos).getTrueName() + getString(R.string.flower));

        // The count is read only when the map has an entry for this child.
        if (flowerMap.get(students.get(pos).getID()) != null) {
            honghuaNum = flowerMap.get(students.get(pos).getID());
        }

        runInt(honghuaNum);
        // A missing map entry gives a null list, which the adapter shows as empty.
        honghuaAdapter.reloadData(honghuaMap.get(students.get(pos).getID()));
    }

    @Click({R.id.img_back, R.id.tv_back})
    void back() {
        finish();
    }

    @Click(R.id.rl_change)
    void change() {
        clickChild();
    }

    @Click(R.id.rl_zhi_dou)
    void zhidouClick() {
        rlZhiDou.setSelected(true);
        rlRedFlower.setSelected(false);
        imgPic.setVisibility(View.GONE);
        state = 0;
        // On another page this fires onPageSelected, which calls zhidouClick again; the nested
        // call stops there because page 0 is then current.
        viewPager.setCurrentItem(state);
        tvName.setText(getString(R.string.zd));
        // zhidouNum is 0 until the ZhiDou response arrives; parseJson animates it again then.
        runInt(zhidouNum);
    }

    @Click(R.id.rl_red_flower)
    void redFlowerClick() {
        // The rule popup opens only from the ZhiDou page, so it is closed when leaving that page.
        dismissRule();
        rlZhiDou.setSelected(false);
        rlRedFlower.setSelected(true);
        imgPic.setVisibility(View.VISIBLE);
        state = 1;
        viewPager.setCurrentItem(state);
        tvName.setText(students.get(pos).getTrueName() + getString(R.string.flower));
        runInt(honghuaNum);
        // Only the first visit loads the avatar, shows the dialog and requests flowers for every
        // child; later visits show the cached honghuaNum.
        if (!hasRedFlower) {
            Glide.with(this).load(students.get(pos).getPicSrc())
                    .error(R.drawable.tou).dontAnimate().into(imgPic);
            hasRedFlower = true;
            af.show(getSupportFragmentManager(), "");
            requestDate(state);
        }
    }

    @Click(R.id.rl_rule)
    void ruleClick() {
        // On the ZhiDou page the rule button toggles the popup; on the flower page it switches
        // back to ZhiDou instead.
        if (viewPager.getCurrentItem() == 0) {
            showRule();
        } else {
            zhidouClick();
        }
    }

    private void showRule() {
        // Created on first use, with its width taken from the ZhiDou tab header as measured at
        // that moment.
        if (ruleWindow == null) {
            View view = getLayoutInflater().inflate(R.layout.rule_zhi_dou, null);
            ruleWindow = new PopupWindow(getApplicationContext());
            ruleWindow.setContentView(view);
            ruleWindow.setWidth(rlZhiDou.getWidth());
            ruleWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!ruleWindow.isShowing()) {
            // The arrow turns 180 degrees about its center over 500 ms, and fillAfter holds it
            // turned while the popup is open.
            RotateAnimation ra = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(500);
            ra.setFillAfter(true);
            ivDropDown.startAnimation(ra);
            ruleWindow.showAsDropDown(rlZhiDou);
        } else {
            dismissRule();
        }
    }

    private void dismissRule() {
        // Runs only while the popup is showing, so the arrow turns back once for each opening.
        if (ruleWindow != null && ruleWindow.isShowing()) {
            RotateAnimation ra = new RotateAnimation(180, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(500);
            ra.setFillAfter(true);
            ivDropDown.startAnimation(ra);
            ruleWindow.dismiss();
        }
    }

    private void setAdapter() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Page 0 is ZhiDou and page 1 is red flowers, matching the values of state.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ListView lv = new ListView(getApplicationContext());
                lv.setDivider(new ColorDrawable(Color.parseColor("#ECECEC")));
                lv.setDividerHeight(CommonUtils.dp2Px(app, 1));
                // Each page gets its own ListView and an adapter that starts empty; only creating
                // page 0 shows the dialog and sends a request.
                if (position == 0) {
                    zhidouAdapter = new MyAdapter(null);
                    lv.setAdapter(zhidouAdapter);
                    af.show(getSupportFragmentManager(), "");
                    requestDate(state);
                } else {
                    honghuaAdapter = new MyAdapter(null);
                    lv.setAdapter(honghuaAdapter);
                }
                container.addView(lv);
                return lv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.e("position:" + position);
                // Swiping runs the same code as tapping a tab header, which keeps the header
                // selection, name and count matched to the page.
                if (position == 0) {
                    zhidouClick();
                } else {
                    redFlowerClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void requestDate(int position) {
        // The callbacks capture position, so parseJson takes this request's branch even if state
        // changes before the response.
        if (position == 0) {
            OkHttpUtils.get()
                    .tag(TAG)
                    .url(Constants.GET_ZHI_DOU_URL)
                    .addParams("UserId", String.valueOf(parent.getID()))
                    .addParams("UserType", "1")
                    .addParams("Token", parent.getToken())
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    af.dismissAllowingStateLoss();
                    CommonUtils.showToast(app, getString(R.string.server_error));
                }

                @Override
                public void onResponse(String response) {
                    LogUtils.e(response);
                    // Such a response goes to judgeCode instead of being parsed, and this branch
                    // leaves the dialog showing.
                    if (response.contains("ReCode")) {
                        CommonUtils.judgeCode(app, ZhiDouActivity.this, response);
                    } else {
                        af.dismissAllowingStateLoss();
                        parseJson(position, response);
                    }
                }
            });
        } else {
            // One request per parent; the response is an array with one entry per child ID.
            OkHttpUtils.get()
                    .tag(TAG)
                    .url(Constants.GET_RED_FLOWER_URL)
                    .addParams("ParentID", String.valueOf(parent.getID()))
                    .addParams("Token", parent.getToken())
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    af.dismissAllowingStateLoss();
                    CommonUtils.showToast(app, getString(R.string.server_error));

                }

                @Override
                public void onResponse(String response) {
                    LogUtils.e(response);
                    if (response.contains("ReCode")) {
                        CommonUtils.judgeCode(app, ZhiDouActivity.this, response);
                    } else {
                        af.dismissAllowingStateLoss();
                        parseJson(position, response);
                    }
                }
            });
        }
    }

    /**
     * The branch follows the request that produced the response; the count is shown only when
     * its tab is the one shown. Any JSON error is swallowed and leaves the list and count
     * unchanged.
     */
    private void parseJson(int position, String response) {
        try {
            List<ZhiDouInfo> list;
            if (position == 0) {
                JSONObject obj = new JSONObject(response);
                zhidouNum = obj.getInt("ZhiDou");

                // getString returns the List value as JSON text, which Gson maps to ZhiDouInfo
                // records.
                list = new Gson().fromJson(obj.getString("List"), new TypeToken<List<ZhiDouInfo>>() {
                }.getType());
                if (state == 0) runInt(zhidouNum);
                zhidouAdapter.reloadData(list);
            } else {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int id = obj.getInt("ID");
                    int num = obj.getInt("HongHua");
                    list = new Gson().fromJson(obj.getString("List"), new TypeToken<List<ZhiDouInfo>>() {
                    }.getType());
                    // When an ID appears twice in the array, the last entry wins.
                    flowerMap.put(id, num);
                    honghuaMap.put(id, list);
                }
                // A selected child missing from the array counts 0 flowers, and reloadData shows
                // its missing honghuaMap entry as an empty list.
                honghuaNum = flowerMap.get(students.get(pos).getID()) == null ? 0 : flowerMap.get(students.get(pos).getID());
                if (state == 1) runInt(honghuaNum);
                honghuaAdapter.reloadData(honghuaMap.get(students.get(pos).getID()));
            }

        } catch (JSONException e) {
        }
    }

    class MyAdapter<T extends ZhiDouInfo> extends BaseAdapter {
        private List<T> list;

        public MyAdapter(List<T> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list, as at creation or from a missing map entry, counts as empty, so getView
            // is never called.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Placeholder values; getView reads each row straight from list.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates only when no recycled row is passed in, then rebinds every field.
                view = getLayoutInflater().inflate(R.layout.item_zhi_dou, null);
            }
            TextView tvTime = ViewHolder.get(view, R.id.tv_time);
            TextView tvInfo = ViewHolder.get(view, R.id.tv_info);
            TextView tvNum = ViewHolder.get(view, R.id.tv_num);
            // Keeps characters 5 through 15 of createdDate, eleven in all; a null date shows empty
            // text.
            tvTime.setText(list.get(position).createdDate == null ? "" : list.get(position).createdDate.substring(5, 16));
            tvInfo.setText(list.get(position).desc);
            // The count gets a leading plus, so a count of 3 shows as "+3".
            tvNum.setText("+" + list.get(position).count);
            CommonUtils.autoLayout(view);
            return view;
        }

        /**
         * Takes a raw List so the Gson result and honghuaMap values fit without casts; passing
         * null empties the list.
         */
        public void reloadData(List list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    private void runInt(int number){
        // Cancelling first stops an earlier count from writing to tvNum alongside the new one.
        if (valueAnimator!=null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
        // Always counts up from 0: for 30, the text steps through integers, slow at both ends, and
        // reads 30 after 1400 ms; for 0 it just shows 0.
        valueAnimator = ValueAnimator.ofInt(0, number);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(1400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                tvNum.setText(valueAnimator.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onSuccess() {
        // Repeats the request for whichever tab state records.
        requestDate(state);
    }

    @Override
    public void onReqFailure() {
        af.dismissAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Closes the popup so its window does not outlive the activity.
        dismissRule();
        super.onDestroy();
    }
}
