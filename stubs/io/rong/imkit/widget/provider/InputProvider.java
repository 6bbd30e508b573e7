// Stand-in for the IM kit's chat-bar input provider: one part of a chat screen's input bar. A main
// provider gives a view of the bar (the text input, or the app's voice input); an extension
// provider is a button in the row below it. A provider works in the chat screen it was last
// attached to.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.MessageContent;

public abstract class InputProvider {

    private final RongContext context;
    ConversationFragment fragment;

    public InputProvider(RongContext context) {
        this.context = context;
    }

    public RongContext getContext() {
        return context;
    }

    public void onAttached(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    public void onDetached() {
        fragment = null;
    }

    /** Starts the activity from the chat screen; its result comes back to onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Sends the content in the chat screen's conversation. */
    protected void sendMessage(MessageContent content) {
        RongIM.getInstance().sendMessage(fragment.getConversationType(), fragment.getTargetId(), content,
                null, null, null, null);
    }

    public abstract static class MainInputProvider extends InputProvider {

        public MainInputProvider(RongContext context) {
            super(context);
        }

        public abstract View onCreateView(ViewGroup parent);
    }

    public abstract static class ExtendProvider extends InputProvider {

        public ExtendProvider(RongContext context) {
            super(context);
        }

        public abstract CharSequence obtainPluginTitle(Context context);

        public abstract void onPluginClick(View view);
    }
}
