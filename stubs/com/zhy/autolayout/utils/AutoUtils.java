// Stand-in for AutoLayout's AutoUtils: design pixels scaled to the screen; auto(View) leaves a view as it is.
package com.zhy.autolayout.utils;

import android.view.View;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoUtils {

    public static void auto(View view) {
    }

    public static int getPercentWidthSize(int designSize) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        return (int) ((long) designSize * config.getScreenWidth() / config.getDesignWidth());
    }

    public static int getPercentHeightSize(int designSize) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        return (int) ((long) designSize * config.getScreenHeight() / config.getDesignHeight());
    }
}
