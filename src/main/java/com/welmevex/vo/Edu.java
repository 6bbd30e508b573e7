package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of parenting articles (GetStuEduDatum). PageCount is the number of pages.
 */
public class Edu {

    @SerializedName("PageCount")
    private int pageCount;

    @SerializedName("List")
    private List<EduInfo> infos = new ArrayList<>();

    public int getPageCount() {
        return pageCount;
    }

    public List<EduInfo> getInfos() {
        return infos;
    }

    /**
     * An article: its title and the address of its page.
     */
    public static class EduInfo {

        @SerializedName("Title")
        private String title;

        @SerializedName("Link")
        private String link;

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }
}
