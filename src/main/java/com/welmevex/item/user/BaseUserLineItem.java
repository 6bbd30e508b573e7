package com.welmevex.item.user;

import com.welmevex.item.LineItem;

import java.util.Date;

/**
 * One post of a single user's feed. isShowTime is false for later posts of the same day.
 */
public class BaseUserLineItem extends LineItem {
    public int createdBy;
    public Date date;
    public boolean isShowTime;
}
