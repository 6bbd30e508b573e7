package com.welmevex.interfaces;

import org.simple.eventbus.EventBus;

/**
 * Told by GroupListManager when loading the video server's device tree has ended, and posts the
 * result under "videoServerSuc" for the live screen, which may have been rebuilt meanwhile.
 */
public class IVideoSucListener {

    public void onSuccess(boolean success) {
        EventBus.getDefault().post(Boolean.valueOf(success), "videoServerSuc");
    }
}
