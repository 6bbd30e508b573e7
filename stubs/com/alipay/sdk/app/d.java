// Stand-in for the payment SDK's page-load timeout of its auth page.
package com.alipay.sdk.app;

/**
 * It takes the loading dialog away; the page stays for the user to go back from.
 */
class d implements Runnable {

    private final H5AuthActivity activity;

    d(H5AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.loadingDialog != null) {
            activity.loadingDialog.b();
            activity.loadingDialog = null;
        }
    }
}
