/*
 * Lets the user pan and pinch-zoom a picture, given by the Intent's data URI, behind a square
 * ClipView overlay, then uploads the framed square as an avatar. initView reads the extras and
 * waits for layout before initSrcPic builds the starting matrix. onTouch then edits that matrix
 * through the shared gesture fields (matrix, savedMatrix, mode, start, mid, oldDist). The done
 * button asks for confirmation, then beginUpload snapshots the view, crops and scales it, and
 * writes a JPEG to file. uploadPhoto posts that file to the parent or the student endpoint, chosen
 * by stuid, and the callbacks report the result, clear the temp directory and close the screen.
 */
package com.welmevex.parents;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.BitmapUtils;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.views.ClipView;
import com.welmevex.vo.Parent;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 裁剪照片
 */
@EActivity(R.layout.activity_cut)
public class CutActivity extends BaseActivity implements View.OnTouchListener {
    @App
    ParentsApp app;

    @ViewById(R.id.src_pic)
    ImageView srcImg;
    //方形裁剪视图
    @ViewById(R.id.cut)
    ClipView cutView;

    /**
     * Edge in pixels of the uploaded square; the extra defaults to 200.
     */
    private int side_length; // 裁剪后的边长

    //不是孩子ID，此处为0
    int stuid;

    /**
     * Gesture modes held in mode: NONE between gestures, DRAG with one finger, ZOOM once a second
     * finger lands far enough away.
     */
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;

    AlertFragment alertFragment = AlertFragment_.builder().build();
    boolean isSuc = false; //判断是否上传成功
    File file; //头像文件缓存
    File tempDir = new File(Constants.temPath);

    //原图
    private Bitmap bitmap;

    //初始化变量
    private Matrix matrix = new Matrix();
    /**
     * Matrix at the start of the current gesture; each move rebuilds matrix from it, so offsets
     * apply to the total finger travel and do not accumulate drift.
     */
    private Matrix savedMatrix = new Matrix();
    private int mode = 0;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger distance when zoom began; the divisor for the zoom factor.
     */
    private float oldDist = 1f;


    @AfterViews
    void init() {
        initView();
    }

