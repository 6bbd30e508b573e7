package com.welmevex.vo;

/**
 * A school notice (GetTOP5). Gson fills the fields by their names, the server's keys.
 * Content is Base64 text; CreatedDate is "date time".
 */
public class SchNotice {

    private String Content;
    private String Creator;
    private String CreatedDate;

    public String getContent() {
        return Content;
    }

    public String getCreator() {
        return Creator;
    }

    public String getDate() {
        return CreatedDate;
    }
}
