// Stands for the status bar tint helper the app keeps in GalleryFinal's package: it colours an activity's status bar.
package cn.finalteam.galleryfinal.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.GalleryFinal;

public class StatusBarCompat {

    /**
     * Tints the status bar with the title bar colour given to GalleryFinal at start.
     */
    public static void compat(Activity activity) {
        CoreConfig config = GalleryFinal.getCoreConfig();
        if (config != null) {
            compat(activity, config.getThemeConfig().getTitleBarBgColor());
        }
    }

    /**
     * Tints the status bar with color; 0 leaves it transparent.
     */
    public static void compat(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
