// Stand-in for the IM SDK's client library: one connection to the IM server (ImServer) as one
// user, and that user's conversations. getInstance() is the app's connection; a test may open
// another with new RongIMClient() to act as a second user in the same process. Callbacks run on
// the main thread.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RongIMClient {

    private static RongIMClient instance;
    private static ConnectionStatusListener connectionStatusListener;

    private String userId;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private OnReceiveMessageListener receiveListener;

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public enum ErrorCode {
        NOT_CONNECTED(1);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTING, CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        /** left: how many messages of the same delivery are still to come. */
        boolean onReceived(Message message, int left);
    }

    /** The app's connection. */
    public static RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    /** Starts a new app connection (a new app process); the old one goes offline quietly. */
    public static void init() {
        RongIMClient old = instance;
        instance = new RongIMClient();
        connectionStatusListener = null;
        if (old != null) {
            old.disconnect();
        }
    }

    /** Listens to the status of the app's connection. */
    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        if (this == instance && connectionStatusListener != null) {
            connectionStatusListener.onChanged(newStatus);
        }
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** The user of the latest connection; its conversations stay readable after a disconnect. */
    public String getCurrentUserId() {
        return userId;
    }

    public void connect(String token, final ConnectCallback callback) {
        final String id = ImServer.userOf(token);
        if (id == null) {
            ImServer.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                }
            });
            return;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                if (status != ConnectionStatusListener.ConnectionStatus.CONNECTING
                        && status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    return;
                }
                ImServer.attach(id, RongIMClient.this);
                userId = id;
                setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                if (callback != null) {
                    callback.onSuccess(id);
                }
                ImServer.deliver(id);
            }
        });
    }

    public void disconnect() {
        ImServer.detach(this);
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public void logout() {
        disconnect();
    }

    void kicked() {
        setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
    }

    void received(Message message, int left) {
        if (receiveListener != null) {
            receiveListener.onReceived(message, left);
        }
    }

    /** Sends a message as the connected user; the callback gets it back with its id and time. */
    public void sendMessage(final Message message, final ResultCallback<Message> callback) {
        final boolean connected = status == ConnectionStatusListener.ConnectionStatus.CONNECTED;
        if (connected) {
            message.setSenderUserId(userId);
            ImServer.send(message);
        }
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (connected) {
                    callback.onSuccess(message);
                } else {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                }
            }
        });
    }

    private ImServer.Box box() {
        return userId == null ? new ImServer.Box() : ImServer.box(userId);
    }

    /** The user's conversations, latest activity first. */
    public List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        for (ImServer.Chat chat : box().chats.values()) {
            Message latest = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
            list.add(new Conversation(chat.type, chat.targetId, chat.unread, latest));
        }
        Collections.reverse(list);
        return list;
    }

    /** Adds the conversation to the user's list if it is not there; for a group, this joins it. */
    public void openConversation(Conversation.ConversationType type, String targetId) {
        box().chat(type, targetId);
    }

    public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        ImServer.Chat chat = box().chats.get(ImServer.key(type, targetId));
        return chat == null ? new ArrayList<Message>() : new ArrayList<Message>(chat.messages);
    }

    public boolean removeConversation(Conversation.ConversationType type, String targetId) {
        return box().chats.remove(ImServer.key(type, targetId)) != null;
    }

    /** Marks the conversation read; true when it had unread messages. */
    public boolean clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        ImServer.Chat chat = box().chats.get(ImServer.key(type, targetId));
        if (chat == null || chat.unread == 0) {
            return false;
        }
        chat.unread = 0;
        return true;
    }

    public int getUnreadCount(Conversation.ConversationType... types) {
        int count = 0;
        for (ImServer.Chat chat : box().chats.values()) {
            if (Arrays.asList(types).contains(chat.type)) {
                count += chat.unread;
            }
        }
        return count;
    }

    public int getTotalUnreadCount() {
        return getUnreadCount(Conversation.ConversationType.values());
    }
}
