/*
 * Sorts a contact list by index letter. An entry with "#" sorts after every other letter, and two
 * "#" entries compare as equal.
 */
package com.welmevex.interfaces;

import com.welmevex.vo.SortImModel;

import java.util.Comparator;

/**
 * Orders contacts by their index letter, A to Z, with "#" last.
 */
public class ImComparator implements Comparator<SortImModel> {

    @Override
    public int compare(SortImModel o1, SortImModel o2) {
        if (o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#")) {
            return 1;
        } else if (!o1.getSortLetters().equals("#") && o2.getSortLetters().equals("#")) {
            return -1;
        } else {
            // When both or neither are "#", plain string order applies, so "A" comes before "B".
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
