// Stand-in for the IM kit: the app's entry to chat. It holds the app's connection
// (RongIMClient.getInstance()) and what the app registers (user, group and location providers,
// listeners, the chat bar's extension providers), opens chats, sends messages, and tells the open
// chat screens and the unread listeners when something changes. Callbacks run on the main thread.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongIM {

    private static RongIM instance;

    private final RongIMClient client;
    private UserInfoProvider userInfoProvider;
    private boolean cacheUserInfo;
    private GroupInfoProvider groupInfoProvider;
    private boolean cacheGroupInfo;
    private ConversationBehaviorListener conversationBehaviorListener;
    private LocationProvider locationProvider;
    private RongIMClient.OnReceiveMessageListener receiveMessageListener;
    private OnSendMessageListener sendMessageListener;
    private final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
    private final Map<String, Group> groupInfoCache = new HashMap<String, Group>();
    private final Map<List<Conversation.ConversationType>, OnReceiveUnreadCountChangedListener> unreadListeners =
            new LinkedHashMap<List<Conversation.ConversationType>, OnReceiveUnreadCountChangedListener>();
    private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> extensionProviders =
            new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();
    private final List<Runnable> observers = new ArrayList<Runnable>();

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface LocationProvider {
        void onStartLocation(Context context, LocationCallback callback);

        interface LocationCallback {
            void onSuccess(LocationMessage message);

            void onFailure(String message);
        }
    }

    /**
     * Has only onMessageClick; the kit's interface also declares portrait-click, long-click and
     * link-click callbacks that an app must implement there.
     */
    public interface ConversationBehaviorListener {
        /** True when the app has handled the click on a message. */
        boolean onMessageClick(Context context, View view, Message message);
    }

    public interface OnSendMessageListener {
        /** The message to send instead, or null to send nothing. */
        Message onSend(Message message);

        /** errorCode is null when the message was sent. */
        boolean onSent(Message message, RongIMClient.ErrorCode errorCode);
    }

    private RongIM() {
        client = RongIMClient.getInstance();
        client.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (receiveMessageListener != null) {
                    receiveMessageListener.onReceived(message, left);
                }
                unreadChanged(message.getConversationType());
                changed();
                return true;
            }
        });
    }

    /** Starts the kit in an application; again with the same application, it does nothing. */
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        if (RongContext.getInstance() != null && RongContext.getInstance().getBaseContext() == application) {
            return;
        }
        RongContext.init(application);
        RongIMClient.init();
        instance = new RongIM();
    }

    public static RongIM getInstance() {
        if (instance == null) {
            instance = new RongIM();
        }
        return instance;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        getInstance().client.connect(token, callback);
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIMClient.setConnectionStatusListener(listener);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        getInstance().userInfoProvider = provider;
        getInstance().cacheUserInfo = isCacheUserInfo;
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        getInstance().groupInfoProvider = provider;
        getInstance().cacheGroupInfo = isCacheGroupInfo;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        getInstance().conversationBehaviorListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        getInstance().receiveMessageListener = listener;
    }

    public static void setLocationProvider(LocationProvider provider) {
        getInstance().locationProvider = provider;
    }

    public RongIMClient getRongIMClient() {
        return client;
    }

    public ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    /** The listener hears the unread count of these types whenever it changes; it replaces the one set for the same types. */
    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
                                                       Conversation.ConversationType... types) {
        unreadListeners.put(Arrays.asList(types), listener);
    }

    public void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
        extensionProviders.put(type, providers);
    }

    public InputProvider.ExtendProvider[] getInputExtensionProviders(Conversation.ConversationType type) {
        InputProvider.ExtendProvider[] providers = extensionProviders.get(type);
        return providers == null ? new InputProvider.ExtendProvider[0] : providers;
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return client.getCurrentConnectionStatus();
    }

    public void logout() {
        client.logout();
    }

    public void disconnect() {
        client.disconnect();
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        userInfoCache.put(userInfo.getUserId(), userInfo);
        changed();
    }

    public void refreshGroupInfoCache(Group group) {
        groupInfoCache.put(group.getId(), group);
        changed();
    }

    /** From the cache, else from the app's provider; null when neither knows the user. */
    public UserInfo getUserInfo(String userId) {
        UserInfo info = userInfoCache.get(userId);
        if (info == null && userInfoProvider != null) {
            info = userInfoProvider.getUserInfo(userId);
            if (info != null && cacheUserInfo) {
                userInfoCache.put(userId, info);
            }
        }
        return info;
    }

    /** From the cache, else from the app's provider; null when neither knows the group. */
    public Group getGroupInfo(String groupId) {
        Group group = groupInfoCache.get(groupId);
        if (group == null && groupInfoProvider != null) {
            group = groupInfoProvider.getGroupInfo(groupId);
            if (group != null && cacheGroupInfo) {
                groupInfoCache.put(groupId, group);
            }
        }
        return group;
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    /** Opens the chat screen through rong://<package>/conversation/<type>?targetId=..&title=.. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData,
                            final RongIMClient.SendMessageCallback sendCallback,
                            final RongIMClient.ResultCallback<Message> resultCallback) {
        Message message = Message.obtain(targetId, type, content);
        if (sendMessageListener != null) {
            message = sendMessageListener.onSend(message);
            if (message == null) {
                return;
            }
        }
        final Message toSend = message;
        client.sendMessage(toSend, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message sent) {
                if (sendMessageListener != null) {
                    sendMessageListener.onSent(sent, null);
                }
                if (sendCallback != null) {
                    sendCallback.onSuccess(sent.getMessageId());
                }
                // Here resultCallback hears only how the send ended; in the IM kit it is told once
                // the message is stored, before the send finishes.
                if (resultCallback != null) {
                    resultCallback.onSuccess(sent);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (sendMessageListener != null) {
                    sendMessageListener.onSent(toSend, errorCode);
                }
                if (sendCallback != null) {
                    sendCallback.onError(toSend.getMessageId(), errorCode);
                }
                if (resultCallback != null) {
                    resultCallback.onError(errorCode);
                }
            }
        });
        changed();
    }

    public void getConversationList(final RongIMClient.ResultCallback<List<Conversation>> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(client.getConversationList());
            }
        });
    }

    public void removeConversation(final Conversation.ConversationType type, String targetId,
                                   final RongIMClient.ResultCallback<Boolean> callback) {
        final boolean removed = client.removeConversation(type, targetId);
        if (removed) {
            unreadChanged(type);
            changed();
        }
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(removed);
                }
            });
        }
    }

    /** Marks a conversation read, telling the unread listeners and chat screens when that changes anything. */
    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        if (client.clearMessagesUnreadStatus(type, targetId)) {
            unreadChanged(type);
            changed();
        }
    }

    private void unreadChanged(Conversation.ConversationType type) {
        for (List<Conversation.ConversationType> types : new ArrayList<List<Conversation.ConversationType>>(unreadListeners.keySet())) {
            if (types.contains(type)) {
                unreadListeners.get(types).onMessageIncreased(
                        client.getUnreadCount(types.toArray(new Conversation.ConversationType[0])));
            }
        }
    }

    /** A chat screen's refresh, run after messages, conversations or names change. */
    public void addObserver(Runnable observer) {
        observers.add(observer);
    }

    public void removeObserver(Runnable observer) {
        observers.remove(observer);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void changed() {
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable observer : new ArrayList<Runnable>(observers)) {
                    observer.run();
                }
            }
        });
    }
}
