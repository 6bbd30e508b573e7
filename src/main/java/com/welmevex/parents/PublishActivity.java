/*
 * Lets the user write a short text post and attach up to nine pictures, then sends it as a form
 * post. The grid shows one cell per path in mItems plus a trailing add cell; tapping the add cell
 * opens the gallery, and chosen paths come back through the event-bus subscriber onPhotoSelected.
 * Publishing Base64-encodes the text on a background thread, builds parameters in upload on the UI
 * thread, and either posts at once or first runs compress in the background to attach new image
 * copies. publish2 sends the form, and upEnabled blocks repeat taps until a response, an error or
 * the back key resets it.
 */
package com.welmevex.parents;

import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.interfaces.PhotoCallback;
import com.welmevex.utils.BitmapUtils;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.NoScrollGridView;
import com.welmevex.vo.Parent;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 说说/发布
 */
@EActivity(R.layout.activity_publish)
public class PublishActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.et)
    EditText et;

    @ViewById(R.id.grid)
    NoScrollGridView gridView;

    GridAdapter adapter;

    String msg;

    /**
     * Caps the total number of pictures; the gallery is asked for MAX minus those already chosen,
     * so with 4 chosen it allows 5 more.
     */
    private final int MAX = 9;
    /**
     * Every compressed copy that gets attached is recorded here; the shown code only appends to
     * this list.
     */
    List<String> tempPath = new ArrayList<>();
    /**
     * A single progress dialog is shared by publish, upload and publish2, and upload and publish2
     * check isVisible before showing it.
     */
    AlertFragment alertFragment = AlertFragment_.builder().build();

    /**
     * Both request callbacks pass this directory to delTemp once the post finishes.
     */
    File tempDir = new File(Constants.temPath);

    /**
     * False while a post is in flight; reset by either request callback and by onBackPressed.
     */
    private boolean upEnabled = true;
    /**
     * Picked image paths in display order, shared by the adapter, the gallery limit, the branch in
     * upload and the loop in compress.
     */
    private List<String> mItems = new ArrayList<>();

    @AfterViews
    void init() {
        // Must be registered before a gallery result can reach onPhotoSelected; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the trailing add cell reacts here; picture cells are removed through their
                // own delete button.
                if (position == mItems.size()) {
                    if (mItems.size() < MAX) {
                        FunctionConfig config = new FunctionConfig.Builder()
                                .setMutiSelectMaxSize(MAX - mItems.size())
                                .setEnableCamera(true)
                                .build();
                        GalleryFinal.openGalleryMuti(9999, config, new PhotoCallback());
                    } else {
                        CommonUtils.showToast(app, getResources().getString(R.string.max_upload));
                    }
                }
            }
        });
    }

    /**
     * Appends every path received, with no duplicate check, so picking the same picture twice
     * shows it twice.
     */
    @Subscriber
    void onPhotoSelected(ArrayList<String> path) {
        mItems.addAll(path);
        adapter.notifyDataSetChanged();
    }

    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One slot more than the picture count for the add cell, so an empty list still shows
            // one cell.
            return mItems.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views can come from either kind of cell, so visibility is set again on
            // every bind below.
            if (convertView == null) {
                convertView = LayoutInflater.from(app).inflate(R.layout.item_published_grid, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.img_line);
            View del = convertView.findViewById(R.id.btn_delete);
            image.setVisibility(View.VISIBLE);

            // The listener captures the position at bind time; notifyDataSetChanged rebinds every
            // cell so later deletes use current indices.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItems.remove(position);
                    notifyDataSetChanged();
                }
            });

            if (position != mItems.size()) {
                Glide.with(PublishActivity.this)
                        .load(mItems.get(position))
                        .skipMemoryCache(true)
                        .into(image);
                del.setVisibility(View.VISIBLE);
            } else {
                del.setVisibility(View.GONE);
                // With nine pictures the add cell sits at index 9 and is hidden, so only the
                // pictures show.
                if (position == 9) {
                    image.setVisibility(View.GONE);
                }
                Glide.with(PublishActivity.this)
                        .load(R.drawable.icon_addpic_unfocused)
                        .into(image);
            }
            return convertView;
        }
    }

    @Click(R.id.btn_publish)
    void publish() {
        LogUtils.e("点击了:" + upEnabled);
        if (upEnabled) {
            String content = et.getText().toString();
            // Refuses only when the text is empty and no picture is chosen; whitespace-only text
            // still passes.
            if (TextUtils.isEmpty(content) && mItems.size() == 0) {
                CommonUtils.showToast(app, getResources().getString(R.string.input_state));
            } else {
                // Cleared before the background work starts so a second tap during the upload is
                // ignored.
                upEnabled = false;
                alertFragment.show(getSupportFragmentManager(), "");
                getContent(content);
            }
        }
    }

    @Background(id = "c")
    void getContent(String content) {
        // Reads the EditText again instead of the content argument; the bytes use the platform
        // default charset and DEFAULT mode inserts line breaks in long output.
        msg = Base64.encodeToString(et.getText().toString().getBytes(), Base64.DEFAULT);
        // upload is @UiThread, so this call returns to the main thread to build the request.
        upload();
    }

    /**
     * Runs on the background executor under the id "compress", which onDestroy cancels.
     */
    @Background(id = "compress")
    void compress(PostFormBuilder builder, Map<String, String> params) {
        int len = mItems.size();
        for (int i = 0; i < len; i++) {
            String path = mItems.get(i);
            // Keeps the last path segment, so "/sdcard/DCIM/a.jpg" becomes temPath + "/a.jpg"; two
            // sources with the same file name write the same copy.
            String newPath = Constants.temPath + path.substring(path.lastIndexOf("/"));
            BitmapUtils.genNewPic(path, newPath);
            File file = new File(newPath);
            // A copy that was not produced is skipped, but the field keeps index i, so names can
            // skip numbers, for example UploadedImage0 then UploadedImage2.
            if (file.exists()) {
                tempPath.add(newPath);
                builder.addFile("UploadedImage" + i, path.substring(path.lastIndexOf("/")), file);
            }
        }
        // publish2 is @UiThread, so sending returns to the main thread.
        publish2(builder, params);
    }

    @UiThread
    void upload() {
        // Skips a second show when publish has already displayed the dialog.
        if (!alertFragment.isVisible()) {
            alertFragment.show(getSupportFragmentManager(), "");
        }
        Parent p = CommonUtils.getParent(app);
        Map<String, String> params = new HashMap<>();
        params.put("Token", p.getToken());
        params.put("FriendIds", "");
        params.put("Content", msg);
        params.put("Type", "0");
        params.put("LType", CommonUtils.getLType());
        PostFormBuilder builder = OkHttpUtils.post();

        int len = mItems.size();
        // Text-only posts go to SHARE_URL_ with CreatedBy keys at once; posts with pictures go to
        // SHARE_URL with UserID keys after compress.
        if (len == 0) {
            params.put("CreatedBy", String.valueOf(p.getID()));
            params.put("CreatedByType", "1");
            builder.url(Constants.SHARE_URL_);
            publish2(builder, params);
        } else {
            params.put("UserID", String.valueOf(p.getID()));
            params.put("UserType", "1");
            builder.url(Constants.SHARE_URL);
            compress(builder, params);
        }
    }

    @UiThread
    void publish2(PostFormBuilder builder, Map<String, String> params) {
        if (!alertFragment.isVisible()) {
            alertFragment.show(getSupportFragmentManager(), "");
        }
        // The TAG lets onBackPressed cancel this request through cancelTag.
        builder.params(params).tag(TAG);
        // Each timeout is 120000 ms, two minutes, to allow for large image uploads.
        builder.build()
                .connTimeOut(120000)
                .readTimeOut(120000)
                .writeTimeOut(120000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Re-enables publishing and deletes the temp copies, as the success path
                        // also does.
                        upEnabled = true;
                        alertFragment.dismissAllowingStateLoss();
                        LogUtils.e("上传心情fail:" + e.getMessage());
                        CommonUtils.showNoNet(app);
                        CommonUtils.delTemp(tempDir);
                    }

                    @Override
                    public void onResponse(String response) {
                        // Unlike onError, this leaves the dialog up; the onReqSuccess and
                        // onReqFailure overrides below are the ones that dismiss it.
                        upEnabled = true;
                        LogUtils.e("上传心情suc:" + response);
                        CommonUtils.delTemp(tempDir);
                        CommonUtils.judgeCode(app, PublishActivity.this, response);
                    }
                });
    }

    @Override
    public void onReqFailure() {
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.retry));
    }

    @Override
    public void onReqSuccess() {
        // Clears the form, reports result code 101 to the caller and closes the screen.
        mItems.clear();
        adapter.notifyDataSetChanged();
        et.setText("");
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.state_suc));
        setResult(101);
        finish();
    }

    @Override
    public void onSuccess() {
        // Restarts from publish, so the upEnabled and empty-input checks apply again.
        publish();
    }

    @Click({R.id.left, R.id.title})
    void back() {
        // Asks for confirmation only when pictures are chosen; typed text alone closes straight
        // away, and index 0 is the confirm button.
        if (mItems.size() >= 1) {
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.stateing),
                    getResources().getString(R.string.cancel),
                    new String[]{getResources().getString(R.string.confirm)},
                    null, PublishActivity.this,
                    AlertView.Style.Alert, new OnItemClickListener() {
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

    @Override
    public void onBackPressed() {
        // Re-enables publishing and cancels any tagged request before leaving or showing the
        // confirm dialog.
        upEnabled = true;
        OkHttpUtils.getInstance().cancelTag(TAG);
        back();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Cancels the pending compress task by id, interrupting it if it is running; the encode
        // task "c" is not cancelled here.
        BackgroundExecutor.cancelAll("compress", true);
    }

}
