// Stands for the pulltorefresh library's PullToRefreshLayout: pulling its one content view down refreshes and pulling it up loads more, through the listener.
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jingchen.pulltorefresh.pullableview.Pullable;

/**
 * Holds one content view (a Pullable) and makes its own head and foot indicators. A pull past the
 * indicator's height and a release start a refresh (down) or a load (up); a finish call ends
 * whichever of the two is running, showing its result for a moment unless it is a NoDelay call.
 */
public class PullToRefreshLayout extends ViewGroup {

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;
    private static final int DONE = 3;

    /** The finger moves this many times as far as the content. */
    private static final float RESISTANCE = 2f;
    private static final long RESULT_SHOW_MS = 800;

    private final int indicatorHeight;
    private final Indicator head;
    private final Indicator foot;
    private OnRefreshListener listener;
    private int state = IDLE;
    private float pullDownY;
    private float pullUpY;
    private float lastY;
    private boolean pulling;
    private boolean pointerChanged;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            backToRest();
        }
    };

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorHeight = (int) (60 * getResources().getDisplayMetrics().density);
        // Head and foot are built here in code. The library instead takes them from the layout
        // XML, as the first and third of three children around the pullable view.
        head = new Indicator(context);
        foot = new Indicator(context);
        addView(head);
        addView(foot);
    }

    /**
     * The one child that is not the head or the foot.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != head && child != foot) {
                return child;
            }
        }
        return null;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the head as if pulled and starts a refresh.
     */
    public void autoRefresh() {
        removeCallbacks(hide);
        pullUpY = 0;
        pullDownY = indicatorHeight;
        state = REFRESHING;
        head.showProgress();
        requestLayout();
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public void refreshFinish(int result) {
        finish(result, true);
    }

    public void refreshFinishNoDelay(int result) {
        finish(result, false);
    }

    public void loadmoreFinish(int result) {
        finish(result, true);
    }

    public void loadmoreFinishNoDelay(int result) {
        finish(result, false);
    }

    private void finish(int result, boolean delay) {
        if (state != REFRESHING && state != LOADING) {
            return;
        }
        if (!delay) {
            backToRest();
            return;
        }
        (state == REFRESHING ? head : foot).showText(result == SUCCEED ? "\u221A" : "\u00D7");
        state = DONE;
        postDelayed(hide, RESULT_SHOW_MS);
    }

    private void backToRest() {
        removeCallbacks(hide);
        state = IDLE;
        pullDownY = 0;
        pullUpY = 0;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = false;
                pointerChanged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                pointerChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerChanged) {
                    pointerChanged = false;
                    lastY = ev.getY();
                }
                float dy = (ev.getY() - lastY) / RESISTANCE;
                lastY = ev.getY();
                if (state != IDLE) {
                    break;
                }
                if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && canPull(true))) {
                    pullDownY = Math.max(0, pullDownY + dy);
                    startPull(ev);
                } else if (pullUpY < 0 || (dy < 0 && pullDownY == 0 && canPull(false))) {
                    pullUpY = Math.min(0, pullUpY + dy);
                    startPull(ev);
                }
                if (pulling) {
                    head.showText(pullDownY >= indicatorHeight ? "\u2191" : "\u2193");
                    foot.showText(-pullUpY >= indicatorHeight ? "\u2193" : "\u2191");
                    requestLayout();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canPull(boolean down) {
        View content = getContent();
        if (!(content instanceof Pullable)) {
            return false;
        }
        Pullable pullable = (Pullable) content;
        return down ? pullable.canPullDown() : pullable.canPullUp();
    }

    /**
     * The content gets a cancel once a pull starts, so the drag neither scrolls nor clicks it.
     */
    private void startPull(MotionEvent ev) {
        if (!pulling) {
            pulling = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    }

    private void release() {
        if (pullDownY >= indicatorHeight) {
            pullDownY = indicatorHeight;
            state = REFRESHING;
            head.showProgress();
            requestLayout();
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (-pullUpY >= indicatorHeight) {
            pullUpY = -indicatorHeight;
            state = LOADING;
            foot.showProgress();
            requestLayout();
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            backToRest();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int indicatorSpec = MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY);
        head.measure(exactWidth, indicatorSpec);
        foot.measure(exactWidth, indicatorSpec);
        View content = getContent();
        if (content != null) {
            content.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int offset = (int) (pullDownY + pullUpY);
        head.layout(0, offset - indicatorHeight, width, offset);
        View content = getContent();
        if (content != null) {
            content.layout(0, offset, width, height + offset);
        }
        foot.layout(0, height + offset, width, height + offset + indicatorHeight);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /** A head or foot: a spinner while working, else a sign (arrow while pulling, result after). */
    private static class Indicator extends LinearLayout {
        private final ProgressBar progress;
        private final TextView text;

        Indicator(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            text = new TextView(context);
            text.setTextSize(20);
            text.setTextColor(Color.GRAY);
            addView(progress);
            addView(text);
            showText("");
        }

        void showText(String sign) {
            progress.setVisibility(GONE);
            text.setVisibility(VISIBLE);
            text.setText(sign);
        }

        void showProgress() {
            text.setVisibility(GONE);
            progress.setVisibility(VISIBLE);
        }
    }
}
