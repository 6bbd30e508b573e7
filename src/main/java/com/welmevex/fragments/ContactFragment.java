/*
 * Shows the contact page: a header list of the user's class groups, built from the parent's
 * students, above a letter-sorted friend list fetched from the server. The first time the page
 * becomes visible it requests friends; each friend is saved or updated in the local database, and
 * RongIM's cached user info is refreshed when the avatar changed. Parsed friends fill
 * SourceDateList, which initData tags with initial letters, sorts and announces to the
 * SortAdapter. The side bar jumps to the first row for a letter, and an updateClass event rebuilds
 * the group header.
 */
package com.welmevex.fragments;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welmevex.adapter.ContactGroupAdapter;
import com.welmevex.adapter.SortAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.AddFriendsActivity_;
import com.welmevex.parents.ClassActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CharacterParser;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.PinyinComparator;
import com.welmevex.views.NoScrollListView;
import com.welmevex.views.SideBar;
import com.welmevex.vo.Grade;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.ImGroup;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SortModel;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

/**
 * 聊天界面的联系人Fragment
 */
@EFragment(R.layout.fragment_contact)
public class ContactFragment extends BaseFragment implements ReLoginListener {

    @ViewById(R.id.lv)
    PullableListView sortListView;
    @ViewById(R.id.dialog)
    TextView dialog;
    @ViewById(R.id.sidebar)
    SideBar sideBar;

    @ViewById(R.id.refresh_layout)
    PullToRefreshLayout refreshLayout;

    @App
    ParentsApp app;
    SortAdapter adapter;

    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser characterParser;
    /**
     * Filled in place by getFriends and reordered by initData; this list object is handed to the
     * adapter in initViews, and later changes are announced through notifyDataSetChanged.
     */
    private List<SortModel> SourceDateList = new ArrayList<>();

    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;
    private ContactGroupAdapter groupAdapter;

    /**
     * Guards the first visible-page request; it is never reset, so later fetches come only from
     * pull-to-refresh or onSuccess.
     */
    boolean hasReq = false;


    @AfterViews
    void init() {
        // Registration lets refresh receive updateClass events; BaseFragment unregisters in
        // onDestroyView.
        EventBus.getDefault().register(this);
        initViews();
    }

