/*
 * Binds each system notice to a row whose title, body and date views are cached in a holder in the
 * view's tag, so recycled rows are only refilled. Rows follow the caller's list order, and a null
 * list shows none.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.SysNotice;

import java.util.ArrayList;

/**
 * The system notices: title, text and date of each.
 */
public class SysNotifyAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SysNotice> items;

    public SysNotifyAdapter(Context context, ArrayList<SysNotice> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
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
            convertView = View.inflate(context, R.layout.item_sys_notify, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            // tv_info holds the body of the notice.
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_info);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SysNotice notice = items.get(position);
        holder.tvTitle.setText(notice.title);
        holder.tvContent.setText(notice.content);
        // The server writes "yyyy-MM-ddTHH:mm:ss".
        holder.tvDate.setText(notice.createdDate == null ? "" : notice.createdDate.replace("T", " "));
        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvContent;
        TextView tvDate;
    }
}
