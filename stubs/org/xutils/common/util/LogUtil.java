// Stand-in for xUtils3's LogUtil: error lines to the Android log.
package org.xutils.common.util;

import android.util.Log;

public class LogUtil {

    public static void e(String msg) {
        Log.e("xUtils", String.valueOf(msg));
    }
}
