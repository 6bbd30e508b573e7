package com.welmevex.timeline.user;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welmevex.item.user.BaseUserLineItem;
import com.welmevex.parents.R;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.likeCmt.LikeCommentView;
import com.welmevex.views.TableViewCell;

import java.text.SimpleDateFormat;

/**
 * A post of one user's feed: the day and month (on the first post of a day), the time, a delete
 * link on one's own posts, the option button that opens like/comment, and the likes and
 * comments. Subclasses show the content.
 */
public abstract class BaseUserLineCell extends TableViewCell {

    public interface Delegate {
        void onAlbumOptViewClick(BaseUserLineCell cell);

        void onLikeClick(long itemId);

        boolean onCellLongClick(BaseUserLineItem item);

        void onCommentClick(long itemId);

        void onDelClick(BaseUserLineItem item);

        void onCellClick();
    }

    private SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
    private SimpleDateFormat monthFormatter = new SimpleDateFormat("M月");
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    protected BaseUserLineItem item;
    private Delegate delegate;
    private TextView dayView;
    private TextView monthView;
    private TextView timeView;
    private TextView delView;
    private View optView;
    private TextView likeView;
    private LikeCommentView likeCommentView;

    public BaseUserLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        dayView = (TextView) view.findViewById(R.id.cell_day);
        monthView = (TextView) view.findViewById(R.id.cell_month);
        timeView = (TextView) view.findViewById(R.id.cell_time);
        delView = (TextView) view.findViewById(R.id.cell_del);
        optView = view.findViewById(R.id.cell_opt_view);
        likeView = (TextView) view.findViewById(R.id.cell_like);
        likeCommentView = (LikeCommentView) view.findViewById(R.id.cell_like_cmt);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onCellClick();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return delegate.onCellLongClick(item);
            }
        });
        view.findViewById(R.id.cell_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optView.getVisibility() == View.VISIBLE) {
                    hideAlbumOptView();
                } else {
                    optView.setVisibility(View.VISIBLE);
                    delegate.onAlbumOptViewClick(BaseUserLineCell.this);
                }
            }
        });
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlbumOptView();
                delegate.onLikeClick(item.itemId);
            }
        });
        view.findViewById(R.id.cell_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlbumOptView();
                CommentInputView.draftItemId = item.itemId;
                delegate.onCommentClick(item.itemId);
            }
        });
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onDelClick(item);
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setDelCommentListener(LikeCommentView.CommentLongClickListener listener) {
        likeCommentView.setCommentLongClickListener(listener);
    }

    public void hideAlbumOptView() {
        optView.setVisibility(View.GONE);
    }

    @Override
    public void updateData(Object entity) {
        item = (BaseUserLineItem) entity;
        hideAlbumOptView();
        dayView.setText(dayFormatter.format(item.date));
        monthView.setText(monthFormatter.format(item.date));
        dayView.setVisibility(item.isShowTime ? View.VISIBLE : View.INVISIBLE);
        monthView.setVisibility(item.isShowTime ? View.VISIBLE : View.INVISIBLE);
        timeView.setText(timeFormatter.format(item.date));
        delView.setVisibility(item.delEnable ? View.VISIBLE : View.GONE);
        likeView.setText(item.hasLiked ? "取消" : "赞");
        likeCommentView.setData(item.itemId, item.likeSpanStr, item.comments, item.commentSpanStrs);
        updateContent(item);
    }

    protected abstract void updateContent(BaseUserLineItem item);
}
