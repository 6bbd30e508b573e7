package com.welmevex.live;

/**
 * A camera channel of the video platform: its id (handed to the SDK to open the live stream) and
 * its name.
 */
public class ChannelInfoExt {

    private final String szId;
    private final String szName;

    public ChannelInfoExt(String szId, String szName) {
        this.szId = szId;
        this.szName = szName;
    }

    public String getSzId() {
        return szId;
    }

    public String getSzName() {
        return szName;
    }
}
