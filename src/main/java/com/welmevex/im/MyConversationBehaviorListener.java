package com.welmevex.im;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;

/**
 * Opens a tapped location message on the map (TrackActivity2) and a tapped picture message in the
 * picture viewer (PhotoActivity). Other messages are left to the chat screen.
 */
public class MyConversationBehaviorListener implements RongIM.ConversationBehaviorListener {

    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        MessageContent content = message.getContent();
        if (content instanceof LocationMessage) {
            LocationMessage location = (LocationMessage) content;
            TrackActivity2_.intent(context).latLng(new LatLng(location.getLat(), location.getLng())).start();
            return true;
        }
        if (content instanceof ImageMessage) {
            PhotoActivity_.intent(context).extra("photo", message).start();
            return true;
        }
        return false;
    }
}
