package com.welmevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Map marker icon. It always measures to a fixed square, so it can be drawn into a marker bitmap
 * without a parent to size it.
 */
public class IconImage extends ImageView {

    private static final int SIZE_DP = 40;

    public IconImage(Context context) {
        this(context, null);
    }

    public IconImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }
}
