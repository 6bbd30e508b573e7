package com.welmevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.Grade;

import java.util.List;

/**
 * The class groups at the top of the contacts: one row per class, by its name. items is the
 * caller's own list, so the caller refills it and notifies.
 */
public class ContactGroupAdapter extends BaseAdapter {

    private Context context;
    public List<Grade> items;

    public ContactGroupAdapter(Context context, List<Grade> items) {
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
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_contact_group, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setText(items.get(position).gName);
        return convertView;
    }
}
