/*
 * Shows one week's menu, or pages of earlier weeks, as an expandable list for the school that the
 * hosting DishActivity has selected. Pull-to-refresh calls getDish, which sends the school id, a
 * page value (current) and the parent's token. A plain JSON reply goes through parseData, while a
 * reply containing "ReCode" is sorted by substring. Both paths end in initDummy, which adds
 * placeholder days for dates that have no server record, sorts the list and rebuilds the adapter
 * through initList. allDish is shared with the adapter, and dummyDish indexes the fetched records
 * by Day so that placeholders never duplicate them.
 */
package com.welmevex.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.welmevex.adapter.DishAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.DishActivity;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Dish;
import com.welmevex.vo.Parent;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableExpandableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

@EFragment(R.layout.fragment_dish)
public class DishFragment extends BaseFragment implements ReLoginListener {
	/**
	 * Chooses the week: 1 builds from this week's Monday, 2 from next week's, and any other value
	 * pages backward through earlier weeks using the activity's page counter.
	 */
	@FragmentArg
	int type;

	@ViewById(R.id.img_empty)
	ImageView imgEmpty;
	@ViewById(R.id.lv)
	PullableExpandableListView lv;
	@ViewById(R.id.refresh_view)
	PullToRefreshLayout refreshLayout;
	/**
	 * Supplied by the caller and handed to each new DishAdapter, so clearing or adding to it
	 * changes what the list shows after notifyDataSetChanged.
	 */
	@FragmentArg("all")
	ArrayList<Dish> allDish;
	DishAdapter adapter;
	@App
	ParentsApp app;

	/**
	 * Sent as NextNO. init sets it to 0 for type 1 and -1 for type 2, and getDish copies the
	 * activity page for type 0. A positive value makes an empty reply show the "no more" toast.
	 */
	public int current = 2;
	/**
	 * Server records from the last load, keyed by their Day string. The dummy methods look up each
	 * computed date here and add a placeholder only when it is missing, so the date strings from
	 * CommonUtils must match the server's Day format.
	 */
	private Map<String, Dish> dummyDish = new HashMap<String, Dish>();

