/*
 * Holds one child as a JSON object and as a database row at once: each field's Java name is the
 * JSON key and its column name is the lowercase form. Getters and setters are not paired for every
 * field, so some values (GradeName, Status, Free) come only from a reply or a stored row. The sign
 * field carries no column annotation.
 */
package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Description: 学生实体类
 *
 * Gson fills the fields by their names, which are the server's keys (items of "StudentList"),
 * except sign. The columns keep a child across restarts; Parent.getChildren selects on parentId.
 */
@Table(name = "student")
public class Student {

    /**
     * The row key is the server's own ID with autoGen off, so ID must be set before a save, and
     * two records with the same ID share one row.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int ID;

    /**
     * It has no getter, and the reply may not fill it, so the code that stores a child sets it
     * through setParentID; it decides which parent's query returns the row.
     */
    @Column(name = "parentId")
    private int ParentID;

    @Column(name = "truename")
    private String TrueName;
    @Column(name = "sex")
    private int Sex;
    @Column(name = "birthday")
    private String Birthday;
    @Column(name = "picsrc")
    private String PicSrc;

    @Column(name = "devicecode")
    private String DeviceCode;
    @Column(name = "devicestatus")
    private int DeviceStatus;

    @Column(name = "classid")
    private int ClassID;
    @Column(name = "classname")
    private String ClassName;
    @Column(name = "gradename")
    private String GradeName;

    @Column(name = "schoolid")
    private int SchoolID;
    @Column(name = "schoolname")
    private String SchoolName;
    @Column(name = "schoolurl")
    private String SchoolUrl;

    @Column(name = "relationid")
    private int RelationID;
    @Column(name = "relationname")
    private String RelationName;
    @Column(name = "status")
    private int Status;

    /**
     * 1 means the school pays, so no membership is needed.
     */
    @Column(name = "free")
    private int Free;

    /**
     * Public, and also reached through its getter and setter; all three touch the same field.
     */
    @Column(name = "vipexpireday")
    public int VipExpireDay;

    /**
     * Sent back as RowSign when a guardian request is handled.
     */
    @SerializedName("RowSign")
    public String sign;

    /**
     * Gson and the database layer build instances through this no-argument constructor before
     * filling the fields.
     */
    public Student() {
        super();
    }

    public int getID() {
        return ID;
    }

    /**
     * Changing ID moves the record to another row key on its next save.
     */
    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Call it before saving, or the row keeps 0 here and is not found when a parent's children are
     * selected by parentId.
     */
    public void setParentID(int parentID) {
        ParentID = parentID;
    }

    public String getTrueName() {
        return TrueName;
    }

    public void setTrueName(String trueName) {
        TrueName = trueName;
    }

    public int getSex() {
        return Sex;
    }

    public void setSex(int sex) {
        Sex = sex;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public String getPicSrc() {
        return PicSrc;
    }

    public void setPicSrc(String picSrc) {
        PicSrc = picSrc;
    }

    public String getDeviceCode() {
        return DeviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        DeviceCode = deviceCode;
    }

    public int getDeviceStatus() {
        return DeviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        DeviceStatus = deviceStatus;
    }

    public int getClassID() {
        return ClassID;
    }

    public void setClassID(int classID) {
        ClassID = classID;
    }

    public String getClassName() {
        return ClassName;
    }

    public void setClassName(String className) {
        ClassName = className;
    }

    /**
     * Read-only: only a reply or a stored row fills it.
     */
    public String getGradeName() {
        return GradeName;
    }

    public int getSchoolID() {
        return SchoolID;
    }

    public void setSchoolID(int schoolID) {
        SchoolID = schoolID;
    }

    public String getSchoolName() {
        return SchoolName;
    }

    public void setSchoolName(String schoolName) {
        SchoolName = schoolName;
    }

    public String getSchoolUrl() {
        return SchoolUrl;
    }

    public void setSchoolUrl(String schoolUrl) {
        SchoolUrl = schoolUrl;
    }

    /**
     * Has no getter here; it is still kept in its column.
     */
    public void setRelationID(int relationID) {
        RelationID = relationID;
    }

    public String getRelationName() {
        return RelationName;
    }

    public void setRelationName(String relationName) {
        RelationName = relationName;
    }

    /**
     * No setter: the value is whatever the reply or the stored row held.
     */
    public int getStatus() {
        return Status;
    }

    /**
     * Read-only, like Status.
     */
    public int getFree() {
        return Free;
    }

    public int getVipExpireDay() {
        return VipExpireDay;
    }

    public void setVipExpireDay(int vipExpireDay) {
        VipExpireDay = vipExpireDay;
    }

}
