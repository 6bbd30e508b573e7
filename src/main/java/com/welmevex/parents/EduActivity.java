/*
 * Hosts two swipeable pages, an education list (EduFragment_) and a video list
 * (VideoListFragment_), with two radio buttons acting as tabs. Swiping updates the buttons'
 * checked state and colours, and tapping a button recolours both and moves the pager, so the two
 * stay in step from either side. The activity closes itself when a "stop_play" event arrives on
 * the EventBus it registers with in init.
 */
package com.welmevex.parents;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.EduFragment_;
import com.welmevex.fragments.VideoListFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@EActivity(R.layout.activity_edu)
public class EduActivity extends BaseActivity{
    @ViewById(R.id.pager)
    ViewPager vp;
    @ViewById(R.id.tv_edu)
    RadioButton rbEdu;
    @ViewById(R.id.tv_story)
    RadioButton rbStory;
    @App
    ParentsApp app;

    ViewPagerAdapter adapter;
    @AfterViews
    void init() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // A limit of 2 with only two pages keeps both fragments alive, so neither is rebuilt when
        // switching tabs.
        vp.setOffscreenPageLimit(2);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 checks the education button and page 1 the story button; the checked one
                // gets the highlight colour and the other the dimmed colour.
                if (position == 0) {
                    rbEdu.setChecked(true);
                    rbEdu.setTextColor(Color.parseColor("#00AEED"));
                    rbStory.setTextColor(Color.parseColor("#AAFFFFFF"));
                } else {
                    rbEdu.setTextColor(Color.parseColor("#AAFFFFFF"));
                    rbStory.setTextColor(Color.parseColor("#00AEED"));
                    rbStory.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // performClick checks the education button and runs clickEdu through its click binding,
        // giving the starting colours and page 0.
        rbEdu.performClick();
        EventBus.getDefault().register(this);
    }

    @Subscriber(tag = "stop_play")
    void stop(String message) {
        finish();
    }

    @Click(R.id.tv_edu)
    void clickEdu() {
        rbEdu.setTextColor(Color.parseColor("#00AEED"));
        rbStory.setTextColor(Color.parseColor("#AAFFFFFF"));
        vp.setCurrentItem(0);
    }

    @Click(R.id.tv_story)
    void clickStory() {
        rbEdu.setTextColor(Color.parseColor("#AAFFFFFF"));
        rbStory.setTextColor(Color.parseColor("#00AEED"));
        vp.setCurrentItem(1);
    }

    @Click({R.id.iv_back,R.id.back_arrow})
    void back() {
        finish();
    }

    @Override
    public void onSuccess() {

    }

    /**
     * A fresh fragment is built for each position, 0 for education and 1 for videos; getCount of 2
     * keeps the pager from asking for any other position.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = EduFragment_.builder().build();
                    break;

                case 1:
                    fragment = VideoListFragment_.builder().build();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
