/*
 * Lays its loaded pages side by side, each the full size of the view, and shows one by scrolling
 * to it. fill rebuilds the window of views around current from the adapter, reusing views. snapTo
 * animates through the Scroller, stepped by snapStep on the handler, and commits current only when
 * the animation ends. A drag scrolls directly and, on release, picks a page by fling speed or by
 * nearest position. autoFlow, started and stopped by the caller, advances one page per timeSpan,
 * and the indicator is told after each fill.
 */
package com.welmevex.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager over an Adapter, one full-size page at a time. A swipe moves to the next or
 * previous page; the auto-flow timer moves on one page every time span (back to the first after
 * the last). Only the pages within the side buffer of the current one are kept as views. The
 * callers set the side buffer to the number of distinct pictures (their adapter may repeat them
 * endlessly), so the flow indicator shows that many dots.
 */
public class ViewFlow extends ViewGroup {

    private static final int SNAP_DURATION_MS = 400;
    private static final long FRAME_MS = 16;

    private Adapter adapter;
    /**
     * current is the adapter position shown; firstLoaded is the adapter position of child 0, so
     * child i shows position firstLoaded + i.
     */
    private int current;
    private int firstLoaded;
    private int sideBuffer = 2;
    private long timeSpan = 3000;
    private CircleFlowIndicator indicator;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    /**
     * Target of the running snap, or -1; current changes to it only when the scroll ends.
     */
    private int nextPosition = -1;

    private final Handler handler = new Handler();
    private final Runnable autoFlow = new Runnable() {
        @Override
        public void run() {
            int count = getCount();
            // Skips a tick while the user drags or a snap runs, but always reposts itself, so the
            // loop runs until stopAutoFlowTimer removes it.
            if (count > 1 && !dragging && scroller.isFinished()) {
                snapTo(current + 1 < count ? current + 1 : 0);
            }
            handler.postDelayed(this, timeSpan);
        }
    };

