// Stand-in for the payment SDK's pay task; unpaid unless a test arms it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A payment is unpaid (user cancelled) unless a test armed the next one with setNextPaid(true); a
 * paid one is reported, as the payment service does, by a POST of OrderNo=<out_trade_no> to the
 * order's notify_url before the answer.
 */
public class PayTask {

    private static boolean nextPaid;

    public PayTask(Activity activity) {
    }

    /** Only a test calls this: it makes the next payment succeed. */
    public static synchronized void setNextPaid(boolean paid) {
        nextPaid = paid;
    }

    private static synchronized boolean takeNextPaid() {
        boolean paid = nextPaid;
        nextPaid = false;
        return paid;
    }

    /** Blocks until the payment ends and answers resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo, boolean showLoading) {
        if (!takeNextPaid()) {
            return p.a(q.CANCELED.a(), q.CANCELED.b(), "");
        }
        String orderNo = field(orderInfo, "out_trade_no");
        String notifyUrl = field(orderInfo, "notify_url");
        if (orderNo == null || notifyUrl == null) {
            return p.a(q.FAILED.a(), q.FAILED.b(), "");
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("OrderNo=" + URLEncoder.encode(orderNo, "UTF-8")).getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                return p.a(q.NETWORK_ERROR.a(), q.NETWORK_ERROR.b(), "");
            }
        } catch (IOException e) {
            return p.a(q.NETWORK_ERROR.a(), q.NETWORK_ERROR.b(), "");
        }
        return p.a(q.SUCCEEDED.a(), q.SUCCEEDED.b(), orderInfo);
    }

    /** The value of key="value" in the order string, or null. */
    private static String field(String orderInfo, String key) {
        Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(orderInfo);
        return m.find() ? m.group(1) : null;
    }
}
