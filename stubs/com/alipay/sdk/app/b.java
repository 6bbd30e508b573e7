// Stand-in for the payment SDK's first download listener of its auth page; it works as c.
package com.alipay.sdk.app;

class b extends c {

    b(H5AuthActivity activity) {
        super(activity);
    }
}