    void initView() {
        // The extras must be read before the file name is chosen, since it depends on stuid.
        side_length = getIntent().getIntExtra("side_length", 200);
        stuid = getIntent().getIntExtra("stuid", 0);
        srcImg.setOnTouchListener(this);
        if (stuid == 0) {
            //非孩子头像缓存
            file = new File(Constants.temPath, "/crop.jpg");
        } else {
            //孩子头像缓存，拼接临时文件
            file = new File(Constants.temPath, "/" + stuid + "crop.jpg");
        }
        //cutView布局完成后执行
        ViewTreeObserver observer = cutView.getViewTreeObserver();
        // Widths are 0 before layout, so the initial fit waits for the first global layout pass
        // and removes the listener to run once; removeOnGlobalLayoutListener exists only from API
        // 16, hence the older name on API 15 and below.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    cutView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    cutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                initSrcPic();
            }
        });
    }

    /**
     * Decodes the picture and builds a scale-then-translate matrix that centres it in srcImg; if
     * the URI gives no file path nothing is shown, and a failed decode closes the screen.
     */
    private void initSrcPic() {
        Uri uri = getIntent().getData();
        String fileString = getRealFilePathFromUri(getApplicationContext(), uri);
        if (!TextUtils.isEmpty(fileString)) {
            //根据URI处理图片
            bitmap = BitmapUtils.decodeSampledBitmap(fileString, 640, 960);
            if (bitmap == null) {
                finish();
            } else {
                float scale; // 初始化比例
                // 如果图片宽度大于高度，以宽度为基准，且不小于裁剪区高度；否则取一半宽度
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    // Landscape example: a 640x480 bitmap in a 1080-wide view gives 1080/640 =
                    // 1.6875; with a 600-high clip rect, 600/480 = 1.25 is smaller, so 1.6875
                    // stays, but a 900-high rect would raise it to 1.875 so the picture covers the
                    // rect's height.
                    scale = (float) srcImg.getWidth() / (float) bitmap.getWidth();
                    Rect rect = cutView.getClipRect();
                    // 如果缩小后图片的高小于边距内高度，则取边距内的缩放比例
                    float temp = (float) rect.height() / (float) bitmap.getHeight();
                    if (scale < temp)
                        scale = temp;
                } else {
                    // Portrait pictures start at half the view width; e.g. a 480-wide bitmap in a
                    // 1080-wide view gets 540/480 = 1.125.
                    scale = (srcImg.getWidth() / 2.0f) / (float) bitmap.getWidth();
                }

                // 缩放图片
                matrix.postScale(scale, scale);

                // 将图片移动至布局中心,考虑缩放比例
                int midX = srcImg.getWidth() / 2;
                int midY = srcImg.getHeight() / 2;
                int imageMidX = (int) ((bitmap.getWidth() * scale) / 2.0f);
                int imageMidY = (int) ((bitmap.getHeight() * scale) / 2.0f);
                // Translation is applied after scaling, so it uses the scaled size; in the
                // portrait example the image is 540 wide and is moved 540 - 270 = 270 right.
                matrix.postTranslate(midX - imageMidX, midY - imageMidY);


                srcImg.setScaleType(ImageView.ScaleType.MATRIX); // 设置ImageView的填充方式
                srcImg.setImageMatrix(matrix); // 填充到ImageView
                srcImg.setImageBitmap(bitmap); // 显示图片
            }
        }
    }

    @Click(R.id.button_done)
    void click(View view) {
        new AlertView(getResources().getString(R.string.tip),
                getResources().getString(R.string.update_avatar),
                getResources().getString(R.string.cancel),
                new String[]{getResources().getString(R.string.confirm)},
                null,
                this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Only the confirm button, position 0, starts the upload; cancel just closes the
                // dialog.
                if (position == AlertView.CANCELPOSITION) {
                } else {
                    switch (position) {
                        case 0:
                            beginUpload();
                            break;
                    }
                }
            }
        }
        ).show();
    }

    /**
     * Shows the loading dialog, crops, writes the JPEG into Constants.temPath and then uploads; a
     * failed crop or write dismisses the dialog and stops before any request is sent.
     */
    private void beginUpload() {
        alertFragment.show(getSupportFragmentManager(), "");

        //高度和宽度还是未缩小前的
        Bitmap zoomedCropBitmap = getZoomedCropBitmap();
        if (zoomedCropBitmap == null) {
            LogUtils.e("zoomedCropBitmap == null");
            alertFragment.dismissAllowingStateLoss();
            return;
        }

        //判断缓存文件是否存在，不存在则创建临时文件夹
        if (!tempDir.exists()) tempDir.mkdirs();

        //创建临时文件
        Uri mSaveUri = Uri.fromFile(file);
        if (mSaveUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(mSaveUri);
                if (outputStream != null) {
                    // JPEG at quality 90 written through the content resolver to the file URI.
                    zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } catch (IOException ex) {
                LogUtils.e("Cannot open file: " + mSaveUri + "--" + ex.getMessage());
                CommonUtils.showToast(app, getResources().getString(R.string.err_save_pic));
                alertFragment.dismissAllowingStateLoss();
                return;
            } finally {
                if (outputStream != null) {
                    try {
                        // A failure while closing is ignored, because the data has already been
                        // compressed into the stream.
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            return;
        }

        uploadPhoto();
    }

    /**
     * Both branches post the file under field UploadedImage with the stored token and read the new
     * picture URL from the Msg field of the JSON response; a response containing "200" is treated
     * as success and anything else goes to judgeCode.
     */
    void uploadPhoto() {
        final Parent parent = CommonUtils.getParent(app);
        if (stuid == 0) {
            OkHttpUtils.post()
                    .addFile("UploadedImage", "crop.jpg", file)
                    .url(Constants.UPDATE_PIC_URL)
                    .addParams("ParentID", String.valueOf(parent.getID()))
                    .addParams("Token", parent.getToken())
                    .tag(this)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            alertFragment.dismissAllowingStateLoss();
                            LogUtils.e(e.getMessage() + "");
                            CommonUtils.showNoNet(app);
                            //删除临时文件
                            CommonUtils.delTemp(tempDir);
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                            if (response.contains("200")) {
                                isSuc = true;
                                //头像地址
                                try {
                                    String picurl = new JSONObject(response).getString("Msg");
                                    // The parent's new picture URL is saved through setParent
                                    // before onReqSuccess closes the screen; a JSON failure goes
                                    // to onReqFailure instead.
                                    parent.setImgSrc(picurl);

                                    //存入数据
                                    CommonUtils.setParent(parent, app);

                                    onReqSuccess();
                                } catch (JSONException e) {
                                    onReqFailure();
                                }
                            } else {
                                isSuc = false;
                                CommonUtils.judgeCode(app, CutActivity.this, response);
                            }
                        }
                    });
        } else {
            OkHttpUtils.post()
                    .addFile("UploadedImage", "crop.jpg", file)
                    .url(Constants.UPDATE_STU_PIC_URL)
                    .addParams("StuID", String.valueOf(stuid))
                    .addParams("Token", parent.getToken())
                    .tag(this)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            alertFragment.dismissAllowingStateLoss();
                            CommonUtils.showNoNet(app);
                            LogUtils.e(e.getMessage() + "");
                            //删除临时文件
                            CommonUtils.delTemp(tempDir);
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                            if (response.contains("200")) {
                                alertFragment.dismissAllowingStateLoss();
                                try {
                                    // The student branch returns the new URL to the caller as the
                                    // picurl extra; if Msg cannot be read it still returns
                                    // RESULT_OK, without the extra.
                                    String picurl = new JSONObject(response).getString("Msg");
                                    //回传Intent，用户更新头像列表
                                    Intent intent = new Intent();
                                    intent.putExtra("picurl", picurl);
                                    setResult(RESULT_OK, intent);
                                } catch (JSONException e) {
                                    setResult(RESULT_OK);
                                }
                                CommonUtils.showToast(app, getResources().getString(R.string.upload_suc));
                                //删除临时文件
                                CommonUtils.delTemp(tempDir);
                                finish();
                            } else {
                                CommonUtils.judgeCode(app, CutActivity.this, response);
                            }
                        }
                    });
        }
    }

    /**
     * Called after a parent upload succeeds: shows a toast, clears the temp directory, returns
     * RESULT_OK and finishes.
     */
    @Override
    public void onReqSuccess() {
        super.onReqSuccess();
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.upload_suc));
        //删除临时文件
        CommonUtils.delTemp(tempDir);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Leaves the screen open after a failure so the user can confirm again.
     */
    @Override
    public void onReqFailure() {
        super.onReqFailure();
        alertFragment.dismissAllowingStateLoss();
        CommonUtils.showToast(app, getResources().getString(R.string.upload_fail));
        //删除临时文件
        CommonUtils.delTemp(tempDir);
    }

    @Click(R.id.btn_back)
    void back() {
        new AlertView(getResources().getString(R.string.tip),
                getResources().getString(R.string.edit_no),
                getResources().getString(R.string.cancel),
                new String[]{getResources().getString(R.string.confirm)},
                null,
                this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == AlertView.CANCELPOSITION) {
                } else {
                    switch (position) {
                        case 0:
                            finish();
                            break;
                    }
                }
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same discard confirmation as the back button.
        back();
    }

    /**
     * Re-sends the file already written by beginUpload, without cropping again; the dialog is
     * dismissed before being shown again.
     */
    @Override
    public void onSuccess() {
        alertFragment.dismissAllowingStateLoss();
        alertFragment.show(getSupportFragmentManager(), "");
        uploadPhoto();
    }

    @Override
    protected void onDestroy() {
        //回收图片
        if (bitmap != null && !bitmap.isRecycled()) {
            // The decoded bitmap belongs to this activity, so it is recycled here.
            bitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // ACTION_MASK strips the pointer-index bits, so second-finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: //第一个触点按下
                savedMatrix.set(matrix); //保存当前图片矩阵
                start.set(event.getX(), event.getY()); //获取开始点位
                mode = DRAG;

                break;
            case MotionEvent.ACTION_UP: //事件为最后一个触点弹起时
            case MotionEvent.ACTION_POINTER_UP:

                // Lifting any finger ends the gesture; dragging resumes only with a new
                // ACTION_DOWN.
                mode = NONE;

                break;
            case MotionEvent.ACTION_POINTER_DOWN: //有两个触点

                oldDist = spacing(event);
                // Zoom starts only when the fingers are more than 10 px apart, which keeps oldDist
                // from being tiny and the scale factor from jumping.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) { //移动图片
                    matrix.set(savedMatrix); //来自保存图片位置
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) { //缩放图片
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 200 px apart at the start and 300 px now give 1.5x
                        // around the midpoint saved when the second finger landed.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }

                break;
        }

        view.setImageMatrix(matrix);
        // Returning true consumes the event, so the view keeps receiving the move and up events of
        // the gesture.
        return true;
    }

    /**
     * Reads pointers 0 and 1, so it is only called when a second finger is down.
     */
    private float spacing(MotionEvent event) {
        //获取两点的距离
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        //双指的中间点
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Turns a URI into a file path: no scheme or a file scheme gives the URI's path, a content URI
     * is looked up in the MediaStore DATA column, and a null URI or any other scheme gives null.
     */
    public String getRealFilePathFromUri(Context context, Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Snapshots srcImg as drawn, with the user's matrix applied, and cuts out
     * cutView.getClipRect(), so the result is what the user saw in the square before it is scaled
     * to side_length.
     */
    private Bitmap getZoomedCropBitmap() {
        // 开启绘图缓存
        srcImg.setDrawingCacheEnabled(true);
        srcImg.buildDrawingCache();
        // 获取裁剪区域的边界
        Rect rect = cutView.getClipRect();
        // 从原图片中截取正方形图片
        Bitmap cropBitmap = null;
        Bitmap zoomedCropBitmap = null;
        try {
            // createBitmap throws if the rect does not fit inside the snapshot; the catch turns
            // that into a null return, which beginUpload treats as a failed crop.
            cropBitmap = Bitmap.createBitmap(srcImg.getDrawingCache(), rect.left, rect.top, rect.width(), rect.height());
            zoomedCropBitmap = BitmapUtils.zoomBitmap(cropBitmap, side_length, side_length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 释放资源
        if (cropBitmap != null) {
            // The intermediate crop is recycled once the scaled copy is made, and the drawing
            // cache is released after each use.
            cropBitmap.recycle();
        }
        srcImg.destroyDrawingCache();
        return zoomedCropBitmap;
    }

}
