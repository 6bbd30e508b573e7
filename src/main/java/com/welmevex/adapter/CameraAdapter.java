/*
 * Shows opening times grouped by day. init buckets the OpenTime list by getOWeek into a
 * LinkedHashMap, then copies the keys and value lists into the parallel lists allWeeks and
 * allTime, keeping first-seen order. Each row shows one day label with its time strings in a
 * nested NoScrollListView. The row whose index equals today's Monday-based weekday index gets a
 * solid highlight colour.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.views.NoScrollListView;
import com.welmevex.vo.OpenTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraAdapter extends BaseAdapter {
    private Context context;
    /**
     * Parallel to allWeeks: index i holds the time strings for the day label at allWeeks index i.
     */
    List<List<String>> allTime = new ArrayList<>();
    List<String> allWeeks = new ArrayList<>();
    private Map<String, List<String>> times = new LinkedHashMap<>();

    public CameraAdapter(Context context, List<OpenTime> items) {
        this.context = context;
        init(items);
    }

    /**
     * For example, (Mon,"8-9"), (Tue,"9-10"), (Mon,"14-15") gives allWeeks [Mon, Tue] and allTime
     * [[8-9, 14-15], [9-10]]. A repeated day appends to its existing list, and an empty input
     * leaves zero rows.
     */
    void init(List<OpenTime> items) {
        for (OpenTime time : items) {
            if (times.containsKey(time.getOWeek())) {
                List<String> open = times.get(time.getOWeek());
                open.add(time.getMsg());
            } else {
                List<String> list = new ArrayList<>();
                list.add(time.getMsg());
                times.put(time.getOWeek(), list);
            }
        }

        // Copying into lists gives the adapter index access that the map lacks, and the
        // LinkedHashMap keeps both lists in first-seen order.
        Set<Map.Entry<String, List<String>>> set = times.entrySet();
        for (Map.Entry<String, List<String>> entry : set) {
            allWeeks.add(entry.getKey());
            allTime.add(entry.getValue());
        }
    }

    @Override
    public int getCount() {
        return allTime.size();
    }

    @Override
    public Object getItem(int position) {
        return allTime.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int groupPosition, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(context.getApplicationContext(), R.layout.camera_item, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_week);
            holder.listView = (NoScrollListView) convertView.findViewById(R.id.lv);

            convertView.setTag(holder);
            CommonUtils.autoLayout(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Read on every bind, so the highlight follows the device's current day.
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // 转换为以周一为0的下标
        int weekOfday = 0;
        // Calendar numbers Sunday as 1; this switch maps Monday to 0 through Sunday to 6, so
        // Wednesday becomes 2.
        switch (week) {
            case Calendar.SUNDAY:
                weekOfday = 6;
                break;
            case Calendar.MONDAY:
                weekOfday = 0;
                break;
            case Calendar.TUESDAY:
                weekOfday = 1;
                break;
            case Calendar.WEDNESDAY:
                weekOfday = 2;
                break;
            case Calendar.THURSDAY:
                weekOfday = 3;
                break;
            case Calendar.FRIDAY:
                weekOfday = 4;
                break;
            case Calendar.SATURDAY:
                weekOfday = 5;
                break;
        }

        // The weekday index is compared with the row position, so row 2 is highlighted on
        // Wednesday. This matches the shown label only when the groups arrived in Monday-to-Sunday
        // order.
        if (groupPosition == weekOfday) {
            convertView.setBackgroundColor(Color.parseColor("#EC8E5B"));
        } else {
            // Setting the background on every bind clears a highlight left on a recycled view.
            convertView.setBackgroundResource(R.drawable.camera_open_bg);
        }

        holder.tvTitle.setText(allWeeks.get(groupPosition));
        // A new inner adapter is built on each bind; resource id 0 is never inflated because the
        // getView below creates its own TextView.
        holder.listView.setAdapter(new ArrayAdapter<String>(context, 0, allTime.get(groupPosition)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = null;
                if (convertView == null) {
                    tv = new TextView(context);
                    tv.setTextColor(Color.BLACK);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(15);
                    tv.setPadding(0, 10, 0, 10);
                    convertView = tv;
                } else {
                    tv = (TextView) convertView;
                }
                // groupPosition is a final parameter captured by the anonymous adapter, so each
                // inner row reads from its outer row's list.
                tv.setText(allTime.get(groupPosition).get(position));
                return convertView;
            }
        });
        return convertView;
    }

    static class ViewHolder {
        private NoScrollListView listView;
        private TextView tvTitle;
    }
}
