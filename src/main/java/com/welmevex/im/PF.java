/*
 * Loads the local file of an ImageMessage into a full-fit ImageView with Glide and reports the
 * outcome to a PhotoDownloadListener. onCreateView must have run before initPhoto, because
 * initPhoto loads into imageView.
 */
package com.welmevex.im;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

/**
 * The picture of an image message, shown whole, for PhotoActivity. The listener hears whether the
 * picture could be loaded.
 */
public class PF extends Fragment {

    ImageView imageView;

    /**
     * Callback for initPhoto; onDownloaded receives the same local Uri that was loaded.
     */
    public interface PhotoDownloadListener {
        void onDownloaded(Uri uri);

        void onDownloadError();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame takes the tag that a layout's <fragment> gives its view; Glide keeps its own
        // on the image.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        imageView = new ImageView(inflater.getContext());
        // FIT_CENTER scales the whole picture to fit inside the view while keeping its aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(imageView);
        return frame;
    }

    public void initPhoto(Message message, final PhotoDownloadListener listener) {
        // The message must carry an ImageMessage; its local Uri points to the picture's file on
        // the device.
        final Uri uri = ((ImageMessage) message.getContent()).getLocalUri();
        Glide.with(this).load(uri).listener(new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                listener.onDownloadError();
                // Returning false lets Glide still handle the failure on the target itself.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                listener.onDownloaded(uri);
                // Returning false lets Glide go on to set the picture on the ImageView.
                return false;
            }
        }).into(imageView);
    }
}
