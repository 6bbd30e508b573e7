/*
 * Re-posts each unread-count increase on the event bus under tag groupReceiveUnread.
 */
package com.welmevex.im;

import io.rong.imkit.RongIM;

import org.simple.eventbus.EventBus;

public class GroupReceiveUnreadCountChangedListener implements RongIM.OnReceiveUnreadCountChangedListener {
    
    @Override
    public void onMessageIncreased(int i) {
        EventBus.getDefault().post(i, "groupReceiveUnread");
    }
}
