package com.welmevex.item;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

/**
 * What a post of the class feed and a post of one user's feed share: its id and type, whether one
 * may delete it and has liked it, its likes and comments, and the clickable texts built from them.
 */
public abstract class LineItem {
    public long itemId;
    public int itemType;
    public boolean hasLiked;
    public boolean delEnable;
    public List<LineLikeItem> likes = new ArrayList<>();
    public List<LineCommentItem> comments = new ArrayList<>();
    public SpannableString likeSpanStr;
    public List<SpannableString> commentSpanStrs = new ArrayList<>();
}
