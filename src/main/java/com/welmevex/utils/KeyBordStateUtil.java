/*
 * Checks the activity's content view after every global layout and tells one listener when the
 * keyboard changes between hidden and shown.
 */
package com.welmevex.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, from how much of the activity's window the
 * visible frame leaves uncovered after each layout.
 */
public class KeyBordStateUtil {

    public interface onKeyBordStateListener {
        void onSoftKeyBoardShow(int keyboardHeight);

        void onSoftKeyBoardHide();
    }

    private View rootView;
    private onKeyBordStateListener listener;
    private boolean isShowing;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int height = rootView.getRootView().getHeight();
            // The part of the root view below the visible frame is taken as the keyboard. For a
            // 1920-pixel view whose frame ends at 1100, that is 820, which is above 1920 / 4 =
            // 480, so the keyboard counts as shown.
            int keyboardHeight = height - rect.bottom;
            boolean show = keyboardHeight > height / 4;
            // Only changes are reported. While no listener is set, isShowing stays as it was, so
            // the first change after a listener is added is still reported. A keyboard that is
            // hidden from the start is never reported.
            if (show != isShowing && listener != null) {
                isShowing = show;
                if (show) {
                    listener.onSoftKeyBoardShow(keyboardHeight);
                } else {
                    listener.onSoftKeyBoardHide();
                }
            }
        }
    };

    public KeyBordStateUtil(Activity activity) {
        rootView = activity.findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void addOnKeyBordStateListener(onKeyBordStateListener listener) {
        this.listener = listener;
    }

    public void removeOnKeyBordStateListener() {
        // Once the layout listener is removed, a listener added later is never called.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        listener = null;
    }
}
