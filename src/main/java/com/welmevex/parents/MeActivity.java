/*
 * Shows the signed-in parent's profile (avatar, name, sex, email, phone and phone visibility) and
 * lets the user edit it. Each edit dialog only stages its value in the on-screen TextViews (or in
 * whoId) and reveals updateLayout. Nothing is sent until the save confirmation runs updateMsg,
 * which posts every field read back from those views. On a successful response initScreen copies
 * the staged values into the cached Parent, persists it, refreshes the RongIM user cache and posts
 * a change_name event. Discarding redraws everything from the stored Parent through initView.
 * Avatar changes go from the camera (99) or the gallery event to a crop screen (100), and the crop
 * result is handled without the save bar.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import com.welmevex.vo.Parent;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_me)
public class MeActivity extends BaseActivity implements FcPermissionsCallbacks {

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @App
    ParentsApp app;
    @SystemService
    InputMethodManager imm;
    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_sex)
    TextView tvSex;
    @ViewById(R.id.tv_email)
    TextView tvEmail;
    @ViewById(R.id.tv_tel)
    TextView tvTel;
    @ViewById(R.id.tv_who)
    TextView tvWho;
    @ViewById(R.id.layout_btn)
    RelativeLayout updateLayout;
    @ViewById(R.id.img_profile)
    CircleImageView imageView;

    /**
     * Working copy of the stored parent, reloaded by every initView call; initScreen writes
     * confirmed edits into it before persisting it.
     */
    Parent parent;

    AlertView alertView;
    /**
     * Built once with the activity and reused as the progress dialog: updateMsg shows it, and
     * every request outcome dismisses it.
     */
    AlertFragment af = AlertFragment_.builder().build();

    /**
     * checkid holds the sex choice, and whoId holds the visibility choice as one of the two radio
     * ids in R.layout.rg: R.id.female means public (IsTelShow 0) and R.id.male means teacher-only
     * (1). initView sets checkid to the raw sex value 0, 1 or 2, not to a view id.
     */
    int checkid, whoId;

    @AfterViews
    void init() {
        CommonUtils.showToast(app, getResources().getString(R.string.touch));

        // Registration lets onPhotoSelected receive the "update_pic" gallery result; onDestroy
        // unregisters to balance it.
        EventBus.getDefault().register(this);

        initView();
    }

    private void initView() {
        // Re-reads the parent from CommonUtils each time, so calling this after a discard or a
        // save overwrites any staged TextView values with stored ones.
        parent = CommonUtils.getParent(app);

        tvTitle.setText(getResources().getString(R.string.detail));
        tvName.setText(parent.getFullName());

        // Sex code 0 is female and 1 is male; any other value, such as 2, shows the "not set"
        // text, which updateMsg and initScreen later map back to 2.
        if (parent.getSex() == 0) {
            tvSex.setText(getResources().getString(R.string.female));
        } else if (parent.getSex() == 1) {
            tvSex.setText(getResources().getString(R.string.male));
        } else {
            tvSex.setText(getResources().getString(R.string.no_set));
        }
        tvEmail.setText(parent.getEmail());
        tvTel.setText(parent.getTelePhone());
        tvWho.setText(parent.getIsTelShow() == 0 ? getResources().getString(R.string.pub)
                : getResources().getString(R.string.teacher_look));

        Glide.with(this).load(parent.getImgSrc()).dontAnimate().error(R.drawable.profile)
                .placeholder(R.drawable.profile).into(imageView);

        checkid = parent.getSex();
        // Translates the stored visibility flag into a radio id so that updateMsg and initScreen
        // can read it back; any value other than 0 becomes R.id.male and is later sent as "1".
        whoId = parent.getIsTelShow() == 0 ? R.id.female : R.id.male;
    }

    @Click({R.id.img_profile, R.id.img_pen})
    void updatePic() {
        // The action sheet is created on the first tap only and reused afterwards.
        if (alertView == null) {
            alertView = new AlertView(getResources().getString(R.string.update_avatar), null, getResources().getString(R.string.cancel),
                    null, new String[]{getResources().getString(R.string.pai_zhao), getResources().getString(R.string.sel_photo)},
                    this, AlertView.Style.ActionSheet, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    switch (position) {
                        case 0:
                            // Opening the camera waits for the CAMERA permission; the grant
                            // arrives in onPermissionsGranted, and a denial arrives in
                            // onPermissionsDenied.
                            FcPermissions.requestPermissions(MeActivity.this,
                                    app.getString(R.string.req_Cam_per),
                                    196, Manifest.permission.CAMERA);
                            break;
                        case 1:
                            FunctionConfig config =
                                    new FunctionConfig.Builder().setEnableCamera(false).build();

                            // The tag passed to PhotoCallback matches the @Subscriber tag on
                            // onPhotoSelected, which receives the chosen file paths.
                            GalleryFinal.openGallerySingle(9999, config, new PhotoCallback("update_pic"));
                            break;
                    }
                    alertView.dismiss();

                }
            }).setCancelable(true);
        }
        alertView.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The camera writes to a fixed file named profile.jpg in external storage, and
        // onActivityResult rebuilds this same path for request 99. Each new photo therefore
        // replaces the previous one.
        File tmpPic = new File(Environment.getExternalStorageDirectory(), "profile.jpg");
        Uri outUri = Uri.fromFile(tmpPic);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, 99);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Passes the denied permissions to FcPermissions along with the setting and cancel labels.
        // It checks whether any of them was refused permanently, so the user can be sent to the
        // settings screen.
        FcPermissions.checkDeniedPermissionsNeverAskAgain(this,
                app.getString(R.string.req_Cam_per),
                R.string.setting, R.string.cancel, null, perms);
    }

    @Subscriber(tag = "update_pic")
    void onPhotoSelected(ArrayList<String> path) {
        LogUtils.e("Me receive");
        // Only the first path is used, because the gallery was opened for a single pick.
        String filePath = path.get(0);      // 函数回调返回的从相册获得的url
        starCropPhoto(Uri.parse("file://" + filePath));        // 启动裁剪程序
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 99 is the camera, 100 is the crop, and 9999 is the gallery.
        super.onActivityResult(requestCode, resultCode, data);
        // A photo taken by the camera goes straight to cropping, read from the file that
        // onPermissionsGranted gave as EXTRA_OUTPUT.
        if (resultCode == RESULT_OK && requestCode == 99) {
            String filePath = Environment.getExternalStorageDirectory() + "/profile.jpg";
            starCropPhoto(Uri.parse("file://" + filePath));
        } else if (resultCode == RESULT_OK && requestCode == 100) {

            // After a crop, the avatar is reloaded from the URL held in the parent field, and the
            // chat user cache is rebuilt from a fresh CommonUtils.getParent read. The avatar does
            // not go through the save bar.
            Glide.with(this).load(parent.getImgSrc()).error(R.drawable.profile)
                    .dontAnimate().into(imageView);

            RongIM.getInstance().refreshUserInfoCache(new UserInfo(
                    "P_" + CommonUtils.getParent(app).getID(), CommonUtils.getParent(app).getFullName(),
                    Uri.parse(CommonUtils.getParent(app).getImgSrc())
            ));
            // Subscribers tagged "change_name" elsewhere receive an empty string, which they use
            // only as a refresh signal.
            EventBus.getDefault().post("", "change_name");
        } else if (resultCode != RESULT_OK) {
            // Any result other than RESULT_OK shows a toast. A cancelled camera (99) or gallery
            // (9999) says no photo was chosen, while any other code, such as a cancelled crop
            // (100), shows the no_hand_photo message.
            if (requestCode == 99 || requestCode == 9999) {
                CommonUtils.showToast(app, getResources().getString(R.string.no_sel_photo_));
            } else {
                CommonUtils.showToast(app, getResources().getString(R.string.no_hand_photo));
            }
        }
    }

    // 裁剪照片
    private void starCropPhoto(Uri uri) {
        // A null uri does nothing, so no crop screen opens. CutActivity_ crops to a 200-pixel
        // side, and its result returns as request 100.
        if (uri != null) {
            Intent intent = new Intent();
            intent.setClass(this, CutActivity_.class);
            intent.setData(uri);
            // 裁剪图片时的边长
            intent.putExtra("side_length", 200);
            // 标识发出裁剪程序的requestCode
            startActivityForResult(intent, 100);
        }
    }

    @Click(R.id.layout_name)
    void updateName() {
        final String name = parent.getFullName();
        final EditText editText = new EditText(app);
        // The stored name is filled in before the length filter is set, so the prefilled text is
        // not truncated by the filter.
        editText.setText(name);
        editText.setTextColor(Color.BLACK);

        int maxLength = app.getResources().getInteger(R.integer.name_max);

        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        editText.setFilters(filters);

        editText.setBackgroundColor(Color.TRANSPARENT);

        editText.setPadding(20, 0, 0, 20);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Strips characters that CommonUtils.stringFilter rejects. Calling setText here
                // fires this watcher again, and the nested call stops once the text equals its
                // filtered form. The cursor is then moved to the end.
                String str = editable.toString();
                String stringFilter = CommonUtils.stringFilter(str);
                if (!str.equals(stringFilter)) {
                    editText.setText(stringFilter);
                    editText.setSelection(stringFilter.length());
                }
            }
        });

        AlertView alertView = new AlertView(getResources().getString(R.string.new_name), null,
                getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.done)},
                this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {

                // The keyboard is hidden for either button, including cancel.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                // Only the done button (position 0) with a changed name goes on. The name must
                // pass the English check when the app runs in English, and the Chinese-name check
                // otherwise. A rejected name shows a toast and leaves the screen unchanged.
                if (position == 0 && !editText.getText().toString().equals(name)) {
                    if (CommonUtils.isEng()) {
                        if (!CommonUtils.strIsEnglish(editText.getText().toString())) {
                            CommonUtils.showToast(app,
                                    getResources().getString(R.string.name_illegal));
                            return;
                        }
                    } else {
                        if (!CommonUtils.checkNameChese(editText.getText().toString())) {
                            CommonUtils.showToast(app,
                                    getResources().getString(R.string.name_illegal));
                            return;
                        }
                    }
                    // Staging the value in tvName and showing the save bar is all that happens
                    // here; updateMsg reads tvName when the user saves.
                    updateLayout.setVisibility(View.VISIBLE);
                    tvName.setText(editText.getText().toString());
                }
            }
        });

        alertView.addExtView(editText);
        alertView.show();
    }

    @Click({R.id.layout_sex, R.id.tv_sex, R.id.img_arrow2})
    void updateSex() {
        // The sex dialog opens only while the stored sex is 2 (unset). Once 0 or 1 has been saved,
        // taps on the sex row do nothing.
        if (parent.getSex() == 2) {
            RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(app)
                    .inflate(R.layout.rg, null, false);

            final RadioButton radioButton1 = (RadioButton) radioGroup
                    .findViewById(R.id.female);
            final RadioButton radioButton2 = (RadioButton) radioGroup
                    .findViewById(R.id.male);
            if (parent.getSex() == 0) {
                radioButton1.setChecked(true);
                checkid = R.id.female;
            } else if (parent.getSex() == 1) {
                radioButton2.setChecked(true);
                checkid = R.id.male;
            } else {
                // Inside this guard the sex is always 2, so checkid starts at 2 and changes only
                // when a radio button is picked.
                checkid = 2;
            }

            radioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(
                                RadioGroup group, int checkedId) {
                            checkid = checkedId;
                        }
                    });

            AlertView alertView = new AlertView(getResources().getString(R.string.sel_sex), null,
                    getString(R.string.cancel), null, new String[]{getString(R.string.confirm)},
                    MeActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // Confirming always shows the save bar. When no radio button was picked,
                    // checkid is 2 and hits the default branch, so tvSex keeps the "not set" text.
                    if (position == 0) {
                        updateLayout.setVisibility(View.VISIBLE);
                        switch (checkid) {
                            case R.id.female:
                                tvSex.setText(getString(R.string.female));
                                if (parent.getSex() == 1) {
                                    updateLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                            case R.id.male:
                                tvSex.setText(getString(R.string.male));
                                if (parent.getSex() == 0) {
                                    updateLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            alertView.addExtView(radioGroup);
            alertView.show();
        }
    }

    @Click({R.id.layout_email, R.id.img_arrow3, R.id.tv_email})
    void updateEmail() {
        final String email = parent.getEmail();
        final EditText editText = new EditText(app);
        // The email input type and the mail_max length filter are set before the prefill, so the
        // stored email is also cut to mail_max characters.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        int maxLength = app.getResources().getInteger(R.integer.mail_max);

        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        editText.setFilters(filters);

        editText.setText(email);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(20, 0, 0, 20);
        AlertView alertView = new AlertView(getResources().getString(R.string.new_mail), null,
                getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.done)},
                this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                if (position == 0) {
                    // An invalid address shows a toast and leaves tvEmail unchanged, so nothing is
                    // staged.
                    if (isEmail(editText.getText().toString())) {
                        updateLayout.setVisibility(View.VISIBLE);
                        tvEmail.setText(editText.getText().toString());
                    } else {
                        CommonUtils.showToast(app, getResources().getString(R.string.err_mail));
                    }
                }

            }
        });

        alertView.addExtView(editText);
        alertView.show();
    }

    private boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\" +
                ".[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    @Click({R.id.layout_tel, R.id.img_arrow4, R.id.tv_tel})
    void updateTel() {
        final String tel = parent.getTelePhone();
        final EditText editText = new EditText(app);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        // The 11-character limit also applies to the prefilled number, so only forms of up to 11
        // characters can be entered. An 11-digit mobile number passes, and so does "01012345678",
        // through the second alternative with no hyphen, but hyphenated or extension forms longer
        // than 11 characters cannot be typed.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        editText.setFilters(filters);

        editText.setText(tel);
        editText.setTextColor(Color.BLACK);

        editText.setBackgroundColor(Color.TRANSPARENT);

        editText.setPadding(20, 0, 0, 20);

        AlertView alertView = new AlertView(getResources().getString(R.string.new_phone), null,
                getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.done)},
                this, AlertView.Style.Alert, new OnItemClickListener() {

            @Override
            public void onItemClick(Object o, int position) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                if (position == 0) {
                    // An invalid number shows a toast and leaves tvTel unchanged.
                    if (isPhoneNumberValid(editText.getText().toString())) {
                        updateLayout.setVisibility(View.VISIBLE);
                        tvTel.setText(editText.getText().toString());
                    } else {
                        CommonUtils.showToast(app, getResources().getString(R.string.err_phone));
                    }
                }

            }
        });

        alertView.addExtView(editText);
        alertView.show();
    }

    private boolean isPhoneNumberValid(String phoneNumber) {
        // The mobile form is 11 digits starting 13 to 19, for example 13912345678.
        String expression = "((^1[3-9][0-9]{9}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    @Click({R.id.layout_who, R.id.img_arrow5, R.id.tv_who})
    void updateWho() {
        // Reuses the sex radio layout and relabels its two buttons. The female button now means
        // public (0) and the male button means teacher-only (1). If the flag is neither value, no
        // button is checked and whoId keeps its earlier value.
        final int who = parent.getIsTelShow();
        RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(app).inflate(R.layout.rg, null, false);

        final RadioButton radioButton1 = (RadioButton) radioGroup.findViewById(R.id.female);
        final RadioButton radioButton2 = (RadioButton) radioGroup.findViewById(R.id.male);

        radioButton1.setText(getResources().getString(R.string.pub));
        radioButton2.setText(getResources().getString(R.string.teacher_look));

        if (who == 0) {
            radioButton1.setChecked(true);
            whoId = R.id.female;
        } else if (who == 1) {
            radioButton2.setChecked(true);
            whoId = R.id.male;
        }

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(
                            RadioGroup group, int checkedId) {
                        // whoId changes as soon as a button is checked, before either dialog
                        // button is pressed. updateMsg and initScreen read it directly.
                        whoId = checkedId;
                    }
                });

        AlertView alertView = new AlertView(getResources().getString(R.string.pub_phone),
                null, getResources().getString(R.string.cancel), null,
                new String[]{getResources().getString(R.string.done)},
                this, AlertView.Style.Alert, new OnItemClickListener() {
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    updateLayout.setVisibility(View.VISIBLE);
                    // The text of tvWho follows whoId. If whoId is neither radio id, only the save
                    // bar is shown.
                    switch (whoId) {
                        case R.id.female:
                            whoId = R.id.female;
                            tvWho.setText(getResources().getString(R.string.pub));
                            if (parent.getIsTelShow() == 1) {
                                updateLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case R.id.male:
                            whoId = R.id.male;
                            tvWho.setText(getResources().getString(R.string.teacher_look));
                            if (parent.getIsTelShow() == 0) {
                                updateLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }
        }).setCancelable(false);
        // This dialog is built non-cancelable, so it closes only through its buttons.
        alertView.addExtView(radioGroup);
        alertView.show();
    }

    @Click({R.id.img_title_left, R.id.tv_title_left})
    void back() {
        finish();
    }

    /**
     * Dismisses the progress dialog and sends the whole profile update again through updateMsg.
     */
    @Override
    public void onSuccess() {
        af.dismissAllowingStateLoss();

        updateMsg();
    }

    @Click(R.id.btn_save)
    void quit() {
        AlertView alertView = new AlertView(getResources().getString(R.string.tip),
                getResources().getString(R.string.no_tijiao),
                getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    updateLayout.setVisibility(View.GONE);
                    initView();
                }
            }
        });

        alertView.show();
    }

    @Click(R.id.btn_next)
    void save() {
        AlertView alertView = new AlertView(getResources().getString(R.string.tip),
                getResources().getString(R.string.tijiao),
                getResources().getString(R.string.cancel), new String[]{
                getResources().getString(R.string.confirm)},
                null, this, AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            updateMsg();
                        }
                    }
                });

        alertView.show();
    }

    void updateMsg() {
        // A name must be longer than name_min characters. If name_min were 1, a one-character name
        // would be refused with a toast and no request would be sent, while two characters would
        // pass.
        if (tvName.getText().toString().length() <= app.getResources().getInteger(R.integer.name_min)) {
            CommonUtils.showToast(app, app.getString(R.string.name_short));
        } else {
            af.show(getSupportFragmentManager(), "");

            // Sex is sent as a code recovered by comparing the displayed text with the localized
            // labels: female gives "0", male gives "1", and anything else, including the "not set"
            // text, gives "2".
            String currentSex = tvSex.getText().toString();
            String sex;
            if (currentSex.equals(getString(R.string.female))) {
                sex = "0";
            } else if (currentSex.equals(getString(R.string.male))) {
                sex = "1";
            } else {
                sex = "2";
            }

            // Posts every profile field from the staged TextViews, the visibility derived from
            // whoId and the session token. The request is tagged with TAG, so it can be looked up
            // by that tag.
            OkHttpUtils.post()
                    .url(Constants.UPDATE_ME_URL)
                    .addParams("ID", String.valueOf(parent.getID()))
                    .addParams("FullName", tvName.getText().toString())
                    .addParams("TelePhone", tvTel.getText().toString())
                    .addParams("IsTelShow", whoId == R.id.female ? "0" : "1")
                    .addParams("Email", tvEmail.getText().toString())
                    .addParams("Sex", sex)
                    .addParams("Token", parent.getToken())
                    .tag(TAG)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // A network error dismisses the progress dialog and shows the
                            // no-network toast. initScreen(false) leaves the staged values and the
                            // save bar in place so the user can retry.
                            af.dismissAllowingStateLoss();
                            CommonUtils.showNoNet(app);
                            initScreen(false);
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtil.e(response);
                            // Passes the raw response and this activity to CommonUtils.judgeCode.
                            // The progress dialog stays visible here and is dismissed in
                            // onReqSuccess, onReqFailure or onSuccess.
                            CommonUtils.judgeCode(app, MeActivity.this, response);
                        }
                    });
        }
    }

    void initScreen(boolean isSuc) {
        // Only true does anything. The staged TextView values and whoId become the stored parent,
        // and the screen is then redrawn from that stored copy.
        if (isSuc) {
            updateLayout.setVisibility(View.GONE);

            parent.setFullName(tvName.getText().toString());
            parent.setTelePhone(tvTel.getText().toString());
            parent.setIsTelShow(whoId == R.id.female ? 0 : 1);
            parent.setEmail(tvEmail.getText().toString());

            // Sex is recovered from the displayed label: female is 0, male is 1, and any other
            // text is 2.
            String sexTxt = tvSex.getText().toString();

            if (app.getString(R.string.female).equals(sexTxt)) {
                parent.setSex(0);
            } else if (app.getString(R.string.male).equals(sexTxt)) {
                parent.setSex(1);
            } else {
                parent.setSex(2);
            }

            // The chat cache entry uses the id "P_" plus the parent ID. An empty image URL is
            // passed as null instead of being parsed.
            RongIM.getInstance().refreshUserInfoCache(new UserInfo(
                    "P_" + parent.getID(), parent.getFullName(),
                    TextUtils.isEmpty(parent.getImgSrc()) ? null : Uri.parse(parent.getImgSrc())
            ));
            EventBus.getDefault().post("", "change_name");

            // Persisting happens before initView, because initView reloads the parent from
            // CommonUtils and would otherwise bring back the old values.
            CommonUtils.setParent(parent, app);

            initView();
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed only if it is showing, which avoids touching a dialog
        // that was never added.
        if (af != null && af.isVisible()) {
            af.dismissAllowingStateLoss();
        }
        // Balances the register call in init, so the gallery callback is not delivered to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onReqSuccess() {
        super.onReqSuccess();

        af.dismissAllowingStateLoss();

        // After the base handling, a success commits the staged edits through initScreen(true).
        initScreen(true);
    }

    @Override
    public void onReqFailure() {
        super.onReqFailure();

        af.dismissAllowingStateLoss();

        // A failure only dismisses the progress dialog; initScreen(false) keeps the staged edits
        // and the save bar visible.
        initScreen(false);
    }
}
