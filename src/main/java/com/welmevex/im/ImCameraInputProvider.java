/*
 * Camera plugin that asks for a permission check over the event bus before opening the
 * picture-taking screen.
 */
package com.welmevex.im;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.TakingPicturesActivity;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class ImCameraInputProvider extends CameraInputProvider {

    public ImCameraInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public void onPluginClick(View view) {
        // The provider registers itself on each click so that a later cam_per_grant event can
        // reach initCam.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post("check", "check_cam_per");
    }

    /**
     * Runs only when an Activity is posted on the bus under tag cam_per_grant after registration,
     * and opens TakingPicturesActivity with request code 24.
     */
    @Subscriber(tag = "cam_per_grant")
    void initCam(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, TakingPicturesActivity.class);
        startActivityForResult(intent, 24);
    }
}
