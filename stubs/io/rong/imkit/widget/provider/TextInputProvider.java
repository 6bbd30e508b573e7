// Stand-in for the IM kit's text input: an edit box and a "发送" button that sends its text. In a
// group chat, typing "@" asks the mention manager.
package io.rong.imkit.widget.provider;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.rong.imkit.RongContext;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

public class TextInputProvider extends InputProvider.MainInputProvider {

    private EditText editText;

    public TextInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        editText = new EditText(parent.getContext());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1 && s.charAt(start) == '@' && fragment != null
                        && fragment.getConversationType() == Conversation.ConversationType.GROUP) {
                    RongMentionManager.getInstance().onMentionTyped(fragment.getConversationType(), fragment.getTargetId());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(parent.getContext());
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (!TextUtils.isEmpty(text.trim())) {
                    sendMessage(TextMessage.obtain(text));
                    editText.setText("");
                }
            }
        });
        layout.addView(send);
        return layout;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditTextContent(CharSequence content) {
        editText.setText(content);
        editText.setSelection(editText.length());
    }

    @Override
    public void onDetached() {
        super.onDetached();
        editText = null;
    }
}
