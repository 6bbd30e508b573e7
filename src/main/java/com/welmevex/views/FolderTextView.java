package com.welmevex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shows long text folded to a few lines, ending in an ellipsis. A click unfolds the
 * whole text; another click folds it again.
 */
public class FolderTextView extends TextView {

    private static final int FOLDED_LINES = 3;

    private boolean folded = true;

    public FolderTextView(Context context) {
        this(context, null);
    }

    public FolderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showFolding();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folded = !folded;
                showFolding();
            }
        });
    }

    private void showFolding() {
        if (folded) {
            setMaxLines(FOLDED_LINES);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }
}
