package com.welmevex.item;

import java.util.ArrayList;
import java.util.List;

/**
 * A class-feed post of text and pictures (item type 1).
 */
public class TextImageLineItem extends BaseLineItem {
    public String text;
    public List<String> thumbImages = new ArrayList<>();

    public TextImageLineItem() {
        itemType = 1;
    }
}
