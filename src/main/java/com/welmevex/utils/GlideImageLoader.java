/*
 * Loads the gallery picker's local photo files through Glide and keeps an application context from
 * the latest call so that the memory cache can be cleared later.
 */
package com.welmevex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.widget.GFImageView;

/**
 * Shows the gallery's local photos through Glide.
 */
public class GlideImageLoader implements ImageLoader {

    private Context context;

    @Override
    public void displayImage(Activity activity, String path, GFImageView imageView, Drawable defaultDrawable, int width, int height) {
        // The application context is kept instead of the activity, so it outlives the activity. It
        // is replaced on every call.
        context = activity.getApplicationContext();
        // Each file is loaded at the requested size with no disk cache. The default drawable shows
        // both while loading and when the file can't be read.
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        // Nothing is cleared before the first displayImage call, because no context is known until
        // then.
        if (context != null) {
            Glide.get(context).clearMemory();
        }
    }
}
