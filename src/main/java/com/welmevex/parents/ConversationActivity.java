/*
 * Hosts the chat SDK's conversation fragment for a group or private chat described by the Uri in
 * the launching intent. The activity sets the titles from that Uri and points the fragment at the
 * target. For group chats, typing a mention opens AtActivity; the chosen name comes back over
 * EventBus under "selNamed" and is sent as a text message. It also requests microphone permission
 * on start, requests camera permission when the "check_cam_per" event arrives, and keeps a custom
 * voice input provider installed.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.im.MyVoiceInputProvider;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.mention.IMentionedInputListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.widget.provider.TextInputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@EActivity(R.layout.activity_conversation)
public class ConversationActivity extends BaseActivity implements FcPermissionsCallbacks {
    @App ParentsApp app;
    @ViewById(R.id.tv_title) TextView mTitle;
    @ViewById(R.id.tv_title2) TextView mTitle2;
    @ViewById(R.id.img_user_info) ImageView imgInfo;
    private String mTargetId, chatType;
    private ConversationType mConversationType;
    /**
     * Set when this screen opened the mention picker, so only a name chosen from that pick gets
     * sent.
     */
    boolean recName;

    /**
     * Installs the custom voice provider before the conversation fragment is inflated.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RongContext.getInstance() != null) {
            RongContext.getInstance().setSecondaryInputProvider(new MyVoiceInputProvider(RongContext.getInstance()));
        }
    }

    @AfterViews void init() {
        getIntentDate(getIntent());
        EventBus.getDefault().register(this);
        handleVoicePer();
    }

    /**
     * 展示如何从 Intent 中得到 融云会话页面传递的 Uri
     */
    private void getIntentDate(Intent intent) {
        // The last path segment is the conversation type, such as "group"; only group chats hide
        // the user-info button and get mention handling.
        chatType = intent.getData().getLastPathSegment();
        if (chatType.equals("group")) {
            imgInfo.setVisibility(View.GONE);
            mTitle.setText(intent.getData().getQueryParameter("title"));
            mTitle2.setText(getResources().getString(R.string.group_chat));
            checkTextInputEditTextChanged();
        } else {
            imgInfo.setVisibility(View.VISIBLE);
            // Private titles arrive as "name\nsubtitle". Without a newline, title[1] throws and
            // the subtitle falls back to the generic chat string.
            String[] title = intent.getData().getQueryParameter("title").split("\n");
            mTitle.setText(title[0]);
            try {
                mTitle2.setText(title[1]);
            } catch (Exception e) {
                mTitle2.setText(getResources().getString(R.string.chat));
            }
        }
        mTargetId = intent.getData().getQueryParameter("targetId");
        // The same segment, upper-cased, picks the enum constant, so "group" becomes GROUP.
        mConversationType = ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.getDefault()));
        enterFragment(mConversationType, mTargetId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalls the voice provider if another screen replaced it while this one was in the
        // background.
        if (RongContext.getInstance() != null
                && !(RongContext.getInstance().getSecondaryInputProvider() instanceof MyVoiceInputProvider)) {
            RongContext.getInstance().setSecondaryInputProvider(new MyVoiceInputProvider(RongContext.getInstance()));
        }
    }

    /**
     * 触发@弹窗
     */
    public void checkTextInputEditTextChanged() {
        RongMentionManager.getInstance().setMentionedInputListener(new IMentionedInputListener() {
            @Override
            public boolean onMentionedInput(Conversation.ConversationType conversationType, String content) {
                recName = true;
                // The member list from the launching intent is passed along. The class id drops
                // the two-character prefix, so "C_12" becomes "12".
                AtActivity_.intent(ConversationActivity.this)
                        .parcelableArrayListExtra("member", getIntent().getParcelableArrayListExtra("member"))
                        .extra("classId", mTargetId.substring(2))
                        .flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                        .start();
                return true;
            }
        });
    }

    @Subscriber(tag = "selNamed")
    void receive(String name) {
        // recName is cleared at once, so one pick sends exactly one message.
        if (!TextUtils.isEmpty(name) && recName) {
            recName = false;
            TextInputProvider textInputProvider = (TextInputProvider) RongContext.getInstance().getPrimaryInputProvider();
            String sInput = textInputProvider.getEditText().getText().toString();
            // The picked name is added to any text already typed, so typed "hello" and name "X"
            // send "helloX". The input box is then cleared.
            String text = TextUtils.isEmpty(sInput)?name:sInput + name;
            RongIM.getInstance().sendMessage(Conversation.ConversationType.GROUP, mTargetId, TextMessage.obtain(text)
                    , null, null, null, null);
            textInputProvider.setEditTextContent("");
        }
    }

    private void enterFragment(ConversationType mConversationType, String mTargetId) {
        // The fragment comes from the layout and receives a Uri rebuilt from the type and target
        // id, without the title.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();
        fragment.setUri(uri);
    }

    @Override public void onSuccess() {

    }

    @Click({R.id.img_back, R.id.ll_back})
    void back() {
        finish();
    }

    @Click(R.id.btn_see) void see() {
        // The id after the two-character prefix becomes fid, so "P_15" gives fid 15 with fType 1;
        // any other prefix gives fType 2.
        FriendInfoActivity_.intent(this).extra("fid", Integer.parseInt(mTargetId.substring(2)))
                .extra("fType", mTargetId.startsWith("P_") ? 1 : 2)
                .extra("hideSend", true)
                .start();
    }

    @Override
    protected void onDestroy() {
        // Undoes the setup from init and the mention hook, so the shared mention manager and the
        // EventBus do not keep a reference to this activity.
        RongMentionManager.getInstance().setMentionedInputListener(null);
        EventBus.getDefault().unregister(this);
        TextInputProvider provider = (TextInputProvider) RongContext.getInstance().getPrimaryInputProvider();
        if (provider != null) {
            provider.onDetached();
        }
        super.onDestroy();
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 195 is the camera request; a grant is broadcast as "cam_per_grant", with this activity
        // as the event.
        if (requestCode == 195) {
            EventBus.getDefault().post(this, "cam_per_grant");
        }
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each denial shows the rationale that matches its request, camera for 195 and recording
        // for 196.
        if (requestCode == 195) {
            FcPermissions.checkDeniedPermissionsNeverAskAgain(this,
                    app.getString(R.string.req_Cam_per),
                    R.string.setting, R.string.cancel, null, perms);
        } else if (requestCode == 196) {
            FcPermissions.checkDeniedPermissionsNeverAskAgain(this,
                    app.getString(R.string.req_cam_rec_per),
                    R.string.setting, R.string.cancel, null, perms);
        }
    }

    /**
     * 申请语音权限
     */
    void handleVoicePer() {
        // Request code 196 identifies the microphone request made as the screen opens.
        FcPermissions.requestPermissions(this, app.getString(R.string.req_cam_rec_per), 196,
                Manifest.permission.RECORD_AUDIO);
    }

    @Subscriber(tag = "check_cam_per")
    void handleCamPer(String message) {
        FcPermissions.requestPermissions(this,
                app.getString(R.string.req_Cam_per), 195, Manifest.permission.CAMERA);
    }
}
