/*
 * Shows a paged feed of shared posts for the selected child's class, with likes, comments, replies
 * and deletions, in a pull-to-refresh table whose header shows the parent's avatar and name.
 * onRefresh resets paging and calls requestDate. addItems parses the response on a background
 * thread into tmpItems, itemMap and commentItemMap, and initList then merges that page into items
 * on the UI thread. The table reads rows back through the data-source methods. Each cell reports
 * like, comment and delete taps here; after the server confirms, the cached items and their span
 * strings are updated and the table is reloaded. EventBus events switch the child, refresh the
 * header, open reply input and open user feeds.
 */
package com.welmevex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.app.ParentsApp_;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.interfaces.TableViewDataSource;
import com.welmevex.interfaces.TableViewDelegate;
import com.welmevex.item.BaseLineItem;
import com.welmevex.item.LineCommentItem;
import com.welmevex.item.LineLikeItem;
import com.welmevex.item.TextImageLineItem;
import com.welmevex.parents.PublishActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.UserFeedActivity_;
import com.welmevex.timeline.BaseLineCell;
import com.welmevex.timeline.TextImageLineCell;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.likeCmt.LikeCommentView;
import com.welmevex.timeline.span.TouchSpan;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.KeyBordStateUtil;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.TableView;
import com.welmevex.views.TableViewCell;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.common.util.LogUtil;

/**
 * Acts as the table's data source and delegate, as the delegate of every cell it creates and of
 * the comment input, and as the re-login listener, three of whose callbacks are empty here.
 */
