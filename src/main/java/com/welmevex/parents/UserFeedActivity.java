/*
 * Shows one user's posts in a paged, pull-to-refresh table under a profile header, and lets the
 * signed-in parent like, comment on and delete posts and comments. Data goes from requestDate's
 * paged GET into addItems, which parses each JSON post and passes it to addItem. addItem indexes
 * the post by id, groups it by date and prebuilds the like and comment spannables the cells show.
 * The table reads rows back through the TableViewDataSource methods, which index into items. Cell
 * callbacks, the comment input view and EventBus messages send server requests, and on a success
 * reply they change items, itemMap and commentItemMap in place and reload the table.
 */
package com.welmevex.parents;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.TableViewDataSource;
import com.welmevex.interfaces.TableViewDelegate;
import com.welmevex.item.LineCommentItem;
import com.welmevex.item.LineLikeItem;
import com.welmevex.item.user.BaseUserLineItem;
import com.welmevex.item.user.TextImageUserLineItem;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.likeCmt.LikeCommentView;
import com.welmevex.timeline.span.TouchSpan;
import com.welmevex.timeline.user.BaseUserLineCell;
import com.welmevex.timeline.user.TextImageUserLineCell;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.TableView;
import com.welmevex.views.TableViewCell;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@EActivity(R.layout.activity_user_feed)
public class UserFeedActivity extends BaseActivity implements TableViewDataSource, TableViewDelegate, BaseUserLineCell.Delegate, CommentInputView.Delegate {

    @App
    ParentsApp app;

    /**
     * Rows in display order; getRows and getEntity read this list by index, so its order is the
     * table's order.
     */
    private List<BaseUserLineItem> items = new ArrayList<>();
    /**
     * Post id to post, for the like, comment and delete callbacks that get only an id; addItems
     * clears it together with items when a first page arrives.
     */
    private Map<Long, BaseUserLineItem> itemMap = new HashMap<>();
    /**
     * Comment id to comment, filled by genCommentSpanStr for each comment it renders; reply
     * lookups and the long-press delete read it. addItems does not clear it.
     */
    private Map<Long, LineCommentItem> commentItemMap = new HashMap<>();
    /**
     * Parses each post's CreatedDate; a value that does not match this pattern throws and ends
     * parsing of the current page in addItems.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 1-based page to request next; addItems advances it after each parsed page, and onRefresh and
     * onUserClick reset it to 1.
     */
    private int nextPageIndex = 1;
    protected TableView tableView;
    protected int coverWidth;
    protected int coverHeight;
    /**
     * Calendar day of the last post added; addItem compares the next post against it to decide
     * whether to show a date label. Setting currentYear to 0 makes the next post always show its
     * date.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;

    protected int userAvatarSize;
    /**
     * Post that the pending comment belongs to; set by both onCommentClick overloads, and
     * reqestComment sends it as FSID.
     */
    private long currentItemId;

    private CommentInputView inputView;

    /**
     * Cell whose album option view was opened last, kept so it can be hidden when another cell
     * opens one or a cell is tapped.
     */
    private BaseUserLineCell currentOptCell;

    protected ImageView coverView;
    protected ImageView userAvatarView;
    protected TextView userNickView;
    protected TextView signView;

    private String userNick;
    private String userAvatar;
    /**
     * Whose feed to show, sent as UserId and UserType; if it matches the signed-in parent's id
     * with type 1, isSelf is set.
     */
    @Extra
    int userId;
    @Extra
    int fType;
    /**
     * True only for the signed-in parent's own feed with type 1; it lets the header come from the
     * local profile and gives each post delEnable.
     */
    private boolean isSelf;
    @ViewById(R.id.container)
    LinearLayout container;
    @ViewById(R.id.tv_title)
    TextView tvTitle;

