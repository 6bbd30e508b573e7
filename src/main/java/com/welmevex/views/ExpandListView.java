/*
 * Wraps any adapter that is set in an inner adapter, so each row the list builds has its last
 * child shown or hidden by whether its position equals expanded. A click changes expanded and
 * re-applies this to the rows on screen at once, while rows built later get it in getView; both
 * paths go through showDetails, so they agree.
 */
package com.welmevex.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.jingchen.pulltorefresh.pullableview.PullableListView;

/**
 * List whose rows open on a click: a row is a ViewGroup whose last child holds its details, shown
 * only for the clicked row. Clicking the open row closes it. Being pullable, it can sit in a
 * PullToRefreshLayout.
 */
public class ExpandListView extends PullableListView {

    /**
     * List position, header rows counted, of the open row, or -1 when none is open; reset with
     * each new adapter.
     */
    private int expanded = -1;

    public ExpandListView(Context context) {
        super(context);
    }

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        expanded = -1;
        super.setAdapter(adapter == null ? null : new ExpandingAdapter(adapter));
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Clicking the open row again stores -1 and closes it; e.g. with row 3 open, clicking 3
        // closes it and clicking 5 opens 5 and closes 3.
        expanded = expanded == position ? -1 : position;
        // Visible children are indexed from 0, so getFirstVisiblePosition() + i converts each one
        // to the list position that expanded is kept in.
        for (int i = 0; i < getChildCount(); i++) {
            showDetails(getChildAt(i), getFirstVisiblePosition() + i);
        }
        return super.performItemClick(view, position, id);
    }

    private void showDetails(View row, int position) {
        // Rows that are not ViewGroups, or that have a single child, are left unchanged, since
        // they have no separate details child.
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            ViewGroup group = (ViewGroup) row;
            group.getChildAt(group.getChildCount() - 1)
                    .setVisibility(position == expanded ? View.VISIBLE : View.GONE);
        }
    }

    /** Hands on to the given adapter and opens or closes each row it makes. */
    private class ExpandingAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        ExpandingAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Passes the inner adapter's change notices on, so the list redraws when that data
            // changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = adapter.getView(position, convertView, parent);
            // Adds the header count because getView receives adapter positions, while expanded
            // holds list positions, as the click positions are.
            showDetails(row, position + getHeaderViewsCount());
            return row;
        }
    }
}
