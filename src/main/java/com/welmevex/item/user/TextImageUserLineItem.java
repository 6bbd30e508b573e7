package com.welmevex.item.user;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-feed post of text and pictures (item type 1).
 */
public class TextImageUserLineItem extends BaseUserLineItem {
    public String text;
    public List<String> thumbImages = new ArrayList<>();

    public TextImageUserLineItem() {
        itemType = 1;
    }
}
