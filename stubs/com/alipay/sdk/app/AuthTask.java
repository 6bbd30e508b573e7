// Stand-in for the payment SDK's auth task: only the monitor that H5AuthActivity notifies.
package com.alipay.sdk.app;

public class AuthTask {

    public static final Object a_4 = new Object();
}
