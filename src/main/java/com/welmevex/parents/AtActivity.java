/*
 * Shows a class's members as an alphabetically indexed list from which one is picked. Tapping a
 * row posts that member's name on EventBus under the "selNamed" tag and closes the screen. Members
 * come from the "member" extra, deduplicated into modelList. When that extra is null or empty,
 * they come from a class-members request instead, whose reply resultData parses on a background
 * thread, saving each member locally and refreshing the IM user cache. initIndex then assigns
 * section letters, removes duplicates, sorts with ImComparator and binds or notifies AtAdapter.
 * onDestroy cancels the "data" background task and hides the shared progress dialog.
 */
package com.welmevex.parents;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welmevex.adapter.AtAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.interfaces.ImComparator;
import com.welmevex.utils.CharacterParser;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.SideBar;
import com.welmevex.vo.ClassBaby;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.SortImModel;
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
import org.simple.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_at)
public class AtActivity extends BaseActivity {
    @App
    ParentsApp app;

    @ViewById(R.id.lv)
    public PullableListView listView;

    /**
     * Class id sent as ClassId by download. It is only needed when no member list is passed in.
     */
    @Extra("classId")
    String classId;
    AtAdapter adapter;

    @ViewById(R.id.refresh_layout)
    PullToRefreshLayout refreshLayout;

    /**
     * Optional initial member list. A non-empty list skips the network request altogether.
     */
    @Extra("member")
    ArrayList<ImFriend> allFriends;

    @ViewById(R.id.sidebar)
    SideBar sideBar;

    @ViewById(R.id.dialog)
    TextView dialog;


    AlertFragment alertFragment=AlertFragment_.builder().build();
    /**
     * Backing list for AtAdapter. It is filled by initModelList or resultData, then reordered in
     * place by initIndex.
     */
    private List<SortImModel>modelList=new ArrayList<SortImModel>();
    private CharacterParser characterParser;
    private ImComparator imComparator;

    @AfterViews
    void init() {
        initViews();
        // Chooses the data source: the network when the extra is missing or empty, otherwise the
        // passed members.
        if (null == allFriends || allFriends.size() == 0) {
            download();
        } else {
            initModelList();
            initIndex();
        }
    }

    void initModelList() {
        // Passing the list through a HashSet drops duplicates according to ImFriend's equals and
        // hashCode. The resulting order is the set's order until initIndex sorts it.
        Set<ImFriend> sets = new HashSet<ImFriend>();
        sets.addAll(allFriends);
        allFriends.clear();
        allFriends.addAll(sets);
        for (ImFriend friend : allFriends) {
            SortImModel model = new SortImModel();
            model.setImFriend(friend);
            modelList.add(model);
        }

    }

    private void initViews() {
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Both pull gestures are finished at once, so pulling never reloads anything.
                refreshLayout.refreshFinishNoDelay(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                refreshLayout.loadmoreFinishNoDelay(0);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Row positions match modelList because the adapter was built on this same list
               // instance.
               ImFriend imFriend= modelList.get(position).getImFriend();
                EventBus.getDefault().post(imFriend.getFriendName(),"selNamed");
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog only if it is showing. cancelAll("data", true) interrupts a pending
        // resultData so it stops filling the list after the screen is destroyed.
        if (alertFragment.isVisible()) {
            alertFragment.dismissAllowingStateLoss();
        }
        BackgroundExecutor.cancelAll("data", true);
        super.onDestroy();
    }

    /**
     * Rebuilds the index on the UI thread and then hides the progress dialog.
     */
    @UiThread
    void initList() {
        initIndex();
        alertFragment.dismissAllowingStateLoss();
    }

    @UiThread
    void initIndex() {
        if (alertFragment.isVisible()) {
            alertFragment.dismissAllowingStateLoss();
        }
        characterParser = CharacterParser.getInstance();
        imComparator = new ImComparator();
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first row of the touched letter. A result of -1 leaves the list
                // where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        int len = modelList.size();
        for (int i = 0; i < len; i++) {
            SortImModel m=modelList.get(i);
            ImFriend s=m.getImFriend();

            String pinyin = characterParser.getSelling(s.getFriendName());
            // The sort key is the first character of getSelling's result for the name,
            // upper-cased. For example, a result of "li" gives "L". Anything outside A to Z is
            // grouped under "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            if (sortString.matches("[A-Z]")) {
                m.setSortLetters(sortString.toUpperCase());
            } else {
                m.setSortLetters("#");
            }
        }
        // Removes duplicates a second time, using SortImModel equality, before the sort fixes the
        // final order.
        Set<SortImModel> sets = new HashSet<SortImModel>();
        sets.addAll(modelList);
        modelList.clear();
        modelList.addAll(sets);

        Collections.sort(modelList, imComparator);

        // The first call creates and attaches the adapter. Later calls only notify it, since it
        // holds the same modelList instance.
        if (adapter == null) {
            adapter=new AtAdapter(this,modelList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onSuccess() {
        download();
    }

    @Click({R.id.back_btn,R.id.back_layout})
    void back(){
        finish();
    }

    /**
     * Closes the progress dialog when a request failure is reported.
     */
    @Override
    public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
    }

    /**
     * Closes the progress dialog when a request success is reported.
     */
    @Override
    public void onReqSuccess() {
        alertFragment.dismissAllowingStateLoss();
    }

    /**
     * Sends a GET to CLASS_MEM_URL with LType, the class id, a fixed port value and the parent's
     * token. A network error shows a no-network toast and closes the screen.
     */
    void download(){
        alertFragment.show(getSupportFragmentManager(),"");
        OkHttpUtils.get()
                .url(Constants.CLASS_MEM_URL)
                .addParams("LType", CommonUtils.getLType())
                .addParams("ClassId", classId)
                .addParams("port","1")
                .addParams("Token",CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        alertFragment.dismissAllowingStateLoss();
                        LogUtils.e("获取成员失败："+e.getMessage());
                        CommonUtils.showNoNet(app);
                        finish();
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e("获取成员suc："+response);
                        // A body containing "ReCode" is a status object. If it also contains "500"
                        // anywhere, the user is sent to login. Otherwise the screen closes with a
                        // failure toast. On the success path the dialog stays up until initIndex
                        // hides it.
                        if(response.contains("ReCode")){
                            alertFragment.dismissAllowingStateLoss();
                            if(response.contains("500")){
                                CommonUtils.login(app,AtActivity.this);
                            }else {
                                finish();
                                CommonUtils.showToast(app,getResources().getString(R.string.class_mem_fail));
                            }
                        }else {
                            resultData(response);
                        }
                    }
                });
    }

