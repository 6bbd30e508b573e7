/*
 * Base for states handling AudioStateMessage; enter does nothing by default.
 */
package com.welmevex.im;

import io.rong.imkit.manager.AudioStateMessage;

/**
 * Function 消息接收处理状态对象
 */
public abstract class IAudioState {

    void enter() {
    }

    abstract void handleMessage(AudioStateMessage msg);
}