    /** Moves the pages along the running snap, one frame at a time, then settles on the page. */
    private final Runnable snapStep = new Runnable() {
        @Override
        public void run() {
            // Each step scrolls to the Scroller's position for the elapsed time and reposts about
            // once a frame; when the scroll is done, the page change is committed and the window
            // is refilled around the new page.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                handler.postDelayed(this, FRAME_MS);
            } else if (nextPosition != -1) {
                current = nextPosition;
                nextPosition = -1;
                fill(false);
            }
        }
    };

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Clamps current into the new count; with an empty adapter it becomes max(0, -1) = 0.
            current = Math.max(0, Math.min(current, getCount() - 1));
            fill(true);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        current = 0;
        // Any running snap is stopped and all old views are dropped before refilling, so no view
        // from the previous adapter is reused as a convert view.
        scroller.forceFinished(true);
        handler.removeCallbacks(snapStep);
        nextPosition = -1;
        removeAllViewsInLayout();
        fill(true);
    }

    /**
     * Refills at once, so a new buffer also changes how many pages the indicator counts.
     */
    public void setmSideBuffer(int buffer) {
        sideBuffer = buffer;
        fill(false);
    }

    public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
        indicator = flowIndicator;
        indicator.setViewFlow(this);
    }

    public void setTimeSpan(long span) {
        timeSpan = span;
    }

    /**
     * Jumps without animation, clamped to the adapter range; the running snap is cancelled first
     * so snapStep cannot overwrite current afterwards.
     */
    public void setSelection(int position) {
        scroller.forceFinished(true);
        handler.removeCallbacks(snapStep);
        nextPosition = -1;
        current = Math.max(0, Math.min(position, getCount() - 1));
        fill(false);
    }

    public void startAutoFlowTimer() {
        handler.removeCallbacks(autoFlow);
        handler.postDelayed(autoFlow, timeSpan);
    }

    public void stopAutoFlowTimer() {
        handler.removeCallbacks(autoFlow);
    }

    /**
     * The dot count is the side buffer capped by the adapter count, and getCurrentPage folds
     * current into it: e.g. buffer 3 and current 7 give dot 7 % 3 = 1.
     */
    int getPageCount() {
        return Math.min(getCount(), sideBuffer);
    }

    int getCurrentPage() {
        int pages = getPageCount();
        return pages == 0 ? 0 : current % pages;
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Keeps views for the pages within the side buffer of the current one. A page that already
     * has a view keeps it, and is bound again only when rebind is set (the data changed).
     */
    private void fill(boolean rebind) {
        int count = getCount();
        List<View> old = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        int oldFirst = firstLoaded;
        removeAllViewsInLayout();
        if (count > 0) {
            // The window is current ± sideBuffer clipped to the adapter; e.g. 10 pages, buffer 2
            // and current 5 give positions 3 to 7, five child views.
            int from = Math.max(0, current - sideBuffer);
            int to = Math.min(count - 1, current + sideBuffer);
            // Old views whose positions fall out of the window become spares, handed to the
            // adapter as convert views for positions that newly enter it.
            List<View> spare = new ArrayList<>(old);
            for (int p = from; p <= to; p++) {
                // An old child at index i showed position oldFirst + i, so position p sits at
                // index p - oldFirst.
                int oldIndex = p - oldFirst;
                if (oldIndex >= 0 && oldIndex < old.size()) {
                    spare.remove(old.get(oldIndex));
                }
            }
            for (int p = from; p <= to; p++) {
                int oldIndex = p - oldFirst;
                View view = oldIndex >= 0 && oldIndex < old.size() ? old.get(oldIndex) : null;
                // Kept views skip getView unless rebind is set, and then the same view is passed
                // as its own convert view.
                if (view == null || rebind) {
                    View convert = view != null ? view : spare.isEmpty() ? null : spare.remove(0);
                    view = adapter.getView(p, convert, this);
                }
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
            firstLoaded = from;
        }
        requestLayout();
        invalidate();
        // Scrolls so that the current page fills the view; before the first layout the width is 0,
        // and onLayout scrolls again.
        scrollTo((current - firstLoaded) * getWidth(), 0);
        if (indicator != null) {
            indicator.pagesChanged();
        }
    }

    private void snapTo(int position) {
        position = Math.max(0, Math.min(position, getCount() - 1));
        int index = position - firstLoaded;
        // Targets outside the loaded window jump through setSelection; inside it, the distance
        // runs from the present scroll to index times width.
        if (index < 0 || index >= getChildCount()) {
            setSelection(position);
            return;
        }
        int dx = index * getWidth() - getScrollX();
        if (dx == 0) {
            if (position != current) {
                current = position;
                fill(false);
            }
            return;
        }
        // current stays on the old page until snapStep finishes, so the indicator moves only then.
        nextPosition = position;
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION_MS);
        handler.post(snapStep);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Takes the size the parent allows and forces every child to exactly that size, so each
        // page fills the view.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i sits i widths to the right, matching the scroll offset (current -
            // firstLoaded) * width used elsewhere.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // Re-aligning is skipped mid-drag or mid-snap, so a layout pass does not make the pages
        // jump.
        if (!dragging && scroller.isFinished()) {
            scrollTo((current - firstLoaded) * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch that lands during a snap is taken at once, so the finger catches the
                // moving pages.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Claims only moves past the touch slop that are more horizontal than vertical,
                // then stops the parent from intercepting, so an enclosing vertical scroller
                // cannot take the gesture.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the snap where it is without committing nextPosition; on release, a page
                // is then picked from that point.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    handler.removeCallbacks(snapStep);
                    nextPosition = -1;
                }
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    int target = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(maxScroll, target)), 0);
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                float page = (float) getScrollX() / getWidth();
                int index;
                // Positive velocity is a swipe to the right, toward earlier pages, so floor; a
                // left swipe uses ceil; otherwise the nearest page. E.g. at 1.3 widths, a right
                // fling gives 1, a left fling 2, and a slow release 1.
                if (velocity > minFlingVelocity) {
                    index = (int) Math.floor(page);
                } else if (velocity < -minFlingVelocity) {
                    index = (int) Math.ceil(page);
                } else {
                    index = Math.round(page);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                // index is counted within the loaded window, so adding firstLoaded gives the
                // adapter position.
                snapTo(firstLoaded + index);
                return true;
        }
        return true;
    }
}
