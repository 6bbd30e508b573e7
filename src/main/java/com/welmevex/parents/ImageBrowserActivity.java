/*
 * Shows a swipeable full-screen gallery of image URLs passed in the data Bundle under "imgs",
 * opening at page pos with date as the title. Each page is a PhotoView created on demand by the
 * adapter, which keeps no views of its own and uses each view itself as its page key.
 */
package com.welmevex.parents;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_image_browser2)
public class ImageBrowserActivity extends BaseActivity {
    @App
    ParentsApp app;

    @ViewById(R.id.vp)
    ViewPager viewPager;
    @ViewById(R.id.tv_title)
    TextView title;

    @Extra
    int pos;
    @Extra
    String date;
    @Extra
    Bundle data;

    ArrayList<CharSequence> urls;

    @AfterViews
    void init() {
        title.setText(date);
        // urls must be set before setAdapter, because getCount reads it. setCurrentItem then jumps
        // to pos.
        urls = data.getCharSequenceArrayList("imgs");
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pos);
    }

    @Click({R.id.btn_back2, R.id.btn_back})
    void back() {
        finish();
    }

    @Override
    public void onSuccess() {

    }

    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the same view it added, so an identity comparison matches
            // each page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView view = new PhotoView(app);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setBackgroundColor(getResources().getColor(R.color.black));
            // Each image is loaded without the memory cache and without transformation. The error
            // drawable also serves as the placeholder.
            Glide.with(ImageBrowserActivity.this)
                    .load(urls.get(position))
                    .error(R.drawable.default_error)
                    .placeholder(R.drawable.default_error)
                    .skipMemoryCache(true)
                    .dontTransform()
                    .into(view);
            // enable() is called 100 ms after creation, once the view has been added to the pager.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.enable();
                }
            }, 100);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are taken out of the container, so swiping back to one creates
            // and loads a new view.
            container.removeView((View) object);
        }
    }
}
