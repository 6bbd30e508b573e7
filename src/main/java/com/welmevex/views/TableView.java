/*
 * Assembles a ListView inside a SwipeRefreshLayout inside a RelativeLayout and wires it to the
 * data source and delegate taken from its Builder. The adapter is built from the same data source
 * and delegate plus the two load-more switches. The refresh gesture and row taps report to the
 * delegate, and a finger-started scroll posts to the event bus. Callers show getView, call
 * reloadData when their data changes, end the refresh or load-more state when their loading
 * finishes, and call release to drop the listeners.
 */
package com.welmevex.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welmevex.adapter.OriginRefreshTableViewAdapter;
import com.welmevex.interfaces.TableViewDataSource;
import com.welmevex.interfaces.TableViewDelegate;

import org.simple.eventbus.EventBus;

/**
 * A pull-to-refresh list inside a RelativeLayout (so overlays can be laid over it). It asks the
 * data source for rows and cells, and tells the delegate of refreshes, load-more and row taps.
 * Starting to scroll posts "hide_cell", which closes an open like/comment option view.
 */
public class TableView {
    private RelativeLayout rootView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private OriginRefreshTableViewAdapter adapter;

    private TableView(Builder builder) {
        final TableViewDataSource dataSource = builder.dataSource;
        final TableViewDelegate delegate = builder.delegate;
        Context context = builder.context;

        rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = new SwipeRefreshLayout(context);
        // With enableRefresh off, the swipe gesture is disabled, so the delegate gets no refresh
        // from it.
        refreshLayout.setEnabled(builder.enableRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                delegate.onRefresh();
            }
        });
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Header and footer are added before setAdapter; list positions then include the header
        // rows, which the click listener subtracts.
        if (builder.headerView != null) {
            listView.addHeaderView(builder.headerView);
        }
        if (builder.footerView != null) {
            listView.addFooterView(builder.footerView);
        }
        adapter = new OriginRefreshTableViewAdapter(context, dataSource, delegate,
                builder.enableLoadMore, builder.enableAutoLoadMore);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns a list position into a row of section 0; e.g. with one header, position 3
                // is row 2. Taps on the header, or on any position past getRows(0) rows such as
                // the footer, are dropped.
                int row = position - listView.getHeaderViewsCount();
                if (row >= 0 && row < dataSource.getRows(0)) {
                    delegate.onClickRow(0, row);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll started by the finger posts, not a fling or the idle state; the
                // empty string is the event and "hide_cell" is the tag that subscribers receive it
                // under.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    EventBus.getDefault().post("", "hide_cell");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // The list fills the refresh layout and the refresh layout fills the root, so the root's
        // size decides the list's size.
        refreshLayout.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(refreshLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public View getView() {
        return rootView;
    }

    public OriginRefreshTableViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Only notifies the adapter; nothing is fetched here.
     */
    public void reloadData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops the refresh spinner started by the swipe; it keeps spinning after onRefresh until this
     * is called.
     */
    public void endRefresh() {
        refreshLayout.setRefreshing(false);
    }

    public void endLoadMore() {
        adapter.endLoadMore();
    }

    /**
     * Calls the adapter's release and clears the three listeners that refer to the delegate and
     * data source.
     */
    public void release() {
        adapter.release();
        refreshLayout.setOnRefreshListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
    }

    /**
     * Collects settings for the private constructor, which reads context at once and calls the
     * data source and delegate without null checks; the switches default to false, and header and
     * footer to none.
     */
    public static class Builder {
        private Context context;
        private boolean enableRefresh;
        private boolean enableLoadMore;
        private boolean enableAutoLoadMore;
        private TableViewDataSource dataSource;
        private TableViewDelegate delegate;
        private View headerView;
        private View footerView;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setEnableRefresh(boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
            return this;
        }

        public Builder setEnableLoadMore(boolean enableLoadMore) {
            this.enableLoadMore = enableLoadMore;
            return this;
        }

        public Builder setEnableAutoLoadMore(boolean enableAutoLoadMore) {
            this.enableAutoLoadMore = enableAutoLoadMore;
            return this;
        }

        public Builder setDataSource(TableViewDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setDelegate(TableViewDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setHeaderView(View headerView) {
            this.headerView = headerView;
            return this;
        }

        public Builder setFooterView(View footerView) {
            this.footerView = footerView;
            return this;
        }

        public TableView build() {
            return new TableView(this);
        }
    }
}
