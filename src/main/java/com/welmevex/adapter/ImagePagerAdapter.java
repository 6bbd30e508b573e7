package com.welmevex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmevex.parents.R;

import java.util.List;

/**
 * The home page's ad pictures for the ViewFlow, given by their addresses; "" shows the default
 * picture. The list seems endless: position n shows picture n % size, so the flow can start far
 * from the first page and turn both ways.
 */
public class ImagePagerAdapter extends BaseAdapter {

    private Context context;
    private List<CharSequence> imgIds;

    public ImagePagerAdapter(Context context, List<CharSequence> imgIds) {
        this.context = context;
        this.imgIds = imgIds;
    }

    @Override
    public int getCount() {
        return imgIds == null || imgIds.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return imgIds.get(position % imgIds.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (ImageView) convertView;
        }
        String url = getItem(position).toString();
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.default_error);
        } else {
            Glide.with(context).load(url).dontAnimate()
                    .placeholder(R.drawable.default_error).error(R.drawable.default_error)
                    .into(imageView);
        }
        return imageView;
    }
}
