/*
 * Binds a list of SchNotice items to rows showing an expandable body text, a publisher line and a
 * date. A ViewHolder stored in each row's tag caches the three views, so recycled rows skip the
 * lookups. The content is first decoded as Base64, and the raw text is shown if decoding throws. A
 * SparseBooleanArray keyed by position keeps each row's expanded or collapsed state while views
 * are recycled.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.SchNotice;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

public class NotifyAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SchNotice> items;
    /**
     * One array is shared by all rows and passed to ExpandableTextView with the position, so the
     * expanded state belongs to the list position rather than to the reused view.
     */
    private final SparseBooleanArray mCollapsedStatus;

    public NotifyAdapter(Context context, ArrayList<SchNotice> items) {
        super();
        this.context = context;
        this.items = items;
        mCollapsedStatus = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of a crash in getCount.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, and the holder is filled and tagged only for new views;
            // recycled views get their holder back from the tag.
            convertView = View.inflate(context,
                    R.layout.notify_item, null);

            holder.tvContent = (ExpandableTextView) convertView.findViewById(R.id.expand_text_view);
            holder.tvAuthor = (TextView) convertView.findViewById(R.id.tv_author);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
            AutoUtils.auto(convertView);
            AutoUtils.auto(holder.tvContent);
            AutoUtils.auto(holder.tvAuthor);
            AutoUtils.auto(holder.tvDate);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SchNotice notify = items.get(position);
        // Input that is not valid Base64 makes decode throw, so the text is shown as stored. Any
        // content that happens to be valid Base64 is decoded and shown as a string in the platform
        // default charset.
        try {
            holder.tvContent.setText(new String(Base64.decode(notify.getContent(), Base64.DEFAULT)), mCollapsedStatus, position);
        } catch (Exception e) {
            holder.tvContent.setText(notify.getContent(), mCollapsedStatus, position);
        }

        holder.tvAuthor.setText(context.getString(R.string.publisher) + notify.getCreator());
        // Keeps only the text before the first space, so a value holding a date and a time shows
        // just the date part, and a value without a space is shown whole.
        holder.tvDate.setText(notify.getDate().split(" ")[0]);

        return convertView;
    }

    static class ViewHolder {
        private ExpandableTextView tvContent;
        private TextView tvAuthor;
        private TextView tvDate;
    }
}
