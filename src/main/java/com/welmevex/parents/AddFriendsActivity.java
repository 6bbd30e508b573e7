/*
 * Lets the signed-in parent search for other users, list the matches, and from each row open a
 * profile, start a chat or send a friend request. A click on the search button checks the input's
 * length according to its content, then search() shows the progress dialog and sends a GET request
 * with the text and the parent's token. The reply either clears the list, when it is a status
 * object, or replaces searchResults with the parsed array. FAdapter reads searchResults directly,
 * so every change must be followed by notifyDataSetChanged. The search and the friend request
 * share one AlertFragment, and each of their callbacks dismisses it.
 */
package com.welmevex.parents;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SearchFriend;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;
import com.welmevex.utils.Constants;

@EActivity(R.layout.activity_add_friends)
public class AddFriendsActivity extends BaseActivity{
    @ViewById(R.id.et_name)
    EditText editText;

    @ViewById(R.id.lv)
    ListView listView;

    @App
    ParentsApp app;

    /**
     * Backing data for FAdapter. search() replaces the reference with each parsed reply, and the
     * adapter reads this field on every call, so it picks up the new list.
     */
    List<SearchFriend>searchResults=new ArrayList<>();
    FAdapter adapter;

    /**
     * A single progress dialog reused for every request here. It is shown before a call and
     * dismissed in both the error and the response callback.
     */
    AlertFragment alertFragment= AlertFragment_.builder().build();

