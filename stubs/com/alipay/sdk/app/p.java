// Stand-in for the payment SDK's result text and last auth result.
package com.alipay.sdk.app;

/**
 * The text is resultStatus={..};memo={..};result={..}.
 */
public class p {

    public static String a;

    /** The result of a user who quits. */
    public static String a() {
        return a(q.CANCELED.a(), q.CANCELED.b(), "");
    }

    /** The result of a quit whose result cannot be read. */
    public static String b() {
        return a(q.FAILED.a(), q.FAILED.b(), "");
    }

    public static String a(int code, String memo, String result) {
        return "resultStatus={" + code + "};memo={" + memo + "};result={" + result + "}";
    }
}
