// Stand-in for the IM kit's mention manager: the text input tells it when "@" is typed in a group
// chat, and it asks the app's listener.
package io.rong.imkit.mention;

import io.rong.imlib.model.Conversation;

public class RongMentionManager {

    private static final RongMentionManager instance = new RongMentionManager();

    private IMentionedInputListener listener;

    public static RongMentionManager getInstance() {
        return instance;
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        this.listener = listener;
    }

    public boolean onMentionTyped(Conversation.ConversationType type, String targetId) {
        return listener != null && listener.onMentionedInput(type, targetId);
    }
}
