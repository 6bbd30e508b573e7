/*
 * Loads one class's members from the server and shows them as a teacher list in the header above a
 * letter-indexed list of students. The HTTP callback hands the JSON to resultData on a background
 * task. That task splits rows into teachers (IMID starting "T_") and students with their
 * guardians, stores each IM contact locally and then calls setListView on the UI thread. Tapping a
 * teacher or a student opens a private chat, the right title button opens the class group chat,
 * and dial asks for call permission before placing a call. The loading dialog opened in download
 * is closed by whichever path ends the load.
 */
package com.welmevex.parents;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.adapter.ClassAdapter;
import com.welmevex.adapter.ClassTeacherAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CharacterParser;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.StudentComparator;
import com.welmevex.views.NoScrollListView;
import com.welmevex.views.SideBar;
import com.welmevex.vo.ClassBaby;
import com.welmevex.vo.ClassTeacher;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.SortStuModel;
import com.lypeer.fcpermission.FcPermissions;
import com.lypeer.fcpermission.impl.FcPermissionsCallbacks;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_class)
public class ClassActivity extends BaseActivity implements FcPermissionsCallbacks {
    /**
     * Loading dialog shown by download; it is dismissed on error, on a "ReCode" reply, after the
     * list is built, and again in onDestroy.
     */
    AlertFragment alertFragment = AlertFragment_.builder().build();
    @App ParentsApp app;
    @Extra int gId;
    @Extra String gName;
    @ViewById(R.id.tv_title) TextView tvTitle;
    ClassAdapter adapter;
    @ViewById(R.id.dialog) TextView dialog;
    @ViewById(R.id.lv) public ListView listView;
    @ViewById(R.id.sidebar) SideBar sideBar;
    private CharacterParser characterParser;
    private StudentComparator stuComparator;
    Uri telUri;
    /**
     * Every teacher and guardian met while parsing, passed to the group chat screen as its
     * "member" list.
     */
    private ArrayList<ImFriend> allClassFriends = new ArrayList<>();
    /**
     * Student rows backing the main list; they are refilled on each parse and sorted by sort
     * letter in initIndex.
     */
    private List<SortStuModel> modelList = new ArrayList<>();
    private List<ClassTeacher> classTeachers = new ArrayList<>();

    @AfterViews void init() {
        initViews();
        download();
    }

