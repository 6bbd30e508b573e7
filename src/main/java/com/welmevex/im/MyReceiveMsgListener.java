/*
 * Turns an incoming IM message into a system notification, unless Constants.currentTab equals 1,
 * in which case it returns true and shows nothing. The sender id is looked up as an ImFriend in
 * the local database to get a display name for the title, and the message content type picks the
 * body text. Tapping the notification starts the package's MainActivity_ with extra tabpos 1.
 * Every notification uses id 69, so each new one replaces the previous one.
 */
package com.welmevex.im;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welmevex.app.ParentsApp;
import com.welmevex.parents.R;
import com.welmevex.utils.Constants;
import com.welmevex.vo.ImFriend;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;

public class MyReceiveMsgListener implements RongIMClient.OnReceiveMessageListener {

    ParentsApp app;

    public MyReceiveMsgListener(ParentsApp app) {
        this.app = app;
    }

    @Override
    public boolean onReceived(Message message, int i) {
        if (Constants.currentTab == 1) {
            return true;
        }

        DbManager dbUtils = DbUtils.getDb(app);
        UserInfo userInfo = null;
        try {
            // Looks up the sender by primary key; if no friend is found or the query throws a
            // DbException, userInfo stays null and the title falls back to the new-message string.
            ImFriend friend = dbUtils.findById(ImFriend.class, message.getSenderUserId());
            // A null picture source gets a null portrait Uri, because Uri.parse would fail on
            // null.
            if (friend != null)
                if (friend.getPicSrc() == null) {
                    userInfo = new UserInfo(friend.getImid(), friend.getFriendName(), null);
                } else {
                    userInfo = new UserInfo(friend.getImid(), friend.getFriendName(), Uri.parse(friend.getPicSrc()));
                }

        } catch (DbException e) {
        }

        String title;

        if (userInfo != null) {
            title = userInfo.getName();
        } else {
            title = app.getString(R.string.new_msg);
        }

        MessageContent messageContent = message.getContent();

        String content;

        // Only text messages show their actual content; image, voice and rich messages map to
        // fixed strings, and any other type shows the generic new-message string.
        if (messageContent instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) messageContent;
            content = textMessage.getContent();

        } else if (messageContent instanceof ImageMessage) {
            content = app.getResources().getString(R.string.pic_msg);

        } else if (messageContent instanceof VoiceMessage) {
            content = app.getResources().getString(R.string.voice_msg);

        } else if (messageContent instanceof RichContentMessage) {
            content = app.getResources().getString(R.string.rich_msg);

        } else {
            content = app.getResources().getString(R.string.new_msg);
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("tabpos", 1);
        // The target class name is built at runtime as the package name plus .MainActivity_, so it
        // depends on that activity living in the app's root package.
        intent.setClassName(app.getPackageName(), app.getPackageName() + ".MainActivity_");
        PendingIntent pi = PendingIntent.getActivity(app, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.jpush_notification_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setContentIntent(pi);
        // Uses getNotification on API 15 and below and build() on newer versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            nm.notify(69, builder.getNotification());
        } else {
            nm.notify(69, builder.build());
        }

        // Returns true in both paths, whether or not a notification was shown.
        return true;
    }

}
