package com.welmevex.timeline.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import org.simple.eventbus.EventBus;

/**
 * A user's name in a like or comment text. A tap posts int[]{userId, userType} under the tag
 * "user", which opens that user's feed.
 */
public class TouchSpan extends ClickableSpan {
    private int userId;
    private int userType;

    public TouchSpan(Context context, int userId, int userType) {
        this.userId = userId;
        this.userType = userType;
    }

    @Override
    public void onClick(View widget) {
        EventBus.getDefault().post(new int[] {
            userId, userType
        }, "user");
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xFF576B95);
        ds.setUnderlineText(false);
    }
}
