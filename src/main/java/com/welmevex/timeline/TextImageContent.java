package com.welmevex.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The content of a text-and-picture post, in the class feed and in a user's feed: the text and up
 * to nine pictures, three to a row.
 */
public class TextImageContent {
    private Context context;
    private TextView textView;
    private LinearLayout imagesView;

    public TextImageContent(Context context, View view) {
        this.context = context;
        textView = (TextView) view.findViewById(R.id.cell_text);
        imagesView = (LinearLayout) view.findViewById(R.id.cell_images);
    }

    public void show(String text, List<String> urls) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        imagesView.removeAllViews();
        int size = CommonUtils.dp2Px(context, 80);
        int margin = CommonUtils.dp2Px(context, 4);
        LinearLayout row = null;
        for (int i = 0; i < urls.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                imagesView.addView(row);
            }
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, margin, margin, 0);
            row.addView(imageView, params);
            Glide.with(context).load(urls.get(i)).error(R.drawable.default_error).dontAnimate()
                    .into(imageView);
        }
        imagesView.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
