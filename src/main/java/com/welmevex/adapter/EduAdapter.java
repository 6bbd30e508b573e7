/*
 * Inflates item_edu for each row when the list has no view to reuse, then looks up its title view
 * and fills it with the article at that position. No holder is kept, so the lookup is repeated on
 * every bind.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.Edu;

import java.util.List;

/**
 * The parenting articles, one title a row.
 */
public class EduAdapter extends BaseAdapter {

    private Context context;
    private List<Edu.EduInfo> items;

    public EduAdapter(Context context, List<Edu.EduInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing.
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
            convertView = View.inflate(context, R.layout.item_edu, null);
        }
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        tvTitle.setText(items.get(position).getTitle());
        return convertView;
    }
}
