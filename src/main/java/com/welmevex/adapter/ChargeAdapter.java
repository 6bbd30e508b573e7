/*
 * Turns a list of payment records into rows, with one holder per inflated row that caches its five
 * text views and the detail container. Each bind fills the date, sum, child name, month count and
 * order number from the record at that position, then collapses the detail view.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.ChargeInfo;

import java.util.List;

/**
 * The membership payments: a row shows the date and the sum; its details (child, months, order)
 * are the row's last child, R.id.layout_info, hidden until the list opens the row.
 */
public class ChargeAdapter extends BaseAdapter {

    private Context context;
    private List<ChargeInfo.PayInfo> items;

    public ChargeAdapter(Context context, List<ChargeInfo.PayInfo> items) {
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
            convertView = View.inflate(context, R.layout.item_charge, null);
            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            // The id tv_num holds the money here, not a row number.
            holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_num);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            // tv_time shows the number of months paid for.
            holder.tvMonth = (TextView) convertView.findViewById(R.id.tv_time);
            // tv_info shows the order number.
            holder.tvOrder = (TextView) convertView.findViewById(R.id.tv_info);
            holder.detail = convertView.findViewById(R.id.layout_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChargeInfo.PayInfo info = items.get(position);
        // A null date shows as empty text instead of failing on replace; otherwise the "T" between
        // date and time becomes a space.
        holder.tvDate.setText(info.date == null ? "" : info.date.replace("T", " "));
        // The currency text from resources is simply put in front of the amount.
        holder.tvMoney.setText(context.getString(R.string.money) + info.money);
        holder.tvName.setText(info.name);
        // The month count and order number are placed into format strings, so their surrounding
        // wording comes from the string resources.
        holder.tvMonth.setText(context.getString(R.string.pay_months, info.month));
        holder.tvOrder.setText(context.getString(R.string.pay_order, info.orderNo));
        // Reset on every bind, so a recycled row that was opened for another payment comes back
        // collapsed.
        holder.detail.setVisibility(View.GONE);
        return convertView;
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvMoney;
        TextView tvName;
        TextView tvMonth;
        TextView tvOrder;
        View detail;
    }
}
