package com.welmevex.item;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

/**
 * One post of the class feed: its author, time, likes and comments, and the clickable texts built
 * from them.
 */
public class BaseLineItem {
    public long itemId;
    public int userId;
    public int userType;
    public int itemType;
    public int roleid;
    public String job;
    public String babyName;
    public String userNick;
    public String userAvatar;
    public long ts;
    public boolean hasLiked;
    public boolean delEnable;
    public List<LineLikeItem> likes = new ArrayList<>();
    public List<LineCommentItem> comments = new ArrayList<>();
    public SpannableString likeSpanStr;
    public List<SpannableString> commentSpanStrs = new ArrayList<>();
}
