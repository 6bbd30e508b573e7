// Stands for GalleryFinal's entry point: opens the picture picker and hands the chosen paths to the callback.
package cn.finalteam.galleryfinal;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

public class GalleryFinal {

    static CoreConfig coreConfig;
    static int requestCode;
    static OnHanlderResultCallback callback;

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    public static CoreConfig getCoreConfig() {
        return coreConfig;
    }

    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, true);
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, false);
    }

    private static void open(int code, FunctionConfig config, OnHanlderResultCallback resultCallback, boolean single) {
        // A null config falls back to the global one with no check that either exists;
        // GalleryFinal instead reports a missing configuration through onHanlderFailure and opens
        // nothing.
        if (config == null) {
            config = coreConfig.getFunctionConfig();
        }
        requestCode = code;
        callback = resultCallback;
        Context context = coreConfig.getContext();
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PhotoPickActivity.EXTRA_SINGLE, single);
        intent.putExtra(PhotoPickActivity.EXTRA_MAX, single ? 1 : config.getMaxSize());
        intent.putExtra(PhotoPickActivity.EXTRA_CAMERA, config.isCamera());
        context.startActivity(intent);
    }

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }
}
