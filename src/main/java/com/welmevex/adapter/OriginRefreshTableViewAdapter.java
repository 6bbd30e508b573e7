/*
 * Builds list rows from section 0 of a TableViewDataSource. Each row is a TableViewCell created by
 * the data source and kept in the row view's tag. A single footer TextView follows the rows when
 * load-more is enabled, more pages are expected and at least one row exists. hasMore decides
 * whether the footer appears, loading blocks a second request until endLoadMore, and armed, set by
 * each notifyDataSetChanged, lets auto mode fire one request when the footer is next drawn.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.interfaces.TableViewDataSource;
import com.welmevex.interfaces.TableViewDelegate;
import com.welmevex.utils.CommonUtils;
import com.welmevex.views.TableViewCell;

/**
 * The list adapter of a TableView. Rows come from the data source; while more pages are expected a
 * footer row follows them. Tapping it asks the delegate for the next page; with auto load-more,
 * so does its first showing after each change of the data (a failed page is then retried by a
 * tap or a refresh, not over and over).
 */
public class OriginRefreshTableViewAdapter extends BaseAdapter {
    private Context context;
    private TableViewDataSource dataSource;
    private TableViewDelegate delegate;
    private boolean enableLoadMore;
    private boolean autoLoadMore;
    /**
     * Starts true, so the footer can appear on the first page before the caller says otherwise.
     */
    private boolean hasMore = true;
    /**
     * Set by loadMore and cleared only by endLoadMore, so the caller must call endLoadMore after
     * every page, whether it loaded or failed, or no further request is made.
     */
    private boolean loading;
    /**
     * Also set by the notify that setHasMore triggers; cleared as soon as the automatic request
     * fires.
     */
    private boolean armed;
    /**
     * The footer handed out last, kept so that endLoadMore can reset its text.
     */
    private TextView footer;
    private Handler handler = new Handler(Looper.getMainLooper());

    public OriginRefreshTableViewAdapter(Context context, TableViewDataSource dataSource,
            TableViewDelegate delegate, boolean enableLoadMore, boolean autoLoadMore) {
        this.context = context;
        this.dataSource = dataSource;
        this.delegate = delegate;
        this.enableLoadMore = enableLoadMore;
        this.autoLoadMore = autoLoadMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    public void endLoadMore() {
        loading = false;
        if (footer != null) {
            footer.setText("点击加载更多");
        }
    }

    @Override
    public void notifyDataSetChanged() {
        armed = true;
        super.notifyDataSetChanged();
    }

    /**
     * Pending load requests are dropped, and any later request stops at the null delegate.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        delegate = null;
    }

    private int getRows() {
        return dataSource.getRows(0);
    }

    private boolean showFooter() {
        return enableLoadMore && hasMore && getRows() > 0;
    }

    private void loadMore() {
        if (loading || delegate == null) {
            return;
        }
        loading = true;
        // Posting moves the delegate call out of getView to a later turn of the main loop. The
        // delegate is checked again because release may have run in between.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return getRows() + (showFooter() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < getRows() ? dataSource.getEntity(0, position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type more than the data source declares, reserved for the footer.
        return dataSource.getItemViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int count = dataSource.getItemViewTypeCount();
        if (position >= getRows()) {
            // The footer takes the last type number: with 3 cell types, cells use 0–2 and the
            // footer uses 3.
            return count;
        }
        int type = dataSource.getItemViewType(0, position);
        // A type outside the declared range becomes IGNORE, so that row's view is never recycled.
        return type >= 0 && type < count ? type : AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getRows()) {
            return getFooterView(convertView);
        }
        TableViewCell cell;
        if (convertView == null) {
            // The data source builds a cell only when there is no view to reuse; every bind then
            // goes through updateData.
            cell = dataSource.getTableViewCell(0, position);
            convertView = cell.getView();
            convertView.setTag(cell);
        } else {
            cell = (TableViewCell) convertView.getTag();
        }
        cell.updateData(dataSource.getEntity(0, position));
        return convertView;
    }

    private View getFooterView(View convertView) {
        // Here convertView can only be an earlier footer, because the footer has its own view
        // type.
        footer = (TextView) convertView;
        if (footer == null) {
            footer = new TextView(context);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(Color.GRAY);
            footer.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dp2Px(context, 48)));
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMore();
                    ((TextView) v).setText("正在加载…");
                }
            });
        }
        // For example, a notify sets armed, the next footer draw makes one loadMore call, and
        // scrolling the footer out and back makes no further request until the next notify.
        if (autoLoadMore && armed) {
            armed = false;
            loadMore();
        }
        // Text follows loading, so a reused footer keeps the loading text while a request is
        // outstanding.
        footer.setText(loading ? "正在加载…" : "点击加载更多");
        return footer;
    }
}
