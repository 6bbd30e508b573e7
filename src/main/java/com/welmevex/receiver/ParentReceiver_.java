/*
 * Binds each broadcast action to its handler in ParentReceiver. onReceive assigns the pref
 * counters and the application instance through init_, then calls the superclass, then compares
 * the action with the five constants in turn. Only the one matching handler is called, and any
 * other action is ignored.
 */
package com.welmevex.receiver;

import android.content.Context;
import android.content.Intent;

import com.welmevex.app.ParentsApp_;
import com.welmevex.event.NotiEvent_;

public final class ParentReceiver_
        extends ParentReceiver {

    // Action constants
    public static final String ACTIONS_OPEN_NOTI = cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_OPENED;
    public static final String ACTIONS_RECEIVE_MSG = cn.jpush.android.api.JPushInterface.ACTION_MESSAGE_RECEIVED;
    public static final String ACTIONS_RECEIVE_SHUT = android.content.Intent.ACTION_SHUTDOWN;
    public static final String ACTIONS_RECEIVE_NOTI = cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_RECEIVED;
    public static final String ACTIONS_RECEIVE_START = android.content.Intent.ACTION_BOOT_COMPLETED;
    // End action constants

    private void init_(Context context) {
        pref = new NotiEvent_(context);
        app = ParentsApp_.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // init_ runs first because openNoti and receiveNoti read pref and app.
        init_(context);
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTIONS_OPEN_NOTI.equals(action)) {
            openNoti(intent, context);
        } else if (ACTIONS_RECEIVE_SHUT.equals(action)) {
            receiveShut(context);
        } else if (ACTIONS_RECEIVE_MSG.equals(action)) {
            receiveMsg(intent);
        } else if (ACTIONS_RECEIVE_NOTI.equals(action)) {
            receiveNoti(context, intent);
        } else if (ACTIONS_RECEIVE_START.equals(action)) {
            receiveStart(context);
        }
    }
}
