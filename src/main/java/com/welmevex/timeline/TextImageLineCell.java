package com.welmevex.timeline;

import android.content.Context;

import com.welmevex.item.BaseLineItem;
import com.welmevex.item.TextImageLineItem;

/**
 * A class-feed post of text and up to nine pictures (TextImageContent).
 */
public class TextImageLineCell extends BaseLineCell {
    private TextImageContent content;

    public TextImageLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        content = new TextImageContent(context, view);
    }

    @Override
    protected void updateContent(BaseLineItem item) {
        TextImageLineItem textImageItem = (TextImageLineItem) item;
        content.show(textImageItem.text, textImageItem.thumbImages);
    }
}
