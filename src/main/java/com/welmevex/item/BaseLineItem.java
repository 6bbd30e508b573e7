package com.welmevex.item;

/**
 * One post of the class feed: its author and time.
 */
public class BaseLineItem extends LineItem {
    public int userId;
    public int userType;
    public int roleid;
    public String job;
    public String babyName;
    public String userNick;
    public String userAvatar;
    public long ts;
}
