package com.welmevex.item;

/**
 * One like of a post: who gave it.
 */
public class LineLikeItem {
    public int userId;
    public int userType;
    public String userNick;
}
