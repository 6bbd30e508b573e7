/*
 * Shows a list of school notices for one of the parent's children, fetched from the server and
 * reloaded by pulling down. On setup, init filters the parent's students to those with a non-zero
 * class ID and maps the app's selected-student position into that filtered list. It then builds a
 * row of name tags for switching child and loads the list. initList sends the token and the
 * selected student's ID to the notice endpoint. A reply containing "ReCode" is treated as a status
 * and shows the empty image; any other reply is parsed as a JSON array of notices and given to a
 * new adapter.
 */
package com.welmevex.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.adapter.NotifyAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SchNotice;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

@EFragment(R.layout.fragment_sch_noti)
public class SchNotiFragment extends BaseFragment implements ReLoginListener {


    @App
    ParentsApp app;
    @ViewById(R.id.lv)
    PullableListView listView;
    @ViewById(R.id.refresh_view)
    PullToRefreshLayout refreshLayout;
    @ViewById(R.id.img_empty)
    ImageView emptyImg;
    @ViewById(R.id.id_flowlayout)
    TagFlowLayout flowLayout;

    /**
     * Index into students (the filtered list), not into the parent's full child list; init
     * converts it from the app's position and the tag click handler updates it.
     */
    private int currentPos;


    /**
     * Holds only children whose class ID is not 0; notices are requested for the entry at
     * currentPos.
     */
    List<Student> students;



    /**
     * Replaced by a new list on each successful load rather than filled in place.
     */
    ArrayList<SchNotice> notices = new ArrayList<>();

    @AfterViews
    void init() {

        // The app's position indexes the parent's unfiltered children, so it is used only to pick
        // selStu before being remapped below.
        currentPos = app.getStuPos();

        students = new ArrayList<>();
        List<Student> orginal = CommonUtils.getParent(app).getStudents();
        // Picked before filtering so the same child can be found again in the filtered list.
        Student selStu = orginal.get(currentPos);

        int len = orginal.size();

        // With fewer than two children there is nothing to switch between, so the name row is
        // hidden; this counts all children, including those without a class.
        if(len<2) flowLayout.setVisibility(View.GONE);
        else flowLayout.setVisibility(View.VISIBLE);

        for (int x = 0; x < len; x++) {
            Student student = orginal.get(x);
            // Example: children A (class 5), B (class 0) and C (class 7), with selected position
            // 2, give students [A, C] and, below, currentPos 1.
            if (student.getClassID() != 0) {
                students.add(student);
            }
        }
        if (students != null && students.size() != 0) {
            // indexOf returns -1 when the selected child had class ID 0 and was filtered out.
            currentPos = students.indexOf(selStu);
            //如果没有要查看的孩子，就默认选择第一个 即第一个孩子有班级id
            if(currentPos==-1) currentPos = 0;
            initTag();
        } else {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
            // Returning here skips initView and initList, so when no child has a class no refresh
            // listener is set and no request is sent.
            return;
        }
        initView();
        initList();
    }

    void initView() {
        // Pull-down reloads from the server; pull-up fetches nothing and only closes the footer as
        // succeeded.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                initList();
            }

            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                refreshLayout.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
            }
        });
    }


    private void initTag() {

        final TagAdapter tagAdapter = new TagAdapter<Student>(students) {
            @Override
            public View getView(FlowLayout parent, int position, Student student) {
                // Inflated against flowLayout with attachToRoot false, so the layout params from
                // R.layout.tv apply while the tag layout adds the view itself.
                TextView tv = (TextView) LayoutInflater.from(app)
                        .inflate(R.layout.tv, flowLayout, false);
                tv.setText(student.getTrueName());
                return tv;
            }
        };

        flowLayout.setAdapter(tagAdapter);

        // Highlights the entry at the remapped currentPos, which must already be set when initTag
        // runs.
        tagAdapter.setSelectedList(currentPos);

        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {

                // currentPos still holds the previous choice here, so the old tag is cleared
                // before the new one is marked.
                tagAdapter.setUnSelectedList(currentPos);
                tagAdapter.setSelectedList(position);
                //如果选择不同的孩子
                if (currentPos != position) {
                    //如果新选择的孩子与之前的孩子不在同一班级，请求网络，如果在同一班级，不必请求网络，
                    if (students.get(currentPos).getClassID() != students.get(position).getClassID()) {
                        currentPos = position;
                        initList();
                    } else {
                        currentPos = position;
                    }
                    // TagFlowLayout receives false after a switch to another child and true when
                    // the same tag is clicked again.
                    return false;
                }
                return true;
            }
        });
    }


    void initList() {

        // Read again on each call, so a retry from onSuccess uses the token stored after relogin.
        final Parent parent = CommonUtils.getParent(app);

        OkHttpUtils
                .get()
                .url(Constants.SCH_NOTI_URL)
                .addParams("Token", parent.getToken())
                .addParams("StuId", String.valueOf(students.get(currentPos).getID()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // The callback can arrive after the fragment's view is gone; a null
                        // getView() means the views below must not be touched.
                        if(getView() != null) {
                            CommonUtils.showNoNet(app);
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e("re："+response);
                        if(getView() != null) {
                            // Any reply text containing "ReCode" is read as a status object;
                            // everything else is taken to be the notice array.
                            if (response.contains("ReCode")) {
                                try {
                                    // Example: the body {"ReCode":"500"} parses to 500, which ends
                                    // the refresh as failed and starts a relogin with this
                                    // fragment as listener; its onSuccess then calls initList
                                    // again.
                                    int code = Integer.parseInt(new JSONObject(response).getString("ReCode"));
                                    switch (code) {
                                        case 500:
                                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                            CommonUtils.login(app, SchNotiFragment.this);
                                            break;
                                        case 501:
                                            //已登陆过了
                                            CommonUtils.showToast(app, getResources().getString(R.string.has_login));
                                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                            onFailure();
                                            break;
                                        case 100:
                                            CommonUtils.showToast(app, getResources().getString(R.string.server_error));
                                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                            break;
                                        case 300:
                                            // Code 300 closes the refresh as succeeded but still
                                            // falls through to the empty image below.
                                            refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                                    }
                                } catch (Exception e) {
                                    // Reached when the body contains "ReCode" but is not valid
                                    // JSON, or when its value is not an integer.
                                    LogUtils.e("判断服务器返回code fail:" + e.getMessage());
                                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                }
                                // Runs for every status reply, whatever the code, so a status
                                // reply always hides the list.
                                emptyImg.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                                emptyImg.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);

                                notices.clear();
                                Gson gson = new Gson();
                                // Gson builds a new list here, so the clear above empties only the
                                // previous list object; the cast holds because Gson creates an
                                // ArrayList for a List type.
                                notices = (ArrayList<SchNotice>) gson.fromJson(response,
                                        new TypeToken<List<SchNotice>>() {
                                        }.getType());

                                // A new adapter is made for each load instead of updating the old
                                // one.
                                NotifyAdapter adapter = new NotifyAdapter(app, notices);

                                listView.setAdapter(adapter);
                            }
                        }
                    }
                });
    }


    /**
     * Called when a relogin started from the 500 case completes; the request is sent again with
     * the renewed token.
     */
    @Override
    public void onSuccess() {
        //再次请求网络请求
        initList();
    }

    @Override
    public void onReqSuccess() {

    }

    @Override
    public void onReqFailure() {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