    /**
     * Long press on a comment: only a comment written by the signed-in parent (userType 1 and
     * matching id) opens a delete confirmation. The return value tells the view whether the press
     * was handled.
     */
    private LikeCommentView.CommentLongClickListener delCommentListener = new LikeCommentView.CommentLongClickListener() {
        @Override
        public boolean onLongClick(long commmentId, final long itemId) {
            final LineCommentItem commentItem = commentItemMap.get(commmentId);
            boolean isDelComm = false;
            if (commentItem.userType == 1 && commentItem.userId == CommonUtils.getParent(app).getID()) {
                isDelComm = true;
                // The confirm label is the only entry in the others array, so position 0 is the
                // confirm choice and leads to requestDelComment.
                alertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.del_comm), getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null, UserFeedActivity.this, AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            requestDelComment(commentItem, itemId);
                        }
                    }
                });
                alertView.show();
            }
            return isDelComm;
        }
    };
    /**
     * Last dialog shown; onBackPressed dismisses it first, and onUserClick ignores user taps while
     * it is showing.
     */
    private AlertView alertView;

    /**
     * Builds the table with refresh and automatic load-more, this activity as its data source and
     * delegate, and the profile header. isSelf must be decided before initDate because initDate
     * reads it.
     */
    @AfterViews
    void init() {
        TableView.Builder builder = new TableView.Builder();
        builder.setContext(app);
        builder.setEnableRefresh(true);
        builder.setEnableLoadMore(true);
        builder.setEnableAutoLoadMore(true);
        builder.setDataSource(this);
        builder.setDelegate(this);

        // The header is built here so the view fields that setHeader fills exist before any data
        // arrives.
        builder.setHeaderView(getTableHeaderView());
        builder.setFooterView(null);
        tableView = builder.build();
        container.addView(tableView.getView());
        if (userId == CommonUtils.getParent(app).getID() && fType == 1) {
            isSelf = true;
        }
        initDate();
        // Registers the @Subscriber methods for the hide_cell, comment and user tags; onDestroy
        // unregisters them.
        EventBus.getDefault().register(this);
    }

    /*
     * 頭部內容view
     */
    protected View getTableHeaderView() {
        // The layout is inflated without a parent because the table builder places the header; the
        // cover gets the full display width and a height of 200dp converted to pixels.
        View mHeader = getLayoutInflater().inflate(R.layout.header, null);

        coverView = (ImageView) mHeader.findViewById(R.id.cover);
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        coverWidth = width;
        coverHeight = CommonUtils.dp2Px(this, 200);

        userAvatarView = (ImageView) mHeader.findViewById(R.id.userAvatar);
        userAvatarSize = 160;

        userNickView = (TextView) mHeader.findViewById(R.id.userNick);
        signView = (TextView) mHeader.findViewById(R.id.sign);
        return mHeader;
    }

    /**
     * Loads the avatar with Glide, showing the profile drawable while loading and on error, and
     * sets the nick; it needs the header views from getTableHeaderView.
     */
    private void setHeader() {
        Glide.with(app)
                .load(userAvatar)
                .placeholder(R.drawable.profile)
                .dontAnimate()
                .error(R.drawable.profile)
                .into(userAvatarView);
        userNickView.setText(userNick);
    }

    /**
     * Adds a post to the list and index and sets isShowTime so that only the first of several
     * posts on the same day shows a date. Example: posts on 5 Mar 10:00, 5 Mar 08:00 and 4 Mar
     * show, hide and show their dates. Date.getYear counts from 1900, so after a reset to 0 any
     * later date differs from the cursor.
     */
    protected void addItem(BaseUserLineItem item) {
        items.add(item);
        itemMap.put(item.itemId, item);

        int year = item.date.getYear();
        int month = item.date.getMonth();
        int day = item.date.getDate();

        if (currentYear == year && currentMonth == month && currentDay == day) {
            item.isShowTime = false;
        } else {
            item.isShowTime = true;
        }
        // The cursor moves only after the comparison, so each post is compared with the one before
        // it.
        currentYear = year;
        currentMonth = month;
        currentDay = day;

        // The spannables are built once here so cells only display them; genCommentSpanStr also
        // registers each comment in commentItemMap for replies and deletion.
        genLikeSpanStr(item);
        genCommentSpanStr(item);
    }

    /**
     * 初始化数据
     */
    public void initDate() {
        // For the user's own feed the header is filled at once from the local profile; other
        // users' headers wait for Name and PicSrc in the first page. Then it requests the current
        // page and builds the comment input.
        if (isSelf) {
            userNick = CommonUtils.getParent(app).getFullName();
            userAvatar = CommonUtils.getParent(app).getImgSrc();
            setHeader();
        }
        requestDate();
        initCommentInputView();
    }

    /**
     * 请求数据
     */
    public void requestDate() {
        // Asks for page nextPageIndex with 10 posts per page; the reply is handled in the callback
        // below.
        LogUtils.e("nextPageIndex:" + nextPageIndex);
        OkHttpUtils
                .get()
                .tag(TAG)
                .url(Constants.GET_SELF_SHARE_URL)
                .addParams("UserId", String.valueOf(userId))
                .addParams("UserType", String.valueOf(fType))
                .addParams("PageIndex", String.valueOf(nextPageIndex))
                .addParams("PageSize", String.valueOf(10))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Both indicators are ended because the failed request could have come
                        // from a refresh or from load-more.
                        tableView.endRefresh();
                        tableView.endLoadMore();
                        CommonUtils.showNoNet(app);
                        // A failed load-more moves the page counter back one step; page 1 is never
                        // moved below 1.
                        if (nextPageIndex > 1) {
                            --nextPageIndex;
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        // Page 1 means an initial load or a refresh, so only the matching
                        // indicator is ended.
                        if (nextPageIndex == 1) {
                            tableView.endRefresh();
                        } else {
                            tableView.endLoadMore();
                        }
                        LogUtils.e(response);
                        // A reply with ReCode carries a status instead of posts. Any such reply
                        // whose text contains 300 is taken to mean there are no posts, which shows
                        // a toast and stops load-more; other codes go to judgeCode.
                        if (response.contains("ReCode")) {
                            if (response.contains("300")) {
                                CommonUtils.showToast(app, getResources().getString(R.string.no_state));
                                tableView.getAdapter().setHasMore(false);
                            } else {
                                CommonUtils.judgeCode(app, UserFeedActivity.this, response);
                            }
                        } else {
                            addItems(response);
                        }
                    }
                });
    }

    /**
     * 添加數據
     */
    private void addItems(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // With one page or fewer, load-more is turned off at once. Otherwise pages keep
            // loading until a ReCode reply with 300 arrives.
            if (obj.getInt("PageCount") <= 1) {
                tableView.getAdapter().setHasMore(false);
            }
            // The post-increment tests the page just loaded and then advances. Example: at 1 the
            // test passes, so the header is set and the old rows are cleared, and the counter
            // becomes 2 for the next load-more.
            if (nextPageIndex++ <= 1) {
                userNick = obj.getString("Name");
                userAvatar = obj.getString("PicSrc");
                setHeader();
                items.clear();
                itemMap.clear();
                // Reloading after the clear makes the table drop the old rows before the new page
                // is added.
                tableView.reloadData();
            }
            JSONArray array = obj.getJSONArray("List");
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);

                TextImageUserLineItem item = new TextImageUserLineItem();
                item.itemId = obj.getInt("ID");
                item.createdBy = obj.getInt("CreatedBy");
                item.delEnable = isSelf;
                Date date = formatter.parse(obj.getString("CreatedDate"));
                item.date = date;
                // Content comes Base64-encoded; the decoded bytes become a String in the platform
                // default charset.
                item.text = new String(Base64.decode(obj.getString("Content").getBytes(), Base64.DEFAULT));
                JSONArray arr = obj.getJSONArray("ImgList");
                for (int j = 0; j < arr.length(); j++) {
                    // Only the ImgMId value of each image entry is kept as a thumbnail reference.
                    item.thumbImages.add(arr.getJSONObject(j).getString("ImgMId"));
                }
                arr = obj.getJSONArray("CommList");
                //评论
                for (int j = 0; j < arr.length(); j++) {
                    LineCommentItem comment = new LineCommentItem();
                    comment.commentId = arr.getJSONObject(j).getInt("ID");
                    comment.userId = arr.getJSONObject(j).getInt("CreatedBy");
                    comment.userType = arr.getJSONObject(j).getInt("CreatedByType");
                    comment.userNick = arr.getJSONObject(j).getString("CreatedByName");
                    comment.text = new String(Base64.decode(arr.getJSONObject(j).getString("Content").getBytes(), Base64.DEFAULT));
                    // A ReplyType of 0 marks a plain comment, so the reply fields are only read
                    // for replies; genCommentSpanStr chooses the reply format when replyUserNick
                    // is not null.
                    if (arr.getJSONObject(j).getInt("ReplyType") != 0) {
                        comment.replyUserId = arr.getJSONObject(j).getInt("ReplyTo");
                        comment.replyUserType = arr.getJSONObject(j).getInt("ReplyType");
                        comment.replyUserNick = arr.getJSONObject(j).getString("ReplyToName");
                    }
                    item.comments.add(comment);
                }
                arr = obj.getJSONArray("PraiList");
                //赞
                for (int j = 0; j < arr.length(); j++) {
                    LineLikeItem likeItem = new LineLikeItem();
                    likeItem.userId = arr.getJSONObject(j).getInt("CreatedBy");
                    likeItem.userType = arr.getJSONObject(j).getInt("CreatedByType");
                    // hasLiked is set when the signed-in parent, type 1, is among the likers;
                    // onLikeClick then sends an unlike instead of a like.
                    if (likeItem.userId == CommonUtils.getParent(app).getID() && likeItem.userType == 1) {
                        item.hasLiked = true;
                    }
                    likeItem.userNick = arr.getJSONObject(j).getString("Name");
                    item.likes.add(likeItem);
                }
                addItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tableView.reloadData();
    }

    @Click({R.id.back, R.id.sub_back})
    void back() {
        finish();
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public int getRows(int sectionIndex) {
        return items.size();
    }

    @Override
    public TableViewCell getTableViewCell(int sectionIndex, int rowIndex) {
        BaseUserLineCell cell;

        // Every row uses the same cell class, and a new cell is created on each call with this
        // activity as its delegate.
        cell = new TextImageUserLineCell(R.layout.base_user_cell, this);

        cell.setDelegate(this);
        cell.setDelCommentListener(delCommentListener);
        return cell;
    }

    @Override
    public BaseUserLineItem getEntity(int sectionIndex, int rowIndex) {
        return items.get(rowIndex);
    }

    @Override
    public int getItemViewType(int sectionIndex, int rowIndex) {
        BaseUserLineItem item = getEntity(sectionIndex, rowIndex);
        return item.itemType == 1 ? 0 : 100000;
    }

    @Override
    public int getItemViewTypeCount() {
        return 1;
    }

    @Override
    public void onClickRow(int sectionIndex, int rowIndex) {

    }

    @Override
    public void onAlbumOptViewClick(BaseUserLineCell cell) {
        // Opening a different cell's option view first hides the one opened before, so at most one
        // stays open.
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
        // hasLiked decides between removing and adding the signed-in parent's like, always sent as
        // CreatedByType 1. The local like list changes only after a success reply.
        final BaseUserLineItem item = itemMap.get(itemId);
        LogUtils.e("FSID:" + String.valueOf(itemId) + ",CreatedBy:" + String.valueOf(CommonUtils.getParent(app).getID()));
        if (item.hasLiked) {
            OkHttpUtils
                    .post()
                    .tag(TAG)
                    .url(Constants.DEL_PRAISE_URL)
                    .addParams("FSID", String.valueOf(itemId))
                    .addParams("CreatedBy", String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("CreatedByType", "1")
                    .addParams("Token", CommonUtils.getParent(app).getToken())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            CommonUtils.showNoNet(app);
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                            // A reply is treated as success when its text contains 200; a reply
                            // containing 501 goes to onFailure, and any other reply shows a
                            // failure toast.
                            if (response.contains("200")) {
                                removeLikeItem(itemId);
                            } else if (response.contains("501")) {
                                onFailure();
                            } else {
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.cancel_zan));
                            }
                        }
                    });
        } else {
            OkHttpUtils
                    .post()
                    .tag(TAG)
                    .url(Constants.ADD_PRAISE_URL)
                    .addParams("FSID", String.valueOf(itemId))
                    .addParams("CreatedBy", String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("CreatedByType", "1")
                    .addParams("Token", CommonUtils.getParent(app).getToken())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            CommonUtils.showNoNet(app);
                        }

                        @Override
                        public void onResponse(String response) {
                            if (response.contains("200")) {
                                // The like is built from the local profile rather than from the
                                // reply, and addLikeItem puts it first in the list.
                                LineLikeItem likeItem = new LineLikeItem();
                                likeItem.userId = CommonUtils.getParent(app).getID();
                                likeItem.userType = 1;
                                likeItem.userNick = CommonUtils.getParent(app).getFullName();
                                addLikeItem(likeItem, itemId);
                            } else if (response.contains("501")) {
                                onFailure();
                            } else {
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.zan_fail));
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onCellLongClick(BaseUserLineItem item) {
        return false;
    }

    @Override
    public void onCommentClick(long itemId) {
        // A top-level comment uses comment id 0, meaning no parent comment. A draft saved in
        // Constants.inputContent under this post id is restored, and otherwise the field is
        // emptied.
        currentItemId = itemId;
        inputView.show();
        inputView.setCommentId(0);
        String content = Constants.inputContent.get(itemId);
        if (TextUtils.isEmpty(content)) {
            inputView.setContent("");
        } else {
            inputView.setContent(content);
        }
    }

    @Override
    public void onDelClick(final BaseUserLineItem item) {
        // Asks for confirmation first; only the confirm choice calls reqestDelShare.
        alertView = new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.del_shuoshuo), getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null, UserFeedActivity.this, AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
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

    @Override
    public void onCellClick() {
        if (currentOptCell != null) {
            currentOptCell.hideAlbumOptView();
        }
    }

    @Override
    public void onRefresh() {
        // Only paging and the date cursor are reset here; the old rows stay on screen until
        // addItems clears them when page 1 arrives.
        currentYear = 0;
        nextPageIndex = 1;
        requestDate();
    }

    @Override
    public void onLoadMore() {
        requestDate();
    }

    /**
     * 第一步：生成喜欢的字符串
     */
    private void genLikeSpanStr(BaseUserLineItem item) {
        // Joins the likers' nicks with ", " and puts a TouchSpan over each nick. Example: Ann and
        // Bo give "Ann, Bo" with spans [0,3) and [5,7), because each step adds the nick length
        // plus the 2 characters of the separator.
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
            spannableString.setSpan(new TouchSpan(this, like.userId, like.userType), position, position + like.userNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            position += like.userNick.length() + 2;
        }
        item.likeSpanStr = spannableString;
    }

    /**
     * 第二步：生成评论字符串
     */
    private void genCommentSpanStr(BaseUserLineItem item) {
        // Clearing first lets this be called again after a comment is added or removed without
        // leaving duplicate lines.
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
            // The line reads "nick: text" for a plain comment, or the nick, the reply string
            // resource, the reply nick, then ": text" for a reply.
            builder.append(": ");
            builder.append(comment.text);
            SpannableString spannableString = new SpannableString(builder.toString());
            if (comment.replyUserNick == null) {
                spannableString.setSpan(new TouchSpan(this, comment.userId, comment.userType), 0, comment.userNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                int position = 0;
                spannableString.setSpan(new TouchSpan(this, comment.userId, comment.userType), position, position + comment.userNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The reply nick's span starts 2 characters after the author's nick, so it lines
                // up only when the reply string resource is 2 characters long. Example: "Ann"
                // spans [0,3), and a reply nick "Bo" spans [5,7).
                position += comment.userNick.length() + 2;
                spannableString.setSpan(new TouchSpan(this, comment.replyUserId, comment.replyUserType), position, position + comment.replyUserNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            item.commentSpanStrs.add(spannableString);
        }
    }

    /************************************** 点赞、评论更新 ***********************************************/
    /**
     * 添加like项
     */
    protected void addLikeItem(LineLikeItem likeItem, long itemId) {
        // An unknown post id is ignored. The new like goes first, and the like string is rebuilt
        // before the reload.
        BaseUserLineItem item = itemMap.get(itemId);
        if (item != null) {
            item.likes.add(0, likeItem);
            genLikeSpanStr(item);
            item.hasLiked = true;
            tableView.reloadData();
        }
    }

    /**
     * 删除like项
     */
    protected void removeLikeItem(long itemId) {
        // Removes the first like by the signed-in parent, type 1. The break is needed because
        // going on with the for-each after removing from the list would throw
        // ConcurrentModificationException.
        BaseUserLineItem item = itemMap.get(itemId);
        for (LineLikeItem like : item.likes) {
            if (like.userId == CommonUtils.getParent(app).getID() && like.userType == 1) {
                item.likes.remove(like);
                break;
            }
        }
        genLikeSpanStr(item);
        item.hasLiked = false;
        tableView.reloadData();
    }

    /**
     * 添加comment项
     */
    protected void addCommentItem(final LineCommentItem commentItem, long itemId, long replyCommentId) {
        // A reply copies the nick, id and type of the comment it answers from commentItemMap. If
        // that comment or the post is not found, the comment is dropped and no request is sent.
        final BaseUserLineItem item = itemMap.get(itemId);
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

    /**
     * Sends currentItemId as FSID and the text Base64-encoded to match the decoding in addItems.
     * On success, the reply's Msg field becomes the comment id, and genCommentSpanStr then
     * registers the comment so it can be replied to or deleted.
     */
    public void reqestComment(long repalyCommentId, final BaseUserLineItem item, final LineCommentItem commentItem) {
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
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        try {
                            if (response.contains("200")) {
                                JSONObject obj = new JSONObject(response);
                                commentItem.commentId = obj.getInt("Msg");
                                item.comments.add(commentItem);
                                genCommentSpanStr(item);
                                tableView.reloadData();
                            } else if (response.contains("501")) {
                                onFailure();
                            } else {
                                CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.comm_fail));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /************************************** 评论输入view *****************************************/

    private void initCommentInputView() {
        // The input starts hidden and is added as a full-size child of the table's root view,
        // which must be a RelativeLayout for the cast to work.
        inputView = new CommentInputView(app);
        inputView.setVisibility(View.GONE);
        inputView.setDelegate(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((RelativeLayout) tableView.getView()).addView(inputView, params);

        inputView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hides the input when its bottom edge moves down compared with an earlier layout,
                // for example from 1200 to 1800. The first layout, where oldBottom is 0, is
                // skipped.
                if (oldBottom != 0 && bottom > oldBottom) {
                    inputView.hide();
                }
            }
        });
    }

    @Subscriber(tag = "comment")
    public void onCommentClick(long[] event) {
        inputView.show();
        inputView.setCommentId(event[0]);
        LineCommentItem commentItem = commentItemMap.get(event[0]);
        if (commentItem != null) {
            inputView.setPlaceHolder(getResources().getString(R.string.reply2) + commentItem.userNick);
        }
        this.currentItemId = event[1];
    }

    @Subscriber(tag = "user")
    public void onUserClick(int[] event) {
        if (alertView == null || !alertView.isShowing()) {
            currentYear = 0;
            nextPageIndex = 1;
            this.userId = event[0];
            this.fType = event[1];
            isSelf = userId == CommonUtils.getParent(app).getID() && fType == 1;
            initDate();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialog and only then leaves the screen.
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the drafts in Constants.inputContent, stops EventBus delivery and releases the
        // table before the activity is destroyed.
        Constants.inputContent.clear();
        EventBus.getDefault().unregister(this);
        tableView.release();
        super.onDestroy();
    }

    /**
     * Sends the post id and its creator. On success only the items list changes, and the reload
     * drops the row.
     */
    public void reqestDelShare(final BaseUserLineItem item) {
        OkHttpUtils
                .post()
                .tag(TAG)
                .url(Constants.DEL_FRIEND_SHARE_URL)
                .addParams("ID", String.valueOf(item.itemId))
                .addParams("CreatedBy", String.valueOf(item.createdBy))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        if (response.contains("200")) {
                            items.remove(item);
                            tableView.reloadData();
                        } else if (response.contains("501")) {
                            onFailure();
                        } else {
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.del_fail));
                        }
                    }
                });
    }

    /**
     * On success the comment is removed from its post's list and the comment strings are rebuilt;
     * commentItemMap keeps its entry.
     */
    public void requestDelComment(final LineCommentItem commentItem, final long itemId) {
        OkHttpUtils
                .post()
                .tag(TAG)
                .url(Constants.DEL_COMMENT_URL)
                .addParams("ID", String.valueOf(commentItem.commentId))
                .addParams("CreatedBy", String.valueOf(commentItem.userId))
                .addParams("Token", String.valueOf(CommonUtils.getParent(app).getToken()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e(response);
                        if (response.contains("200")) {
                            BaseUserLineItem item = itemMap.get(itemId);
                            item.comments.remove(commentItem);
                            genCommentSpanStr(item);
                            tableView.reloadData();
                        } else if (response.contains("501")) {
                            onFailure();
                        } else {
                            CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.del_fail));
                        }
                    }
                });
    }
}
