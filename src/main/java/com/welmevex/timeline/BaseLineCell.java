package com.welmevex.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.item.BaseLineItem;
import com.welmevex.parents.R;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.likeCmt.LikeCommentView;
import com.welmevex.views.TableViewCell;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class-feed post: the author's avatar and name, the time, a delete link on one's own posts,
 * the option button that opens like/comment, and the likes and comments. Subclasses show the
 * content.
 */
public abstract class BaseLineCell extends TableViewCell {

    public interface BaseLineCellDelegate {
        void onAlbumOptViewClick(BaseLineCell cell);

        void onLikeClick(long itemId);

        void onCommentClick(long itemId);

        void onCellClick();

        void onDelClick(BaseLineItem item);
    }

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    protected BaseLineItem item;
    private BaseLineCellDelegate delegate;
    private ImageView avatarView;
    private TextView nickView;
    private TextView descView;
    private TextView timeView;
    private TextView delView;
    private View optView;
    private TextView likeView;
    private LikeCommentView likeCommentView;

    public BaseLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        avatarView = (ImageView) view.findViewById(R.id.cell_avatar);
        nickView = (TextView) view.findViewById(R.id.cell_nick);
        descView = (TextView) view.findViewById(R.id.cell_desc);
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
        view.findViewById(R.id.cell_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optView.getVisibility() == View.VISIBLE) {
                    hideAlbumOptView();
                } else {
                    optView.setVisibility(View.VISIBLE);
                    delegate.onAlbumOptViewClick(BaseLineCell.this);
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

    public void setDelegate(BaseLineCellDelegate delegate) {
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
        item = (BaseLineItem) entity;
        hideAlbumOptView();
        Glide.with(context).load(item.userAvatar).placeholder(R.drawable.profile)
                .error(R.drawable.profile).dontAnimate().into(avatarView);
        nickView.setText(item.userNick);
        StringBuilder desc = new StringBuilder();
        if (!TextUtils.isEmpty(item.babyName) && !"null".equals(item.babyName)) {
            desc.append(item.babyName);
        }
        if (!TextUtils.isEmpty(item.job) && !"null".equals(item.job)) {
            desc.append(desc.length() > 0 ? " " : "").append(item.job);
        }
        descView.setText(desc);
        descView.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        timeView.setText(formatter.format(new Date(item.ts)));
        delView.setVisibility(item.delEnable ? View.VISIBLE : View.GONE);
        likeView.setText(item.hasLiked ? "取消" : "赞");
        likeCommentView.setData(item.itemId, item.likeSpanStr, item.comments, item.commentSpanStrs);
        updateContent(item);
    }

    protected abstract void updateContent(BaseLineItem item);
}
