/*
 * Sends text feedback with an optional contact to the server. publish checks for input, shows a
 * loading dialog and passes the text to getContent, which Base64-encodes it on the background
 * thread tagged "compress" and then calls upload on the UI thread to post it with the parent's
 * name and token. The reply leads to a success toast and closing, a failure toast, or judgeCode;
 * onSuccess posts the already encoded msg again. Leaving goes through back, which asks for
 * confirmation while mItems has entries.
 */
package com.welmevex.parents;

import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {
    @ViewById(R.id.et)
    EditText et;
    @ViewById(R.id.et_contact)
    EditText etContact;
    @App
    ParentsApp app;

    String msg;
    AlertFragment af = AlertFragment_.builder().build();


    /**
     * 发布留言，上传服务器
     */
    @Click(R.id.tv_publish)
    void publish() {
        String content = et.getText().toString();
        // Publishing goes ahead when either the text or mItems is non-empty; only both empty stops
        // it with a toast.
        if (TextUtils.isEmpty(content) && mItems.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_feed));
        } else {
            af.show(getSupportFragmentManager(), "");
            getContent(content);
        }
    }

    @Background(id = "compress") void getContent(String c){
        // getBytes uses the platform default charset; the encoded text is kept in msg so a repeat
        // through onSuccess can post it without encoding again.
        msg = Base64.encodeToString(c.getBytes(), Base64.DEFAULT);
        upload();
    }

    @UiThread void upload() {
        if (af.isHidden()) {
            af.show(getSupportFragmentManager(), "");
        }

        Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.post()
                .tag(TAG)
                .url(Constants.FEEDBACK_URL)
                .addParams("Content",msg)
                .addParams("Type", "1")
                .addParams("ContactWay",etContact.getText().toString())
                .addParams("CreatedBy",parent.getFullName())
                .addParams("Token", parent.getToken())
                .build()
                .connTimeOut(10000L)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        af.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e("请求feedback信息：" + response);
                        // Codes are matched as substrings of the whole body, so "200" is tested
                        // first and any ReCode reply containing neither 200 nor 210 goes to
                        // judgeCode.
                        if (response.contains("ReCode")) {
                            if (response.contains("200")) {
                                af.dismissAllowingStateLoss();
                                CommonUtils.showToast(getApplicationContext(), app.getString(R.string.feed_suc));
                                finish();
                            } else if (response.contains("210")){
                                af.dismissAllowingStateLoss();
                                CommonUtils.showToast(getApplicationContext(),app.getString(R.string.feed_fail));
                            } else {
                                CommonUtils.judgeCode(app, FeedbackActivity.this,response);
                            }
                        }
                    }

                });
    }

    @Override
    public void onSuccess() {
        upload();
    }

    @Click({R.id.iv_back,R.id.back_arrow})
    void back() {
        if (mItems.size() >= 1) {
            new AlertView(app.getString(R.string.tip), app.getString(R.string.back_tip), app.getString(R.string.cancel),
                    new String[]{app.getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == 0) {
                        finish();
                    }
                }
            }).show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Requests tagged with TAG are cancelled first; back then applies the same confirmation
        // rule instead of the default back handling.
        OkHttpUtils.getInstance().cancelTag(TAG);
        back();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending encode task by its id, interrupting it if it is already running, so
        // it is not left to call upload after the activity is gone.
        BackgroundExecutor.cancelAll("compress",true);
    }

    /**
     * Checked by publish and back alongside the text; while it holds entries, back asks before
     * leaving.
     */
    private List<String> mItems = new ArrayList<String>();
}
