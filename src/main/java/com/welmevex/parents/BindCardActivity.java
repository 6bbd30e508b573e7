/*
 * Binds the child at index pos to a school class in three steps. A school search sends the typed
 * name with the parent's token and shows the returned ClassName entries in a popup under the
 * school field. Picking one sets className and curPos, and the class button passes that entry's
 * grade list through Constants.gradeList to ClassNameActivity, whose result fills classId and the
 * class field. Saving posts classId and the child's ID to the bind URL; on success the stored
 * child gets the new class and school, change events go out and the screen returns 0x61.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.PopupUtils;
import com.welmevex.vo.ClassName;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;

@EActivity(R.layout.activity_bind_card)
public class BindCardActivity extends BaseActivity {
    @App
    ParentsApp app;
    /**
     * Index of the child in the parent's children list; this field hides BaseActivity's pos, which
     * is the one onCreate sets.
     */
    @Extra
    int pos;

    @ViewById(R.id.et_bracelet_num)
    EditText etBracelet;
    @ViewById(R.id.et_class)
    EditText etClass;
    @ViewById(R.id.et_school)
    EditText etSchool;
    private ArrayAdapter schoolAdapter;
    private PopupWindow schoolWindow;

    /**
     * Set just before the popup writes the chosen school name, so the watcher skips that one
     * change.
     */
    private boolean isSelectChanged;

    /**
     * One spinner dialog is reused for the search and the save request; dismissAllowingStateLoss
     * lets callbacks close it even after the state is saved.
     */
    private AlertFragment af = AlertFragment_.builder().build();
    private List<ClassName> list = new ArrayList<>();

    /**
     * Index of the school picked from the latest search, or -1 while none is picked; selectClass
     * refuses to continue at -1.
     */
    private int curPos = -1;

    /**
     * Filled only from ClassNameActivity's result and stays 0 until then.
     */
    private int classId;
    private String cname;
    private ClassName className;

    @AfterViews
    void init() {
        // Shows the device code of the child being bound.
        Student student = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos);
        etBracelet.setText(student.getDeviceCode());

        etSchool.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit the user makes to the school name drops the pick and the class, so a
                // class from one school can't be saved while another name is in the field.
                if (isSelectChanged) {
                    isSelectChanged = false;
                    return;
                }
                curPos = -1;
                etClass.setText("");
            }
        });
    }

    @Click({R.id.ib_back, R.id.tv_back})
    void back() {
        finish();
    }

    @Click(R.id.bt_save)
    void save() {
        // Only the class field is checked; it is filled from the class result and emptied when the
        // school text is edited.
        if (TextUtils.isEmpty(etClass.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.baby_grade));
        } else {
            af.show(getSupportFragmentManager(), "");
            requestData();
        }
    }

    @Click(R.id.tv_search)
    void searchSchool() {
        requsetClass();
    }

    @Click(R.id.bt_select_class)
    void selectClass() {
        if (curPos == -1) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.jian_suo));
        } else {
            // The grade list is handed over in a static field, which onDestroy clears again.
            Constants.gradeList = className.gradeList;
            startActivityForResult(new Intent(this, ClassNameActivity.class), 0x65);
        }
    }


    public void requestData() {
        // ID is the ID of the child at index pos in the stored parent; the raw response is passed
        // with this activity to CommonUtils.judgeCode.
        OkHttpUtils.post().tag(TAG).url(Constants.BIND_URL)
                .addParams("ClassID", String.valueOf(classId))
                .addParams("ID", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getID()))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                CommonUtils.judgeCode(app, BindCardActivity.this, response);
            }
        });
    }


    public void requsetClass() {
        if (TextUtils.isEmpty(etSchool.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.input_key));
            return;
        }
        af.show(getSupportFragmentManager(), "");
        // 查询班级信息
        OkHttpUtils.get().tag(TAG).url(Constants.GET_SCHOOL_URL)
                .addParams("SchoolName", etSchool.getText().toString())
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                LogUtil.e(response);
                // 此处获取是否失败
                if (response.contains("ReCode")) {
                    // A body containing ReCode is a status reply, not the school list; it goes to
                    // judgeCode and the spinner is not closed here.
                    CommonUtils.judgeCode(app, BindCardActivity.this, response);
                    return;
                }
                af.dismissAllowingStateLoss();
                List<ClassName> l = new Gson().fromJson(response, new TypeToken<List<ClassName>>() {
                }.getType());
                // A null or empty result keeps the previous list and shows no popup.
                if (l == null || l.size() == 0)
                    return;

                // The list is refilled in place because the adapter holds this same list object.
                list.clear();
                list.addAll(l);
                showSchoolList();
            }
        });

    }


    public void showSchoolList() {

        // The adapter is built once around list; later searches only notify it of the new
        // contents.
        if (schoolAdapter == null) {
            schoolAdapter = new ArrayAdapter<ClassName>(this, 0, list) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv;
                    // The row's TextView is kept in the view tag so recycled rows skip
                    // findViewById.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_baby_class, null);
                        tv = (TextView) convertView.findViewById(R.id.info);
                        convertView.setTag(tv);
                    } else {
                        tv = (TextView) convertView.getTag();
                    }

                    tv.setText(list.get(position).name);

                    return convertView;
                }
            };
        } else {
            schoolAdapter.notifyDataSetChanged();
        }

        // The window is built once, 30 dp wider than the school field, and reused;
        // changePopupState is called with it here and again when an item is clicked.
        if (schoolWindow == null) {
            schoolWindow = PopupUtils.createPopupWindow(getApplicationContext(),
                    Color.parseColor("#ffffff"),
                    etSchool.getWidth() + CommonUtils.dp2Px(app, 30), ViewGroup.LayoutParams.WRAP_CONTENT,
                    schoolAdapter, new PopupUtils.OnItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            PopupUtils.changePopupState(schoolWindow, etSchool);
                            curPos = position;

                            // className keeps the whole entry, whose id, name and webURL are
                            // written to the child on success.
                            className = list.get(position);
                            isSelectChanged = true;
                            etSchool.setText(className.name);
                        }
                    });
        }

        PopupUtils.changePopupState(schoolWindow, etSchool);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the class screen's result with code 0x61 is used; a missing classid extra gives 0.
        if (requestCode == 0x65 && resultCode == 0x61) {
            classId = data.getIntExtra("classid", 0);
            cname = data.getStringExtra("classname");
            etClass.setText(cname);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared grade list once this screen is gone.
        Constants.gradeList = null;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onReqSuccess() {
        af.dismissAllowingStateLoss();

        // The child at pos is updated with the class and school, then the parent from
        // CommonUtils.getParent is written back with CommonUtils.setParent.
        Student student = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos);
        student.setClassID(classId);
        student.setClassName(cname);
        student.setSchoolID(className.id);
        student.setSchoolName(className.name);
        student.setSchoolUrl(className.webURL);

        CommonUtils.setParent(CommonUtils.getParent(app), app);
        CommonUtils.showToast(app, getResources().getString(R.string.bang_suc));

        // 发送宝贝信息更改事件
        EventBus.getDefault().post(new ChangeBabyEvent());
        // 通知更新班级信息
        EventBus.getDefault().post(0, "updateClass");

        // Result 0x61 tells the caller the child is now bound.
        setResult(0x61);
        finish();
    }

    @Override
    public void onReqFailure() {
        // Closes the spinner and shows a message when the bind is refused.
        af.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getString(R.string.no_msg));
    }

}
