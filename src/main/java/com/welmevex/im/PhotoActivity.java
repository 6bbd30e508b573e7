/*
 * Shows a photo from a Message passed in the photo intent extra by handing it to the PF fragment
 * in the layout; back and home clicks close the screen.
 */
package com.welmevex.im;

import android.net.Uri;

import com.welmevex.app.ParentsApp;
import com.welmevex.parents.BaseActivity;
import com.welmevex.parents.R;

import io.rong.imlib.model.Message;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_image_browser)
public class PhotoActivity extends BaseActivity {

    @App
    ParentsApp app;
    PF mPhotoFragment;
    Message message;


    @AfterViews
    void initApp() {
        initView();
        initData();
    }


    void initView() {
        // Assumes the layout has already added a fragment; index 0 of an empty list would throw.
        mPhotoFragment = (PF) getSupportFragmentManager().getFragments().get(0);
    }

    void initData() {
        message = getIntent().getParcelableExtra("photo");
        // With no photo extra, the fragment is never given a message.
        if (message != null) {
            mPhotoFragment.initPhoto(message, new PF.PhotoDownloadListener() {
                @Override
                public void onDownloaded(Uri uri) {

                }

                @Override
                public void onDownloadError() {

                }
            });
        }
    }

    @Click({R.id.ivBack, R.id.tvHome})
    public void back() {
        finish();
    }

    @Override
    public void onSuccess() {

    }
}
