// Stand-in for AutoLayout's config (spelled as the app spells it): screen size and design size (meta-data design_width/design_height).
package com.zhy.autolayout.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class AutoLayoutConifg {

    private static final AutoLayoutConifg INSTANCE = new AutoLayoutConifg();

    private int designWidth;
    private int designHeight;

    public static AutoLayoutConifg getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                designWidth = metaData.getInt("design_width");
                designHeight = metaData.getInt("design_height");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private static DisplayMetrics screen() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return screen().widthPixels;
    }

    public int getScreenHeight() {
        return screen().heightPixels;
    }

    public int getDesignWidth() {
        // Missing design_width meta-data falls back to the screen width, so sizes stay unscaled;
        // AutoLayout itself throws from init when a design size is missing.
        return designWidth > 0 ? designWidth : getScreenWidth();
    }

    public int getDesignHeight() {
        return designHeight > 0 ? designHeight : getScreenHeight();
    }
}
