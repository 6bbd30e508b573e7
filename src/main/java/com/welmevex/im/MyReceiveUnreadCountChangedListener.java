/*
 * Re-posts each unread-count increase on the event bus under tag myReceiveUnread.
 */
package com.welmevex.im;

import io.rong.imkit.RongIM;

import org.simple.eventbus.EventBus;

public class MyReceiveUnreadCountChangedListener implements RongIM.OnReceiveUnreadCountChangedListener {

    @Override
    public void onMessageIncreased(int i) {
        EventBus.getDefault().post(i, "myReceiveUnread");
    }
}