    /**
     * Runs after view injection, so listView is already bound. The adapter is created once and
     * then only notified when the data changes.
     */
    @AfterViews
    void init(){
        adapter=new FAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchFriend f=searchResults.get(position);
            }
        });
    }
    @Click({R.id.back_btn,R.id.back_layout})
    void back(){
        finish();
    }
    /**
     * Validates the input before searching. Empty input only shows a prompt. All-digit input needs
     * at least 11 characters, so a 10-digit string is rejected and an 11-digit one is sent. Text
     * containing a CJK ideograph needs at least 2 characters. Any other text needs at least 3, so
     * "ab" is rejected and "abc" is searched.
     */
    @Click(R.id.btn_search)
    void clickSearchBtn(){
       String str= editText.getText().toString();
        if(TextUtils.isEmpty(str)){
            CommonUtils.showToast(app,getResources().getString(R.string.input_content));
        }else {
            //全数字
            if (TextUtils.isDigitsOnly(str)) {
                if (str.length()<11){
                    CommonUtils.showToast(app,getResources().getString(R.string.six_number));
                }else {
                    search(str);
                }
            }else {
                //是否包含中文
               if(containsChinese(str)){
                   if(str.length()>=2){
                       search(str);
                   }else {
                       CommonUtils.showToast(app,getResources().getString(R.string.input_short));
                   }
               }else {
                   if(str.length()>=3){
                       search(str);
                   }else {
                       CommonUtils.showToast(app,getResources().getString(R.string.input_short));
                   }
               }
            }
        }
    }

    private void search(String str){
        // The dialog is shown with an empty tag. Both callbacks close it with
        // dismissAllowingStateLoss, so a reply that arrives after the activity has saved its state
        // does not throw.
        alertFragment.show(getSupportFragmentManager(),"");
        // Sends a GET to QUERY_URL with the raw input as Condition, a fixed port value and the
        // stored parent's token, and tags the call with TAG.
        OkHttpUtils.get()
                .url(Constants.QUERY_URL)
                .addParams("Condition",str)
                .addParams("port","2")
                .addParams("Token",CommonUtils.getParent(app).getToken())
                .tag(TAG)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        LogUtils.e(e.getMessage());
                        alertFragment.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        alertFragment.dismissAllowingStateLoss();
                        LogUtils.e(response);
                        // Any body containing the text "ReCode" is treated as a status object
                        // rather than a result array. The old rows are cleared and redrawn,
                        // judgeCode receives the raw body, and a no-results toast is shown.
                        if(response.contains("ReCode")){
                            searchResults.clear();
                            adapter.notifyDataSetChanged();
                            CommonUtils.judgeCode(app,AddFriendsActivity.this,response);
                            CommonUtils.showToast(app,getResources().getString(R.string.no_res));
                        }else {
                            Gson gson=new Gson();
                            // Gson builds a new list from the JSON array, replacing the previous
                            // results entirely.
                            searchResults=gson.fromJson(response,new TypeToken<List<SearchFriend>>(){}.getType());
                            // hide the current user from the results
                            for(SearchFriend sf:searchResults){
                                // Drops the entry for the signed-in parent, meaning user type 1
                                // with the same ID. The loop breaks right after remove because
                                // continuing a for-each over a list that was just modified can
                                // throw ConcurrentModificationException.
                                if (sf.getUserType()==1&&sf.getID()==CommonUtils.getParent(app).getID()){
                                    searchResults.remove(sf);
                                    break;
                                }
                            }
                            // An empty list after filtering still reaches the notify below, so
                            // stale rows disappear along with the toast.
                            if(searchResults.size()==0){
                                CommonUtils.showToast(app,getResources().getString(R.string.no_res));
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onSuccess() {
        search(editText.getText().toString());
    }

    /**
     * Adapter over the activity's searchResults field. Item ids are simply the positions.
     */
    private class FAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is passed in. The child views are
            // looked up and scaled by AutoUtils on every bind, whether the row is new or reused.
            if(convertView==null){
                convertView= LayoutInflater.from(app).inflate(R.layout.add_friends_line,null,false);
            }
            TextView tvName=(TextView)convertView.findViewById(R.id.tv_name);
            ImageView imgAdd=(ImageView)convertView.findViewById(R.id.img_add);
            ImageView imgChat=(ImageView)convertView.findViewById(R.id.img_chat);
            AutoUtils.auto(convertView);
            AutoUtils.auto(tvName);
            AutoUtils.auto(imgAdd);
            AutoUtils.auto(imgChat);
            final SearchFriend f=searchResults.get(position);
            // Displays Name, falling back to UserName when Name is null or empty.
            tvName.setText(TextUtils.isEmpty(f.getName())?f.getUserName():f.getName());
            // All three listeners are reattached on every bind. A recycled row therefore acts on
            // the item now at this position, which is captured as the final f.
            imgChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the contact locally under its IM id before opening the private chat.
                    // A DbException is caught, and the chat still opens.
                    ImFriend imFriend=new ImFriend(f.getIMID(),f.getName(),null);
                    try {
                        DbUtils.getDb(app).saveOrUpdate(imFriend);
                    } catch (DbException e) {
                    }
                    RongIM.getInstance().startPrivateChat(
                            AddFriendsActivity.this,
                            f.getIMID(),
                            f.getName()+"\n聊天");
                }
            });
            // Tapping anywhere else on the row opens FriendInfoActivity with this user's id and
            // type, and with hideSend set to false.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendInfoActivity_.intent(AddFriendsActivity.this)
                            .extra("fid",f.getID())
                            .extra("fType",f.getUserType())
                            .extra("hideSend",false)
                            .start();
                }
            });
            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A friend request is a POST to ADD_FRIEND_URL. The parent is sent as user
                    // type 1, and the tapped row's ID and user type are sent as the friend.
                    alertFragment.show(getSupportFragmentManager(),"");
                    Parent parent= CommonUtils.getParent(app);
                    OkHttpUtils.post()
                            .url(Constants.ADD_FRIEND_URL)
                            .addParams("LType", CommonUtils.getLType())
                            .addParams("UserId", String.valueOf(parent.getID()))
                            .addParams("UserType","1")
                            .addParams("Token", parent.getToken())
                            .addParams("FriendId", String.valueOf(f.getID()))
                            .addParams("FriendType",String.valueOf(f.getUserType()))
                            .build()
                            .execute(new StringCallback() {
                                @Override
                                public void onError(Request request, Exception e) {
                                    alertFragment.dismissAllowingStateLoss();
                                    LogUtils.e( "添加好友失败"+e.getMessage());
                                    CommonUtils.showNoNet(app);
                                }

                                @Override
                                public void onResponse(String response) {
                                    LogUtils.e(response);
                                    alertFragment.dismissAllowingStateLoss();
                                    try {
                                        // ReCode is read as a string and then parsed to an int.
                                        // 200 means success, 210 means failure, and 403 and 406
                                        // both report that the friend is already added. 100
                                        // reports a server error. 500 and 501 call onFailure, with
                                        // 501 showing a has-login toast first. Any code not listed
                                        // shows nothing.
                                        JSONObject object=new JSONObject(response);
                                        String state=object.getString("ReCode");
                                        int state_i=Integer.parseInt(state);
                                        switch (state_i){
                                            case 100:
                                                CommonUtils.showToast(app,getResources().getString(R.string.server_error));
                                                break;
                                            case 200:
                                                CommonUtils.showToast(app,getResources().getString(R.string.add_friend_suc));
                                                break;
                                            case 210:
                                                CommonUtils.showToast(app,getResources().getString(R.string.add_friend_fail));
                                                break;
                                            case 403:
                                                CommonUtils.showToast(app,getResources().getString(R.string.has_add));
                                                break;
                                            case 406:
                                                CommonUtils.showToast(app,getString(R.string.has_add));
                                                break;
                                            case 501:
                                                CommonUtils.showToast(app,getResources().getString(R.string.has_login));
                                                onFailure();
                                                break;
                                            case 500:
                                                onFailure();
                                                break;
                                        }
                                    }catch (Exception e) {
                                    }
                                }
                            });
                }
            });
            return convertView;
        }
    }

    //判断是否包含汉字
    private boolean containsChinese(String s) {
        // Walks from the last character back to the first and returns true at the first one inside
        // the CJK Unified Ideographs range U+4E00 to U+9FA5. For example, "ab张" returns true on
        // the very first check. An empty string skips the loop and returns false. Each character
        // is matched as a one-character substring with Pattern.matches.
        int len = s.length();
        while (--len >= 0) {
            String ch = s.substring(len, len + 1);
            boolean ismatcher = Pattern.matches("[\u4E00-\u9FA5]", ch);
            if (ismatcher) {
                return true;
            }
        }
        return false;
    }
}
