package com.welmevex.timeline;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welmevex.item.LineItem;
import com.welmevex.parents.R;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.likeCmt.LikeCommentView;
import com.welmevex.views.TableViewCell;

/**
 * What a post of the class feed and a post of one user's feed share: a delete link on one's own
 * posts, the option button that opens like/comment, and the likes and comments. C is the cell that
 * the delegate is handed, T the item; subclasses show the rest.
 */
public abstract class LineCell<C extends LineCell<C, T>, T extends LineItem> extends TableViewCell {

    public interface LineCellDelegate<C, T> {
        void onAlbumOptViewClick(C cell);

        void onLikeClick(long itemId);

        void onCommentClick(long itemId);

        void onCellClick();

        void onDelClick(T item);
    }

    protected T item;
    protected LineCellDelegate<C, T> delegate;
    private TextView delView;
    private View optView;
    private TextView likeView;
    private LikeCommentView likeCommentView;

    @SuppressWarnings("unchecked")
    public LineCell(int layoutRes, Context context) {
        super(layoutRes, context);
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
        view.findViewById(R.id.cell_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optView.getVisibility() == View.VISIBLE) {
                    hideAlbumOptView();
                } else {
                    optView.setVisibility(View.VISIBLE);
                    delegate.onAlbumOptViewClick((C) LineCell.this);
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

    public void setDelCommentListener(LikeCommentView.CommentLongClickListener listener) {
        likeCommentView.setCommentLongClickListener(listener);
    }

    public void hideAlbumOptView() {
        optView.setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateData(Object entity) {
        item = (T) entity;
        hideAlbumOptView();
        delView.setVisibility(item.delEnable ? View.VISIBLE : View.GONE);
        likeView.setText(item.hasLiked ? "取消" : "赞");
        likeCommentView.setData(item.itemId, item.likeSpanStr, item.comments, item.commentSpanStrs);
        updateContent(item);
    }

    protected abstract void updateContent(T item);
}
