// Stand-in for the messaging app SDK and its app, for payments; unpaid unless a test arms it.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The stand-in app is always there. It answers a payment request by starting the calling app's
 * wxapi.WXPayEntryActivity (in its own package) with the response. A payment is unpaid (cancelled, errCode -2)
 * unless a test armed the next one with setNextPaid(notifyUrl); a paid one is reported, as the
 * payment service does, by a POST of OrderNo=<prepayId> to notifyUrl before the answer (errCode 0;
 * -1 if the POST fails).
 */
public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "errCode";
    private static final String EXTRA_ERR_STR = "errStr";

    private static String nextNotifyUrl;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    /** Only a test calls this: it makes the next payment succeed and be reported to notifyUrl. */
    public static synchronized void setNextPaid(String notifyUrl) {
        nextNotifyUrl = notifyUrl;
    }

    private static synchronized String takeNextNotifyUrl() {
        String url = nextNotifyUrl;
        nextNotifyUrl = null;
        return url;
    }

    private static class Api implements IWXAPI {

        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            final String prepayId = ((PayReq) req).prepayId;
            final String notifyUrl = takeNextNotifyUrl();
            if (notifyUrl == null) {
                answer(-2, "");
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (tellServer(notifyUrl, prepayId)) {
                            answer(0, "");
                        } else {
                            answer(-1, "notify failed");
                        }
                    }
                }).start();
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }

        private void answer(int errCode, String errStr) {
            final Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
            intent.putExtra(EXTRA_ERR_CODE, errCode);
            intent.putExtra(EXTRA_ERR_STR, errStr);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            });
        }

        private static boolean tellServer(String notifyUrl, String orderNo) {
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
                return code / 100 == 2;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
