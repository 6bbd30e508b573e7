// Stand-in for the payment SDK's event log: it writes to the Android log.
package com.alipay.sdk.app.statistic;

import android.util.Log;

public class a {

    public static void a(String type, String code, String detail) {
        Log.i("PaySDK", type + " " + code + ": " + detail);
    }
}
