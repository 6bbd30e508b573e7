/*
 * Shows one date's student photos in a grid, opens a full-screen browser on tap, and on long press
 * switches into a delete mode. The public isEdit flag and the set map are shared state: this class
 * only reads set, treating each key mapped to true as a selected photo id. The delete button turns
 * the selected ids into the comma-joined delKeys string, and delPhoto sends it with the child's id
 * and the parent's token, passing the reply to CommonUtils.judgeCode. On success the ids go back
 * to the caller as the "delIds" result before finishing.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.welmevex.adapter.NoScrollPhotoGridAdapter2;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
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
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;
import com.welmevex.utils.Constants;

//查看学生照片，长按进入删除模式
@EActivity(R.layout.activity_more_image)
public class MoreImageActivity extends BaseActivity {
    @App
    ParentsApp app;
    @ViewById(R.id.gridview)
    GridView gridView;
    @Extra
    ArrayList<CharSequence> urls;
    @Extra
    ArrayList<Integer> ids;
    @Extra
    String date;
    /**
     * Index into the parent's children list; it picks the StuId sent by delPhoto.
     */
    @Extra
    int pos;
    NoScrollPhotoGridAdapter2 adapter2;
    @ViewById(R.id.tv_title)
    TextView title;
    @ViewById(R.id.btn_cancel)
    Button btnCancel;
    @ViewById(R.id.btn_del)
    Button btnCommit;
    /**
     * Photo id to selection flag; only entries whose value is true are sent for deletion.
     */
    public Map<Integer, Boolean> set = new HashMap<>();
    public boolean isEdit = false;
    /**
     * Time of the last accepted tap, 0 until the first tap; used to drop rapid repeat taps.
     */
    private long clickTime;
    AlertFragment af = AlertFragment_.builder().build();
    /**
     * Comma-joined ids built in delete() and reused by delPhoto and by the result intent.
     */
    String delKeys;

    @AfterViews
    void init() {
        title.setText(date);
        adapter2 = new NoScrollPhotoGridAdapter2(this, urls, ids);
        gridView.setAdapter(adapter2);
        initGrid();
    }

    void initGrid() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps within 800 ms of the last accepted tap are ignored and do not move
                // clickTime: accepted at 1000, a tap at 1500 is dropped and one at 1900 is
                // accepted.
                if (clickTime == 0) {
                    clickTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - clickTime <= 800) {
                        return;
                    } else {
                        clickTime = System.currentTimeMillis();
                    }
                }
                Bundle b = new Bundle();
                b.putCharSequenceArrayList("imgs", urls);
                // The browser gets the full url list plus the tapped position, so it opens on the
                // same photo.
                ImageBrowserActivity_.intent(MoreImageActivity.this).extra("pos", position).extra("data", b).extra("date", date).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting isEdit then notifying the adapter makes it redraw the cells for edit
                // mode; the long press returns true so no ordinary click follows.
                isEdit = true;
                adapter2.notifyDataSetChanged();
                btnCancel.setVisibility(View.VISIBLE);
                btnCommit.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    @Click({R.id.btn_back, R.id.btn_cancel_all})
    void back() {
        Glide.with(this).onDestroy();
        finish();
    }

    @Click(R.id.btn_cancel)
    void cancel() {
        btnCancel.setVisibility(View.GONE);
        btnCommit.setVisibility(View.GONE);
        isEdit = false;
        // Resetting the adapter rebuilds every cell with isEdit now false.
        gridView.setAdapter(adapter2);
    }

    @Click(R.id.btn_del)
    void delete() {
        // Nothing selected means there are no ids to send, so only a toast is shown.
        if (!set.containsValue(true)) {
            CommonUtils.showToast(app, getResources().getString(R.string.no_sel_photo));
        } else {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.del_photo), getResources().getString(R.string.cancel), new String[]{getResources().getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == 0) {
                        af.show(getSupportFragmentManager(), "");
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<Integer, Boolean> entry : set.entrySet()) {
                            if (entry.getValue()) {
                                sb.append(entry.getKey()).append(",");
                            }
                        }
                        // The containsValue check guarantees at least one "id," was appended, so
                        // removing the last character is safe: {12:true, 15:false, 30:true} gives
                        // "12,30," and then "12,30", in HashMap iteration order.
                        delKeys = sb.delete(sb.length() - 1, sb.length()).toString();
                        LogUtils.e(delKeys + "??");
                        delPhoto();
                    }
                }
            }).show();
        }
    }

    void delPhoto() {
        Parent p = CommonUtils.getParent(app);
        List<Student> sList = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        // A GET carrying StuId, IDs and Token; the progress dialog shown before the call is
        // dismissed in both callbacks.
        OkHttpUtils.get().url(Constants.DEL_PHOTO_URL).addParams("StuId", sList.get(pos).getID() + "").addParams("IDs", delKeys).addParams("Token", p.getToken()).build().execute(new StringCallback() {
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
                CommonUtils.judgeCode(app, MoreImageActivity.this, response);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Glide.with(this).onDestroy();
        super.onBackPressed();
    }

    @Override
    public void onSuccess() {
        // Repeats the delete request with the same delKeys.
        delPhoto();
    }

    @Override
    public void onReqSuccess() {
        super.onReqSuccess();
        btnCancel.setVisibility(View.GONE);
        btnCommit.setVisibility(View.GONE);
        isEdit = false;
        adapter2.notifyDataSetChanged();
        CommonUtils.showToast(app, getResources().getString(R.string.op_suc));
        Intent data = new Intent();
        // The caller receives the deleted ids in the same comma-joined form that was sent.
        data.putExtra("delIds", delKeys);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onReqFailure() {
        super.onReqFailure();
        CommonUtils.showToast(app, getResources().getString(R.string.op_fail));
    }
}
