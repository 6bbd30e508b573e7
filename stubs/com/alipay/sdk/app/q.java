// Stand-in for the payment SDK's result statuses (code and memo).
package com.alipay.sdk.app;

public enum q {
    SUCCEEDED(9000, "操作成功"),
    FAILED(4000, "操作失败"),
    CANCELED(6001, "用户取消"),
    NETWORK_ERROR(6002, "网络连接出错");

    private final int code;
    private final String memo;

    q(int code, String memo) {
        this.code = code;
        this.memo = memo;
    }

    public int a() {
        return code;
    }

    public String b() {
        return memo;
    }

    /** The status with that code, FAILED when there is none. */
    public static q a(int code) {
        for (q status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return FAILED;
    }
}
