package com.welmevex.item.user;

import android.text.SpannableString;

import com.welmevex.item.LineCommentItem;
import com.welmevex.item.LineLikeItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One post of a single user's feed. isShowTime is false for later posts of the same day.
 */
public class BaseUserLineItem {
    public long itemId;
    public int createdBy;
    public int itemType;
    public boolean delEnable;
    public Date date;
    public boolean isShowTime;
    public boolean hasLiked;
    public List<LineLikeItem> likes = new ArrayList<>();
    public List<LineCommentItem> comments = new ArrayList<>();
    public SpannableString likeSpanStr;
    public List<SpannableString> commentSpanStrs = new ArrayList<>();
}
