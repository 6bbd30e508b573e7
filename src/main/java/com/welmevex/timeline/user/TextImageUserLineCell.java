/*
 * Shows a user-feed post made of text and pictures by passing the item's text and thumbnails to a
 * TextImageContent built over the cell's view.
 */
package com.welmevex.timeline.user;

import android.content.Context;

import com.welmevex.item.user.BaseUserLineItem;
import com.welmevex.item.user.TextImageUserLineItem;
import com.welmevex.timeline.TextImageContent;

/**
 * A user-feed post of text and up to nine pictures (TextImageContent).
 */
public class TextImageUserLineCell extends BaseUserLineCell {
    private TextImageContent content;

    public TextImageUserLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        content = new TextImageContent(context, view);
    }

    @Override
    protected void updateContent(BaseUserLineItem item) {
        // Only TextImageUserLineItem items may be bound to this cell, because any other item fails
        // this cast.
        TextImageUserLineItem textImageItem = (TextImageUserLineItem) item;
        content.show(textImageItem.text, textImageItem.thumbImages);
    }
}
