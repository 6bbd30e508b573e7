/*
 * Shows the parent's payment history as a paged list that grows on pull-up. getHistory requests
 * page current with PAGE_SIZE entries. Each successful data reply advances current, stores the
 * server's page count in count, and either creates the adapter over the first page's list or
 * appends to it. Pull-up stops fetching once current passes count, and pull-down never reloads.
 * After each page, the first row is clicked programmatically.
 */
package com.welmevex.parents;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.adapter.ChargeAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.ExpandListView;
import com.welmevex.vo.ChargeInfo;
import com.welmevex.vo.Parent;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_history)
public class HistoryActivity extends BaseActivity {
    final int PAGE_SIZE = 15;
    @App
    ParentsApp app;
    @ViewById(R.id.lv)
    ExpandListView listView;
    @ViewById(R.id.ptr_layout)
    PullToRefreshLayout ptr;
    @ViewById(R.id.img_empty)
    ImageView imgEmpty;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    AlertFragment alertFragment = AlertFragment_.builder().build();
    List<ChargeInfo.PayInfo> infos;
    /**
     * current is the next page to request, counting from 1. count is the total number of pages
     * from the last reply and stays 0 until a reply is parsed.
     */
    int current = 1;
    ChargeAdapter adapter;
    int count;

    @AfterViews
    void init() {
        initView();
        getHistory();
    }

    void initView() {
        tvTitle.setText(getResources().getString(R.string.his_title));
        ptr.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down only ends the refresh state; no data is reloaded.
                ptr.refreshFinishNoDelay(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // For example, with count 3, after pages 1 to 3 current is 4, so 4 > 3 ends
                // load-more without a request.
                if (current > count)
                    ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                else
                    getHistory();
            }
        });
    }

    void getHistory() {
        alertFragment.show(getSupportFragmentManager(), "");
        Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.get().url(Constants.PAY_HISTORY_URL).tag(TAG)
                .addParams("UserId", String.valueOf(parent.getID()))
                .addParams("PageIndex", String.valueOf(current))
                .addParams("PageSize", String.valueOf(PAGE_SIZE))
                .addParams("Token", parent.getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                alertFragment.dismissAllowingStateLoss();
                ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                alertFragment.dismissAllowingStateLoss();
                ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                // A body containing "ReCode" goes to judgeCode and leaves current unchanged, so
                // the same page is requested again on the next call.
                if (response.contains("ReCode"))
                    CommonUtils.judgeCode(app, HistoryActivity.this, response);
                else {
                    ++current;
                    imgEmpty.setVisibility(View.GONE);
                    ChargeInfo chargeInfo = new Gson().fromJson(response, ChargeInfo.class);
                    count = chargeInfo.getPageCount();
                    // The first page's list becomes infos and backs the adapter. Later pages are
                    // appended to that same list, so the adapter only needs notifying.
                    if (infos == null) {
                        infos = chargeInfo.getInfos();
                        adapter = new ChargeAdapter(app, infos);
                        listView.setAdapter(adapter);
                    } else {
                        infos.addAll(chargeInfo.getInfos());
                        adapter.notifyDataSetChanged();
                    }
                    dummy();
                }
            }
        });
    }

    // 延迟模拟点击列表第一项
    @UiThread(delay = 50)
    void dummy() {
        // The delay gives the list time to lay out its rows, since getChildAt(0) only returns a
        // row view that is already attached.
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
    }

    @Click({R.id.btn_back, R.id.btn_back2})
    void back() {
        finish();
    }

    @Override
    public void onSuccess() {
        // Requests page current again, which after a successful page is the next page.
        getHistory();
    }

    @Override
    public void onReqFailure() {
        super.onReqFailure();
        // count is still 0 only if no page was ever parsed, so the empty image appears only when
        // nothing has been shown.
        if (count == 0)
            imgEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Closes the shared dialog before the activity is torn down.
        alertFragment.dismissAllowingStateLoss();
        super.onDestroy();
    }
}
