/*
 * Shows one child's photo album as a paged list, fetching pages of ten from the server and
 * appending them to the list held by the shared photo object, which the adapter displays.
 * Pull-to-refresh restarts at page 1. Load-more fetches the next page until currentPage passes the
 * server's page count. An edit mode, switched on and off by PhotoEvent messages from the event
 * bus, blocks refreshing and lets the user delete the photos whose ids are marked true in set.
 * Changing child, through the popup or an upload result, resets currentPage to 1, clears the list
 * and downloads again for curPos. The BaseActivity callbacks onSuccess, onReqSuccess and
 * onReqFailure reload or reset the list.
 */
package com.welmevex.parents;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.adapter.PhotoAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.event.PhotoEvent;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Photo;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

/**
 * 宝宝相册
 */
@EActivity(R.layout.activity_photo)
public class PhotoActivity extends BaseActivity {

    /**
     * Supplies the stored child position and serves as the context for the database, toasts and
     * strings.
     */
    @App
    ParentsApp app;
    @ViewById(R.id.ptr_layout)
    PullToRefreshLayout ptr;
    @ViewById(R.id.lv)
    PullableListView listView;
    @ViewById(R.id.img_empty)
    ImageView imgEmpty;
    @ViewById(R.id.btn_cancel)
    Button btnCancel;
    @ViewById(R.id.btn_commit)
    Button btnCommit;
    @ViewById(R.id.btn_add)
    ImageView imgAdd;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.img_more)
    ImageView imgMore;

    /**
     * Accumulates every page downloaded so far and stores the latest page count, which onLoadMore
     * uses to decide when to stop.
     */
    Photo photo;
    PhotoAdapter adapter;

    /**
     * Index into the parent's children list of the child whose photos are loaded; StuId is taken
     * from this index on every request.
     */
    int curPos;
    /**
     * Index ticked in the child popup; it differs from curPos only while the popup is open, and it
     * is reset to curPos on cancel.
     */
    public int selpos;

    /**
     * Page size sent to the server as PageSize.
     */
    final int COUNT = 10;
    /**
     * Maps photo id to a selection flag; clickDel deletes only the keys whose value is true, and
     * nothing in this class writes to it.
     */
    public Map<Integer, Boolean> set = new HashMap<>();
    public boolean isEdit = false;
    /**
     * Dialog shown while a delete request runs; every delete callback and
     * onReqSuccess/onReqFailure dismisses it.
     */
    AlertFragment af = AlertFragment_.builder().build();
    /**
     * Next page to request; it is incremented only after a non-empty page has been handled.
     */
    private int currentPage = 1;//当前页码
    /**
     * Comma-joined ids of the selected photos, built by clickDel and sent by delPhoto.
     */
    String delKeys;

    @AfterViews
    void init() {
        // An empty Photo must exist before any refresh, because the listeners and callbacks call
        // photo.getList() directly.
        photo = new Photo();
        initView();
        // initView finishes the activity when there are no children, so setup stops here before
        // registering or loading.
        if (isFinishing()) {
            return;
        }
        EventBus.getDefault().register(this);
        initListView();
        // curPos must be set before autoRefresh, because the refresh triggers download, which
        // indexes the children list by curPos.
        curPos = selpos=app.getStuPos();//默认取首选项中记录的孩子位置
        ptr.autoRefresh();
    }

    /**
     * Reads the children from the local database; an exception, a null list or an empty list ends
     * the activity, and only the empty case shows a toast.
     */
    private void initView() {
        List<Student> children = null;
        try {
            children = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        } catch (Exception e) {
            finish();
            return;
        }
        if (children == null || children.size() == 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.canot_upload_photo));
            finish();
            return;
        }
        // The child-switch arrow is hidden with a single child, matching popSelStu, which does
        // nothing for one child.
        if (children.size() == 1) {
            imgMore.setVisibility(View.GONE);
        } else {
            imgMore.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(children.get(app.getStuPos()).getTrueName());
    }

    /**
     * Creates the adapter on the first non-empty page and afterwards passes it the same list again
     * so it shows newly appended items.
     */
    private void initScreen() {
        if (adapter == null) {
            adapter = new PhotoAdapter(PhotoActivity.this, photo.getList());
            listView.setAdapter(adapter);
        } else {
            adapter.setList(photo.getList());
        }
    }

    private void initListView() {
        ptr.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // In edit mode the spinner is stopped at once and the list is left untouched, so
                // the selected rows stay on screen.
                if (isEdit) {
                    ptr.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
                    CommonUtils.showToast(app, app.getString(R.string.edit_mode));
                    return;
                }
                photo.getList().clear();
                currentPage = 1;
                download();
            }

            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                if (isEdit) {
                    ptr.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
                    CommonUtils.showToast(app, app.getString(R.string.edit_mode));
                    return;
                }
                // An empty list restarts from page 1. Once currentPage exceeds the page count,
                // nothing more is fetched: with 3 pages, after pages 1 to 3 have loaded
                // currentPage is 4, and 4 > 3 calls complete.
                if (photo.getList().size() == 0) {
                    currentPage = 1;
                    download();
                } else if (currentPage > photo.getPageCount()) {
                    complete();
                } else {
                    download();
                }
            }
        });
    }

    /**
     * Ends the load-more spinner as succeeded and tells the user there is nothing more to load.
     */
    void complete() {
        ptr.loadmoreFinishNoDelay(PullToRefreshLayout.SUCCEED);
        CommonUtils.showToast(app, getResources().getString(R.string.no_content));
    }

    //从服务器下载数据
    void download() {
        // Requests page currentPage of size COUNT for the child at curPos, tagged with TAG; the
        // callbacks update the shared list and the empty view.
        Parent parents = CommonUtils.getParent(app);
        OkHttpUtils.get().url(Constants.GET_PHOTO_URL)
                .addParams("StuId", String.valueOf(parents.getChildren(DbUtils.getDb(app)).get(curPos).getID()))
                .addParams("Token", parents.getToken())
                .addParams("PageSize", String.valueOf(COUNT))
                .addParams("PageIndex", String.valueOf(currentPage))
                .tag(TAG)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        LogUtils.e("加载照片：" + e.getMessage());
                        // A network error ends load-more as failed and shows the empty image,
                        // whatever is already in the list.
                        ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
                        CommonUtils.showNoNet(app);
                        imgEmpty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.e("加载照片：" + response);
                        // A body containing "ReCode" is a status reply rather than a photo page,
                        // so it goes to judgeCode and is not parsed.
                        if (response.contains("ReCode")) {
                            CommonUtils.judgeCode(app, PhotoActivity.this, response);
                            return;
                        }
                        Photo p = new Gson().fromJson(response, Photo.class);
                        List<Photo.ListEntity> allPhotos = p.getList();
                        photo.setPageCount(p.getPageCount());
                        int len = allPhotos.size();
                        // Only an empty first page shows the empty view. An empty later page takes
                        // the else branch, appends nothing and still advances currentPage: with
                        // page 2 empty, currentPage goes from 2 to 3.
                        if (len == 0 && currentPage == 1) {//数据为空
                            imgEmpty.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            ptr.refreshFinish(PullToRefreshLayout.SUCCEED);
                        } else {
                            imgEmpty.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            photo.getList().addAll(allPhotos);
                            ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            initScreen();
                            currentPage++;
                        }
                    }
                });

    }


    /**
     * Downloads unless in edit mode; since the list is not cleared here, the result is appended at
     * the current page.
     */
    @Override
    public void onSuccess() {
        if (!isEdit) {
            download();
        }
    }

    /**
     * Ends load-more and closes the progress dialog. On page 1 it installs a fresh adapter over an
     * empty list and shows the empty image; later pages keep what is already shown.
     */
    @Override
    public void onReqFailure() {
        ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
        if (af != null && af.isVisible()) {
            af.dismissAllowingStateLoss();
        }
        if (currentPage == 1) {
            adapter = new PhotoAdapter(PhotoActivity.this, new ArrayList<Photo.ListEntity>());
            listView.setAdapter(adapter);
            imgEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves edit mode and downloads again. When edit mode was on, for example after a delete, the
     * list is cleared and reloaded from page 1; otherwise the next page is appended. The add
     * button then replaces the edit buttons.
     */
    @Override
    public void onReqSuccess() {
        if (af != null && af.isVisible()) {
            af.dismissAllowingStateLoss();

        }
        if (isEdit) {
            currentPage = 1;
            photo.getList().clear();
        }
        isEdit = false;
        imgEmpty.setVisibility(View.GONE);
        download();
        btnCancel.setVisibility(View.GONE);
        btnCommit.setVisibility(View.GONE);
        imgAdd.setVisibility(View.VISIBLE);

    }

    /**
     * In edit mode the user must confirm before leaving; index 0 is the single exit entry, and any
     * other choice stays on the screen.
     */
    @Click({R.id.img_back, R.id.tv_back})
    void back() {
        if (isEdit) {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.edit_photo),
                    getResources().getString(R.string.cancel),
                    new String[]{getResources().getString(R.string.exit)},
                    null,
                    this,
                    AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                finish();
                            }
                        }
                    }).show();
        } else {
            finish();
        }
    }

    @Click(R.id.btn_add)
    void add() {
        // Request code 12 is matched by onUploadResult below.
        UploadPhotoActivity_.intent(this).startForResult(12);
    }

    //上传照片成功后的回调
    @OnActivityResult(12)
    void onUploadResult(int resultCode, final Intent intent) {
        // The "pos" extra is the child the photo was uploaded for, with -1 meaning absent. On
        // success the list is cleared and the adapter notified before downloading, so old rows
        // disappear while the reload runs.
        if (intent != null) {
            int stuPos = intent.getIntExtra("pos", -1);
            if (stuPos != -1 && resultCode == RESULT_OK) {
                currentPage = 1;
                photo.getList().clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (stuPos == curPos) {
                    download();
                } else {
                    // Uploading for another child switches the album to that child, moving curPos
                    // and selpos together and updating the title.
                    curPos = stuPos;
                    selpos=stuPos;
                    download();
                    tvTitle.setText(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(stuPos).getTrueName());
                }
            }
        }
    }

    /**
     * An OK result reloads the album from page 1.
     */
    @OnActivityResult(108)
    void onSucDel(int result) {
        if (result == RESULT_OK) {
            currentPage = 1;
            photo.getList().clear();
            download();
        }
    }

    /**
     * Applies the edit flag carried by the event and swaps the add button for the cancel/commit
     * pair; set is not changed here.
     */
    @Subscriber
    private void editPhoto(PhotoEvent event) {

        isEdit = event.isEdit;
        if (isEdit) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCommit.setVisibility(View.VISIBLE);
            imgAdd.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.GONE);
            btnCommit.setVisibility(View.GONE);
            imgAdd.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Routes the system back key through back() so the edit-mode confirmation also applies.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Leaves edit mode and redraws the rows; set is not cleared, so earlier flags remain in the
     * map.
     */
    @Click(R.id.btn_cancel)
    void clickCancel() {
        isEdit = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        btnCancel.setVisibility(View.GONE);
        btnCommit.setVisibility(View.GONE);
        imgAdd.setVisibility(View.VISIBLE);
    }

    @Click(R.id.btn_commit)
    void clickDel() {
        // Refuses to delete unless at least one photo is flagged true.
        if (!set.containsValue(true)) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_sel_photo));
        } else {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.del_photo),
                    getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null,
                    this,
                    AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                af.show(getSupportFragmentManager(), "");
                                // At least one key was appended, so the last character is a
                                // trailing comma that can be removed: {5:true, 8:false, 9:true}
                                // gives "5,9", in HashMap iteration order.
                                StringBuilder sb=new StringBuilder();
                                for (Map.Entry<Integer,Boolean> entry:set.entrySet()){
                                    if (entry.getValue()){
                                        sb.append(entry.getKey()+",");
                                    }
                                }
                                //删除照片id的字符串
                                delKeys=sb.delete(sb.length() - 1, sb.length()).toString();
                                LogUtils.e(delKeys+"??");
                                delPhoto();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Sends the joined ids with the current child's StuId and token; both callbacks close the
     * progress dialog, and the reply goes to judgeCode.
     */
    void delPhoto() {
        Parent parent = CommonUtils.getParent(app);
        List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        OkHttpUtils.get().url(Constants.DEL_PHOTO_URL)
                .addParams("StuId", students.get(curPos).getID() + "")
                .addParams("IDs", delKeys)
                .addParams("Token", parent.getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        LogUtil.e(e.getMessage());
                        af.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtil.e("res:" + response);
                        af.dismissAllowingStateLoss();
                        CommonUtils.judgeCode(app, PhotoActivity.this, response);
                    }
                });
    }

    /**
     * Builds a popup list of the children, ticking selpos and moving the tick on each row click.
     * Only the confirm button applies the change; with fewer than two children it returns at once.
     */
    void popSelStu() {
        final List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        if (students == null || students.size() <= 1) {
            return;
        }
        List<Boolean> res = new ArrayList<Boolean>(students.size());
        for (int i = 0; i < students.size(); i++) {
            if (i == app.getStuPos()) {
                res.add(i, true);
            } else {
                res.add(i, false);
            }
        }
        final LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pop_lv, null);
        ListView lv = (ListView) layout.findViewById(R.id.lv);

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
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.pop_lv_item, parent, false);
                }
                TextView name = (TextView) convertView.findViewById(R.id.tv);
                name.setText(students.get(position).getTrueName());
                ImageView cb = (ImageView) convertView.findViewById(R.id.cb);
                // The tick follows selpos, so a row click redraws the list with the new child
                // marked.
                if (position == selpos) {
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
                selpos = position;
                adapter.notifyDataSetChanged();
            }
        });
        AlertView alertView = new AlertView(getResources().getString(R.string.sel_baby), null, null, new String[]{getResources().getString(R.string.cancel)}, new String[]{getResources().getString(R.string.confirm)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Index 1 is the confirm entry after the single cancel entry at 0. Confirming a
                // different child leaves edit mode, restarts at page 1 with a cleared list,
                // downloads and updates the title.
                if (position == 1) {
                    if (curPos != selpos) {
                        curPos = selpos;
                        currentPage=1;
                        clickCancel();
                        photo.getList().clear();
                        download();
                        tvTitle.setText(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(selpos).getTrueName());
                    }
                } else {
                    // Cancel puts the tick back on the child that is actually shown, so the next
                    // popup opens on it.
                    selpos = curPos;
                }
            }
        }).setCancelable(false);
        alertView.addExtView(layout);
        alertView.show();

    }


    /**
     * In edit mode the user first confirms switching; the popup is then opened through a Handler
     * 500 ms after that click rather than immediately.
     */
    @Click({R.id.rl_rp, R.id.img_more})
    void selStu() {
        if (isEdit) {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.edit_photo_switch),
                    getResources().getString(R.string.cancel),
                    new String[]{getResources().getString(R.string.confirm)},
                    null,
                    this,
                    AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        popSelStu();
                                    }
                                }, 500);
                            }
                        }
                    }).show();
        } else {
            popSelStu();
        }

    }

    /**
     * Unregisters the event bus subscription that init registered.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