    /**
     * Runs off the main thread under id "data" and replaces modelList with the parsed reply. An
     * entry whose IMID starts with "T_" becomes one member built from its own fields. Any other
     * entry must hold a "List" array, and each element of that array becomes a member. For
     * example, one "T_" entry plus one entry with a two-item List yields three rows. Each member
     * passes through refreshIm before it is added.
     */
    @Background(id="data")
    void resultData(String response){
        try {
            JSONArray resArray=new JSONArray(response);
            modelList.clear();
            int len=resArray.length();
            DbManager dbUtils=DbUtils.getDb(app);

            for(int i=0;i<len;i++){
                SortImModel m=new SortImModel();
                JSONObject object=resArray.getJSONObject(i);
                String imid=object.getString("IMID");
                // entries with a "T_" id are single members, others hold a list of members
                if(null!=imid&&imid.startsWith("T_")){
                    ImFriend imFriend=new ImFriend(
                            object.getString("IMID"),
                            object.getString("Name"),
                            object.getString("PicSrc"));
                    m.setImFriend(imFriend);
                    refreshIm(imFriend,dbUtils);
                    modelList.add(m);
                }else {
                    // A missing "List" makes getJSONArray throw a JSONException. It is handled
                    // below with a server-error toast, and the screen is closed.
                    JSONArray allM=object.getJSONArray("List");
                    int all=allM.length();
                    for (int x = 0; x < all; x++) {
                        JSONObject mJson = allM.getJSONObject(x);
                        ClassBaby.Moniter moniter=new ClassBaby.Moniter(
                                mJson.getString("IMID"),
                                mJson.getInt("IsTelShow"),
                                mJson.getString("Name"),
                                mJson.getString("RelationName"),
                                mJson.getString("TelePhone"),
                                mJson.getString("PicSrc"));
                        ImFriend imFriend=new ImFriend(moniter.getImid(),moniter.getName(),moniter.picSrc);
                        refreshIm(imFriend,dbUtils);
                        m=new SortImModel();
                        m.setImFriend(imFriend);
                        modelList.add(m);
                    }
                }
            }
            initIndex();

        } catch (JSONException e) {
            CommonUtils.showToast(app,getResources().getString(R.string.server_error));
            finish();
        }
    }

    /**
     * Inserts or updates the member by IM id. The row read before the update still holds the old
     * picture, which is what the checks compare against. If the new picture is empty but the
     * stored one was not, the IM cache gets a null portrait. If the new picture is non-empty and
     * differs, the cache gets the new URI. If the picture is unchanged, the cache is left alone.
     */
    void refreshIm(ImFriend im,DbManager dbUtils){
        try {
            ImFriend friend= dbUtils.findById(ImFriend.class,im.getImid());
            if(friend==null){
                dbUtils.save(im);
            }else {
                dbUtils.update(im);
                if(TextUtils.isEmpty(im.getPicSrc())){
                    if(!TextUtils.isEmpty(friend.getPicSrc())){
                        RongIM.getInstance().refreshUserInfoCache(
                                new UserInfo(
                                im.getImid(),
                                im.getFriendName(),
                                null));
                    }
                }else if(!im.getPicSrc().equals(friend.getPicSrc())){
                    RongIM.getInstance().refreshUserInfoCache(
                            new UserInfo(
                                    im.getImid(),
                                    im.getFriendName(),
                                    Uri.parse(im.getPicSrc())));
                }
            }
        } catch (DbException e) {
            LogUtils.e("保存imFriend失败");
        }
    }
}
