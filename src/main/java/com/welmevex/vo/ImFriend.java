/*
 * Represents an IM contact that is read from server JSON with Gson, stored in the local imFriend
 * table through xUtils, and passed between components as a Parcelable. SerializedName gives the
 * JSON key where it differs from the field name, Column picks the stored fields with imid as
 * primary key, and the Parcel methods copy every field. Equality and hashing use only imid, name,
 * type and picture, so a contact whose other fields change still matches.
 */
package com.welmevex.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "imFriend")
public class ImFriend implements Parcelable {

    /**
     * Server-side ID from the JSON key ID; it has no Column annotation, unlike the stored fields.
     */
    @SerializedName("ID")
    private int realId;
    /**
     * Primary key of the table; autoGen is false, so each row needs its IM id set before saving.
     */
    @Column(isId = true,autoGen = false,name = "imid")
    @SerializedName("IMFriendID")
    private String imid;

    @Column(name = "fid")
    private int FriendID;
    @Column(name = "name")
    private String FriendName;
    @Column(name = "type")
    @SerializedName("FriendType")
    private int ftype;

    @Column(name = "picSrc")
    private String PicSrc;
    /**
     * Remark and CreatedDate carry neither Column nor SerializedName, so Gson matches them by
     * their field names.
     */
    private String Remark;
    private String CreatedDate;



    /**
     * Leaves realId, FriendID and ftype at 0 and Remark and CreatedDate null.
     */
    public ImFriend(String imid,String FriendName,String PicSrc){
        super();
        this.imid=imid;
        this.FriendName=FriendName;
        this.PicSrc=PicSrc;
    }
    public ImFriend(){
        super();
    }
    public ImFriend(String imid, int friendID, String friendName, int ftype, String picSrc, int realId) {
        this.imid=imid;
        FriendID = friendID;
        FriendName = friendName;
        this.ftype = ftype;
        PicSrc = picSrc;
        this.realId = realId;
    }

    public String getImid() {
        return imid;
    }

    public void setImid(String imid) {
        this.imid = imid;
    }

    public int getRealId() {
        return realId;
    }

    public void setRealId(int realId) {
        this.realId = realId;
    }

    public int getFriendID() {
        return FriendID;
    }

    public void setFriendID(int friendID) {
        FriendID = friendID;
    }

    public String getFriendName() {
        return FriendName;
    }

    public void setFriendName(String friendName) {
        FriendName = friendName;
    }

    public int getFtype() {
        return ftype;
    }

    public void setFtype(int ftype) {
        this.ftype = ftype;
    }

    public String getPicSrc() {
        return PicSrc;
    }

    public void setPicSrc(String picSrc) {
        PicSrc = picSrc;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    /**
     * Must read in writeToParcel's order: realId, FriendID, FriendName, imid, ftype, PicSrc,
     * Remark, CreatedDate.
     */
    protected ImFriend(Parcel in) {
        realId = in.readInt();
        FriendID = in.readInt();
        FriendName = in.readString();
        imid=in.readString();
        ftype = in.readInt();
        PicSrc = in.readString();
        Remark = in.readString();
        CreatedDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(realId);
        dest.writeInt(FriendID);
        dest.writeString(FriendName);
        dest.writeString(imid);
        dest.writeInt(ftype);
        dest.writeString(PicSrc);
        dest.writeString(Remark);
        dest.writeString(CreatedDate);
    }

    public static final Creator<ImFriend> CREATOR = new Creator<ImFriend>() {
        @Override
        public ImFriend createFromParcel(Parcel source) {
            return new ImFriend(source);
        }

        @Override
        public ImFriend[] newArray(int size) {
            return new ImFriend[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ImFriend) {
            // Ignores realId, FriendID, Remark and CreatedDate.
            return ftype == ((ImFriend) o).ftype &&
                    FriendName.equals(((ImFriend) o).FriendName)&&
                    imid.equals(((ImFriend) o).imid)
                    &&PicSrc.equals(((ImFriend) o).PicSrc);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields equals compares, so equal contacts hash alike.
        int result = FriendName.hashCode();
        result = 31 * result +imid.hashCode();
        result = 31 * result + ftype;
        result = 31 * result + PicSrc.hashCode();
        return result;
    }
}
