package com.welmevex.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of class courses. Gson fills the fields by their names, the server's keys.
 */
public class AllCourse {

    private int PageCount;
    private List<ListEntity> List = new ArrayList<>();

    public int getPageCount() {
        return PageCount;
    }

    public List<ListEntity> getList() {
        return List;
    }

    /**
     * A course: its date, picture and Base64 text.
     */
    public static class ListEntity {

        private String CreatedDate;
        private String ImgSrc;
        private String Content;

        public String getCreatedDate() {
            return CreatedDate;
        }

        public String getImgSrc() {
            return ImgSrc;
        }

        public String getContent() {
            return Content;
        }
    }
}
