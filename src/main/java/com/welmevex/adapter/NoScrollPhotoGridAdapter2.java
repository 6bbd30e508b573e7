/*
 * Shows a grid of images from a list of URLs, each cell pairing a Glide-loaded image with a
 * checkbox. The ids list runs parallel to urls. Checkbox changes write ids.get(position) to its
 * checked state into activity.set, a map shared with the activity. In edit mode that saved state
 * is restored when a cell is bound. When activity.isEdit is false, binding any cell hides its
 * checkbox and empties the whole map.
 */
package com.welmevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.welmevex.parents.MoreImageActivity;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class NoScrollPhotoGridAdapter2 extends BaseAdapter {

    private MoreImageActivity activity;
    private List<CharSequence> urls;
    /**
     * Indexed by the same position as urls, so it needs at least as many entries as urls or
     * binding a cell throws.
     */
    private List<Integer> ids;

    public NoScrollPhotoGridAdapter2(MoreImageActivity activity, List<CharSequence> urls, List<Integer> ids) {
        this.activity = activity;
        this.urls = urls;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        // The cell count follows urls alone; ids is only read inside getView and its listeners.
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // New cells are inflated only when there is no recycled view to reuse, so autoLayout
            // runs once per created view.
            convertView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.photo_item, parent, false);
            CommonUtils.autoLayout(convertView);
        }

        final ImageView img = (ImageView) convertView.findViewById(R.id.iv_avatar);
        final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
        AutoUtils.auto(img);
        // A new listener replaces the old one on every bind and is attached before setChecked
        // below. If restoring state changes a recycled checkbox, that state is also written into
        // activity.set for this cell's id.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.set.put(ids.get(position), isChecked);
            }
        });
        if (activity.isEdit) {
            cb.setVisibility(View.VISIBLE);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image toggles the checkbox, so the selection still reaches
                    // activity.set through the listener above.
                    cb.setChecked(!cb.isChecked());
                }
            });
            // An id with no entry in the map shows as unchecked.
            cb.setChecked(activity.set.containsKey(ids.get(position)) ? activity.set.get(ids.get(position)) : false);
        } else {
            cb.setVisibility(View.GONE);
            img.setOnClickListener(null);
            img.setClickable(false);
            // This runs on every bind outside edit mode, so redrawing after leaving edit mode
            // drops all selections.
            activity.set.clear();
        }

        // The memory cache is skipped but the disk cache is kept, so revisited images come from
        // disk rather than the network.
        Glide.with(activity).load(urls.get(position))
                .error(R.drawable.default_error)
                .placeholder(R.drawable.default_error)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(img);
        return convertView;
    }

}
