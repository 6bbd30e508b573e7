package com.welmevex.timeline.user;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmevex.item.user.BaseUserLineItem;
import com.welmevex.item.user.TextImageUserLineItem;
import com.welmevex.parents.R;
import com.welmevex.timeline.TextImageLineCell;

/**
 * A user-feed post of text and up to nine pictures, three to a row.
 */
public class TextImageUserLineCell extends BaseUserLineCell {
    private TextView textView;
    private LinearLayout imagesView;

    public TextImageUserLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        textView = (TextView) view.findViewById(R.id.cell_text);
        imagesView = (LinearLayout) view.findViewById(R.id.cell_images);
    }

    @Override
    protected void updateContent(BaseUserLineItem item) {
        TextImageUserLineItem textImageItem = (TextImageUserLineItem) item;
        TextImageLineCell.showText(textView, textImageItem.text);
        TextImageLineCell.showImages(context, imagesView, textImageItem.thumbImages);
    }
}
