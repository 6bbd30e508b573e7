package com.welmevex.im;

import com.welmevex.app.ParentsApp;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

/**
 * Sends each message as it is. When a message fails to go out, the IM login is started again, as
 * MainActivity does when the connection is lost.
 */
public class MySendMessageListener implements RongIM.OnSendMessageListener {

    ParentsApp app;

    public MySendMessageListener(ParentsApp app) {
        this.app = app;
    }

    @Override
    public Message onSend(Message message) {
        return message;
    }

    @Override
    public boolean onSent(Message message, RongIMClient.ErrorCode errorCode) {
        if (errorCode != null) {
            LogUtils.e("发送失败:" + errorCode);
            Constants.loginImFast = false;
            ParentService_.intent(app).extra("initIm", true).start();
        }
        return false;
    }
}
