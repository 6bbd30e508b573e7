/*
 * Binds a list of audio items to numbered rows, reusing each row's two text views through a holder
 * kept in the view's tag. setCurrentPos stores the playing index and posts a redraw to the main
 * thread; getView then colours the row whose position equals that index and paints every other row
 * black.
 */
package com.welmevex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.vo.Video;

import java.util.List;

/**
 * The audio list: one row per item, numbered, the one playing in the app's colour.
 */
public class AudioAdapter extends BaseAdapter {

    private Context context;
    private List<Video.VideoInfo> items;
    /**
     * Index of the coloured row; -1 matches no position, so no row is coloured until setCurrentPos
     * is called.
     */
    private int currentPos = -1;
    /**
     * Bound to the main looper, so the posted redraw runs on the thread that may touch views,
     * whichever thread called setCurrentPos.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioAdapter(Context context, List<Video.VideoInfo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Marks the row that plays. The player calls this from its own thread too, so the list is
     * told on the main thread.
     */
    public void setCurrentPos(int currentPos) {
        // Stored at once but read only when the posted redraw runs, so rows show the value current
        // at that moment.
        this.currentPos = currentPos;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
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
            convertView = View.inflate(context, R.layout.item_audio, null);
            holder = new ViewHolder();
            holder.tvNum = (TextView) convertView.findViewById(R.id.tv_num);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Numbers start at 1, so position 0 shows "1".
        holder.tvNum.setText(String.valueOf(position + 1));
        holder.tvName.setText(items.get(position).getName());
        // Both views are recoloured on every bind, so a recycled row that was playing goes back to
        // black.
        int color = position == currentPos
                ? context.getResources().getColor(R.color.status_color) : Color.BLACK;
        holder.tvNum.setTextColor(color);
        holder.tvName.setTextColor(color);
        return convertView;
    }

    static class ViewHolder {
        TextView tvNum;
        TextView tvName;
    }
}
