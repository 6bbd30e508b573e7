package com.welmevex.timeline.likeCmt;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmevex.item.LineCommentItem;

import org.simple.eventbus.EventBus;

import java.util.List;

/**
 * The likes and comments under a post. A tap on a comment (off the names) posts
 * long[]{commentId, itemId} under the tag "comment", to reply to it; a long press goes to the
 * CommentLongClickListener, to delete it.
 */
public class LikeCommentView extends LinearLayout {

    public interface CommentLongClickListener {
        boolean onLongClick(long commentId, long itemId);
    }

    private CommentLongClickListener longClickListener;
    private boolean longClicked;

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                longClicked = false;
            }
            return false;
        }
    };

    public LikeCommentView(Context context) {
        this(context, null);
    }

    public LikeCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF3F3F5);
    }

    public void setCommentLongClickListener(CommentLongClickListener listener) {
        longClickListener = listener;
    }

    public void setData(final long itemId, CharSequence likeSpanStr,
            List<LineCommentItem> comments, List<SpannableString> commentSpanStrs) {
        removeAllViews();
        if (likeSpanStr != null && likeSpanStr.length() > 0) {
            TextView likeView = newTextView();
            likeView.setText(new SpannableStringBuilder("♥ ").append(likeSpanStr));
            addView(likeView);
        }
        for (int i = 0; i < commentSpanStrs.size() && i < comments.size(); i++) {
            final long commentId = comments.get(i).commentId;
            SpannableString text = new SpannableString(commentSpanStrs.get(i));
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (longClicked) {
                        longClicked = false;
                        return;
                    }
                    EventBus.getDefault().post(new long[] {
                        commentId, itemId
                    }, "comment");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView commentView = newTextView();
            commentView.setText(text);
            commentView.setOnTouchListener(touchListener);
            commentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null && longClickListener.onLongClick(commentId, itemId)) {
                        longClicked = true;
                    }
                    return longClicked;
                }
            });
            addView(commentView);
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }

    private TextView newTextView() {
        TextView tv = new TextView(getContext());
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        tv.setPadding(padding * 2, padding, padding * 2, padding);
        tv.setTextSize(14);
        tv.setTextColor(0xFF333333);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }
}
