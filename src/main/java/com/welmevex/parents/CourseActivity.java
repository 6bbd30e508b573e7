/*
 * Shows a class timetable one week per ViewPager page, fetched in pages of PAGE_COUNT weeks for
 * the class of the child at index pos in the base class's students list. initChildrenInfo decides
 * whether a download is needed. downloadCourse requests page currentPage; its callback reverses
 * each page so weeks run oldest to newest and prepends later pages to allCourse's list. initCourse
 * then rebuilds the adapter and positions the pager. The page listener updates the date label and
 * arrow buttons, and on reaching the leftmost week it requests the next page, so older weeks load
 * as the user swipes left.
 */
package com.welmevex.parents;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.adapter.CoursePagerAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.AllCourse;
import com.welmevex.vo.Parent;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import com.welmevex.utils.Constants;

/**
 * 获取课程表
 */

@EActivity(R.layout.activity_course)
public class CourseActivity extends BaseActivity {

    @ViewById(R.id.vp)
    ViewPager viewPager;
    @ViewById(R.id.btn_left)
    ImageView btnLeft;
    @ViewById(R.id.btn_right)
    ImageView btnRight;
    @ViewById(R.id.tv_date)
    TextView tvDate;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.layout_indi)
    RelativeLayout indiLayout;
    //切换头像
    @ViewById(R.id.img_change)
    ImageView imgPic;
    @ViewById(R.id.img_empty)
    ImageView imgEmpty;
    @ViewById(R.id.main_layout)
    RelativeLayout mainLayout;
    @App
    ParentsApp app;

    /**
     * Page size sent to the server, and also used by initCourse to find where the previously
     * leftmost week lands after a page is prepended.
     */
    final int PAGE_COUNT = 15;

    /**
     * Merged timetable for the current class, newest week last; null means nothing has been loaded
     * for this class, which decides whether a response replaces or is prepended.
     */
    AllCourse allCourse;
    /**
     * 0, the field default, marks that no class has been fetched yet.
     */
    int classId; //班级ID
    AlertFragment alertFragment = AlertFragment_.builder().build();

    /**
     * Last page index requested; page 1 holds the most recent weeks and higher pages go further
     * back.
     */
    private int currentPage = 1; //默认第一页

    /**************************
     * INIT METHOD
     **************************/

    @AfterViews
    void init() {
        initViews();
        initViewPager();
        //默认右侧按钮不可见
        btnRight.setVisibility(View.GONE);
    }

    void initViews() {
        tvTitle.setText(getResources().getString(R.string.course_title));
        //显示切换头像按钮
        imgPic.setVisibility(View.VISIBLE);

        delChildren();
        initChildrenInfo();
    }


    /**
     * With no children it shows a toast and closes; otherwise it resets paging to page 1, loads
     * the child's picture and downloads only if no class was fetched or the child's class differs
     * from classId, so another child of the same class keeps the loaded timetable.
     */
    @Override
    protected void initChildrenInfo() {
        //若当前无孩子，提示并关闭页面
        if (students.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
            finish();
        } else {
            //初始化判断
            currentPage = 1;
            Glide.with(CourseActivity.this).load(students.get(pos).getPicSrc()).error(R.drawable.tou).dontAnimate().into(imgPic);
            if (classId == 0) { //第一次获取
                classId = students.get(pos).getClassID();
                downloadCourse(); //下载本班级课程表
            } else if (classId != students.get(pos).getClassID()) {
                classId = students.get(pos).getClassID();
                // Clearing allCourse makes the callback replace the list instead of prepending the
                // new class's weeks to the old class's.
                allCourse = null;
                downloadCourse(); //下载本班级课程表
            }
        }
    }

    void initViewPager() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Ignored until the first successful download; pager positions match list
                // positions because the adapter is built from this same list.
                if (allCourse != null) {
                    //显示周一日期
                    tvDate.setText(allCourse.getList().get(position) == null ? "" : allCourse.getList().get(position).getCreatedDate());
                    // Example with 15 weeks: position 14 is the newest week, so only the left
                    // arrow shows; position 0 hides the left arrow and may load older weeks; other
                    // positions show both.
                    if (position == allCourse.getList().size() - 1) {
                        //最右侧
                        btnRight.setVisibility(View.GONE);
                        btnLeft.setVisibility(View.VISIBLE);
                    } else if (position == 0) {
                        btnLeft.setVisibility(View.GONE);
                        if (allCourse.getList().size() > 1) {
                            btnRight.setVisibility(View.VISIBLE);
                        }
                        //判断当前page，自动补齐
                        //当前只有一页，必定全部加载，因此直接返回
                        if (currentPage == 1 && allCourse.getPageCount() == 1) {
                            return;
                        } else {
                            //最左侧,判断当前页是否最后一页
                            if (currentPage < allCourse.getPageCount()) {
                                //页码+1并加载第currentPage页，插入列表头部
                                currentPage++;
                                // Example: with pageCount 3, reaching position 0 on page 1 sets
                                // currentPage to 2 and downloads; once currentPage equals
                                // pageCount nothing more is requested.
                                downloadCourse();
                            }
                        }
                    } else {
                        //中间
                        btnRight.setVisibility(View.VISIBLE);
                        btnLeft.setVisibility(View.VISIBLE);
                    }
                    //只有一周特殊处理
                    if (allCourse.getList().size() == 1) {
                        // Overrides the results above when there is one week, since position 0 is
                        // then also the last position.
                        btnLeft.setVisibility(View.GONE);
                        btnRight.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Sets an adapter over allCourse, or over an empty list when it is null so old weeks
     * disappear, then selects the newest week after page 1, or the week the user was on before
     * older weeks were prepended.
     */
    private void initCourse() {
        List<AllCourse.ListEntity> entities;

        if (allCourse == null) {
            //没有课程表内容
            entities = new ArrayList<>();
            CoursePagerAdapter adapter = new CoursePagerAdapter(this, entities);
            viewPager.setAdapter(adapter);
        } else {
            entities = allCourse.getList();
            CoursePagerAdapter adapter = new CoursePagerAdapter(this, entities);
            viewPager.setAdapter(adapter);

            int size = allCourse.getList().size();
            //若该页只有一个，直接显示，且左右按钮不可见
            if (size == 1) {
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
            }

            if (currentPage == 1) {
                //加载第一页，判断是否只有一页，若不只有一页，则直接移动到本页尾部，左侧可用
                viewPager.setCurrentItem(entities.size() - 1);
                if (size > 1) {
                    btnLeft.setVisibility(View.VISIBLE);
                }
            } else {
                // Prepending shifts the old leftmost week right by the number of new weeks; e.g.
                // 15 + 15 entries with currentPage 2 selects item 30 - 15 = 15, and a second page
                // of only 4 weeks gives size 19 and item 4.
                viewPager.setCurrentItem((entities.size() - ((currentPage - 1) * PAGE_COUNT)));
                //更多页，左右都显示
                if (size > 1) {
                    btnLeft.setVisibility(View.VISIBLE);
                    btnRight.setVisibility(View.VISIBLE);
                }
            }
            tvDate.setText(entities.get(viewPager.getCurrentItem()) == null ? "" : entities.get(viewPager.getCurrentItem()).getCreatedDate());
        }
    }

    /**************************
     * DOWNLOAD DATA
     **************************/
    void downloadCourse() {
        // Skipped once the activity is finishing, e.g. after initChildrenInfo found no children.
        if (!isFinishing()) {

            alertFragment.show(getSupportFragmentManager(), "");

            Parent parent = CommonUtils.getParent(app);
            // Sends the selected child's class, the page index, the page size and the parent's
            // stored token.
            OkHttpUtils.get().url(Constants.GET_COURSE_URL)
                    .addParams("ClassId", String.valueOf(students.get(pos).getClassID()))
                    .addParams("PageIndex", String.valueOf(currentPage))
                    .addParams("PageSize", String.valueOf(PAGE_COUNT))
                    .addParams("Token", parent.getToken())
                    .tag(TAG)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // Steps the page counter back after a failed older page, so the next
                            // visit to position 0 asks for the same page again.
                            alertFragment.dismiss();
                            //如果页码大于1,移除后退回之前页码
                            if (currentPage > 1) currentPage--;
                            CommonUtils.showNoNet(app);
                            LogUtils.e("请求课程表失败" + e.getMessage());
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                            //判断时出现异常信息或无数据，2种情况
                            if (response.contains("ReCode")) {
                                // A response containing ReCode is an error or empty result; the
                                // empty image replaces the pager only when nothing is loaded, so a
                                // failing older page keeps the weeks already shown.
                                if (allCourse == null) {
                                    imgEmpty.setVisibility(View.VISIBLE);
                                    viewPager.setVisibility(View.GONE);
                                    indiLayout.setVisibility(View.GONE);
                                    mainLayout.setBackgroundColor(Color.WHITE);
                                }
                                CommonUtils.judgeCode(app, CourseActivity.this, response);
                            } else {
                                imgEmpty.setVisibility(View.GONE);
                                viewPager.setVisibility(View.VISIBLE);
                                indiLayout.setVisibility(View.VISIBLE);
                                mainLayout.setBackgroundColor(Color.BLACK);
                                // Pages arrive newest first and are reversed; older pages go in at
                                // index 0, keeping the whole list ordered oldest to newest.
                                if (allCourse == null) {
                                    //首次获取
                                    allCourse = new Gson().fromJson(response, AllCourse.class);
                                    //逆序
                                    Collections.reverse(allCourse.getList());
                                } else {
                                    //首次获取后
                                    AllCourse ac = new Gson().fromJson(response, AllCourse.class);

                                    //逆序后插入列表头部
                                    Collections.reverse(ac.getList());

                                    allCourse.getList().addAll(0, ac.getList());

                                }
                                //如果已经初始化了数据适配器，刷新之
                                if (viewPager.getAdapter() != null) {
                                    viewPager.getAdapter().notifyDataSetChanged();
                                }
                                initCourse();
                            }

                            alertFragment.dismiss();
                        }
                    });
        }
    }

    @Override
    public void onSuccess() {
        // Repeats the request for the current class and page.
        downloadCourse();
    }

    /**************************
     * SYS FUNCTION
     **************************/
    @Click({R.id.tv_back, R.id.btn_back})
    void back() {
        finish();
    }

    @Override
    public void onReqSuccess() {
        super.onReqSuccess();
        // dismissAllowingStateLoss does not throw if the activity state has already been saved.
        alertFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onReqFailure() {
        super.onReqFailure();
        alertFragment.dismissAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache of the loaded pictures.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Click(R.id.img_change)
    void change() {
        clickChild();
    }

    @Click({R.id.btn_right, R.id.btn_left})
    void clickSwitch(View view) {
        // Moves one item; the resulting onPageSelected updates the arrows and may fetch older
        // weeks.
        if (view.getId() == R.id.btn_right) {
            //向右
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1));
        } else {
            //向左滑动
            viewPager.setCurrentItem((viewPager.getCurrentItem() - 1));
        }
    }
}
