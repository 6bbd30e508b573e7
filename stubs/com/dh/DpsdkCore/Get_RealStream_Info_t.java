// Stand-in for the video platform SDK's live stream request; the camera id is zero-terminated.
package com.dh.DpsdkCore;

public class Get_RealStream_Info_t {

    public byte[] szCameraId = new byte[64];
    public int nMediaType;
    public int nRight;
    public int nStreamType;
    public int nTransType;
}
