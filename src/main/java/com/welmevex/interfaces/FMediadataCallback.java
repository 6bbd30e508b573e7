package com.welmevex.interfaces;

import com.dh.DpsdkCore.fMediaDataCallback;

import org.simple.eventbus.EventBus;

import java.util.Arrays;

/**
 * Receives the packets of a live stream and posts each as a MediaData (default tag). The packet
 * is copied, because the SDK may reuse its buffer once this returns.
 */
public class FMediadataCallback implements fMediaDataCallback {

    @Override
    public void invoke(int nPDLLHandle, int nSeq, int nMediaType, byte[] szNodeId, int nParamVal,
                       byte[] szData, int nDataLen) {
        EventBus.getDefault().post(new MediaData(Arrays.copyOf(szData, nDataLen), nDataLen));
    }
}
