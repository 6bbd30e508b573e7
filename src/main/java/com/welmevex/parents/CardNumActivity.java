/*
 * Shows the selected child's wristband code and lets the parent switch child, report the band
 * lost, re-enable it, unbind it from its class, or open other screens to change or bind it. Button
 * visibility comes from the stored Student: device status 3 swaps report-lost for enable and
 * update, and class ID 0 swaps unbind for bind. A confirmed action sets the shared status field,
 * shows a progress fragment and posts a form request. The response goes to CommonUtils.judgeCode
 * with this activity, and the onReqSuccess and onReqFailure overrides finish the action.
 * onReqSuccess edits the in-memory student, saves the parent through CommonUtils.setParent and
 * refreshes the buttons.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.PopupUtils;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_card_num)
public class CardNumActivity extends BaseActivity {
    @ViewById(R.id.et_card_num)
    EditText etCardNum;
    @ViewById(R.id.btn_bind)
    Button btnBind;
    @ViewById(R.id.btn_unbind)
    Button btnUnbind;
    @ViewById(R.id.btn_update)
    Button btnUpdate;
    @ViewById(R.id.btn_enable)
    Button btnEnable;
    @ViewById(R.id.btn_invalid)
    Button btnInvalid;
    @App
    ParentsApp app;
    Resources res;
    @ViewById(R.id.tv_title)
    TextView tvTitle;

    /**
     * Index into the parent's children list of the student on screen, seeded from app.getStuPos
     * and changed by the popup; every lookup in this class indexes with it, so it must stay below
     * the list size.
     */
    private int currentPos;
    private ArrayAdapter braceletAdapter;
    private PopupWindow braceletWindow;
    private AlertView mAlertView; // 自定义AlertView
    /**
     * One progress fragment is reused for every request; each path that ends a request dismisses
     * it with dismissAllowingStateLoss, which does not throw if the activity state is already
     * saved.
     */
    private AlertFragment af = AlertFragment_.builder().build();
    /**
     * Action code shared by request and onReqSuccess: 0 enable, 1 report lost, 2 unbind; it must
     * be set before request is called, and onSuccess reuses the last value.
     */
    private int status;

    @AfterViews
    void init() {
        res = app.getResources();
        tvTitle.setText(res.getString(R.string.update_card_title));
        currentPos = app.getStuPos();
        updateStatus();
    }

    public void updateStatus(){
        // Called at start, after a popup pick, after a result code 97 and after each successful
        // action, so the buttons always follow the current student.
        Student s = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos);
        String name = s.getTrueName();
        etCardNum.setText(name + "\n" + s.getDeviceCode());
        //更新状态
        if (CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).getDeviceStatus() == 3) {
            btnInvalid.setVisibility(View.GONE);
            btnEnable.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.VISIBLE);
        } else {
            btnInvalid.setVisibility(View.VISIBLE);
            btnEnable.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
        }
        //更新绑定状态
        if (CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).getClassID() == 0) {
            btnBind.setVisibility(View.VISIBLE);
            btnUnbind.setVisibility(View.GONE);
        } else {
            btnBind.setVisibility(View.GONE);
            btnUnbind.setVisibility(View.VISIBLE);
        }
    }
    /**************************************************** 按钮监听 ********************************************************/
    //返回按钮
    @Click({R.id.btn_back, R.id.tv_title})
    public void back(View view) {
        finish();
    }

    //手环切换
    @Click(R.id.ll_select_card_num)
    public void selectCardNum(View view) {
        //手环适配器
        if (braceletAdapter == null) {
            // Built once on first click over the list returned then; getView reads the student
            // again from getChildren by position instead of the adapter's item, and later clicks
            // only call notifyDataSetChanged.
            braceletAdapter = new ArrayAdapter(getApplicationContext(), 0, CommonUtils.getParent(app).getChildren(DbUtils.getDb(app))) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;
                    TextView tv;
                    // View-holder pattern: the TextView is kept as the row's tag so reused rows
                    // skip findViewById.
                    if (convertView == null) {
                        view = getLayoutInflater().inflate(R.layout.item_baby_class, null);
                        tv = (TextView) view.findViewById(R.id.info);
                        view.setTag(tv);
                    } else {
                        view = convertView;
                        tv = (TextView) view.getTag();
                    }
                    Student student = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(position);
                    tv.setText(student.getTrueName() + "\n" + student.getDeviceCode());
                    return view;
                }
            };
        } else{
            braceletAdapter.notifyDataSetChanged();
        }
        //手环选择窗口
        if (braceletWindow == null) {
            // Created once, sized to the code field's width as measured on the first click.
            braceletWindow = PopupUtils.createPopupWindow(getApplicationContext(), Color.parseColor("#ffffff"), etCardNum.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, braceletAdapter, new PopupUtils.OnItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            // A pick switches the student, refreshes the buttons and passes the
                            // popup back to changePopupState, the same call that opened it.
                            currentPos = position;
                            updateStatus();
                            PopupUtils.changePopupState(braceletWindow, etCardNum);
                        }
                    });
        }
        PopupUtils.changePopupState(braceletWindow, etCardNum);
    }

    //修改卡号
    @Click(R.id.btn_update)
    public void updateCardNum(View view) {
        // Request code 101 is not checked on return; onActivityResult refreshes only when the
        // result code is 97.
        UpdateCardActivity_.intent(this).extra("pos", currentPos).startForResult(101);
    }

    //启用
    @Click(R.id.btn_enable)
    public void enableCard(View view) {
        mAlertView = new AlertView(res.getString(R.string.tip),
                getResources().getString(R.string.enable_circle),
                getResources().getString(R.string.cancel),
                new String[]{getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Position 0 is the single confirm entry; the dialog, the chosen status and the
                // request only start after confirming.
                if (position == 0) {
                    af.show(getSupportFragmentManager(), "");
                    status = 0;
                    request();
                }
            }
        });
        mAlertView.show();
    }

    //挂失
    @Click(R.id.btn_invalid)
    public void invalidCard(View view) {
        mAlertView = new AlertView(res.getString(R.string.tip),
                getResources().getString(R.string.gua_circle),
                getResources().getString(R.string.cancel),
                new String[]{getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    af.show(getSupportFragmentManager(), "");
                    // Status 1 selects the lost-report URL in request and device status 3 in
                    // onReqSuccess.
                    status = 1;
                    request();
                }
            }
        });
        mAlertView.show();
    }

    //解绑按钮
    @Click(R.id.btn_unbind)
    public void unbindCard(View view) {
        mAlertView = new AlertView(res.getString(R.string.tip),
                getResources().getString(R.string.jie_bang),
                getResources().getString(R.string.cancel),
                new String[]{getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    af.show(getSupportFragmentManager(), "");
                    // Status 2 makes request post a zero class ID, and onReqSuccess clears the
                    // class locally.
                    status = 2;
                    request();
                }
            }
        });
        mAlertView.show();
    }

    //绑定按钮
    @Click(R.id.btn_bind)
    public void bindCard(View view) {
        BindCardActivity_.intent(this).extra("pos", currentPos).startForResult(101);
    }

    /**************************************************** Http ********************************************************/
    //请求服务器
    public void request() {
        PostFormBuilder builder = OkHttpUtils.post();
        // Tags the call with the activity's TAG so OkHttpUtils can find it by tag.
        builder.tag(TAG);
        // Cases 0 and 1 send the device code and token to different URLs; case 2 unbinds through
        // BIND_URL by sending ClassID "0" with the student's ID. Any other status adds no URL.
        switch (status) {
            case 0://启用
                builder.url(Constants.ENABLE_URL);
                builder.addParams("Code", CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).getDeviceCode());
                builder.addParams("Token", CommonUtils.getParent(app).getToken());
                break;
            case 1://挂失
                builder.url(Constants.LOSE_URL);
                builder.addParams("Code", CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).getDeviceCode());
                builder.addParams("Token", CommonUtils.getParent(app).getToken());
                break;
            case 2://解绑
                builder.url(Constants.BIND_URL);
                builder.addParams("ClassID", "0");
                builder.addParams("ID", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).getID()));
                builder.addParams("Token", CommonUtils.getParent(app).getToken());
                break;
        }

        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                // On a network error the dialog closes and a no-network message shows; status and
                // the student stay unchanged, so a retry repeats the same action.
                af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                // The response is only logged here; the activity is passed so
                // CommonUtils.judgeCode can act on it.
                CommonUtils.judgeCode(app,CardNumActivity.this,response);
            }
        });
    }
    /**************************************************** Dialog ********************************************************/
    //弹窗点击返回不能取消
    @Override
    public void onBackPressed() {
        // Back is swallowed while an alert is showing; before any alert exists mAlertView is null
        // and back works normally.
        if (mAlertView == null || !mAlertView.isShowing()) {
            super.onBackPressed();
        }
    }

    /**************************************************** 其他方法 ********************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 97 from the update or bind screens refreshes the buttons; the request
        // code is ignored.
        switch (resultCode) {
            case 97:
                updateStatus();
                break;
            default:
                break;
        }
    }
    /**************************************************** 接口 ********************************************************/
    @Override
    public void onSuccess() {
        // Reissues the last action with the current status and currentPos.
        request();
    }

    @Override
    public void onReqSuccess() {
        af.dismissAllowingStateLoss();
        switch (status) {
            case 0://启用
                // After enabling, the stored status becomes 2, so updateStatus shows report lost
                // again; setParent saves the changed parent.
                CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).setDeviceStatus(2);
                CommonUtils.setParent(CommonUtils.getParent(app), app);
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.enable_suc));
                updateStatus();
                break;
            case 1://挂失
                CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(currentPos).setDeviceStatus(3);
                CommonUtils.setParent(CommonUtils.getParent(app), app);
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.gua_suc));
                updateStatus();
                break;
            case 2://解绑
                //判断是否有同班的孩子，如果有，不移除该班级聊天
                List<Student> list = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
                Student student = list.get(currentPos);
                int classId = student.getClassID();
                boolean hasSame = false;
                // The break stops at the first match; the loop runs before the class ID is cleared
                // so classId still holds the old class.
                for (int x = 0, len = list.size(); x < len; x++) {
                    if (x != currentPos) {
                        Student s = list.get(x);
                        if (s.getClassID() == classId) {
                            hasSame = true;
                            break;
                        }
                    }
                }
                LogUtils.e("hasSame:" + hasSame);
                if (!hasSame) {
                    RongIM.getInstance().getRongIMClient().removeConversation(Conversation.ConversationType.GROUP, "C_" + classId);
                }

                // Cleared only after the chat check, because the check needs the old class ID.
                student.setClassID(0);
                CommonUtils.setParent(CommonUtils.getParent(app), app);
                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.jiebang_suc));
                updateStatus();
                // Posts a ChangeBabyEvent and a tagged "updateClass" event through EventBus so
                // subscribers can react to the class change.
                EventBus.getDefault().post(new ChangeBabyEvent());
                EventBus.getDefault().post(0, "updateClass");
                break;
            default:
                break;
        }
    }

    @Override
    public void onReqFailure() {
        // A failed action only closes the dialog; the student and buttons stay as they were.
        af.dismissAllowingStateLoss();
    }
}
