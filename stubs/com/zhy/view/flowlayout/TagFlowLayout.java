// Stands for the flowlayout library's TagFlowLayout: a FlowLayout of adapter-made tags that shows their selection and reports taps.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class TagFlowLayout extends FlowLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;
    private final int choiceMode;

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    /**
     * android:choiceMode="singleChoice" in the layout makes a tap select that tag alone,
     * "multipleChoice" makes it toggle the tag; without it the selection changes only through
     * the adapter.
     */
    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library reads its own max_select attribute instead, whose default lets taps toggle
        // any tag; here, without choiceMode, taps change nothing.
        choiceMode = attrs == null ? AbsListView.CHOICE_MODE_NONE
                : attrs.getAttributeIntValue(ANDROID_NS, "choiceMode", AbsListView.CHOICE_MODE_NONE);
    }

    public void setAdapter(TagAdapter<?> tagAdapter) {
        adapter = tagAdapter;
        adapter.layout = this;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tag = makeTag(adapter, i);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagTapped(tag, position);
                }
            });
            addView(tag);
        }
        showSelection();
    }

    private <T> View makeTag(TagAdapter<T> tagAdapter, int position) {
        return tagAdapter.getView(this, position, tagAdapter.getItem(position));
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    private void onTagTapped(View tag, int position) {
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            adapter.setSelectedList(position);
        } else if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            if (adapter.selected.contains(position)) {
                adapter.setUnSelectedList(position);
            } else {
                adapter.selected.add(position);
                showSelection();
            }
        }
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tag, position, this);
        }
    }

    void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // Uses setSelected, so tag drawables need state_selected; the library shows selection
            // as state_checked on a wrapper view.
            getChildAt(i).setSelected(adapter.selected.contains(i));
        }
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }
}
