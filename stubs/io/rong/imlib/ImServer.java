// Stand-in for the IM server, kept in this process. It knows which client is connected as which
// user and keeps each user's conversations with their messages. A message is stored with its
// sender and queued for its receivers: the target user of a private message, or the members of a
// group. A queued message reaches its receiver's connected client on the main thread, now or when
// that user next connects.
// Tokens: "imtoken:<userId>" connects as <userId>; any other token is refused.
// Groups: the members of a group are the users whose conversation list holds that group's
// conversation. A user gets it by opening the group chat, by sending to the group or by receiving
// from it, and leaves the group by removing the conversation.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImServer {

    private static final String TOKEN_PREFIX = "imtoken:";

    private static final Map<String, RongIMClient> online = new HashMap<String, RongIMClient>();
    private static final Map<String, Box> boxes = new HashMap<String, Box>();
    private static int lastMessageId;

    /** One user's data: the conversations (oldest activity first) and the messages not yet delivered. */
    static class Box {
        final LinkedHashMap<String, Chat> chats = new LinkedHashMap<String, Chat>();
        final List<Message> queued = new ArrayList<Message>();

        Chat chat(Conversation.ConversationType type, String targetId) {
            Chat chat = chats.get(key(type, targetId));
            if (chat == null) {
                chat = new Chat(type, targetId);
                chats.put(key(type, targetId), chat);
            }
            return chat;
        }

        void add(Message message, boolean unread) {
            Chat chat = chat(message.getConversationType(), message.getTargetId());
            chat.messages.add(message);
            if (unread) {
                chat.unread++;
            }
            String key = key(chat.type, chat.targetId);
            chats.remove(key);
            chats.put(key, chat);
        }
    }

    static class Chat {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<Message>();
        int unread;

        Chat(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + "/" + targetId;
    }

    /** The user id a token connects as, or null when the token is refused. */
    public static String userOf(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            return null;
        }
        return token.substring(TOKEN_PREFIX.length());
    }

    static Box box(String userId) {
        Box box = boxes.get(userId);
        if (box == null) {
            box = new Box();
            boxes.put(userId, box);
        }
        return box;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Connects client as userId. Another client connected as the same user is put offline. */
    static void attach(String userId, RongIMClient client) {
        detach(client);
        RongIMClient old = online.put(userId, client);
        if (old != null && old != client) {
            old.kicked();
        }
    }

    static void detach(RongIMClient client) {
        String userId = client.getCurrentUserId();
        if (userId != null && online.get(userId) == client) {
            online.remove(userId);
        }
    }

    /** Stores a message from its sender and queues it for its receivers. */
    static void send(Message message) {
        message.setMessageId(++lastMessageId);
        message.setSentTime(System.currentTimeMillis());
        String sender = message.getSenderUserId();
        box(sender).add(message, false);
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
            for (Map.Entry<String, Box> entry : boxes.entrySet()) {
                if (!entry.getKey().equals(sender)
                        && entry.getValue().chats.containsKey(key(message.getConversationType(), message.getTargetId()))) {
                    queue(entry.getKey(), copy(message, message.getTargetId()));
                }
            }
        } else {
            queue(message.getTargetId(), copy(message, sender));
        }
    }

    private static Message copy(Message message, String targetId) {
        Message copy = Message.obtain(targetId, message.getConversationType(), message.getContent());
        copy.setSenderUserId(message.getSenderUserId());
        copy.setMessageId(message.getMessageId());
        copy.setSentTime(message.getSentTime());
        return copy;
    }

    private static void queue(final String userId, Message message) {
        box(userId).queued.add(message);
        if (online.containsKey(userId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliver(userId);
                }
            });
        }
    }

    /** Hands the user's queued messages to its connected client, each with the number still to come. */
    static void deliver(String userId) {
        RongIMClient client = online.get(userId);
        if (client == null) {
            return;
        }
        Box box = box(userId);
        List<Message> batch = new ArrayList<Message>(box.queued);
        box.queued.clear();
        for (int i = 0; i < batch.size(); i++) {
            box.add(batch.get(i), true);
            client.received(batch.get(i), batch.size() - 1 - i);
        }
    }
}
