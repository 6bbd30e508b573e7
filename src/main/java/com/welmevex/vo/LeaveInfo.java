package com.welmevex.vo;

/**
 * A leave request for a child. Gson fills the fields by their names, the server's keys.
 * Status 0 is waiting; Content is Base64 text.
 */
public class LeaveInfo {

    private int ID;
    private int Status;
    private String BeginDate;
    private String EndDate;
    private String Content;
    private String CreateDate;

    public int getID() {
        return ID;
    }

    public int getStatus() {
        return Status;
    }

    public String getBeginDate() {
        return BeginDate;
    }

    public String getEndDate() {
        return EndDate;
    }

    public String getContent() {
        return Content;
    }

    public String getCreateDate() {
        return CreateDate;
    }
}
