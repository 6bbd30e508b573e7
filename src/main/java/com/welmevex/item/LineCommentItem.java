package com.welmevex.item;

/**
 * One comment of a post. replyUserNick is null when the comment replies to nobody.
 */
public class LineCommentItem {
    public long commentId;
    public int userId;
    public int userType;
    public String userNick;
    public String text;
    public int replyUserId;
    public int replyUserType;
    public String replyUserNick;
}
