package com.welmevex.vo;

import java.util.List;

/**
 * A user's profile as seen by this parent (GetFriendById). Gson fills the fields by their names,
 * the server's keys; imId is set by the screen from UserType and ID.
 */
public class FriendInfo {

    private int ID;
    private String Name;
    private int Sex;
    private String TelePhone;
    private int IsOpen;
    private int IsFriend;
    private int UserType;
    private List<ListEntity> List;

    public transient String imId;

    public int getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public int getSex() {
        return Sex;
    }

    public String getTelePhone() {
        return TelePhone;
    }

    public int getIsOpen() {
        return IsOpen;
    }

    public int getIsFriend() {
        return IsFriend;
    }

    public int getUserType() {
        return UserType;
    }

    public List<ListEntity> getList() {
        return List;
    }

    /**
     * A child of a parent's profile and the child's school.
     */
    public static class ListEntity {

        private String Name;
        private String SchoolName;

        public String getName() {
            return Name;
        }

        public String getSchoolName() {
            return SchoolName;
        }
    }
}
