/*
 * Pairs an ImFriend with its sort letters and gives the pair value equality based on both fields.
 */
package com.welmevex.vo;

public class SortImModel {
    private ImFriend imFriend;
    private String sortLetters;

    public SortImModel(ImFriend imFriend, String sortLetters) {
        this.imFriend = imFriend;
        this.sortLetters = sortLetters;
    }

    public SortImModel(){}
    public ImFriend getImFriend() {
        return imFriend;
    }

    public void setImFriend(ImFriend imFriend) {
        this.imFriend = imFriend;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SortImModel) { SortImModel that = (SortImModel) o;
            // Both fields of this instance must be non-null here, or the equals calls throw
            // NullPointerException.
            return imFriend.equals(that.imFriend) && sortLetters.equals(that.sortLetters);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines both hashes with the usual multiplier of 31, matching equals, so equal pairs
        // land in the same hash bucket.
        int result = imFriend.hashCode();
        result = 31 * result + sortLetters.hashCode();
        return result;
    }
}
