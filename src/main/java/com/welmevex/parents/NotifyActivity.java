/*
 * Hosts two swipeable pages, school notices and system announcements, and keeps the two radio
 * buttons in step with the ViewPager in both directions. Tapping a button sets the page, and
 * swiping a page checks and colours the matching button. The pos extra chooses the starting page
 * by simulating a tap.
 */
package com.welmevex.parents;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.SchNotiFragment_;
import com.welmevex.fragments.SysNotiFragment_;
import com.welmevex.utils.CommonUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

//家校通知与系统公告
@EActivity(R.layout.activity_notify)
public class NotifyActivity extends BaseActivity {
    @ViewById(R.id.tv_sch)
    RadioButton rbSch;
    @ViewById(R.id.tv_sys)
    RadioButton rbSys;
    @ViewById(R.id.vp)
    ViewPager vp;
    @App
    ParentsApp app;
    @Extra
    int pos;
    ViewPagerAdapter adapter;

    @AfterViews
    void init() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // With only two pages, a limit of 2 keeps both fragments alive while swiping.
        vp.setOffscreenPageLimit(2);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the school button and any other page highlights the system
                // button, mirroring clickSch and clickSys.
                if (position == 0) {
                    rbSch.setChecked(true);
                    rbSch.setTextColor(Color.parseColor("#00AEED"));
                    rbSys.setTextColor(Color.parseColor("#AAFFFFFF"));
                } else {
                    rbSch.setTextColor(Color.parseColor("#AAFFFFFF"));
                    rbSys.setTextColor(Color.parseColor("#00AEED"));
                    rbSys.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // performClick runs the click handlers, so colours and the current page are set together;
        // any pos other than 0 opens the system page.
        if (pos == 0) {
            rbSch.performClick();
        } else {
            rbSys.performClick();
        }

    }

    @Click(R.id.tv_sch)
    void clickSch() {
        rbSch.setTextColor(Color.parseColor("#00AEED"));
        rbSys.setTextColor(Color.parseColor("#AAFFFFFF"));
        vp.setCurrentItem(0);
    }

    @Click(R.id.tv_sys)
    void clickSys() {
        rbSch.setTextColor(Color.parseColor("#AAFFFFFF"));
        rbSys.setTextColor(Color.parseColor("#00AEED"));
        vp.setCurrentItem(1);
    }

    @Click({R.id.btn_back, R.id.btn_cancel_all})
    void back() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Runs before the base back handling; overridePendingTransition is called after it so the
        // slide animation applies to the closing screen.
        CommonUtils.startActivity(this, name);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void onSuccess() {

    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // f stays null for any position other than 0 or 1, but getCount keeps requests within
            // that range.
            Fragment f = null;
            switch (position) {
                case 0:
                    //家校通知
                    f = SchNotiFragment_.builder().build();
                    break;
                case 1:
                    //系统公告
                    f = SysNotiFragment_.builder().build();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
