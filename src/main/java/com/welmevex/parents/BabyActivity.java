/*
 * Shows and edits the profile of each child linked to the signed-in parent, with one avatar page
 * per child in a swipeable pager. The selected page sets pos, and initList fills the detail text
 * views from the student at that index. Name, sex and birthday edits change only the displayed
 * text and reveal the save bar. Save sends those displayed values to the server and onReqSuccess
 * copies them into the stored student, while quit discards them by reloading. Avatar changes go
 * through camera or gallery and then a crop activity, and VIP top-ups return from a charge screen
 * before the remaining days are refreshed; currReq records which request ran last so onSuccess can
 * repeat it.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.interfaces.PhotoCallback;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.ScalePageTransformer;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.TimePopupWindow;
import com.bumptech.glide.Glide;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_baby)
public class BabyActivity extends BaseActivity implements FcPermissionsCallbacks {

    @App
    ParentsApp app;
    @SystemService
    InputMethodManager imm;
    @ViewById(R.id.vp)
    ViewPager viewPager;
    @ViewById(R.id.tv_title)
    TextView tvTitle;

    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_vip)
    TextView tvVip;
    @ViewById(R.id.tv_hand)
    TextView tvHand;
    @ViewById(R.id.tv_sex)
    TextView tvSex;
    @ViewById(R.id.tv_birth)
    TextView tvBirth;
    @ViewById(R.id.tv_class)
    TextView tvClass;
    @ViewById(R.id.tv_grade)
    TextView tvGrade;
    @ViewById(R.id.tv_sch)
    TextView tvSch;
    /**
     * Save/quit bar: while it is visible, the displayed fields hold unsaved edits. It is hidden
     * again after a successful save or a confirmed quit.
     */
    @ViewById(R.id.layout_btn)
    RelativeLayout updateLayout;


    /**
     * One pre-inflated page per student, in the same order as the student list, so a page index
     * doubles as the student index held in pos.
     */
    List<View> views = new ArrayList<>();

    /**
     * Index of the student currently shown; every edit, upload and request reads the student at
     * this index.
     */
    int pos;
    Parent parent;
    /**
     * Progress dialog shown while a request is in flight. It is dismissed with
     * dismissAllowingStateLoss, which does not throw if the activity state has already been saved.
     */
    AlertFragment af = AlertFragment_.builder().build();
    /**
     * 0 updateMsg
     * 1 updateVip
     * 2 closeHand
     */
    int currReq = 0;
    /**
     * 充值页面返回的学生位置
     */
    int stuPos;

    @AfterViews
    void init() {

        // Starts on the student index held by the application; initView reads pos to choose the
        // pager's first page, so this must be set first.
        pos = app.getStuPos();


        // Registered before any gallery pick can start, so the update_pic event can reach
        // onPhotoSelected; onDestroy unregisters.
        EventBus.getDefault().register(this);

        initView();

        // initView calls finish() when there is no student list, and this guard keeps initList
        // from indexing it in that case.
        if (!isFinishing()) initList(app.getStuPos());
    }

    private void initView() {


        // Cleared because initView is rerun after a save, a quit or an avatar change to rebuild
        // every page from stored data.
        views.clear();

        parent = CommonUtils.getParent(app);
        List<Student> students = parent.getChildren(DbUtils.getDb(app));

        if (students == null) {
            // Without a student list there is nothing to show, so the activity closes and no
            // adapter is set.
            finish();
        } else {
            int len = students.size();
            for (int i = 0; i < len; i++) {
                // Final copy of the loop index for the click listener; it shadows the field pos
                // inside this loop.
                final int pos = i;
                Student student = students.get(i);

                View view = LayoutInflater.from(app).inflate(R.layout.baby_item, null);

                CircleImageView imageView = (CircleImageView) view.findViewById(R.id.iv_avatar);
                // Falls back to the default profile drawable when the picture URL fails to load.
                Glide.with(this).
                        load(student.getPicSrc()).
                        error(R.drawable.profile).dontAnimate()
                        .into(imageView);

                TextView tvName = (TextView) view.findViewById(R.id.tv_name);
                tvName.setText(student.getTrueName());

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap on a side page only scrolls that page to the centre; only a tap on
                        // the centred avatar opens the photo-source sheet.
                        if (BabyActivity.this.viewPager.getCurrentItem() != pos) {
                            BabyActivity.this.viewPager.setCurrentItem(pos);
                        } else {
                            AlertView alertView = new AlertView(getResources().getString(R.string.update_avatar), null, getResources().getString(R.string.cancel), null,
                                    new String[]{getResources().getString(R.string.pai_zhao), getResources().getString(R.string.sel_photo)}, BabyActivity.this, AlertView.Style.ActionSheet, new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    switch (position) {
                                        // 拍照
                                        case 0:
                                            // Camera path: the capture itself starts in
                                            // onPermissionsGranted once CAMERA is granted.
                                            FcPermissions.requestPermissions(BabyActivity.this,
                                                    app.getString(R.string.req_Cam_per),
                                                    196,
                                                    Manifest.permission.CAMERA);
                                            break;
                                        // 从手机中选择照片
                                        case 1:
                                            FunctionConfig config = new FunctionConfig.Builder().setEnableCamera(false).build();
                                            // Gallery path with the camera disabled; the chosen
                                            // path list is expected back under the update_pic tag
                                            // that onPhotoSelected subscribes to.
                                            GalleryFinal.openGallerySingle(9999, config, new PhotoCallback("update_pic"));

                                            break;
                                        default:
                                            break;
                                    }
                                }

                            }).setCancelable(true);
                            alertView.show();
                        }
                    }
                });
                views.add(view);

            }
            viewPager.setAdapter(new PageAdapter());
            // The offscreen limit equals the page count, which keeps all pages attached as the
            // user swipes.
            viewPager.setOffscreenPageLimit(students.size());
            viewPager.setCurrentItem(pos);
            viewPager.setPageTransformer(true, new ScalePageTransformer());
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // A negative margin of 42% of the screen width pulls neighbouring pages under the
            // centred one. On a 1080-pixel-wide screen, 1080 × 0.42 = 453.6 truncates to 453, so
            // the margin becomes -453.
            int margin = (int) (dm.widthPixels * 0.42);
            viewPager.setPageMargin(-margin);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Selecting a page makes that student current and redraws the details from
                    // stored data, replacing any displayed edits.
                    BabyActivity.this.pos = position;
                    initList(position);


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Uri outUri;
        // The camera writes the full-size photo to stu.jpg at the external storage root, and
        // onActivityResult reads the same path back under request code 99.
        File tmpPic = new File(Environment.getExternalStorageDirectory(), "stu.jpg");
        outUri = Uri.fromFile(tmpPic);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, 99);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Hands the denied list to FcPermissions together with the camera rationale and the
        // settings and cancel labels.
        FcPermissions.checkDeniedPermissionsNeverAskAgain(this,
                app.getString(R.string.req_Cam_per),
                R.string.setting,R.string.cancel, null, perms);
    }

    @Subscriber(tag = "update_pic")
    void onPhotoSelected(ArrayList<String> path) {
        LogUtils.e("BABy receive");
        // Only the first path is used, which matches the single-photo picker.
        String filePath = path.get(0);

        starCropPhoto(Uri.parse("file://" + filePath));
    }

    @Click({R.id.male, R.id.iv_male, R.id.female})
    void updateSex() {

        // The student list is fetched through getChildren again, so the dialog starts from the
        // stored sex rather than from the displayed text.
        final Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);

        final RadioGroup group = (RadioGroup) LayoutInflater.from(app).inflate(R.layout.rg, null, false);

        RadioButton femaleBtn = (RadioButton) group.findViewById(R.id.female);
        RadioButton maleBtn = (RadioButton) group.findViewById(R.id.male);

        // Sex code 0 is female and 1 is male, the same mapping that initList and updateMsg use.
        // checkid starts on the stored value, so committing without a change keeps it.
        if (student.getSex() == 0) {
            femaleBtn.setChecked(true);
            checkid = R.id.female;
        } else if (student.getSex() == 1) {
            maleBtn.setChecked(true);
            checkid = R.id.male;
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tracks the latest radio choice; the commit handler reads this field, not the
                // group.
                BabyActivity.this.checkid = checkedId;
            }
        });

        AlertView alertView = new AlertView(getResources().getString(R.string.sel_sex), null, getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.commit)}, BabyActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    // Any commit shows the save bar and replaces the displayed sex; nothing is
                    // sent until save.
                    BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                    switch (checkid) {
                        case R.id.female:
                            BabyActivity.this.tvSex.setText(getResources().getString(R.string.female));
                            if (student.getSex() == 1) {
                                BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case R.id.male:
                            BabyActivity.this.tvSex.setText(getResources().getString(R.string.male));
                            if (student.getSex() == 0) {
                                BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }
        });

        alertView.addExtView(group);
        alertView.show();
    }

    /**
     * Radio id chosen in the sex dialog, shared between the group listener and the commit handler.
     */
    int checkid;

    @Click({R.id.ll_birth, R.id.tv_birth, R.id.iv_birth})
    void updateBirth() {

        final Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);

        TimePopupWindow timeDialog = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);

        // Selectable years run from 2000 to two years before the current year.
        timeDialog.setRange(2000, Calendar.getInstance().get(Calendar.YEAR) - 2);
        if (TextUtils.isEmpty(student.getBirthday())) {
            timeDialog.wheelTime.setPicker(2000, 1, 1);
        } else {
            // Stored birthdays are date-time strings, and the part before T is the date:
            // 2012-05-03T00:00:00 gives 2012-05-03. A year of 0001 is treated as unset.
            String birth = student.getBirthday().split("T")[0];

            if (birth.startsWith("0001")) {
                timeDialog.wheelTime.setPicker(2000, 1, 1);
            } else {

                String[] str = birth.split("-");

                try {
                    // The month is decremented to the zero-based form passed to the picker here,
                    // so 2012-05-03 sets year 2012, month index 4 and day 3. A malformed date
                    // falls back to the default.
                    timeDialog.wheelTime.setPicker(Integer.parseInt(str[0]), Integer.parseInt(str[1]) - 1, Integer.parseInt(str[2]));
                } catch (Exception e1) {
                    timeDialog.wheelTime.setPicker(2000, 0, 1);
                }
            }
        }
        timeDialog.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Date fields are joined without zero-padding, and getYear counts from 1900. Year
                // 2012, month index 4 and day 3 becomes 2012-5-3.
                String newDate = (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
                tvBirth.setText(newDate);
                String old = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(BabyActivity.this.pos).getBirthday();


                // An unset stored birthday always counts as a change; otherwise the save bar
                // appears only when the new string differs from the stored date part.
                if (TextUtils.isEmpty(old)) {
                    BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                } else {
                    String oldDate = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(BabyActivity.this.pos).getBirthday().split("T")[0];
                    if (!newDate.equals(oldDate)) {
                        BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // The picker pops up centred on the window, anchored to the birthday view.
        timeDialog.showAtLocation(tvBirth, Gravity.CENTER, 0, 0);
    }

    @Click({R.id.ll_name, R.id.tv_name, R.id.iv_name})
    void updateName() {
        final String name = parent.getChildren(DbUtils.getDb(app)).get(pos).getTrueName();
        final EditText editText = new EditText(app);
        editText.setText(name);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.TRANSPARENT);
        InputFilter[] filters = new InputFilter[1];
        // Caps the length at the name_max resource; the minimum is checked later in updateMsg.
        filters[0] = new InputFilter.LengthFilter(app.getResources().getInteger(R.integer.name_max));
        editText.setFilters(filters);
        editText.setPadding(20, 0, 0, 20);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Replaces the text with the stringFilter result whenever the two differ and moves
                // the cursor to the end. setText re-enters this method, and the equality check
                // ends that second pass once filtering no longer changes the text.
                String editable = s.toString();
                String str = CommonUtils.stringFilter(editable);
                if (!editable.equals(str)) {
                    editText.setText(str);
                    editText.setSelection(str.length());
                }

            }
        });
        AlertView alertView = new AlertView(getResources().getString(R.string.new_name), null, getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.commit)}, BabyActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // The keyboard is hidden before any check, so it closes on both buttons and on a
                // rejected name.
                imm.hideSoftInputFromWindow(BabyActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                if (position == 0) {
                    // An unchanged name does nothing. A changed name must pass strIsEnglish when
                    // CommonUtils.isEng() is true, or checkNameChese otherwise; if it fails, a
                    // toast is shown and the displayed name stays as it was.
                    if (!editText.getText().toString().equals(name)) {
                        if (CommonUtils.isEng()) {
                            if (!CommonUtils.strIsEnglish(editText.getText().toString())) {
                                CommonUtils.showToast(app, BabyActivity.this.getResources().getString(R.string.name_illegal));
                                return;
                            }
                        } else {
                            if (!CommonUtils.checkNameChese(editText.getText().toString())) {
                                CommonUtils.showToast(app, BabyActivity.this.getResources().getString(R.string.name_illegal));
                                return;
                            }
                        }
                        BabyActivity.this.updateLayout.setVisibility(View.VISIBLE);
                        tvName.setText(editText.getText().toString());
                    }
                }
            }
        });

        alertView.addExtView(editText);
        alertView.show();
    }

    /**
     * Fills every detail view from the stored student at stuPos, which also discards any displayed
     * edits.
     */
    void initList(int stuPos) {
        Student student = parent.getChildren(DbUtils.getDb(app)).get(stuPos);
        tvName.setText(student.getTrueName());
        tvTitle.setText(student.getTrueName() + getResources().getString(R.string._info));
        // Zero or negative days show the expired label; a value such as 30 shows 30 followed by
        // the day suffix.
        if (student.VipExpireDay <= 0) {
            tvVip.setText(getResources().getString(R.string.expired));
        } else {
            tvVip.setText(student.VipExpireDay + getResources().getString(R.string.day));
        }

        tvHand.setText(student.getDeviceCode());

        tvSex.setText(student.getSex() == 0 ? getResources().getString(R.string.female) : getResources().getString(R.string.male));

        if (TextUtils.isEmpty(student.getBirthday())) {
            tvBirth.setText(getResources().getString(R.string.no_set));
        } else {
            String birth = student.getBirthday().split("T")[0];
            if (birth.startsWith("0001")) {
                tvBirth.setText(getResources().getString(R.string.no_set));
            } else {
                tvBirth.setText(birth);
            }

        }
        // Class, grade and school stay blank while the student's class ID is 0.
        tvClass.setText(student.getClassID() == 0 ? "" : student.getGradeName());
        tvGrade.setText(student.getClassID() == 0 ? "" : student.getClassName());
        tvSch.setText(student.getClassID() == 0 ? "" : student.getSchoolName());
    }

    @Click({R.id.fl_back, R.id.fl_back2})
    void back() {
        finish();
    }

    /**
     * 重新执行当前请求
     */
    @Override
    public void onSuccess() {
        // Repeats whichever request set currReq last: 0 resubmits the profile, 1 refreshes the VIP
        // days and 2 reruns closeHand2.
        af.dismissAllowingStateLoss();
        if (currReq == 0) {
            updateMsg();
        } else if (currReq == 1) {
            updateVip();
        } else if (currReq == 2) {
            closeHand2();
        }

    }

    /**
     * 放弃更新
     */
    @Click(R.id.tv_quit)
    void quit() {

        AlertView alertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.no_tijiao),
                getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.commit)}, null, BabyActivity.this,
                AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    // A confirmed quit hides the save bar and reloads both the details and the
                    // pages from stored data.
                    BabyActivity.this.updateLayout.setVisibility(View.GONE);
                    initList(pos);
                    initView();
                }
            }
        });
        alertView.show();

    }

    @Click(R.id.save)
    void save() {

        AlertView alertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.tijiao),
                getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.commit)}, null, BabyActivity.this,
                AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    // This is only a confirmation; the name-length check happens inside updateMsg.
                    updateMsg();
                }
            }
        });
        alertView.show();

    }

    void updateMsg() {

        // The name length must be strictly greater than name_min; with a name_min of 1, for
        // example, a one-character name is refused with a toast and nothing is sent.
        if (tvName.getText().toString().length() <= app.getResources().getInteger(R.integer.name_min)) {
            CommonUtils.showToast(app, app.getString(R.string.name_short));
        } else {
            af.show(getSupportFragmentManager(), "");
            // Set before sending so onSuccess can resubmit this request.
            currReq = 0;
            final Parent parent = CommonUtils.getParent(app);
            // Every field comes from the text views, not from the student object. The no_set label
            // is sent as an empty birthday, and sex is sent as 0 only while the female label is
            // shown.
            OkHttpUtils.post().
                    url(Constants.UPDATE_STU_URL).
                    addParams("ID", String.valueOf(parent.getChildren(DbUtils.getDb(app)).get(pos).getID())).
                    addParams("TrueName", tvName.getText().toString()).
                    addParams("Birthday", tvBirth.getText().toString().equals(getResources().getString(R.string.no_set)) ? "" : tvBirth.getText().toString()).
                    addParams("Sex", tvSex.getText().toString().equals(getResources().getString(R.string.female)) ? "0" : "1").
                    addParams("Token", parent.getToken()).
                    tag(TAG).build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    BabyActivity.this.af.dismissAllowingStateLoss();

                    CommonUtils.showNoNet(app);
                }

                @Override
                public void onResponse(String response) {
                    LogUtil.e(response);
                    // Handling of the response body is left to judgeCode, which also receives this
                    // activity.
                    CommonUtils.judgeCode(app, BabyActivity.this, response);
                }
            });
        }
    }

    @Override
    public void onReqSuccess() {
        // Copies the displayed name, birthday and sex into the current student, persists the
        // parent with setParent, then redraws so that the stored and displayed values match.
        super.onReqSuccess();
        af.dismissAllowingStateLoss();
        updateLayout.setVisibility(View.GONE);
        CommonUtils.showToast(app, getResources().getString(R.string.update_suc));

        Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);
        student.setTrueName(tvName.getText().toString());
        student.setBirthday(tvBirth.getText().toString());
        student.setSex(tvSex.getText().toString().equals(getResources().getString(R.string.female))?0:1);
        CommonUtils.setParent(parent, app);
        initList(pos);
        initView();
    }

    @Override
    public void onReqFailure() {
        super.onReqFailure();
        af.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.update_fail));
    }

    private class PageAdapter extends PagerAdapter {

        /**
         * Finishes the activity when there are no pages, for example after initView rebuilds from
         * an empty list.
         */
        @Override
        public int getCount() {
            int count = views.size();
            if (count == 0) finish();
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is keyed by its own view, so an identity comparison is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {


            // Removes the prebuilt view without discarding it, so instantiateItem can reattach the
            // same instance later.
            container.removeView(views.get(position));

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Returns the same view it attached, which becomes the key that isViewFromObject
            // compares against.
            container.addView(views.get(position));
            return BabyActivity.this.views.get(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 99 is the camera capture started in onPermissionsGranted; the photo is read back
        // from the same stu.jpg path and sent to cropping.
        if (RESULT_OK == resultCode && requestCode == 99) {
            String filePath = Environment.getExternalStorageDirectory() + "/stu."
                    + "jpg";

            starCropPhoto(Uri.parse("file://" + filePath));
        } else if (RESULT_OK == resultCode && requestCode == 65) {
            // Code 65 is the crop activity. An empty picurl leaves the avatar unchanged; otherwise
            // the URL is stored on the current student and the pages are rebuilt to load it.
            String url = data.getStringExtra("picurl");
            if (!TextUtils.isEmpty(url)) {
                Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);
                student.setPicSrc(url);
                CommonUtils.setParent(parent, app);
                initView();
            }
        } else if (requestCode == 97 && resultCode == 101) {
            // Code 97 is the charge screen and counts only when it returns 101; stuPos falls back
            // to pos if the extra is absent.
            stuPos = data.getIntExtra("stuPos", pos);
            updateVip();
        }
    }

    private void starCropPhoto(Uri uri) {
        // A null URI starts nothing, so no crop result follows.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, CutActivity_.class);
        intent.setData(uri);
        // The crop side length of 200 and the current student's ID go with the image, and the
        // result returns under request code 65.
        intent.putExtra("side_length", 200);
        intent.putExtra("stuid", CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getID());
        startActivityForResult(intent, 65);
    }


    @Click(R.id.tv_charge)
    void clickCharge() {
        // Passes the centred page index so the charge screen knows which student the charge is
        // for.
        int count = viewPager.getCurrentItem();
        ChargeActivity_.intent(this).extra("stuPos", count).startForResult(97);
    }

    /**
     * 关闭手环
     */
    private void closeHand2() {

        // currReq 2 lets onSuccess repeat this request.
        af.show(getSupportFragmentManager(), "");
        currReq = 2;
        Student student = parent.getChildren(DbUtils.getDb(app)).get(pos);
        OkHttpUtils.post().url(Constants.SHUT_HAND_URL).
                addParams("ID", String.valueOf(student.getID())).
                addParams("Token", parent.getToken()).
                build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                BabyActivity.this.af.dismissAllowingStateLoss();
                LogUtils.e(e.getMessage());
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                BabyActivity.this.af.dismissAllowingStateLoss();
                LogUtil.e(response);


                // Codes are matched as substrings in this order, so a response containing both 210
                // and 200 takes the first branch; anything else goes to judgeCode.
                if (response.contains("210")) {
                    CommonUtils.showToast(app, "关闭手环失败，请稍后重试~");
                } else if (response.contains("200")) {
                    CommonUtils.showToast(app, "关闭手环成功~");
                } else if (response.contains("505")) {
                    CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.offline_device));
                } else {
                    CommonUtils.judgeCode(app, BabyActivity.this, response);
                }
            }
        });

    }

    @Click(R.id.ll_hand)
    void closeHand() {
        AlertView alertView = new AlertView("关闭手环？", "您将收不到宝贝的相关信息！", "取消", new String[]{"确定"}, null,
                BabyActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Only the confirm button, at position 0, sends the request.
                if (position == 0)
                    closeHand2();
            }
        });

        alertView.show();


    }

    /**
     * Runs on the UI thread one second after it is called, both when a charge returns and on a
     * retry from onSuccess.
     */
    @UiThread(delay = 1000)
    public void updateVip() {


        af.show(getSupportFragmentManager(), "");
        // Set before sending so onSuccess can repeat the VIP query.
        currReq = 1;
        OkHttpUtils.get().
                tag(TAG).
                url(Constants.GET_VIP_DAY_URL).
                addParams("StuID", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getID())).
                addParams("Token", CommonUtils.getParent(app).getToken()).
                build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                BabyActivity.this.af.dismissAllowingStateLoss();
                CommonUtils.showNoNet(app);
            }

            @Override
            public void onResponse(String response) {
                BabyActivity.this.af.dismissAllowingStateLoss();
                LogUtils.e(response);


                // A body containing ReCode is handed to judgeCode. Otherwise the whole body is
                // parsed as the day count, and parseInt throws if that body is not numeric.
                if (response.contains("ReCode")) {
                    CommonUtils.judgeCode(app, BabyActivity.this, response);
                } else {
                    // The count is stored on the current student and persisted; the label is
                    // refreshed only while the displayed student is the one the charge screen
                    // reported.
                    CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(BabyActivity.this.pos).setVipExpireDay(Integer.parseInt(response));
                    CommonUtils.setParent(CommonUtils.getParent(app), app);
                    if (BabyActivity.this.pos == stuPos)
                        tvVip.setText(response + getResources().getString(R.string.day));
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Balances the EventBus registration made in init.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
