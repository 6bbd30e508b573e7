/*
 * Models one page of photos grouped by date. The outer object holds a page count, a row count and
 * a list of date groups. Each group holds a date description, a creation date and its own list of
 * upload records. Each record holds ids, an image id, a type, a creator and a creation date. Every
 * member is a plain getter or setter with no checks.
 */
package com.welmevex.vo;

import java.util.ArrayList;
import java.util.List;

public class Photo {

    private int PageCount;
    private int RowCount;
    /**
     * The outer list starts as an empty ArrayList, so getList returns an empty list rather than
     * null unless setList is given null.
     */
    private List<ListEntity> List = new ArrayList<>();

    public int getPageCount() {
        return PageCount;
    }

    public void setPageCount(int PageCount) {
        this.PageCount = PageCount;
    }

    public int getRowCount() {
        return RowCount;
    }

    public void setRowCount(int RowCount) {
        this.RowCount = RowCount;
    }

    public List<ListEntity> getList() {
        return List;
    }

    /**
     * The caller's list is stored as is, so later changes to it show through getList.
     */
    public void setList(List<ListEntity> List) {
        this.List = List;
    }

    public static class ListEntity {

        private String DateDesc;
        private String CreatedDate;
        /**
         * Unlike the outer list, this one has no initializer, so a group's getList returns null
         * until setList is called.
         */
        private List<UploadPhoto> List;

        public String getCreatedDate() {
            return CreatedDate;
        }

        public void setCreatedDate(String CreatedDate) {
            this.CreatedDate = CreatedDate;
        }

        public String getDateDesc() {
            return DateDesc;
        }

        public void setDateDesc(String DateDesc) {
            this.DateDesc = DateDesc;
        }

        public List<UploadPhoto> getList() {
            return List;
        }

        public void setList(List<UploadPhoto> List) {
            this.List = List;
        }

        /**
         * A single uploaded photo record inside a date group.
         */
        public static class UploadPhoto {

            private int ID;
            private int UserId;
            private String ImgMId;
            private int Type;
            private int CreateBy;
            private String CreatedDate;

            public int getID() {
                return ID;
            }

            public void setID(int ID) {
                this.ID = ID;
            }

            public int getUserId() {
                return UserId;
            }

            public void setUserId(int UserId) {
                this.UserId = UserId;
            }

            public String getImgMId() {
                return ImgMId;
            }

            public void setImgMId(String ImgMId) {
                this.ImgMId = ImgMId;
            }

            public int getType() {
                return Type;
            }

            public void setType(int Type) {
                this.Type = Type;
            }

            public int getCreateBy() {
                return CreateBy;
            }

            public void setCreateBy(int CreateBy) {
                this.CreateBy = CreateBy;
            }

            public String getCreatedDate() {
                return CreatedDate;
            }

            public void setCreatedDate(String CreatedDate) {
                this.CreatedDate = CreatedDate;
            }
        }
    }
}