	/**
	 * Does nothing before initList has built an adapter. After that it empties the shared list so
	 * the adapter shows no groups; dummyDish is left as it is.
	 */
	public void clear() {
		if (adapter != null) {
			allDish.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@AfterViews
	void init() {
		lv.setEmptyView(imgEmpty);
		if (type == 1) {
			current = 0;
		} else if (type == 2) {
			current = -1;
		}
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Both branches send the same request; getDish itself reads the type 0 page.
				if (type == 0) {
					getDish();
				} else {
					getDish();
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// Load-more is closed at once; further pages of earlier weeks are fetched by
				// pull-to-refresh.
				refreshLayout.loadmoreFinishNoDelay(PullToRefreshLayout.SUCCEED);
			}
		});

		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false leaves expand and collapse to the list's default handling.
				return false;
			}
		});
		// Draws whatever allDish already holds before any request is made.
		initList();
	}

	/**
	 * 获取菜式列表
	 */
	void getDish() {
		// Without an activity there is no school id or page to read, so the refresh ends as
		// failed.
		if (getActivity() == null) {
			refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
			return;
		}
		if (type == 0) {
			// 往期菜式使用页面记录的页码
			current = ((DishActivity) getActivity()).currentPage;
		}

		Parent parent = CommonUtils.getParent(app);
		// The request is tagged with TAG, and the casts require the host to be a DishActivity.
		OkHttpUtils.get().tag(TAG)
				.url(Constants.DISH_URL)
				.addParams(
						"SchoolId",
						String.valueOf(((DishActivity) getActivity()).currentSchid))
				.addParams("NextNO", String.valueOf(current))
				.addParams("Token", parent.getToken()).build()
				.execute(new StringCallback() {

					@Override
					public void onError(Request request, Exception e) {
						LogUtils.e("请求食谱失败" + e.getMessage());
						CommonUtils.showToast(app,
								getResources().getString(R.string.server_error));
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					}

					@Override
					public void onResponse(String response) {
						LogUtils.e(response);
						// These are substring matches on the raw text, so "500" and "501" are
						// tested before "300". Any other ReCode reply only ends the refresh.
						if (response.contains("ReCode")) {
							if (response.contains("500")
									|| response.contains("501")) {
								// judgeCode receives this fragment as its ReLoginListener, and
								// onSuccess then repeats getDish.
								CommonUtils.judgeCode(app, DishFragment.this,
										response);
							} else if (response.contains("300")) {
								// With a positive page, a "300" reply only reports that there is
								// no more data and keeps the list. At zero or below, the list is
								// emptied (type 0 keeps its earlier pages) and initDummy fills the
								// week with placeholders.
								if (current > 0) {
									CommonUtils.showToast(app,
											getResources().getString(
													R.string.no_more));
									refreshLayout
											.refreshFinish(PullToRefreshLayout.SUCCEED);
								} else {
									if (type != 0) {
										allDish.clear();
										adapter.notifyDataSetChanged();
									}
									dummyDish.clear();
									refreshLayout
											.refreshFinish(PullToRefreshLayout.SUCCEED);
									initDummy();
								}
							} else {
								if (current > 0) {
									CommonUtils.showToast(app, getResources()
											.getString(R.string.no_more));
								}
								refreshLayout
										.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
						} else {
							// A fresh reply replaces the week for types other than 0, while type 0
							// keeps accumulating pages.
							if (type != 0) {
								allDish.clear();
								dummyDish.clear();
								adapter.notifyDataSetChanged();
							}
							refreshLayout
									.refreshFinish(PullToRefreshLayout.SUCCEED);
							parseData(response);
						}
					}
				});
	}

	/**
	 * 解析json
	 */
	void parseData(String data) {
		if (type == 0) {
			// Advances the activity's page before parsing, so the next refresh asks for the
			// following page and dummyPrevious sees the page just loaded as current - 1. Example:
			// NextNO=1 is sent, currentPage becomes 2 here, and dummyPrevious builds the week from
			// getNextMonday(-1).
			current = ++((DishActivity) getActivity()).currentPage;
		}
		try {
			JSONArray array = new JSONArray(data);
			int len = array.length();
			List<Dish> tmpDish = new ArrayList<Dish>();
			for (int i = 0; i < len; i++) {
				JSONObject dishJson = array.getJSONObject(i);
				// A missing key or a non-numeric CreatedBy or SchoolId throws JSONException. That
				// skips the rest of the batch: nothing is added to allDish and initDummy is not
				// run.
				Dish dish = new Dish(dishJson.getString("Day"),
						dishJson.getString("Week"),
						dishJson.getString("Breakfast"),
						dishJson.getString("AddBreakfast"),
						dishJson.getString("Lunch"),
						dishJson.getString("AddLunch"),
						dishJson.getString("Dinner"),
						dishJson.getString("Remarks"),
						dishJson.getInt("CreatedBy"),
						dishJson.getInt("SchoolId"));
				tmpDish.add(dish);
				dummyDish.put(dish.Day, dish);
			}
			// The new batch goes to the front of the list, and the dummy methods sort it
			// afterwards.
			allDish.addAll(0, tmpDish);

			// 处理数据
			initDummy();
		} catch (JSONException e) {
		}
	}

	/**
	 * 填充假数据
	 */
	void initDummy() {
		// Any type other than 1 or 2 gets previous-week placeholders. initList then rebuilds the
		// adapter in every case.
		if (type == 1) {
			dummyCurrent();
		} else if (type == 2) {
			dummyNext();
		} else {
			dummyPrevious();
		}
		// 初始化列表
		initList();
	}

	/**
	 * 往期周的假数据
	 */
	void dummyPrevious() {
		// Runs only when the list is not a whole number of weeks. For example, 12 entries (12 % 7
		// = 5) get placeholders for the missing dates of the week at page current - 1, while 14
		// entries are left unchanged and unsorted.
		if (allDish.size() % 7 != 0) {
			String week = "";
			int len = 7;
			for (int i = 0; i < len; i++) {
				String day;
				if (i == 0) {
					// This is Monday of the week. Each later slot i asks getNextDay for offset i -
					// 1 from that Monday, so Tuesday uses 0 and Sunday uses 5.
					day = CommonUtils.getNextMonday(-(current - 1));
					week = app.getString(R.string.monday);
				} else {
					day = CommonUtils.getNextDay(
							CommonUtils.getNextMonday(-(current - 1)), i - 1);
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
				Dish aDish = dummyDish.get(day);
				if (aDish == null) {
					Dish dish = new Dish();
					dish.setWeek(week);
					dish.setDay(day);
					// Placeholders are put at the front, and the sort below places them by Dish's
					// own ordering.
					allDish.add(0, dish);
				}
			}
			Collections.sort(allDish);
		}
	}

	/**
	 * 本周的假数据
	 */
	void dummyCurrent() {
		// Builds the seven dates of the current week from getCurrentMonday and appends a
		// placeholder for each date missing from dummyDish. An empty reply therefore yields seven
		// empty days.
		String week = "";
		int len = 7;
		for (int i = 0; i < len; i++) {
			String day;
			if (i == 0) {
				day = CommonUtils.getCurrentMonday();
				week = app.getString(R.string.monday);
			} else {
				day = CommonUtils.getNextDay(CommonUtils.getCurrentMonday(),
						i - 1);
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
			Dish aDish = dummyDish.get(day);
			if (aDish == null) {
				Dish dish = new Dish();
				dish.setWeek(week);
				dish.setDay(day);
				allDish.add(dish);
			}
		}
		Collections.sort(allDish);
	}

	/**
	 * 下周的假数据
	 */
	void dummyNext() {
		// Same steps as dummyCurrent, anchored at getNextMonday(1).
		String week = "";
		int len = 7;
		for (int i = 0; i < len; i++) {
			String day;
			if (i == 0) {
				day = CommonUtils.getNextMonday(1);
				week = app.getString(R.string.monday);
			} else {
				day = CommonUtils.getNextDay(CommonUtils.getNextMonday(1),
						i - 1);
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
			Dish aDish = dummyDish.get(day);
			if (aDish == null) {
				Dish dish = new Dish();
				dish.setWeek(week);
				dish.setDay(day);
				allDish.add(dish);
			}
		}
		Collections.sort(allDish);
	}

	void initList() {
		// A new adapter is made on each call, so every group starts collapsed; allDish is passed
		// as the same list.
		adapter = new DishAdapter(app, allDish);
		lv.setAdapter(adapter);
		int size = allDish.size();
		if (size > 0) {
			if (type == 1) {
				// Maps Calendar's Sunday-first numbering to Monday = 0 through Sunday = 6 so
				// today's group can be opened. On Wednesday, for example, group 2 expands, which
				// needs at least three groups.
				int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				// 周一为0，周日为6
				int weekday = 0;
				switch (week) {
				case Calendar.MONDAY:
					weekday = 0;
					break;
				case Calendar.TUESDAY:
					weekday = 1;
					break;
				case Calendar.WEDNESDAY:
					weekday = 2;
					break;
				case Calendar.THURSDAY:
					weekday = 3;
					break;
				case Calendar.FRIDAY:
					weekday = 4;
					break;
				case Calendar.SATURDAY:
					weekday = 5;
					break;
				case Calendar.SUNDAY:
					weekday = 6;
					break;
				}
				if (size > weekday) {
					final int pos = weekday;
					// Expansion is posted to run 150 ms later on this thread's Handler instead of
					// directly after setAdapter.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lv.expandGroup(pos);
						}
					}, 150);
				}
			} else {
				if (size >= 1) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							lv.expandGroup(0);
						}
					}, 150);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSuccess() {
		getDish();
	}
}
