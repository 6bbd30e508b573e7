// Stand-in for AutoLayout's AutoLayoutActivity: a support FragmentActivity that sets up AutoLayoutConifg on creation.
package com.zhy.autolayout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoLayoutActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AutoLayoutConifg.getInstance().init(this);
        super.onCreate(savedInstanceState);
    }
}
