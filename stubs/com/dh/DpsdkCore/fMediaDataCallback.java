// Stand-in for the video platform SDK's receiver of live stream packets.
package com.dh.DpsdkCore;

public interface fMediaDataCallback {

    void invoke(int nPDLLHandle, int nSeq, int nMediaType, byte[] szNodeId, int nParamVal,
                byte[] szData, int nDataLen);
}
