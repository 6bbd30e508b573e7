package com.welmevex.interfaces;

/**
 * One packet of a live stream, handed from the video SDK's thread to the player.
 */
public class MediaData {

    public byte[] szdata;
    public int nDataLen;

    public MediaData(byte[] szdata, int nDataLen) {
        this.szdata = szdata;
        this.nDataLen = nDataLen;
    }
}
