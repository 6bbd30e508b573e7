/*
 * Pairs an ImFriend with its sort letters. Unlike SortImModel, it overrides neither equals nor
 * hashCode, so instances compare by identity.
 */
package com.welmevex.vo;

public class SortModel {

    private ImFriend friend;
    private String sortLetters;

    public SortModel(ImFriend f, String sortLetters) {
        this.friend = f;
        this.sortLetters = sortLetters;
    }

    public SortModel(){}

    public ImFriend getFriend() {
        return friend;
    }

    public void setFriend(ImFriend f) {
        this.friend = f;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }



}
