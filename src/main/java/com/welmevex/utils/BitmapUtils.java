package com.welmevex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reading pictures no bigger than needed, scaling them, and writing smaller copies for upload.
 */
public class BitmapUtils {

    /**
     * Longest sides of an uploaded copy and its JPEG quality.
     */
    private static final int UPLOAD_WIDTH = 720;
    private static final int UPLOAD_HEIGHT = 1280;
    private static final int UPLOAD_QUALITY = 80;

    /**
     * Writes a smaller JPEG copy of the picture at srcPath to destPath, making its folder first.
     * Nothing is written when the picture can't be read.
     */
    public static void genNewPic(String srcPath, String destPath) {
        Bitmap bitmap = decodeSampledBitmap(srcPath, UPLOAD_WIDTH, UPLOAD_HEIGHT);
        if (bitmap == null) {
            return;
        }
        File dest = new File(destPath);
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);
        } catch (IOException e) {
            LogUtils.e("genNewPic fail:" + e.getMessage());
            dest.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.e(e.getMessage());
                }
            }
            bitmap.recycle();
        }
    }

    /**
     * Reads the picture at path, sampled down by a power of two while it stays at least
     * reqWidth x reqHeight. Null when it can't be read.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