    void initViews() {
        // The adapter is created first but set only after the optional header is added, because
        // older Android ListView versions require header views before setAdapter.
        adapter = new SortAdapter(getActivity(), SourceDateList);
        List<Student> students = CommonUtils.getParent(app).getStudents();
        // With no students, no header and no groupAdapter are created.
        if (students != null && students.size() > 0) {
            NoScrollListView headView = (NoScrollListView) LayoutInflater.from(app).inflate(R.layout.chat_group, null);
            final DbManager dbManager = DbUtils.getDb(app);
            Grade g;
            Student s;
            // A set, so Grade objects equal under Grade's own equals appear once even when several
            // children share a class.
            Set<Grade> gradeSet = new HashSet<>();
            int len = students.size();
            for (int i = 0; i < len; i++) {
                s = students.get(i);
                // 跳过没有班级ID的学生
                if (s.getClassID() != 0) {
                    g = new Grade(s.getClassID(), s.getClassName());
                    gradeSet.add(g);
                    try {
                        // Each class is stored as an ImGroup keyed C_ plus the class id, so class
                        // 12 becomes C_12; a failed save is logged and the loop continues.
                        dbManager.saveOrUpdate(new ImGroup(null, s.getClassName(), "C_" + s.getClassID()));
                    } catch (Exception e) {
                        LogUtils.e("保存群组信息失败");
                    }
                }
            }
            final List<Grade> allGrade = new ArrayList<>();
            // Copied into a list so the click listener indexes the same list the group adapter
            // shows.
            allGrade.addAll(gradeSet);
            {
                groupAdapter = new ContactGroupAdapter(app, allGrade);
                headView.setAdapter(groupAdapter);
            }
            headView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position counts within the header list, not the outer contact list, so
                    // it indexes allGrade directly.
                    ClassActivity_.intent(ContactFragment.this).extra("gId", allGrade.get(position).gid).extra("gName", allGrade.get(position).gName).start();
                }
            });
            sortListView.addHeaderView(headView);
        }

        sortListView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down re-requests the whole friend list.
                getFriends();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // There is no paging here, so load-more is finished at once.
                refreshLayout.loadmoreFinishNoDelay(0);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint may be called before views are injected, so this fetches on the first
        // visible call and the side bar is null-checked below.
        if (isVisibleToUser && !hasReq) {
            hasReq = true;
            getFriends();
        }
        // dismissIndex runs on every visibility change once the side bar exists.
        if (sideBar != null) {
            sideBar.dismissIndex();

        }
    }

    void getFriends() {
        final Parent parent = CommonUtils.getParent(app);
        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                // The detach check keeps callbacks off a detached fragment; on error the refresh
                // ends as FAIL and a no-network notice is shown.
                if (!isDetached()) {
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    CommonUtils.showNoNet(app);
                }
            }

            @Override
            public void onResponse(String s) {
                if (!isDetached()) {
                    LogUtils.e("请求好友结果：" + s);
                    // A body containing ReCode is treated as a status reply, not a friend array,
                    // and goes to judgeCode with this fragment as its listener.
                    if (s.contains("ReCode")) {
                        CommonUtils.judgeCode(app, ContactFragment.this, s);
                    } else {
                        try {
                            Gson gson = new Gson();
                            SortModel sortModel;
                            JsonParser json = new JsonParser();
                            JsonArray array = json.parse(s).getAsJsonArray();
                            // The old list is cleared only after the body parsed as an array, so a
                            // bad body keeps the previous contacts; an error partway through the
                            // loop leaves a partial list and skips initData.
                            SourceDateList.clear();
                            int len = array.size();
                            DbManager dbManager = DbUtils.getDb(app);
                            for (int i = 0; i < len; i++) {
                                sortModel = new SortModel();
                                ImFriend friend = gson.fromJson(array.get(i), ImFriend.class);
                                // Each friend is synced to the database before it is wrapped for
                                // display.
                                refreshIm(friend, dbManager);
                                sortModel.setFriend(friend);
                                SourceDateList.add(sortModel);
                            }
                            refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            // Tags, sorts and redraws the list; an exception here is caught below
                            // and also reported as FAIL.
                            initData();

                        } catch (Exception e) {
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            LogUtil.e("解析好友信息失败：" + e.getMessage());
                        }
                    }
                }
            }
        };
        // The GET sends the parent's id, user type 1 and token, tagged with TAG so onDestroy can
        // cancel it.
        OkHttpUtils.get().url(Constants.FRIEND_URL).tag(TAG).addParams("UserId", String.valueOf(parent.getID())).addParams("UserType", "1").addParams("Token", parent.getToken()).build().execute(callback);
    }

    /**
     * Inserts a friend not yet stored under its IM id, otherwise updates it and pushes changed
     * avatar info to RongIM. Cases: new avatar empty and stored one set refreshes the cache with
     * no avatar; new avatar set and different from the stored one refreshes it with the new URI;
     * both empty or equal makes no cache call. Database errors are logged and ignored.
     */
    void refreshIm(ImFriend im, DbManager dbUtils) {
        try {
            ImFriend imExit = dbUtils.findById(ImFriend.class, im.getImid());
            if (imExit == null) {
                dbUtils.save(im);
            } else {
                dbUtils.update(im);
                if (TextUtils.isEmpty(im.getPicSrc())) {
                    if (!TextUtils.isEmpty(imExit.getPicSrc())) {
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(im.getImid(), im.getFriendName(), null));
                    }
                } else {
                    if (!im.getPicSrc().equals(imExit.getPicSrc())) {
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(im.getImid(), im.getFriendName(), Uri.parse(im.getPicSrc())));
                    }
                }
            }

        } catch (DbException e) {
            LogUtils.e("保存imFriend失败");
        }
    }

    /**
     * 为ListView填充数据
     */
    void initData() {
        // The parser and comparator are rebuilt on each load, and the letter listener is set again
        // each time.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar.setTextView(dialog);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // Header rows come before data rows, so the header count is added; with one
                    // group header, section position 0 becomes list row 1.
                    sortListView.setSelection(position + sortListView.getHeaderViewsCount());
                }
            }
        });

        //根据a-z进行排序源数据
        SortModel sortModel;
        String pinyin;
        ImFriend f;
        int len = SourceDateList.size();
        for (int i = 0; i < len; i++) {
            sortModel = SourceDateList.get(i);
            f = sortModel.getFriend();
            // Takes the first character of the name's pinyin in upper case; an empty pinyin string
            // makes substring throw, which the catch in onResponse reports as FAIL.
            pinyin = characterParser.getSelling(f.getFriendName()).substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (pinyin.matches("[A-Z]")) {
                sortModel.setSortLetters(pinyin.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
        }
        //对list根据a-z排序
        Collections.sort(SourceDateList, pinyinComparator);
        //刷新列表
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Cancels any friend request still pending under this fragment's TAG before the fragment
        // is destroyed.
        OkHttpUtils.getInstance().cancelTag(TAG);
        super.onDestroy();
    }

    @Override
    public void onSuccess() {
        // Requests the friend list again.
        getFriends();
    }

    /***
     * 分页请求成功时的回调,子类继承，部分界面下拉刷新结束之后需要调用
     */
    @Override
    public void onReqSuccess() {
        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
    }

    /***
     * 分页请求失败时的回调,子类继承
     */
    @Override
    public void onReqFailure() {
        // A failure also ends the refresh as SUCCEED, so the pull indicator closes without a
        // failure state.
        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
    }

    @Click(R.id.toolbar_add)
    void startSearch() {
        AddFriendsActivity_.intent(ContactFragment.this).start();
    }


    @Subscriber(tag = "updateClass")
    public void refresh(int id) {
        List<Student> students = CommonUtils.getParent(app).getStudents();
        if (students != null && students.size() > 0) {
            final DbManager dbManager = DbUtils.getDb(app);
            Grade g;
            Student s;
            Set<Grade> gradeSet = new HashSet<>();
            int len = students.size();
            for (int i = 0; i < len; i++) {
                s = students.get(i);
                // 跳过没有班级ID的学生
                if (s.getClassID() != 0) {
                    g = new Grade(s.getClassID(), s.getClassName());
                    gradeSet.add(g);
                    try {
                        dbManager.saveOrUpdate(new ImGroup(null, s.getClassName(), "C_" + s.getClassID()));
                    } catch (DbException e) {
                        LogUtils.e("保存群组信息失败");
                    }
                }
            }
            groupAdapter.items.clear();
            // The adapter's items are replaced in place, in the set's iteration order, then
            // redrawn.
            groupAdapter.items.addAll(gradeSet);
            groupAdapter.notifyDataSetChanged();
        }
    }
}
