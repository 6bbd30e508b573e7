package com.welmevex.vo;

/**
 * A system notice, built from the "Content", "CreatedDate" and "Title" keys of a notice page.
 */
public class SysNotice {

    public String content;
    public String createdDate;
    public String title;

    public SysNotice(String content, String createdDate, String title) {
        this.content = content;
        this.createdDate = createdDate;
        this.title = title;
    }
}
