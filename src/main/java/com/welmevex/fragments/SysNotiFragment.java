/*
 * Shows system notices in a paged pull-to-refresh list, fetched from a server endpoint with the
 * stored parent's token and ID. The first page loads once, the first time the fragment is both
 * visible and attached. Pulling up asks for the next page, and pulling down only ends the refresh
 * animation. Each reply is either a ReCode error, handled per code, or a PageCount plus a List
 * whose items go into allNotice. currentPage and hasMore are the paging state that the request
 * callbacks move back and forth.
 */
package com.welmevex.fragments;

import android.view.View;
import android.widget.ImageView;

import com.welmevex.adapter.SysNotifyAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SysNotice;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

/**
 * 系统通知
 */
@EFragment(R.layout.fragment_sys_noti)
public class SysNotiFragment extends BaseFragment implements ReLoginListener {
    @App
    ParentsApp app;

    @ViewById(R.id.lv)
    PullableListView listView;
    @ViewById(R.id.refresh_view)
    PullToRefreshLayout refreshLayout;
    @ViewById(R.id.img_empty)
    ImageView imgEmpty;

    /**
     * Sent as PageSize, so each request asks for at most 15 notices.
     */
    private final int count = 15;
    /**
     * Loading dialog, shown at the start of every request and dismissed in each callback path that
     * reaches the views.
     */
    AlertFragment alertFragment = AlertFragment_.builder().build();
    SysNotifyAdapter adapter;

    /**
     * Notices gathered across pages. It is handed to the adapter when the adapter is created, and
     * later pages change this list in place and only notify the adapter.
     */
    ArrayList<SysNotice> allNotice = new ArrayList<>();
    /**
     * Makes sure the first page is requested once, whether init or a later visibility change gets
     * there first.
     */
    boolean hasreq = false;

    /**
     * Page index starting at 1; onLoadMore raises it and failing replies lower it again.
     */
    private int currentPage = 1;
    /**
     * Recomputed from PageCount after each good page; while false, pull-up only shows the
     * no-content toast.
     */
    private boolean hasMore = true;


    @AfterViews
    void init() {
        initView();
        // the page opened first is made visible before it is attached: it loads now
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager can set the hint before the fragment is attached. In that case nothing loads
        // until init calls this again with the current hint.
        if (isVisibleToUser && !hasreq && isAdded()) {
            hasreq = true;
            initList();
        }
    }

    void initView() {
        //设置刷新
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down does not reload anything; the refresh is marked finished at once.
                refreshLayout.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (hasMore) {
                    // The page number advances before the request is sent; a request that fails
                    // takes it back, so the next pull-up asks for the same page again.
                    currentPage += 1;
                    initList();
                } else {
                    // Ends the load-more animation straight away, because no request is sent.
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    CommonUtils.showToast(app, getResources().getString(R.string.no_content));
                }
            }
        });
    }

    void initList() {
        alertFragment.show(getChildFragmentManager(), "");//加载中动画
        Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.get()
                .url(Constants.SYS_NOFI_URL)
                .addParams("Token", parent.getToken())
                .addParams("UserID", String.valueOf(parent.getID()))
                .addParams("PageIndex", String.valueOf(currentPage))
                .addParams("PageSize", String.valueOf(count))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // A null view means the fragment's views are gone while the request was
                        // running, so no widget is touched.
                        if (getView() == null) return;
                        alertFragment.dismissAllowingStateLoss();
                        currentPage -= 1;
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                        imgEmpty.setVisibility(View.VISIBLE);
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e("系统通知:" + response);
                        if (getView() == null) return;

                        // Any body that contains the text ReCode is treated as an error reply;
                        // every other body is parsed as a page.
                        if (response.contains("ReCode")) {//请求失败
                            alertFragment.dismissAllowingStateLoss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String reCode = jsonObject.getString("ReCode");
                                int code = Integer.parseInt(reCode);
                                // A code not listed here does nothing beyond the dialog dismissal
                                // above.
                                switch (code) {
                                    case 501://已登录
                                        CommonUtils.showToast(app, getResources().getString(R.string.has_login));
                                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                                        SysNotiFragment.this.onFailure();
                                        break;
                                    // Session error: the page is rolled back and a login is
                                    // started with this fragment as the listener. The listener
                                    // methods overridden here are empty, so the page is not
                                    // requested again automatically.
                                    case 500:
                                        currentPage -= 1;
                                        CommonUtils.login(app, SysNotiFragment.this);
                                        break;
                                    // Treated as no notices: paging goes back to page 1, further
                                    // pull-ups stop, and the empty image is shown.
                                    case 300:
                                        currentPage = 1;
                                        hasMore = false;
                                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                                        imgEmpty.setVisibility(View.VISIBLE);
                                        break;
                                    case 100://100 服务器端异常
                                        currentPage -= 1;
                                        CommonUtils.showToast(app, getResources().getString(R.string.server_error));
                                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                                        break;
                                }
                            } catch (Exception e) {
                                LogUtils.e("判断服务器返回code fail:" + e.getMessage());
                            }
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int pageCount = jsonObject.getInt("PageCount");
                                // Example: with PageCount 3, pages 1 and 2 leave hasMore true and
                                // page 3 sets it false.
                                if (pageCount == 1) {//只有一页
                                    hasMore = false;
                                } else if (currentPage == pageCount) {//已经是最后一页
                                    hasMore = false;
                                } else {
                                    hasMore = true;
                                }

                                refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);

                                JSONArray noticeArray = jsonObject.getJSONArray("List");
                                // Page 1 replaces the whole list, and every later page is appended
                                // after the notices already shown.
                                if (currentPage == 1) {
                                    allNotice.clear();
                                }
                                int len = noticeArray.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject object = noticeArray.getJSONObject(i);
                                    // Each item must have Content, CreatedDate and Title. A
                                    // missing key throws JSONException, which is caught below.
                                    SysNotice notice = new SysNotice(object.getString("Content"),
                                            object.getString("CreatedDate"), object.getString("Title"));
                                    allNotice.add(notice);
                                }
                                initNoticeList();
                                alertFragment.dismissAllowingStateLoss();
                                imgEmpty.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                alertFragment.dismissAllowingStateLoss();
                            }
                        }
                    }
                });
    }

    /**
     * Builds the adapter on the first good page and afterwards only tells it that allNotice
     * changed.
     */
    void initNoticeList() {
        if (adapter == null) {
            adapter = new SysNotifyAdapter(app, allNotice);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ReLoginListener callbacks; this screen does not react to them.
     */
    @Override
    public void onSuccess() {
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
