// Stand-in for the IM kit's context: the application context the kit runs in, with the chat bar's
// main input providers (the text input first, the one the app sets second).
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextInputProvider;

public class RongContext extends ContextWrapper {

    private static RongContext instance;

    private final InputProvider.MainInputProvider primaryInputProvider;
    private InputProvider.MainInputProvider secondaryInputProvider;

    private RongContext(Context base) {
        super(base);
        primaryInputProvider = new TextInputProvider(this);
    }

    static void init(Context application) {
        instance = new RongContext(application);
    }

    /** Null until RongIM.init. */
    public static RongContext getInstance() {
        return instance;
    }

    public InputProvider.MainInputProvider getPrimaryInputProvider() {
        return primaryInputProvider;
    }

    public InputProvider.MainInputProvider getSecondaryInputProvider() {
        return secondaryInputProvider;
    }

    public void setSecondaryInputProvider(InputProvider.MainInputProvider provider) {
        secondaryInputProvider = provider;
    }

    /**
     * Whether the conversation list folds the conversations of a type into one row. This list
     * never folds, which is the state the app sets.
     */
    public void setConversationGatherState(String type, boolean state) {
    }
}
