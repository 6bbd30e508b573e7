/*
 * Draws the 27 index letters in equal slots down the view's height and turns a touch into one of
 * them. Each touch event maps its y position to a slot. When that slot changes, the listener gets
 * the letter and the optional text view shows it. Lifting or cancelling the touch clears the
 * choice through dismissIndex.
 */
package com.welmevex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index beside a contact list: A to Z, then "#". Touching or sliding over a letter
 * reports it to the listener and shows it large in the text view set by setTextView, until the
 * finger lifts.
 */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into LETTERS of the touched letter, or -1 when none; that letter is drawn bold in the
     * accent colour.
     */
    private int chosen = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the large letter and clears the touched one.
     */
    public void dismissIndex() {
        chosen = -1;
        setBackgroundColor(Color.TRANSPARENT);
        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#00AEED") : Color.GRAY);
            paint.setFakeBoldText(i == chosen);
            // Centres the glyph vertically in its slot: ascent is negative, so subtracting half of
            // descent plus ascent moves the baseline down to the slot's middle.
            float y = slot * i + slot / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dismissIndex();
            return true;
        }
        // Slot under the finger, clamped because a drag can leave the view; e.g. on a 540 px bar,
        // y=270 gives 270/540*27 = 13.5, truncated to 13, "N".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (action == MotionEvent.ACTION_DOWN) {
            // Dims the bar only while it is touched; dismissIndex sets it back to transparent.
            setBackgroundColor(0x22000000);
        }
        // Sliding within the same slot reports nothing, so the listener is called once for each
        // change of letter.
        if (index != chosen) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