@EFragment
public class GroupFragment extends BaseFragment implements TableViewDataSource, TableViewDelegate,
        BaseLineCell.BaseLineCellDelegate, CommentInputView.Delegate, ReLoginListener {
    /**
     * Cover size in pixels, set in getTableHeaderView to the screen width and to 200dp.
     */
    protected int coverWidth, coverHeight;
    protected int userAvatarSize;

    protected ImageView userAvatarView;
    protected TextView userNickView;
    protected ImageView coverView;
    protected TextView signView;
    protected TableView tableView;

    private RelativeLayout rootView;
    /**
     * Rows the table shows, read by index through getRows and getEntity; reloadData must follow an
     * edit before the table shows the change.
     */
    private List<BaseLineItem> items = new ArrayList<>();
    /**
     * Staging list for one page: requestDate clears it before addItems parses a response, addItem
     * fills it, and initList appends it to items.
     */
    private List<BaseLineItem> tmpItems = new ArrayList<>();
    /**
     * Post id to post, filled by addItem. Like, comment and delete callbacks carry only an id and
     * look the post up here. onRefresh does not clear it, so ids from earlier loads still resolve.
     */
    private Map<Long, BaseLineItem> itemMap = new HashMap<>();
    /**
     * Comment id to comment, filled by genCommentSpanStr, so replies and long-press deletion can
     * find the comment whose id a cell reports.
     */
    private Map<Long, LineCommentItem> commentItemMap = new HashMap<>();
    /**
     * Parses each post's CreatedDate into epoch milliseconds inside addItems.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @App
    ParentsApp app;
    /**
     * One-based index of the next page to request; onRefresh resets it to 1 and each handled page
     * advances it by one.
     */
    private int nextPageIndex = 1;
    /**
     * Cell whose album option view was opened last, kept so it can be hidden when another cell
     * opens one or a cell is tapped.
     */
    private BaseLineCell currentOptCell;
    private CommentInputView inputView;
    private AlertView alertView;
    /**
     * Post that the comment input currently targets. It is set whenever the input is opened and is
     * sent as FSID by reqestComment.
     */
    private long currentItemId;
    /**
     * Makes the first-visible setup in setUserVisibleHint run only once.
     */
    boolean hasReq = false;
    /**
     * Set when a page response arrives and cleared by onError after it steps nextPageIndex back,
     * so one success allows at most one step back.
     */
    boolean reqFlag;
    /**
     * Total page count from the last parsed response; initList compares nextPageIndex against it
     * to decide whether more pages exist.
     */
    int pageCount;
    KeyBordStateUtil keyboardUtils;
    /**
     * Index of the selected child in the parent's student list. requestDate and initChildrenInfo
     * index with it, so it has to stay within that list.
     */
    int pos;

    @AfterViews
    void init() {
        // Registers with EventBus so the @Subscriber methods below receive the child-change,
        // change_name, hide_cell, comment and user events.
        EventBus.getDefault().register(this);
    }

    @Subscriber
    void changeBaby(ChangeBabyEvent event) {
        // Reads the child index stored in the app when a ChangeBabyEvent is posted, then reloads
        // that child's picture and feed.
        pos = app.getStuPos();
        initChildrenInfo();
    }

    private LinearLayout layout;
    ImageView imgPic;

    @Click(R.id.tv_publish)
    void publish() {
        // Request code 97 is checked in onActivityResult, where result code 101 refreshes the
        // feed.
        PublishActivity_.intent(this).startForResult(97);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The current child and the picker's pending choice both start from the index stored in
        // the app.
        selPos = pos = app.getStuPos();
        // The table and layout are built only when tableView is still null; otherwise the layout
        // built earlier is returned.
        if (tableView == null) {
            TableView.Builder builder = new TableView.Builder();
            builder.setContext(app);
            builder.setEnableRefresh(true);
            builder.setEnableLoadMore(true);
            builder.setEnableAutoLoadMore(true);
            builder.setDataSource(this);
            builder.setDelegate(this);
            // The header is built before the table exists, so its cover, avatar and name views are
            // ready for setHeader.
            builder.setHeaderView(getTableHeaderView());
            builder.setFooterView(getTableFooterView());
            tableView = builder.build();
            // The table's own view becomes rootView, which later hosts the comment input overlay,
            // and is placed inside the inflated fragment layout.
            rootView = (RelativeLayout) tableView.getView();
            layout = (LinearLayout) inflater.inflate(R.layout.fragment_group, null);
            imgPic = (ImageView) layout.findViewById(R.id.img_change);
            layout.addView(rootView);
            // Shows the selected child's picture and starts loading page one.
            initChildrenInfo();
        }
        return layout;
    }

    /**
     * Reads the students again on each call, so pos has to index into the current list. With no
     * students it only shows a toast and no feed loads.
     */
    void initChildrenInfo() {
        final List<Student> students = CommonUtils.getParent(app).getStudents();
        if (students.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
        } else {
            // Falls back to the tou drawable when the child's picture cannot be loaded.
            Glide.with(this).load(students.get(pos).getPicSrc()).error(R.drawable.tou)
                    .dontAnimate().into(imgPic);

            // A different child can belong to a different class, so paging restarts at page one.
            onRefresh();
        }
    }

    /**
     * Child index chosen in the picker but not yet confirmed; it is copied into pos only when the
     * user confirms.
     */
    int selPos;

    @Click(R.id.content)
    void clickChild() {
        // Opens the picker only when at least two children are bound; with none or one it shows a
        // matching toast instead.
        final List<Student> students = CommonUtils.getParent(app).getStudents();
        if (students == null || students.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_b_child));
        } else if (students.size() == 1) {
            CommonUtils.showToast(app, getResources().getString(R.string.only_bind_one_baby));
        } else {
            List<Boolean> res = new ArrayList<>(students.size());
            // Starts the picker on the current child, so that row is checked and confirming
            // without a change does nothing.
            selPos = pos;
            for (int i = 0; i < students.size(); i++) {
                if (i == pos) {
                    res.add(i, true);
                } else {
                    res.add(i, false);
                }
            }

            final LayoutInflater inflater =
                    (LayoutInflater) ParentsApp_.getInstance().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.pop_lv, null);
            ListView lv = (ListView) layout.findViewById(R.id.lv);
            // Each row shows a child's name with a checked or unchecked mark, reusing convertView
            // when the list recycles a row.
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return students.size();
                }

                @Override
                public Object getItem(int position) {
                    return students.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pop_lv_item, parent, false);
                    }
                    TextView name = (TextView) convertView.findViewById(R.id.tv);
                    name.setText(students.get(position).getTrueName());
                    ImageView cb = (ImageView) convertView.findViewById(R.id.cb);
                    // Compares against selPos rather than pos, so the mark follows taps before
                    // they are confirmed.
                    if (position == selPos) {
                        cb.setImageResource(R.drawable.cb_sel);
                    } else {
                        cb.setImageResource(R.drawable.cb);
                    }
                    return convertView;
                }
            };

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.e("点击了" + position);
                    // Only moves the pending choice and redraws the marks; nothing reloads until
                    // the user confirms.
                    selPos = position;
                    adapter.notifyDataSetChanged();
                }
            });
            // Cancel is passed as the first button array and confirm as the second, which is why
            // confirm arrives as position 1 below.
            AlertView alertView =
                    new AlertView(getResources().getString(R.string.sel_baby), null, null,
                            new String[] {
                                getResources().getString(R.string.cancel)
                            }, new String[] {
                                getResources().getString(R.string.confirm)
                            }, getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
                                public void onItemClick(Object o, int position) {
                                    if (position == 1) {
                                        // Reloading is skipped when the confirmed child is the one
                                        // already shown.
                                        if (selPos != pos) {
                                            pos = selPos;
                                            initChildrenInfo();
                                        }
                                    }
                                }
                            }).setCancelable(true);
            // The child list is placed inside the dialog as an extra view.
            alertView.addExtView(layout);
            alertView.show();
        }

    }

    public View getTableHeaderView() {
        // Inflates the table header, records the cover dimensions, and binds the avatar, nickname
        // and sign views that setHeader fills in.
        View header = View.inflate(app, R.layout.header, null);
        coverView = (ImageView) header.findViewById(R.id.cover);
        WindowManager wm = this.getActivity().getWindowManager();
        // Display.getWidth returns the screen width in pixels, which becomes the cover width.
        int width = wm.getDefaultDisplay().getWidth();
        coverWidth = width;
        // Converts 200dp to pixels for the current screen density.
        coverHeight = CommonUtils.dp2Px(app, 200);
        userAvatarView = (ImageView) header.findViewById(R.id.userAvatar);
        userAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header avatar opens the logged-in parent's own feed.
                onClickHeaderUserAvatar();

            }
        });
        userAvatarSize = 160;
        userNickView = (TextView) header.findViewById(R.id.userNick);
        signView = (TextView) header.findViewById(R.id.sign);
        return header;
    }

    public View getTableFooterView() {
        return null;
    }

    public void onClickHeaderUserAvatar() {
        // Sends the current parent's id with fType 1, the same value this fragment sends as
        // CreatedByType and UserType for the current user.
        UserFeedActivity_.intent(this.getActivity())
                .extra("userId", CommonUtils.getParent(app).getID()).extra("fType", 1).start();
    }

    @Subscriber(tag = "change_name")
    void setHeader(String s) {
        // Runs on the change_name event and again after page one arrives, so the header shows the
        // current Parent's latest avatar and full name.
        Glide.with(app).load("").error(R.drawable.user_info_bg).into(coverView);
        // The profile drawable is shown while loading and if loading fails; dontAnimate turns off
        // Glide's transition.
        Glide.with(app).load(CommonUtils.getParent(app).getImgSrc()).placeholder(R.drawable.profile)
                .dontAnimate().error(R.drawable.profile).into(userAvatarView);
        userNickView.setText(CommonUtils.getParent(app).getFullName());
    }

    private void initData() {
        // Called once, from setUserVisibleHint, the first time the fragment becomes visible.
        initCommentInputView();
    }

    public void requestDate() {
        // Requests page nextPageIndex, ten posts per page, and hands a list response to addItems.
        // Like every request in this fragment, it is tagged with TAG.
        Parent parent = CommonUtils.getParent(app);
        // The class id comes from the child at pos, so switching children switches which feed
        // loads.
        int classid = CommonUtils.getParent(app).getStudents().get(pos).getClassID();
        GetBuilder getBuilder = OkHttpUtils.get().tag(TAG);
        // without a class, load the user's own share list instead of the class one
        if (classid == 0) {
            getBuilder.url(Constants.GET_FRIEND_SHARE_URL)
                    .addParams("UserId", String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("UserType", "1");
        } else {
            getBuilder.url(Constants.GET_QIN_ZI_URL)
                    .addParams("ClassId", String.valueOf(classid));
        }
        // PageIndex is one-based and PageSize is fixed at 10; the parent's token goes with every
        // request.
        getBuilder.addParams("PageIndex", String.valueOf(nextPageIndex))
                .addParams("PageSize", String.valueOf(10))
                .addParams("Token", parent.getToken()).build().execute(new StringCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        // Callbacks that arrive after the fragment is detached are ignored, so
                        // they do not touch the table or look up resources.
                        if (!isDetached()) {
                            // Stops both the refresh and the load-more indicators, whichever of
                            // them started the request.
                            tableView.endRefresh();
                            tableView.endLoadMore();
                            CommonUtils.showNoNet(app);
                            // step back the page index advanced by the previous response
                            if (nextPageIndex > 1 && reqFlag) {
                                reqFlag = false;
                                --nextPageIndex;
                            }
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        if (!isDetached()) {
                            // Records that a page arrived, so a later error may step the page
                            // index back once.
                            reqFlag = true;
                            // Page one also refreshes the header; both branches stop the
                            // indicators.
                            if (nextPageIndex == 1) {
                                tableView.endRefresh();
                                tableView.endLoadMore();
                                setHeader("");
                            } else {
                                tableView.endRefresh();
                                tableView.endLoadMore();
                            }
                            LogUtils.e(response);
                            // A body containing ReCode carries a status instead of a post list. If
                            // it also contains 300, the page counts as holding no more data: the
                            // index still advances, page one clears items, and loading more is
                            // turned off. Any other status goes to CommonUtils.judgeCode with this
                            // fragment as listener.
                            if (response.contains("ReCode")) {
                                if (response.contains("300")) {
                                    // The post-increment compares the old value, so items is
                                    // cleared only when this response was for the first page.
                                    if (nextPageIndex++ == 1) {
                                        items.clear();
                                    }
                                    tableView.getAdapter().setHasMore(false);
                                } else {
                                    CommonUtils.judgeCode(app, GroupFragment.this, response);
                                }
                            } else {
                                // Empties the staging list here, before the background parse
                                // refills it with this page's posts.
                                tmpItems.clear();
                                addItems(response);
                            }
                        }
                    }
                });
    }

    /**
     * Parses one page on the background executor under id data, which onDestroy cancels. Each
     * entry of List becomes a TextImageLineItem registered through addItem, then initList merges
     * the page on the UI thread. Any exception, from JSON or from date parsing, ends the loop and
     * skips initList, so that page is not merged.
     */
    @Background(id = "data")
    void addItems(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONArray("List");
            // PageCount is read once per page and feeds initList's has-more decision.
            pageCount = obj.getInt("PageCount");
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                TextImageLineItem item = new TextImageLineItem();
                item.itemId = obj.getInt("ID");
                item.userId = obj.getInt("CreatedBy");
                item.userType = obj.getInt("CreatedByType");
                item.roleid = obj.getInt("RoleId");
                item.job = obj.getString("Job");
                item.babyName = obj.getString("StuName");
                // Only posts created by the current parent with user type 1 get a delete option.
                if (item.userId == CommonUtils.getParent(app).getID() && item.userType == 1) {
                    item.delEnable = true;
                }
                item.userNick = obj.getString("CreatedByName");
                item.userAvatar = obj.getString("PicSrc");
                // Parsed with the device's default time zone into epoch milliseconds.
                item.ts = formatter.parse(obj.getString("CreatedDate")).getTime();
                // Content arrives Base64 encoded and is decoded with the platform default charset;
                // reqestComment encodes new comments the same way.
                item.text = new String(Base64.decode(obj.getString("Content").getBytes(),
                        Base64.DEFAULT));
                // ImgList is itself a JSON string; an empty value or the text null means the post
                // has no images.
                String imgArray = obj.getString("ImgList");
                JSONArray arr;
                if (!TextUtils.isEmpty(imgArray) && !"null".equals(imgArray)) {
                    arr = new JSONArray(imgArray);
                    for (int j = 0; j < arr.length(); j++) {
                        // Keeps only the ImgMId of each image, as a thumbnail entry.
                        item.thumbImages.add(arr.getJSONObject(j).getString("ImgMId"));
                    }
                }
                // CommList and PraiList have to be present as arrays; a missing one throws and
                // ends the parse for the whole page.
                arr = obj.getJSONArray("CommList");
                for (int j = 0; j < arr.length(); j++) {
                    LineCommentItem comment = new LineCommentItem();
                    comment.commentId = arr.getJSONObject(j).getInt("ID");
                    comment.userId = arr.getJSONObject(j).getInt("CreatedBy");
                    comment.userType = arr.getJSONObject(j).getInt("CreatedByType");
                    comment.userNick = arr.getJSONObject(j).getString("CreatedByName");
                    // Comment text is Base64 decoded in the same way as the post body.
                    comment.text =
                            new String(Base64.decode(arr.getJSONObject(j).getString("Content")
                                    .getBytes(), Base64.DEFAULT));
                    // ReplyType 0 means the comment answers the post itself. Any other value fills
                    // in the reply target, which genCommentSpanStr detects by a non-null
                    // replyUserNick.
                    if (arr.getJSONObject(j).getInt("ReplyType") != 0) {
                        comment.replyUserId = arr.getJSONObject(j).getInt("ReplyTo");
                        comment.replyUserType = arr.getJSONObject(j).getInt("ReplyType");
                        comment.replyUserNick = arr.getJSONObject(j).getString("ReplyToName");
                    }
                    item.comments.add(comment);
                }
                arr = obj.getJSONArray("PraiList");
                for (int j = 0; j < arr.length(); j++) {
                    LineLikeItem likeItem = new LineLikeItem();
                    likeItem.userId = arr.getJSONObject(j).getInt("CreatedBy");
                    likeItem.userType = arr.getJSONObject(j).getInt("CreatedByType");
                    // When the current parent appears among the likes, hasLiked is set, and the
                    // next like tap in onLikeClick removes the like.
                    if (likeItem.userId == CommonUtils.getParent(app).getID()
                            && likeItem.userType == 1) {
                        item.hasLiked = true;
                    }
                    likeItem.userNick = arr.getJSONObject(j).getString("Name");
                    item.likes.add(likeItem);
                }
                // Stages the post and builds its span strings while still on the background
                // thread.
                addItem(item);
            }
            // Hands the staged page to the UI thread for merging.
            initList();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Removes the keyboard listener if watchKeyboard ran, cancels pending background parses,
        // tells Glide's app-level manager to stop, drops all saved comment drafts and releases the
        // table.
        if (keyboardUtils != null) {
            keyboardUtils.removeOnKeyBordStateListener();
        }
        BackgroundExecutor.cancelAll("data", true);
        Glide.with(app).onDestroy();
        Constants.inputContent.clear();
        tableView.release();
        super.onDestroy();
    }

    @Override
    public int getRows(int section) {
        // The table has a single section whose row count is the size of items.
        return items.size();
    }

    @Override
    public TableViewCell getTableViewCell(int section, int row) {
        // Creates a new cell on each call; each cell gets this fragment as delegate and the shared
        // long-press listener for deleting comments.
        BaseLineCell cell = new TextImageLineCell(R.layout.base_cell, getContext());
        cell.setDelegate(this);
        cell.setDelCommentListener(delCommentListener);
        return cell;
    }

    @Override
    public BaseLineItem getEntity(int section, int row) {
        return items.get(row);
    }

    @Override
    public int getItemViewType(int section, int row) {
        BaseLineItem item = getEntity(section, row);
        // Posts with itemType 1 map to view type 0 and all others to 100000, while
        // getItemViewTypeCount reports a single type.
        return item.itemType == 1 ? 0 : 100000;
    }

    @Override
    public int getItemViewTypeCount() {
        return 1;
    }

    @Override
    public void onAlbumOptViewClick(BaseLineCell cell) {
        // Hides the previously opened option view when a different cell opens its own, then
        // remembers the new cell.
        if (!cell.equals(currentOptCell)) {
            hideCell("");
        }
        currentOptCell = cell;
    }

    @Subscriber(tag = "hide_cell")
    void hideCell(String s) {
        if (currentOptCell != null) {
            currentOptCell.hideAlbumOptView();
        }
    }

    @Override
    public void onLikeClick(final long itemId) {
        // The id has to be in itemMap, because item is dereferenced just below.
        BaseLineItem item = itemMap.get(itemId);
        LogUtils.e("FSID:" + String.valueOf(itemId) + ",CreatedBy:"
                + String.valueOf(CommonUtils.getParent(app).getID()));
        if (item.hasLiked) {
            OkHttpUtils.post().tag(TAG).url(Constants.DEL_PRAISE_URL)
                    .addParams("FSID", String.valueOf(itemId))
                    .addParams("CreatedBy", String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("CreatedByType", "1")
                    .addParams("Token", CommonUtils.getParent(app).getToken()).build()
                    .execute(new StringCallback() {

                        @Override
                        public void onError(Request request, Exception e) {
                            if (!isDetached()) {
                                CommonUtils.showNoNet(app);
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!isDetached()) {
                                LogUtils.e(response);
                                if (response.contains("200")) {
                                    removeLikeItem(itemId);
                                } else if (response.contains("501")) {
                                    onFailure();
                                } else {
                                    CommonUtils.showToast(app, getResources().getString(
                                            R.string.cancel_zan));
                                }
                            }
                        }
                    });
        } else {
            OkHttpUtils.post().tag(TAG).url(Constants.ADD_PRAISE_URL)
                    .addParams("FSID", String.valueOf(itemId))
                    .addParams("CreatedBy", String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("CreatedByType", "1")
                    .addParams("Token", CommonUtils.getParent(app).getToken()).build()
                    .execute(new StringCallback() {

                        @Override
                        public void onError(Request request, Exception e) {
                            if (!isDetached()) {
                                CommonUtils.showNoNet(app);
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!isDetached()) {
                                if (response.contains("200")) {
                                    // Builds the new like locally from the current parent instead
                                    // of reloading the page.
                                    LineLikeItem likeItem = new LineLikeItem();
                                    likeItem.userId = CommonUtils.getParent(app).getID();
                                    likeItem.userType = 1;
                                    likeItem.userNick = CommonUtils.getParent(app).getFullName();
                                    addLikeItem(likeItem, itemId);
                                } else if (response.contains("501")) {
                                    onFailure();
                                } else {
                                    CommonUtils.showToast(app, getResources().getString(
                                            R.string.zan_fail));
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onCommentClick(long itemId) {
        currentItemId = itemId;
        inputView.show();
        inputView.setCommentId(0);
        // Drafts live in the shared Constants.inputContent map, keyed by post id, and are cleared
        // in onDestroy.
        String content = Constants.inputContent.get(itemId);
        if (TextUtils.isEmpty(content)) {
            inputView.setContent("");
        } else {
            inputView.setContent(content);
        }
    }

    @Override
    public void onCellClick() {
        // Any cell tap closes the option view that is open.
        if (currentOptCell != null) {
            currentOptCell.hideAlbumOptView();
        }
    }

    /**
     * Offers deletion on long press only for comments written by the current parent, meaning user
     * type 1 with a matching id. It returns true to consume the long press when the dialog is
     * shown, and false otherwise.
     */
    private LikeCommentView.CommentLongClickListener delCommentListener =
            new LikeCommentView.CommentLongClickListener() {

        @Override
        public boolean onLongClick(long commmentId, final long itemId) {
            // The comment id has to be in commentItemMap, which genCommentSpanStr fills for every
            // displayed comment.
            final LineCommentItem commentItem = commentItemMap.get(commmentId);
            boolean res = false;
            if (commentItem.userType == 1
                    && commentItem.userId == CommonUtils.getParent(app).getID()) {
                alertView =
                        new AlertView(getResources().getString(R.string.tip), getResources()
                                .getString(R.string.del_comm), getResources().getString(
                                R.string.cancel), new String[] {
                            getResources().getString(R.string.confirm)
                        }, null, GroupFragment.this.getActivity(), AlertView.Style.Alert,
                                new OnItemClickListener() {
                                    public void onItemClick(Object o, int position) {
                                        // Cancel goes in as the cancel button and confirm as the
                                        // only entry of the first array, so confirm arrives as
                                        // position 0.
                                        if (position == 0) {
                                            requestDelComment(commentItem, itemId);
                                        }
                                    }
                                });
                alertView.show();
                res = true;
            }
            return res;
        }
    };

    @UiThread
    void initList() {
        if (nextPageIndex++ == 1) {
            items.clear();
            tableView.reloadData();
        }
        // A pageCount of 0 or 1 means there is at most one page, so loading more is disabled.
        if (pageCount <= 1) {
            tableView.getAdapter().setHasMore(false);
        }
        if (nextPageIndex > pageCount) {
            tableView.getAdapter().setHasMore(false);
        } else {
            tableView.getAdapter().setHasMore(true);
        }
        // Appended after any clear, so page one replaces the old rows and later pages extend them.
        items.addAll(tmpItems);
        tableView.reloadData();
    }

    @Override
    public void onClickRow(int section, int row) {

    }

    @Override
    public void onRefresh() {
        pageCount = 0;
        items.clear();
        tableView.reloadData();
        nextPageIndex = 1;
        requestDate();
    }

    @Override
    public void onLoadMore() {
        requestDate();
    }

    @Override
    public void onDelClick(final BaseLineItem item) {
        // Asks for confirmation before deleting a post; as in the comment dialog, confirm arrives
        // as position 0.
        alertView =
                new AlertView(getResources().getString(R.string.tip), getResources().getString(
                        R.string.del_shuoshuo), getResources().getString(R.string.cancel),
                        new String[] {
                            getResources().getString(R.string.confirm)
                        }, null, getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    reqestDelShare(item);
                                }
                            }
                        });
        alertView.show();
    }

    @Override
    public void onCommentCreate(long commentId, String text) {
        LineCommentItem commentItem = new LineCommentItem();
        commentItem.userId = CommonUtils.getParent(app).getID();
        commentItem.userType = 1;
        commentItem.userNick = CommonUtils.getParent(app).getFullName();
        commentItem.text = text;
        addCommentItem(commentItem, currentItemId, commentId);
    }

    protected void addItem(BaseLineItem item) {
        // Stages a parsed post for initList, indexes it by id, and precomputes the like and
        // comment span strings that the cells display.
        tmpItems.add(item);
        itemMap.put(item.itemId, item);
        genLikeSpanStr(item);
        genCommentSpanStr(item);
    }

    private void genLikeSpanStr(BaseLineItem item) {
        // Joins the likers' nicknames with a comma and a space and marks each name with a
        // TouchSpan for that user. For example, Ann and Bo give Ann, Bo, with spans over 0 to 3
        // and 5 to 7.
        List<LineLikeItem> likes = item.likes;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < likes.size(); i++) {
            LineLikeItem like = likes.get(i);
            builder.append(like.userNick);
            if (i != likes.size() - 1) {
                builder.append(", ");
            }
        }
        SpannableString spannableString = new SpannableString(builder.toString());
        int position = 0;
        for (int i = 0; i < likes.size(); i++) {
            LineLikeItem like = likes.get(i);
            spannableString.setSpan(new TouchSpan(app, like.userId, like.userType), position,
                    position + like.userNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The extra 2 skips the comma and space, so it has to match the separator appended
            // above.
            position += like.userNick.length() + 2;
        }
        item.likeSpanStr = spannableString;
    }

    private void genCommentSpanStr(BaseLineItem item) {
        // Rebuilds one span string per comment, either as nick: text or, for replies, as nick, the
        // reply string, reply nick: text. Every comment is also registered in commentItemMap. The
        // old strings are cleared first, so it can be rerun after a comment is added or removed.
        item.commentSpanStrs.clear();
        List<LineCommentItem> comments = item.comments;
        for (int i = 0; i < comments.size(); i++) {
            LineCommentItem comment = comments.get(i);
            commentItemMap.put(comment.commentId, comment);
            StringBuilder builder = new StringBuilder();
            builder.append(comment.userNick);
            if (comment.replyUserNick != null) {
                builder.append(getResources().getString(R.string.reply));
                builder.append(comment.replyUserNick);
            }
            builder.append(": ");
            builder.append(comment.text);
            SpannableString spannableString = new SpannableString(builder.toString());
            // Without a reply target, only the author's name is clickable.
            if (comment.replyUserNick == null) {
                spannableString.setSpan(new TouchSpan(app, comment.userId, comment.userType), 0,
                        comment.userNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                int position = 0;
                spannableString.setSpan(new TouchSpan(app, comment.userId, comment.userType),
                        position, position + comment.userNick.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The reply target's span starts two characters after the author's name, which
                // lines up with the reply name only when R.string.reply is two characters long;
                // for author Ann it starts at 5.
                position += comment.userNick.length() + 2;

                spannableString.setSpan(new TouchSpan(app, comment.replyUserId, comment.replyUserType),
                        position, position + comment.replyUserNick.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            item.commentSpanStrs.add(spannableString);
        }
    }

    protected void addLikeItem(LineLikeItem likeItem, long itemId) {
        // Inserts the new like at the front, so the current parent's name leads the list, then
        // rebuilds the span and marks the post liked. An unknown id is ignored.
        BaseLineItem item = itemMap.get(itemId);
        if (item != null) {
            item.likes.add(0, likeItem);
            genLikeSpanStr(item);
            item.hasLiked = true;
            tableView.reloadData();
        }
    }

    protected void removeLikeItem(long itemId) {
        // Reverses addLikeItem after the server deletes the like; the id has to be in itemMap.
        BaseLineItem item = itemMap.get(itemId);
        for (LineLikeItem like : item.likes) {
            if (like.userId == CommonUtils.getParent(app).getID() && like.userType == 1) {
                item.likes.remove(like);
                // Stops after the first removal, because iterating on after removing from the same
                // list would throw ConcurrentModificationException.
                break;
            }
        }
        genLikeSpanStr(item);
        item.hasLiked = false;
        tableView.reloadData();
    }

    protected void addCommentItem(final LineCommentItem commentItem, long itemId,
            final long replyCommentId) {
        // Copies the reply fields from the comment being answered, then sends the new comment.
        // Nothing is sent if the post is unknown, or if replyCommentId is positive but that
        // comment is not in commentItemMap.
        final BaseLineItem item = itemMap.get(itemId);
        if (item != null) {
            if (replyCommentId > 0) {
                LineCommentItem replyCommentItem = commentItemMap.get(replyCommentId);
                if (replyCommentItem == null) {
                    return;
                }
                commentItem.replyUserNick = replyCommentItem.userNick;
                commentItem.replyUserId = replyCommentItem.userId;
                commentItem.replyUserType = replyCommentItem.userType;
            }
            reqestComment(replyCommentId, item, commentItem);
        }
    }

    public void reqestComment(long repalyCommentId, final BaseLineItem item,
            final LineCommentItem commentItem) {
        // Posts the comment for currentItemId, which matches item because addCommentItem looked
        // item up by that id. The text is Base64 encoded to match the decoding in addItems. On
        // success the server's Msg value becomes the comment id, so the new comment can be replied
        // to or deleted at once.
        OkHttpUtils
                .post()
                .tag(TAG)
                .url(Constants.ADD_COMMENT_URL)
                .addParams("FSID", String.valueOf(currentItemId))
                .addParams("ParentId", String.valueOf(repalyCommentId))
                .addParams("Content", Base64.encodeToString(commentItem.text.getBytes(), Base64.DEFAULT))
                .addParams("CreatedBy", String.valueOf(commentItem.userId))
                .addParams("CreatedByType", String.valueOf(commentItem.userType))
                .addParams("ReplyTo", String.valueOf(commentItem.replyUserId))
                .addParams("ReplyType", String.valueOf(commentItem.replyUserType))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .addParams("LType", CommonUtils.getLType()).build().execute(new StringCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        if (!isDetached()) {
                            CommonUtils.showNoNet(app);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        if (!isDetached()) {
                            LogUtils.e(response);
                            try {
                                if (response.contains("200")) {
                                    // If Msg is not an int, the JSONException is caught and the
                                    // comment is not added.
                                    commentItem.commentId = new JSONObject(response).getInt("Msg");
                                    item.comments.add(commentItem);
                                    // Rebuilding the spans also registers the new comment in
                                    // commentItemMap.
                                    genCommentSpanStr(item);
                                    tableView.reloadData();
                                } else if (response.contains("501")) {
                                    onFailure();
                                } else {
                                    CommonUtils.showToast(app, getResources().getString(
                                            R.string.comm_fail));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void reqestDelShare(final BaseLineItem item) {
        // Deletes a post after confirmation; on success the post is removed from items and the
        // table reloads.
        OkHttpUtils.post().tag(TAG).url(Constants.DEL_FRIEND_SHARE_URL)
                .addParams("ID", String.valueOf(item.itemId))
                .addParams("CreatedBy", String.valueOf(item.userId))
                .addParams("Token", CommonUtils.getParent(app).getToken()).build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        if (!isDetached()) {
                            CommonUtils.showNoNet(app);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        if (!isDetached()) {
                            LogUtils.e(response);
                            if (response.contains("200")) {
                                items.remove(item);
                                tableView.reloadData();
                            } else if (response.contains("501")) {
                                onFailure();
                            } else {
                                CommonUtils.showToast(app,
                                        getResources().getString(R.string.del_fail));
                            }
                        }
                    }
                });
    }

    private void initCommentInputView() {
        // Adds a full-size, initially hidden comment input over the table's root view.
        inputView = new CommentInputView(app);
        inputView.setVisibility(View.GONE);
        inputView.setDelegate(this);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(inputView, params);
        inputView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                inputView.getLocationOnScreen(location);
                // A negative on-screen y means a layout pass pushed the input above the top edge,
                // and in that case it is hidden.
                if (location[1] < 0) {
                    inputView.hide();
                }
            }
        });
    }

    /**
     * True between onResume and onPause, so taps on user names open a feed only while the fragment
     * is in front.
     */
    boolean isVisible;

    @Subscriber(tag = "comment")
    public void onCommentClick(long[] event) {
        inputView.show();
        inputView.setCommentId(event[0]);
        LineCommentItem commentItem = commentItemMap.get(event[0]);
        if (commentItem != null) {
            inputView
                    .setPlaceHolder("  " + getResources().getString(R.string.reply2)
                            + commentItem.userNick);
        }
        currentItemId = event[1];
    }

    @Subscriber(tag = "user")
    public void onUserClick(int[] event) {
        if (isVisible) {
            LogUtils.e("FVBVBVBVBVBVBVBVb");
            if (alertView == null || (!alertView.isShowing())) {
                UserFeedActivity_.intent(this).extra("userId", event[0]).extra("fType", event[1])
                        .start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    public void requestDelComment(final LineCommentItem commentItem, final long itemId) {
        // Deletes a comment the current parent wrote. On success the comment is removed from its
        // post and the post's comment spans are rebuilt; the post id has to still be in itemMap.
        OkHttpUtils.post().tag(TAG).url(Constants.DEL_COMMENT_URL)
                .addParams("ID", String.valueOf(commentItem.commentId))
                .addParams("CreatedBy", String.valueOf(commentItem.userId))
                .addParams("Token", String.valueOf(CommonUtils.getParent(app).getToken())).build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        if (!isDetached()) {
                            CommonUtils.showNoNet(app);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        if (!isDetached()) {
                            LogUtils.e(response);
                            if (response.contains("200")) {
                                itemMap.get(itemId).comments.remove(commentItem);
                                genCommentSpanStr(itemMap.get(itemId));
                                tableView.reloadData();
                            } else if (response.contains("501")) {
                                onFailure();
                            } else {
                                CommonUtils.showToast(app,
                                        getResources().getString(R.string.del_fail));
                            }
                        }
                    }
                });
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onReqSuccess() {
    }

    @Override
    public void onReqFailure() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !hasReq) {
            hasReq = true;
            initData();
            watchKeyboard();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 101 from the publish screen, started with request code 97, reloads the
        // feed.
        if (requestCode == 97 && resultCode == 101) {
            onRefresh();
        }
    }

    void watchKeyboard() {
        // Posts true or false under handle_navi as the soft keyboard shows or hides, for
        // subscribers of that tag.
        keyboardUtils = new KeyBordStateUtil(getActivity());
        keyboardUtils
                .addOnKeyBordStateListener(new KeyBordStateUtil.onKeyBordStateListener() {
                    @Override
                    public void onSoftKeyBoardShow(int keyboardHeight) {
                        EventBus.getDefault().post(true, "handle_navi");
                    }

                    @Override
                    public void onSoftKeyBoardHide() {
                        EventBus.getDefault().post(false, "handle_navi");
                    }
                });
    }
}
