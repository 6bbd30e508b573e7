/*
 * Holds one day's menu, five meal slots plus remarks, and moves it three ways: getJson builds an
 * upload body, the Parcel methods pass it between Android components, and compareTo orders dishes
 * by Day. Day stays raw as yyyy-MM-dd because getJson and compareTo read the field directly, while
 * getDay returns a parenthesized form for display. Meal slots default to empty strings, but the
 * full constructor and Parcel reading can leave them null, which TextUtils.isEmpty treats as
 * empty.
 */
package com.welmevex.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Dish implements Parcelable, Comparable<Dish> {

    /**
     * Public and unformatted; compareTo parses it on both sides, so it must be yyyy-MM-dd for
     * ordering to work.
     */
    public String Day;
    private String Week;
    private String Breakfast = "";
    private String AddBreakfast = "";
    private String Lunch = "";
    private String AddLunch = "";
    private String Dinner = "";
    private String Remarks;//评价
    private int CreatedBy;
    private int SchoolId;

    public Dish(String day, String week, String breakfast, String addBreakfast, String lunch, String addLunch, String dinner, String remarks, int createdBy, int schoolId) {
        Day = day;
        Week = week;
        Breakfast = breakfast;
        AddBreakfast = addBreakfast;
        Lunch = lunch;
        AddLunch = addLunch;
        Dinner = dinner;
        Remarks = remarks;
        CreatedBy = createdBy;
        SchoolId = schoolId;
    }

    public String getJson() {
        // Nothing to send when all five meal slots are null or empty; the caller gets null instead
        // of a JSON string.
        if (TextUtils.isEmpty(getBreakfast()) && TextUtils.isEmpty(getAddBreakfast()) && TextUtils.isEmpty(getAddLunch()) && TextUtils.isEmpty(getLunch()) && TextUtils.isEmpty(getDinner())) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // The raw Day, "yyyy-MM-dd": getDay wraps it in parentheses for display.
            jsonObject.put("Day", Day);
            jsonObject.put("Week", getWeek());
            jsonObject.put("CreatedBy", getCreatedBy());
            jsonObject.put("SchoolId", getSchoolId());

            // Only non-empty meals become keys, so an absent key means no meal for that slot;
            // Remarks is never sent.
            if (!TextUtils.isEmpty(getBreakfast())) {
                jsonObject.put("Breakfast", getBreakfast());
            }

            if (!TextUtils.isEmpty(getAddBreakfast())) {
                jsonObject.put("AddBreakfast", getAddBreakfast());
            }
            if (!TextUtils.isEmpty(getLunch())) {
                jsonObject.put("Lunch", getLunch());
            }

            if (!TextUtils.isEmpty(getAddLunch())) {
                jsonObject.put("AddLunch", getAddLunch());
            }
            if (!TextUtils.isEmpty(getDinner())) {
                jsonObject.put("Dinner", getDinner());
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            // A JSONException also yields null, the same result the caller sees for an empty menu.
            return null;
        }

    }

    public Dish() {
    }

    /**
     * Display form: a Day of x comes back as (x), and a null Day gives "(null)".
     */
    public String getDay() {
        return "(" + Day + ")";
    }

    public void setDay(String day) {
        Day = day;
    }

    public String getWeek() {
        return Week;
    }

    public void setWeek(String week) {
        Week = week;
    }

    public String getBreakfast() {
        return Breakfast;
    }

    public void setBreakfast(String breakfast) {
        Breakfast = breakfast;
    }

    public String getAddBreakfast() {
        return AddBreakfast;
    }

    public void setAddBreakfast(String addBreakfast) {
        AddBreakfast = addBreakfast;
    }

    public String getLunch() {
        return Lunch;
    }

    public void setLunch(String lunch) {
        Lunch = lunch;
    }

    public String getAddLunch() {
        return AddLunch;
    }

    public void setAddLunch(String addLunch) {
        AddLunch = addLunch;
    }

    public String getDinner() {
        return Dinner;
    }

    public void setDinner(String dinner) {
        Dinner = dinner;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }

    public int getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(int createdBy) {
        CreatedBy = createdBy;
    }

    public int getSchoolId() {
        return SchoolId;
    }

    public void setSchoolId(int schoolId) {
        SchoolId = schoolId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Dish(Parcel in) {
        Day = in.readString();
        Week = in.readString();
        Breakfast = in.readString();
        AddBreakfast = in.readString();
        Lunch = in.readString();
        AddLunch = in.readString();
        Dinner = in.readString();
        Remarks = in.readString();
        CreatedBy = in.readInt();
        SchoolId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Day);
        dest.writeString(Week);
        dest.writeString(Breakfast);
        dest.writeString(AddBreakfast);
        dest.writeString(Lunch);
        dest.writeString(AddLunch);
        dest.writeString(Dinner);
        dest.writeString(Remarks);
        dest.writeInt(CreatedBy);
        dest.writeInt(SchoolId);
    }

    /**
     * Lets Android rebuild Dish objects, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Dish> CREATOR = new Parcelable.Creator<Dish>() {
        @Override
        public Dish createFromParcel(Parcel source) {
            return new Dish(source);
        }

        @Override
        public Dish[] newArray(int size) {
            return new Dish[size];
        }
    };

    /**
     * Orders by calendar date ascending: both Day values are parsed as yyyy-MM-dd and compared as
     * milliseconds, so an earlier date gives a negative result.
     */
    @Override
    public int compareTo(Dish another) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Stays 0 when either Day fails to parse, so such a dish compares equal to the other.
        int tempFloor = 0;
        Date anDate = null;
        Date cuDate = null;
        try {
            anDate = sdf.parse(another.Day);
            cuDate = sdf.parse(this.Day);
            Long anDateLong = anDate.getTime();
            Long currDateLong = cuDate.getTime();
            tempFloor = currDateLong.compareTo(anDateLong);

        } catch (ParseException e) {
        }

        return tempFloor;
    }
}
