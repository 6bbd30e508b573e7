/*
 * Holds a grade id and name with value equality on both, so two Grade objects with the same id and
 * name are equal and hash alike, as hash-based collections require.
 */
package com.welmevex.vo;

public class Grade {

    public int gid;
    public String gName;

    public Grade(int gid, String gName) {
        this.gid = gid;
        this.gName = gName;
    }

    @Override
    public boolean equals(Object o) {


        if (this == o) {
            return true;
        }
        if (o instanceof Grade) {
            return gid == ((Grade) o).gid && gName.equals(((Grade) o).gName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Null-safe for gName, and combines the same two fields equals compares.
        result = 31 * result + (gName == null ? 0 : gName.hashCode());
        result = 31 * result + gid;
        return result;
    }
}
