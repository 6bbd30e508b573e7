package com.welmevex.vo;

/**
 * A user found by a friend search. Gson fills the fields by their names, the server's keys.
 */
public class SearchFriend {

    private int ID;
    private String Name;
    private String UserName;
    private String IMID;
    private int UserType;

    public int getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getUserName() {
        return UserName;
    }

    public String getIMID() {
        return IMID;
    }

    public int getUserType() {
        return UserType;
    }
}
