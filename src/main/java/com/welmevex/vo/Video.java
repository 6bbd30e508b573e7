/*
 * Holds one page of audio or video that Gson reads from a reply. Each item is Parcelable, so it
 * can go into an Intent or Bundle and be rebuilt on the other side.
 */
package com.welmevex.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of audio or video items. Count is the number of pages.
 */
public class Video {

    @SerializedName("Count")
    private int count;

    /**
     * Starts as an empty list, so a reply without a List key gives an empty page.
     */
    @SerializedName("List")
    private ArrayList<VideoInfo> infos = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public List<VideoInfo> getInfos() {
        return infos;
    }

    /**
     * An item: its name, the address of the media and of its picture.
     */
    public static class VideoInfo implements Parcelable {

        @SerializedName("Name")
        private String name;
        @SerializedName("Src")
        private String src;
        @SerializedName("Pic")
        private String pic;

        public String getName() {
            return name;
        }

        public String getSrc() {
            return src;
        }

        public String getPic() {
            return pic;
        }

        public VideoInfo() {
            super();
        }

        /**
         * Reads in the same order that writeToParcel writes (name, src, pic); the two must change
         * together or the fields swap.
         */
        protected VideoInfo(Parcel in) {
            name = in.readString();
            src = in.readString();
            pic = in.readString();
        }

        /**
         * Returns 0 because the item holds only strings and no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(src);
            dest.writeString(pic);
        }

        /**
         * Android finds this static field by name to rebuild items from a Parcel, so it must stay
         * public, static and named CREATOR.
         */
        public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
            @Override
            public VideoInfo createFromParcel(Parcel source) {
                return new VideoInfo(source);
            }

            @Override
            public VideoInfo[] newArray(int size) {
                return new VideoInfo[size];
            }
        };
    }
}
