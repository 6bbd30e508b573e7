// Stand-in for the payment SDK's loading dialog.
package com.alipay.sdk.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class a {

    private final ProgressDialog dialog;

    public a(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
    }

    public void a() {
        dialog.show();
    }

    public void b() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
