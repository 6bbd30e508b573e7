package com.welmevex.vo;

import com.google.gson.annotations.SerializedName;

/**
 * A friend request, sent to or by this parent. id is the request's own id; fid is the other
 * user's id and imid the other user's chat id ("P..." for a parent).
 */
public class AddFriend {

    @SerializedName("ID")
    private int id;
    @SerializedName("FriendID")
    private int fid;
    @SerializedName("Name")
    private String name;
    @SerializedName("PicSrc")
    private String picSrc;
    @SerializedName("IMID")
    private String imid;
    @SerializedName("Status")
    private int status;

    public int getId() {
        return id;
    }

    public int getFid() {
        return fid;
    }

    public String getName() {
        return name;
    }

    public String getPicSrc() {
        return picSrc;
    }

    public String getImid() {
        return imid;
    }

    public int getStatus() {
        return status;
    }
}
