/*
 * Loads a paged list of education items and opens a detail screen with an item's title and link
 * when it is tapped. getEduMsg requests page currentPage with 20 items per page. A successful
 * parse advances the page, stores the server's page count in size, appends the items to infos and
 * refreshes the adapter that shares that list. Pulling up loads more, while pulling down only
 * closes the indicator. Replies containing "ReCode" go to CommonUtils.judgeCode with this fragment
 * as its ReLoginListener.
 */
package com.welmevex.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.welmevex.adapter.EduAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.EduDetailActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Edu;
import com.welmevex.vo.Parent;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

@EFragment(R.layout.fragment_edu)
public class EduFragment extends BaseFragment implements ReLoginListener {
	@ViewById(R.id.lv)
	PullableListView listView;
	@ViewById(R.id.ptr_layout)
	PullToRefreshLayout ptr;
	@App
	ParentsApp app;
	private final int PAGE_COUNT = 20;
	/**
	 * Backing list shared with EduAdapter; item clicks use their position as an index into it.
	 */
	private List<Edu.EduInfo> infos = new ArrayList<Edu.EduInfo>();
	/**
	 * Next page to request, starting at 1.
	 */
	private int currentPage = 1;
	/**
	 * Page count from the last parsed reply; it stays 0 until a reply arrives.
	 */
	private int size;
	EduAdapter adapter;

	@AfterViews
	void init() {
		initView();
		getEduMsg();
	}

	void initView() {
		ptr.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				ptr.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// Loads while no count is known or the next page is within it. With 3 pages, for
				// example, currentPage is 4 after page 3, so 3 >= 4 fails and the "no more" toast
				// shows.
				if(size == 0 || size >= currentPage) {
					getEduMsg();
				}else {
					ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					CommonUtils.showToast(app, getResources().getString(R.string.no_more));
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Edu.EduInfo aInfo = infos.get(position);
				EduDetailActivity_.intent(EduFragment.this)
						.extra("title", aInfo.getTitle())
						.extra("url", aInfo.getLink()).start();
			}
		});
	}

	@Override
	public void onSuccess() {
		// Repeats the request for the same page after judgeCode calls back.
		getEduMsg();
	}
	
	@Override
	public void onReqSuccess() {	
	}
	
	@Override
	public void onReqFailure() {
		CommonUtils.showToast(app, getResources().getString(R.string.no_msg));
	}
	
	/**
	 * 获取教育资料
	 */
	void getEduMsg() {
		Parent aParent = CommonUtils.getParent(app);
		OkHttpUtils.get()
				.url(Constants.EDU_URL)
				.addParams("PageIndex", String.valueOf(currentPage))
				.addParams("PageSize", String.valueOf(PAGE_COUNT))
				.addParams("Token", aParent.getToken()).tag(TAG)
				.build().execute(new StringCallback() {

					@Override
					public void onError(Request request, Exception e) {
						// Skips all UI work if the fragment has been detached by the time the
						// reply arrives.
						if (!isDetached()) {
							ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
							CommonUtils.showToast(
									app,
									app.getResources().getString(
											R.string.no_net));
						}
					}

					@Override
					public void onResponse(String response) {
						if (!isDetached()) {
							LogUtil.e(response);
							if (response.contains("ReCode")) {
								// Any reply containing "ReCode" ends load-more as failed before
								// being passed on.
								ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
								CommonUtils.judgeCode(app, EduFragment.this, response);
							}else {
								try {
									Gson gson = new Gson();
									Edu eduMsg = gson.fromJson(response, Edu.class);
									// Advanced only after Gson has parsed the reply, so an
									// unparseable reply leaves the same page to be requested
									// again.
									currentPage++;
									size = eduMsg.getPageCount();
									infos.addAll(eduMsg.getInfos());
									// 初始化列表
									initListView();
								}catch (Exception e) {
									CommonUtils.showToast(app, getResources().getString(R.string.server_error));
								}
								// Reached after both a successful parse and a caught exception, so
								// the indicator always closes.
								ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							}
						}
					}
				});
	}

	/**
	 * 初始化列表
	 */
	void initListView() {
		// The first result creates the adapter; later pages only notify it, since it holds infos
		// itself.
		if (adapter == null) {
			adapter = new EduAdapter(app, infos);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels requests still in flight under TAG before the fragment is destroyed.
		OkHttpUtils.getInstance().cancelTag(TAG);
		super.onDestroy();
	}
}
