/*
 * Registers a child against a bracelet code for a parent account. The user first runs detect(),
 * which checks the bracelet against this parent's cached children and then sends a GET to the
 * detect URL. A successful body is parsed into className, and showDetail() either opens the form
 * for a new child (isActivated 0) or fills it from the server's existing record. register() then
 * posts either the full child data or only a bind request, depending on isActivated. Coded server
 * replies go through CommonUtils.judgeCode, and onReqSuccess/onReqFailure use isDetect to tell a
 * detect outcome from a registration outcome. hasDetect, isActivated and className are shared
 * state: editing the bracelet text resets them, and addBaby() resets them after a failed
 * detection.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.service.ParentService_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.PopupUtils;
import com.welmevex.vo.ClassName;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;

@EActivity(R.layout.activity_add_baby)
public class AddBabyActivity extends BaseActivity {

    @ViewById
    TextView tvTitle;

    @ViewById(R.id.et_bracelet)
    EditText etBracelet;

    @App
    ParentsApp app;

    /**
     * True when this screen opens during first-time setup. It skips the local duplicate-bracelet
     * check and, together with isLogin, picks where to go after a successful registration.
     */
    @Extra("first")
    boolean first;

    @Extra("showHome")
    boolean showHome;

    @ViewById(R.id.et_baby_name)
    EditText etBabyName;

    @ViewById(R.id.et_baby_class)
    EditText etBabyClass;

    @ViewById(R.id.et_baby_gender)
    EditText etBabyGender;

    @ViewById(R.id.et_school)
    EditText etSchoolName;

    @ViewById(R.id.tv_home)
    TextView tvHome;

    @ViewById(R.id.et_relationship)
    EditText etRelation;

    @ViewById(R.id.btn_register)
    Button btnRegist;

    @ViewById(R.id.btn_detect)
    Button btnDetect;

    /**
     * Parallel name lists for the relationship popup. Each one pairs by position with the
     * relationIds array of the same suffix, and relationNames points at whichever list was chosen.
     */
    private String[] relation;
    private String[] relation2;
    private String[] relation3;
    private String[] gender;
    private String[] relationNames;

    private int relationId;
    private int genderId;
    /**
     * Taken from the detection result: 0 means the bracelet has no registered child, so the form
     * is editable; 1 means a child exists, the fields are locked and registering only sends a bind
     * request.
     */
    private int isActivated;
    /**
     * Server id of the child. It is 0 for a new child until a registration returns the new id, and
     * it comes from the first studentList entry for a bound bracelet.
     */
    private int studentId;
    private int parentId;
    private int classId;

    private ArrayAdapter relationAdapter, genderAdapter;

    private PopupWindow relationWindow, genderWindow;

    /**
     * Last successful detection result. It stays null until a detect response parses, and
     * addBaby() sets it back to null; the class and gender pickers refuse to open while it is
     * null.
     */
    private ClassName className;

    boolean isLogin = false;

    /**
     * Set before the detect request goes out, so a second tap or a focus loss sends no duplicate.
     * It is cleared by a network error, by a coded reply, or by any edit to the bracelet text, and
     * register() runs only while it is true.
     */
    boolean hasDetect = false;

    /**
     * Progress dialog shown while a detect or register request is pending and dismissed on each
     * outcome path.
     */
    private AlertFragment alertFragment = AlertFragment_.builder().build();

    @AfterViews
    void init() {
        tvTitle.setText(getResources().getString(R.string.add_baby));
        relation = getResources().getStringArray(R.array.relation);
        relation2 = getResources().getStringArray(R.array.relation2);
        relation3 = getResources().getStringArray(R.array.relation3);
        gender = getResources().getStringArray(R.array.gender);
        // A missing extra leaves parentId at 0, and that value is still sent as ParentID on
        // registration.
        parentId = getIntent().getIntExtra("parentId", 0);
        isLogin = getIntent().getBooleanExtra("isLogin", false);

        if (showHome) {
            tvHome.setVisibility(View.VISIBLE);
        }

        // Leaving the bracelet field runs detection automatically through the same click handler,
        // which returns at once if the current text was already detected.
        etBracelet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    btnDetect.performClick();
                }
            }
        });

        etBracelet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasDetect = false;
                etBabyName.setEnabled(true);
                btnRegist.setEnabled(true);
                btnRegist.setBackgroundResource(R.drawable.btn_login);
                etBabyClass.setEnabled(true);
                etBabyGender.setEnabled(true);
                etSchoolName.setEnabled(true);
                etRelation.setEnabled(true);
                clearMsg();
            }
        });
    }

    @Click(R.id.tv_home)
    void gotoLogin() {
        // Finishing this screen after starting login means that pressing back on the login screen
        // does not return here.
        LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();
        finish();
    }

    @Click({R.id.btn_back, R.id.iv_back})
    void back() {
        // Result 102 is set only after a registration succeeded, so the caller can tell whether a
        // child was added.
        if (isAddSuccess) {
            setResult(102);
        }
        finish();
    }

    /**
     * Runs detection for the bracelet code. If one of this parent's cached children already
     * carries the code, the form is locked and no request is sent; otherwise the server is asked
     * about the code.
     */
    @Click(R.id.btn_detect)
    public void detect() {
        if (hasDetect) {
            return;
        }
        clearMsg();
        String braceletNum = etBracelet.getText().toString();
        if (TextUtils.isEmpty(braceletNum)) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.input_hand));
            return;
        }
        hasDetect = true;
        // the bracelet may already be bound to one of this parent's children
        boolean has = false;
        // On first-time setup the parent has no cached children to compare against, so the local
        // check is skipped.
        if (!first) {
            Parent parent = CommonUtils.getParent(app);
            if (parent != null) {
                List<Student> students = parent.getStudents();
                if (students != null && students.size() >= 1) {
                    for (Student student : students) {
                        if (braceletNum.equals(student.getDeviceCode())) {
                            has = true;
                            CommonUtils.showToast(app, getResources().getString(R.string.hand_band));
                            etBabyName.setEnabled(false);
                            break;
                        }
                    }
                }
            }
        }
        if (!has) {
            alertFragment.show(getSupportFragmentManager(), "");
            // Marks the pending request as a detection, so a later onReqSuccess/onReqFailure shows
            // the detection messages and resets the form.
            isDetect = true;
            OkHttpUtils
                    .get()
                    .tag(TAG)
                    .url(Constants.DETECT_URL)
                    .addParams("DeviceCode", braceletNum)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            alertFragment.dismissAllowingStateLoss();
                            CommonUtils.showNoNet(app);
                            hasDetect = false;
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtil.e(response);
                            // A body containing "ReCode" is treated as a coded status reply and
                            // handed to judgeCode. Any other body is taken to be the school/class
                            // JSON and parsed into ClassName.
                            if (response.contains("ReCode")) {
                                hasDetect = false;
                                CommonUtils.judgeCode(app, AddBabyActivity.this, response);
                            } else {
                                hasDetect = true;
                                alertFragment.dismissAllowingStateLoss();
                                className = new Gson().fromJson(response, ClassName.class);
                                showDetail();
                            }
                        }
                    });
        } else {
            // The bracelet already belongs to one of this parent's children. Everything stays
            // locked until the text watcher sees an edit, and hasDetect stays true so detection is
            // not repeated for the same text.
            btnRegist.setEnabled(false);
            btnRegist.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
            etBabyName.setEnabled(false);
            etBabyClass.setEnabled(false);
            etBabyGender.setEnabled(false);
            etSchoolName.setEnabled(false);
            etRelation.setEnabled(false);
        }
    }

    /**
     * Clears only the five detail fields. The stored ids (genderId, relationId, classId,
     * studentId) keep their previous values.
     */
    void clearMsg() {
        etBabyName.setText("");
        etBabyClass.setText("");
        etBabyGender.setText("");
        etRelation.setText("");
        etSchoolName.setText("");
    }

    @Click(R.id.ll_class)
    void selectClass() {
        // A bound child's class comes from the server, so picking is blocked. Without a detection
        // there is no grade list for the picker, so the user is told to detect first.
        if (isActivated == 1) {
            return;
        }
        if (className == null) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.hand_first));
            return;
        }
        // Request code 101 is matched in onActivityResult, which reads the chosen class only when
        // the result code is 97.
        startActivityForResult(new Intent(this, ClassNameActivity.class), 101);
    }

    /**
     * Fills the form from className. For an unregistered bracelet it empties and unlocks the
     * fields and publishes the grade list in the static Constants.gradeList, which onDestroy and
     * addBaby clear again. For a bound bracelet it copies the first student's name, sex and id,
     * plus the first class of the first grade.
     */
    private void showDetail() {
        isActivated = className.isActivated;
        if (isActivated == 0) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.jccg));
            etBabyName.setEnabled(true);

            etBabyName.setText("");
            etBabyClass.setText("");
            etBabyGender.setText("");
            etRelation.setText("");
            studentId = 0;
            Constants.gradeList = className.gradeList;
        } else {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.jccg_bang));
            etBabyName.setEnabled(false);
            // With an empty student list, this early return also skips setting the school name
            // below.
            if (className.studentList.size() == 0) {
                return;
            }
            if (className.studentList.get(0).getTrueName() != null)
                etBabyName.setText(className.studentList.get(0).getTrueName());
            if (className.gradeList.size() != 0) {
                etBabyClass.setText(className.gradeList.get(0).classList.get(0).name);
                classId = className.gradeList.get(0).classList.get(0).id;
            }
            studentId = className.studentList.get(0).getID();
            genderId = className.studentList.get(0).getSex();
            // The server's sex value is used directly as the index into the gender array, so sex 1
            // shows gender[1].
            etBabyGender.setText(gender[genderId]);
        }
        etSchoolName.setText(className.name);
    }

    @Click(R.id.ll_gender)
    public void selectGender(View view) {
        if (isActivated == 1) {
            return;
        }
        if (className == null) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.hand_first));
            return;
        }
        if (genderAdapter == null) {
            genderAdapter = new ArrayAdapter(this, 0, gender) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v;
                    TextView tv;
                    if (convertView == null) {
                        // Rows reuse convertView and keep their TextView in the view tag, so
                        // findViewById runs once per inflated row.
                        v = getLayoutInflater().inflate(R.layout.item_baby_class, null);
                        tv = (TextView) v.findViewById(R.id.info);
                        v.setTag(tv);
                    } else {
                        v = convertView;
                        tv = (TextView) v.getTag();
                    }
                    tv.setText(gender[position]);
                    return v;
                }
            };
        } else {
            genderAdapter.notifyDataSetChanged();
        }
        if (genderWindow == null) {
            genderWindow = PopupUtils.createPopupWindow(getApplicationContext(), Color.parseColor("#ffffff"), etBabyGender.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, genderAdapter, new PopupUtils.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    etBabyGender.setText(gender[position]);
                    // The chosen list position itself becomes genderId, which is sent as the Sex
                    // parameter and stored on the new Student.
                    genderId = position;
                    PopupUtils.changePopupState(genderWindow, etBabyGender);
                }
            });
        }
        PopupUtils.changePopupState(genderWindow, etBabyGender);
    }

    @Click(R.id.ll_relation)
    public void selectRelationship(View view) {
        if (relationAdapter == null) {
            relationNames = relation;
            rids = relationIds;
            // The list is chosen once, when the adapter is first built, from the logged-in
            // parent's sex: 0 uses relation3 with ids {1,4,6,7}, 1 uses relation2 with ids
            // {2,3,5,7}, and any other value or no login uses the full list with ids 1 to 7.
            if (isLogin) {
                Parent parent = CommonUtils.getParent(app);
                if (parent != null) {
                    if (parent.getSex() == 0) {
                        relationNames = relation3;
                        rids = relationIds3;
                    } else if (parent.getSex() == 1) {
                        relationNames = relation2;
                        rids = relationIds2;
                    }
                }
            }
            relationAdapter = new ArrayAdapter(this, 0, relationNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v;
                    TextView tv;
                    if (convertView == null) {
                        v = getLayoutInflater().inflate(R.layout.item_baby_class, null);
                        tv = (TextView) v.findViewById(R.id.info);
                        v.setTag(tv);
                    } else {
                        v = convertView;
                        tv = (TextView) v.getTag();
                    }
                    tv.setText(relationNames[position]);
                    return v;
                }
            };
        } else {
            relationAdapter.notifyDataSetChanged();
        }
        if (relationWindow == null) {
            relationWindow = PopupUtils.createPopupWindow(getApplicationContext(), Color.parseColor("#ffffff"), etRelation.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, relationAdapter, new PopupUtils.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    etRelation.setText(relationNames[position]);
                    // rids turns the popup position into the server RelationID. For example, with
                    // a parent of sex 1, position 2 maps to relationIds2[2], which is 5.
                    relationId = rids[position];
                    PopupUtils.changePopupState(relationWindow, etRelation);
                }
            });
        }
        PopupUtils.changePopupState(relationWindow, etRelation);
    }

    private int[] rids;

    /**
     * Ids 1 to 7 line up with relation[0..6]; register() relies on this when it looks up
     * relation[relationId - 1].
     */
    private int[] relationIds = {1, 2, 3, 4, 5, 6, 7};

    private int[] relationIds2 = {2, 3, 5, 7};

    private int[] relationIds3 = {1, 4, 6, 7};

    /**
     * True while the last request sent was a detection and false after a registration was sent; it
     * chooses the branch in onReqSuccess and onReqFailure.
     */
    private boolean isDetect;
    private boolean isAddSuccess;

    @Click(R.id.btn_register)
    void register() {
        if (hasDetect) {
            if (isActivated == 0) {
                String name = etBabyName.getText().toString();
                // The name must be longer, in CommonUtils.getByteLen units, than the name_min
                // resource. A name exactly at the minimum is rejected.
                if (CommonUtils.getByteLen(name) <= app.getResources().getInteger(R.integer
                        .name_min)) {
                    CommonUtils.showToast(app, getResources().getString(R.string.baby_name_short));
                    return;
                }

                // The allowed name characters follow the app language: English-only names when
                // CommonUtils.isEng() is true, otherwise the checkNameChese rule.
                if (CommonUtils.isEng()) {
                    if (!CommonUtils.strIsEnglish(name)) {
                        CommonUtils.showToast(app, getResources().getString(R.string.name_illegal));
                        return;
                    }
                } else {
                    if (!CommonUtils.checkNameChese(name)) {
                        CommonUtils.showToast(app, getResources().getString(R.string.name_illegal));
                        return;
                    }
                }
            }
            PostFormBuilder builder = OkHttpUtils.post()
                    .tag(TAG)
                    .url(Constants.STU_REGISTER_URL);
            if (isActivated == 1) {
                if (TextUtils.isEmpty(etRelation.getText().toString())) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.sel_real));
                    return;
                }
                builder.addParams("ParentID", String.valueOf(parentId));
                builder.addParams("RelationID", String.valueOf(relationId));
                builder.addParams("ID", String.valueOf(studentId));
            } else {
                if (!checkBabyInfo()) {
                    return;
                }
                builder.addParams("DeviceCode", etBracelet.getText().toString());
                builder.addParams("TrueName", etBabyName.getText().toString());
                builder.addParams("Sex", String.valueOf(genderId));
                builder.addParams("ParentID", String.valueOf(parentId));
                builder.addParams("ClassID", String.valueOf(classId));
                builder.addParams("RelationID", String.valueOf(relationId));
                // For a new child studentId is still 0 here, because showDetail zeroed it for
                // isActivated 0.
                builder.addParams("ID", String.valueOf(studentId));
            }
            alertFragment.show(getSupportFragmentManager(), "");
            isDetect = false;
            builder.build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            alertFragment.dismissAllowingStateLoss();
                            CommonUtils.showNoNet(app);
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtil.e(response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("ReCode");
                                // ReCode 210 carries a message to show and returns before
                                // judgeCode, so neither onReqSuccess nor onReqFailure follows for
                                // it.
                                if (code == 210) {
                                    alertFragment.dismissAllowingStateLoss();
                                    CommonUtils.showToast(getApplicationContext(), jsonObject.getString("Msg"));
                                    return;
                                }
                                if (code == 200) {
                                    // Only a new child registered by a parent with a cached
                                    // profile is added to the local children list; on success the
                                    // Msg field holds the new student id.
                                    if (isActivated == 0 && CommonUtils.getParent(app) != null) {
                                        studentId = jsonObject.getInt("Msg");
                                        Student stu = new Student();
                                        stu.setDeviceCode(etBracelet.getText().toString());
                                        stu.setTrueName(etBabyName.getText().toString());
                                        stu.setSex(genderId);
                                        stu.setParentID(parentId);
                                        stu.setClassID(classId);
                                        stu.setClassName(etBabyClass.getText().toString());
                                        stu.setSchoolID(className.id);
                                        stu.setSchoolName(className.name);
                                        stu.setSchoolUrl(className.webURL);
                                        stu.setVipExpireDay(className.vipFreeDay);
                                        stu.setRelationID(relationId);
                                        // Maps the RelationID back into the full relation array.
                                        // For example, relationId 5 stores relation[4], whichever
                                        // shortened list the popup showed.
                                        stu.setRelationName(relation[relationId - 1]);
                                        stu.setID(studentId);

                                        // The new Student is appended to the list getChildren
                                        // returns. When that list is null, a new one is created
                                        // and set on the parent.
                                        List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
                                        if (students != null) {
                                            students.add(stu);
                                        } else {
                                            students = new ArrayList<>();
                                            students.add(stu);
                                            CommonUtils.getParent(app).setStudents(students);
                                        }
                                    }
                                    if (CommonUtils.getParent(app) != null) {
                                        // A parent sex of 2 is replaced using the chosen
                                        // relationship: ids 1, 4 and 6 give 0 and ids 2, 3 and 5
                                        // give 1. These groups match relationIds3 and
                                        // relationIds2, and id 7 leaves the value unchanged.
                                        if (CommonUtils.getParent(app).getSex() == 2) {
                                            switch (relationId) {
                                                case 1:
                                                case 4:
                                                case 6:
                                                    CommonUtils.getParent(app).setSex(0);
                                                    break;
                                                case 2:
                                                case 3:
                                                case 5:
                                                    CommonUtils.getParent(app).setSex(1);
                                                    break;
                                            }
                                        }
                                        // The cached parent is saved again after each 200 reply,
                                        // whether or not a child or a sex value was changed above.
                                        CommonUtils.setParent(CommonUtils.getParent(app), app);
                                    }
                                }
                                CommonUtils.judgeCode(app, AddBabyActivity.this, response);
                            } catch (Exception e) {
                                e.printStackTrace();
                                alertFragment.dismissAllowingStateLoss();
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.sys_err));
                            }
                        }
                    });
        } else {
            CommonUtils.showToast(app, getResources().getString(R.string.hand_first));
        }
    }

    /**
     * Checks name, gender, relationship and class in that order and shows the message for the
     * first empty field only. The school field is not checked.
     */
    private boolean checkBabyInfo() {
        if (TextUtils.isEmpty(etBabyName.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.baby_name));
            return false;
        } else if (TextUtils.isEmpty(etBabyGender.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.baby_gender));
            return false;
        } else if (TextUtils.isEmpty(etRelation.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.baby_real));
            return false;
        } else if (TextUtils.isEmpty(etBabyClass.getText().toString())) {
            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.baby_grade));
            return false;
        }
        return true;
    }

    /**
     * Returns the screen to its state before detection. The bracelet text and child name are kept,
     * but the class data, the static grade list and isActivated are cleared.
     */
    public void addBaby() {
        etBabyGender.setText("");
        etRelation.setText("");
        etBabyClass.setText("");
        etSchoolName.setText("");
        className = null;
        Constants.gradeList = null;
        isActivated = 0;
    }

    @Override
    public void onSuccess() {

    }

    /**
     * Handles a success reported after a request. For a detection it resets the form through
     * addBaby; for a registration it records success and navigates according to isLogin and first.
     */
    @Override
    public void onReqSuccess() {
        alertFragment.dismissAllowingStateLoss();
        if (isDetect) {
            CommonUtils.showToast(app, getResources().getString(R.string.hand_no));
            addBaby();
        } else {
            isAddSuccess = true;
            if (isActivated == 1) {
                CommonUtils.showToast(app, getResources().getString(R.string.send_req));
            } else {
                CommonUtils.showToast(app, getResources().getString(R.string.add_suc));
            }

            if (isLogin && first) {
                if (isActivated == 1) {
                    // Broadcasts exit_parent_app before reopening login, both after a bind request
                    // during first-time setup and whenever the user is not logged in.
                    sendBroadcast(new Intent("exit_parent_app"));
                    LoginActivity_.intent(this).start();
                } else {
                    //如果是第一次，则进入主页
                    ParentService_.intent(getApplicationContext()).start();
                    MainActivity_.intent(this).start();
                    finish();
                }
            } else if (isLogin) { //否 直接返回
                setResult(102);
                finish();
            } else {
                sendBroadcast(new Intent("exit_parent_app"));
                LoginActivity_.intent(this).start();
            }
        }
    }

    @Override
    public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
        if (isDetect) {
            CommonUtils.showToast(app, getResources().getString(R.string.hand_no_info));
            addBaby();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // classid falls back to 0 if the picker returned no id.
        if (requestCode == 101 && resultCode == 97) {
            classId = data.getIntExtra("classid", 0);
            etBabyClass.setText(data.getStringExtra("classname"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the grade list this screen placed in static state, and dismisses any popup still
        // showing, so no window stays attached to a destroyed activity.
        Constants.gradeList = null;
        if (genderWindow != null) {
            if (genderWindow.isShowing()) {
                genderWindow.dismiss();
            }
        }
        if (relationWindow != null) {
            if (relationWindow.isShowing()) {
                relationWindow.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isAddSuccess) {
            setResult(102);
        }
        finish();
    }
}
