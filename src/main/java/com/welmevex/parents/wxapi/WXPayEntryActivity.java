/*
 * Receives the intent that WeChat sends back, hands it to the WeChat SDK, and posts the payment
 * response on the event bus before finishing at once.
 */
package com.welmevex.parents.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmevex.utils.Constants;

import org.simple.eventbus.EventBus;

/**
 * WeChat returns here with the result of a payment; it is posted under "wxpay" for ChargeActivity.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // handleIntent calls onReq or onResp on this activity, depending on what the intent
        // carries.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is already running, the new intent replaces the old one and is handled
        // the same way.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Every response is posted, whatever its result; the subscriber must read the response's
        // code to tell success from failure.
        EventBus.getDefault().post(resp, "wxpay");
        finish();
    }
}
