/*
 * Gson model of a school record as the server returns it, nesting grades that each list their
 * classes, plus the school's students. The nested Grade and ClassNum are inner classes of this
 * model, and gradeList holds the nested Grade.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClassName {


    @SerializedName("ID")
    public int id;
    @SerializedName("Name")
    public String name;

    @SerializedName("Address")
    public String address;
    @SerializedName("Desc")
    public String desc;
    /**
     * Activation state kept as the raw int sent under IsActivated.
     */
    @SerializedName("IsActivated")
    public int isActivated;
    @SerializedName("TelePhone")
    public String telephone;
    @SerializedName("Remark")
    public String remark;
    @SerializedName("VipFreeDay")
    public int vipFreeDay;
    @SerializedName("WebUrl")
    public String webURL;
    @SerializedName("GradeList")
    public List<Grade> gradeList;
    @SerializedName("StudentList")
    public List<Student> studentList;

    /**
     * One class entry in a nested Grade's classList, carrying its own GradeID value.
     */
    public class ClassNum {
        @SerializedName("ID")
        public int id;
        @SerializedName("Name")
        public String name;
        @SerializedName("GradeID")
        public int gradeId;
    }

    /**
     * This nested Grade maps the server's grade JSON. It is separate from com.welmevex.vo.Grade.
     */
    public class Grade {

        @SerializedName("ID")
        public int id;
        @SerializedName("Name")
        public String name;
        @SerializedName("SchoolID")
        public int schoolId;

        @SerializedName("ClassList")
        public List<ClassNum> classList;
    }
}