    private void initViews() {
        tvTitle.setText(gName);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the list is the teacher header added in initHeader, so list
                // position 1 maps to modelList index 0.
                ClassBaby baby = modelList.get(position - 1).classBaby;
                List<ClassBaby.Moniter> moniters = baby.getList();
                if (moniters == null || moniters.size() == 0) {
                    CommonUtils.showToast(app, getResources().getString(R.string.no_monitor));
                } else {
                    // Only the first guardian of the student is contacted.
                    ClassBaby.Moniter monitor = moniters.get(0);
                    // The title is built as "guardian name\nstudent's role", which the chat screen
                    // splits on the newline into a title and a subtitle.
                    RongIM.getInstance().startPrivateChat(ClassActivity.this, monitor.getImid(),
                            monitor.getName() + "\n" + baby.getName() + "的" + monitor.getRoleName());
                }
            }
        });
    }

    /**
     * Requests the member list for class gId with the stored token; the reply is either an error
     * object or a JSON array of members.
     */
    void download() {
        alertFragment.show(getSupportFragmentManager(), "");
        OkHttpUtils.get()
                .url(Constants.CLASS_MEM_URL)
                .addParams("LType", CommonUtils.getLType())
                .addParams("ClassId", String.valueOf(gId))
                .addParams("port", "2")
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        alertFragment.dismissAllowingStateLoss();
                        LogUtils.e("获取成员失败：" + e.getMessage());
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        // Error replies are spotted by substring: any reply containing "ReCode" is
                        // an error, and the code is picked by whichever of "501", "500" or "300"
                        // appears first in this order.
                        if (response.contains("ReCode")) {
                            alertFragment.dismissAllowingStateLoss();
                            if (response.contains("501")) {
                                CommonUtils.showToast(app, getResources().getString(R.string.has_login));
                                // 501 shows the already-logged-in message and hands off to
                                // onFailure; 500 starts a fresh login instead.
                                ClassActivity.this.onFailure();
                            } else if (response.contains("500")) {
                                CommonUtils.login(app, ClassActivity.this);
                            } else if (response.contains("300")) {
                                CommonUtils.showToast(app, getResources().getString(R.string.no_friend));
                            }
                        } else {
                            // The dialog stays open here, because setListView closes it once
                            // parsing and list setup finish.
                            resultData(response);
                        }
                    }
                });
    }

    /**
     * Runs off the UI thread under the id "data", so onDestroy can cancel it by that id.
     */
    @Background(id = "data") void resultData(String response) {
        try {
            JSONArray resArray = new JSONArray(response);
            // Both lists are cleared before refilling, so a repeated download replaces the rows
            // instead of doubling them.
            modelList.clear();
            classTeachers.clear();
            int len = resArray.length();
            DbManager dbUtils = DbUtils.getDb(app);
            for (int i = 0; i < len; i++) {
                JSONObject object = resArray.getJSONObject(i);
                String imid = object.getString("IMID");
                // Rows whose IMID starts with "T_" are teachers; every other row is a student with
                // a nested "List" array of guardians.
                if (imid != null && imid.startsWith("T_")) {
                    ClassTeacher teacher = new ClassTeacher(object.getInt("ID"), object.getString("IMID"),
                            object.getString("Name"), object.getString("PicSrc"), object.getString("TelePhone"));
                    classTeachers.add(teacher);
                    ImFriend imFriend = new ImFriend(teacher.imid, teacher.name, teacher.pic);
                    allClassFriends.add(imFriend);
                    // Each teacher and each guardian is saved to the local database as it is
                    // parsed, so the chat screens can show their names and avatars.
                    refreshIm(imFriend, dbUtils);
                } else {
                    SortStuModel model = new SortStuModel();
                    ClassBaby baby = new ClassBaby(object.getString("Name"));
                    baby.setPicSrc(object.getString("PicSrc"));
                    List<ClassBaby.Moniter> moniters = new ArrayList<>();
                    JSONArray allM = object.getJSONArray("List");
                    int all = allM.length();
                    for (int x = 0; x < all; x++) {
                        JSONObject mJson = allM.getJSONObject(x);
                        ClassBaby.Moniter moniter = new ClassBaby.Moniter(mJson.getString("IMID"), mJson.getInt("IsTelShow"), mJson.getString("Name"),
                                mJson.getString("RelationName"), mJson.getString("TelePhone"), mJson.getString("PicSrc"));
                        ImFriend imFriend = new ImFriend(moniter.getImid(), moniter.getName(), moniter.picSrc);
                        allClassFriends.add(imFriend);
                        refreshIm(imFriend, dbUtils);
                        moniters.add(moniter);
                    }
                    baby.setList(moniters);
                    model.classBaby = baby;
                    modelList.add(model);
                }
            }
            // Hops to the UI thread through the @UiThread method; list views must not be touched
            // from this background thread.
            setListView();
        } catch (JSONException e) {
            CommonUtils.showToast(app, getResources().getString(R.string.server_error));
            finish();
        }
    }

    /**
     * Inserts the contact if its IMID is not stored yet; otherwise it updates the row and
     * refreshes the chat SDK's cached user info only when the avatar changed.
     */
    void refreshIm(ImFriend im, DbManager dbUtils) {
        try {
            ImFriend friend = dbUtils.findById(ImFriend.class, im.getImid());
            if (friend == null) {
                dbUtils.save(im);
            } else {
                dbUtils.update(im);
                // Example: stored "a.jpg" and new "" refreshes with no portrait; stored "a.jpg"
                // and new "b.jpg" refreshes with the new portrait; the same value on both sides
                // refreshes nothing.
                if (TextUtils.isEmpty(im.getPicSrc())) {
                    if (!TextUtils.isEmpty(friend.getPicSrc())) {
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(im.getImid(), im.getFriendName(), null));
                    }
                } else if (!im.getPicSrc().equals(friend.getPicSrc())) {
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(im.getImid(), im.getFriendName(), Uri.parse(im.getPicSrc())));
                }
            }
        } catch (DbException e) {
            // A database failure only logs, so the contact is skipped and parsing goes on.
            LogUtils.e("保存imFriend失败");
        }
    }

    @Override
    protected void onDestroy() {
        alertFragment.dismissAllowingStateLoss();
        // Cancels a parse that is still running, interrupting it, so it cannot post list updates
        // to a destroyed screen.
        BackgroundExecutor.cancelAll("data", true);
        super.onDestroy();
    }

    @UiThread
    void setListView() {
        // The header goes in before initIndex sets the adapter, which older ListView versions
        // require.
        initHeader();
        initIndex();
        alertFragment.dismissAllowingStateLoss();
    }

    void initIndex() {
        characterParser = CharacterParser.getInstance();
        stuComparator = new StudentComparator();
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // Jumps to the first row of the touched letter; -1 means no student has that
                // letter, so the list stays where it is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        for (int i = 0, len = modelList.size(); i < len; i++) {
            SortStuModel model = modelList.get(i);
            ClassBaby baby = model.classBaby;
            // The sort letter is the upper-cased first character of the spelling that
            // CharacterParser returns for the name. If the spelling is "li ming", the letter is
            // "L". A first character outside A–Z, such as a digit, is filed under "#".
            String sortString = characterParser.getSelling(baby.getName()).substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                model.setSortLetters(sortString.toUpperCase());
            } else {
                model.setSortLetters("#");
            }
        }
        // 根据a-z进行排序源数据
        Collections.sort(modelList, stuComparator);
        // The adapter is made once; later loads only tell it that modelList changed.
        if (adapter == null) {
            adapter = new ClassAdapter(this, modelList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    void initHeader() {
        // The header is itself a non-scrolling list of teachers, with its own click handler, so
        // teacher taps do not go through the outer list's position offset.
        NoScrollListView header = (NoScrollListView) LayoutInflater.from(app).inflate(R.layout.chat_group, null);
        ClassTeacherAdapter teacherAdapter = new ClassTeacherAdapter(this, classTeachers);
        header.setAdapter(teacherAdapter);
        header.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClassTeacher teacher = classTeachers.get(position);
                // The newline gives the chat screen the teacher name as its title and "聊天" as its
                // subtitle.
                RongIM.getInstance().startPrivateChat(ClassActivity.this, teacher.imid, teacher.name + "\n聊天");
            }
        });
        listView.addHeaderView(header);
    }

    @Override public void onSuccess() {
        // Starts the whole member load again.
        download();
    }

    @Click({R.id.img_back, R.id.ll_back}) void back() {
        finish();
    }

    @Click(R.id.tv_right) void chat() {
        // Builds the group-chat URI with the path conversation/group and targetId "C_" plus the
        // class id, which the chat screen reads back from the intent data.
        Uri uri = Uri.parse("rong://" + app.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
                .appendQueryParameter("targetId", "C_" + gId)
                .appendQueryParameter("title", gName)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putParcelableArrayListExtra("member", allClassFriends);
        startActivity(intent);
    }

    /**
     * 联系电话
     * @param number   电话号码
     */
    public void dial(String number) {
        // The number is kept in telUri because the call is placed later, in the permission
        // callback.
        telUri = Uri.parse("tel:" + number);
        // Request code 196 identifies this call-permission request.
        FcPermissions.requestPermissions(this, app.getString(R.string.dial_per), 196,
                Manifest.permission.CALL_PHONE);
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
        Intent intent = new Intent(Intent.ACTION_CALL, telUri);
        try {
            startActivity(intent);
        }catch (Exception e) {
            CommonUtils.showToast(app, app.getString(R.string.no_tel));
        }
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms) {
        CommonUtils.showToast(app, app.getString(R.string.no_tel));
    }

}
