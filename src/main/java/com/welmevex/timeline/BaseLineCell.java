/*
 * Fills the header of a class-feed post from a BaseLineItem: the avatar loaded with Glide, the
 * nickname, a line with the child's name and job, and the post time. updateData first lets
 * LineCell take the entity as item, then reads that item.
 */
package com.welmevex.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.item.BaseLineItem;
import com.welmevex.parents.R;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class-feed post: the author's avatar and name, the time, and what every post shows (LineCell).
 * Subclasses show the content.
 */
public abstract class BaseLineCell extends LineCell<BaseLineCell, BaseLineItem> {

    public interface BaseLineCellDelegate extends LineCellDelegate<BaseLineCell, BaseLineItem> {
    }

    /**
     * Formats the post time as year-month-day hour:minute in the device's time zone.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private ImageView avatarView;
    private TextView nickView;
    private TextView descView;
    private TextView timeView;

    public BaseLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        avatarView = (ImageView) view.findViewById(R.id.cell_avatar);
        nickView = (TextView) view.findViewById(R.id.cell_nick);
        descView = (TextView) view.findViewById(R.id.cell_desc);
        timeView = (TextView) view.findViewById(R.id.cell_time);
    }

    public void setDelegate(BaseLineCellDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void updateData(Object entity) {
        super.updateData(entity);
        // The profile image shows while loading and when the avatar fails or is missing;
        // dontAnimate turns off Glide's fade-in.
        Glide.with(context).load(item.userAvatar).placeholder(R.drawable.profile)
                .error(R.drawable.profile).dontAnimate().into(avatarView);
        nickView.setText(item.userNick);
        StringBuilder desc = new StringBuilder();
        // Blank values and the literal text "null" are skipped, so a missing child name or job
        // leaves no gap.
        if (!TextUtils.isEmpty(item.babyName) && !"null".equals(item.babyName)) {
            desc.append(item.babyName);
        }
        if (!TextUtils.isEmpty(item.job) && !"null".equals(item.job)) {
            // A space joins the two parts only when both are present, so a child name and a job
            // show as "name job".
            desc.append(desc.length() > 0 ? " " : "").append(item.job);
        }
        descView.setText(desc);
        // The line is hidden when both parts are missing.
        descView.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        // ts is taken as milliseconds since the epoch, which is what Date expects.
        timeView.setText(formatter.format(new Date(item.ts)));
    }
}
