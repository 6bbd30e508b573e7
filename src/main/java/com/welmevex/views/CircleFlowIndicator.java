/*
 * Draws a centred row of dots for a ViewFlow, one per page it reports, and fills the dot at its
 * current page index with the accent colour. ViewFlow hands itself over through setViewFlow and
 * calls pagesChanged after each change of pages or position, which re-measures and redraws. With
 * no ViewFlow set, the view measures to zero width and draws nothing.
 */
package com.welmevex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewFlow, one per distinct page, with the current page's dot filled in
 * the accent colour.
 */
public class CircleFlowIndicator extends View {

    private final float radius;
    private final float spacing;
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewFlow viewFlow;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 4dp radius and 6dp gap are turned into pixels once, from the screen density.
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 6 * density;
        activePaint.setColor(Color.parseColor("#00AEED"));
        inactivePaint.setColor(Color.parseColor("#CCCCCC"));
    }

    void setViewFlow(ViewFlow flow) {
        viewFlow = flow;
        pagesChanged();
    }

    /** The number of pages or the current page changed. */
    void pagesChanged() {
        requestLayout();
        invalidate();
    }

    private int dotCount() {
        return viewFlow == null ? 0 : viewFlow.getPageCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = dotCount();
        // Dots plus the gaps between them: e.g. 3 dots at density 1 give 3*8 + 2*6 = 36 px, and
        // padding is added before resolveSize.
        int width = count == 0 ? 0 : (int) (count * 2 * radius + (count - 1) * spacing);
        int height = (int) (2 * radius);
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = dotCount();
        if (count == 0) {
            return;
        }
        float total = count * 2 * radius + (count - 1) * spacing;
        // Offsets the first dot's centre by half the spare width, which centres the row.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        int active = viewFlow.getCurrentPage();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == active ? activePaint : inactivePaint);
            x += 2 * radius + spacing;
        }
    }
}
