/*
 * Shows a child's prices for four charge periods, lets the parent pick one period and one of two
 * payment channels, then places the order and hands it to the Alipay or WeChat SDK. On start, init
 * finds the child at index stuPos in the local database, requests the price Charge from the server
 * and hides the charge button until it arrives. The period choice is kept in sumMoney and typeVip,
 * and the channel in chargePos; pay confirms them in a dialog, and payMoney sends typeVip to the
 * chosen channel's order endpoint. Alipay pays on a background thread and reports through
 * handlePayResult, while WeChat reports through an EventBus event tagged wxpay; both lead to
 * paySuccess, which returns result code 101 with stuPos.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.PayResult;
import com.welmevex.vo.Charge;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;
import org.xutils.common.util.LogUtil;

@EActivity(R.layout.activity_charge)
public class ChargeActivity extends BaseActivity {

    @App
    ParentsApp app;
    @ViewById(R.id.money_one)
    TextView money1;
    @ViewById(R.id.money_two)
    TextView money2;
    @ViewById(R.id.money_three)
    TextView money3;
    @ViewById(R.id.money_four)
    TextView money4;
    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.btn_charge)
    Button btnCharge;
    /**
     * Price table from the server; it stays null until getChargeMsg parses a reply, which is why
     * changeMonth checks it before reading any price.
     */
    Charge charge;
    @ViewById(R.id.layout_one)
    RelativeLayout layout1;
    @ViewById(R.id.layout_two)
    RelativeLayout layout2;
    @ViewById(R.id.layout_three)
    RelativeLayout layout3;
    @ViewById(R.id.layout_four)
    RelativeLayout layout4;
    @ViewById(R.id.wx_sel)
    ImageView wxSel;
    @ViewById(R.id.zfb_sel)
    ImageView zfbSel;
    int selpos;
    /**
     * Index of the child in the parent's children list from the local database; every request and
     * dialog re-reads that list and indexes it with this value, so it must stay within the list's
     * bounds.
     */
    @Extra
    int stuPos;
    //存放选中的钱
    int sumMoney;
    //充值的月数
    int typeVip;
    /**
     * Created in init with Constants.APP_ID; used to check that the WeChat app is installed and to
     * send the PayReq.
     */
    private IWXAPI api;

    /**
     * One loading dialog shared by every request on this screen; each request shows it and its
     * callbacks close it with dismissAllowingStateLoss, which does not throw if the activity state
     * was already saved.
     */
    AlertFragment loadingFragment = AlertFragment_.builder().build();

    /**
     * initViews sets the title and child name before getChargeMsg starts the price request; the
     * EventBus registration is what delivers wxpay results to weixinPayResult, and api must exist
     * before weixinPay can be reached.
     */
    @AfterViews
    void init() {
        selpos = stuPos;
        initViews();
        getChargeMsg();
        EventBus.getDefault().register(this);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
    }

    private void initViews() {
        tvTitle.setText(getResources().getString(R.string.charge));
        // Children come from the local database through the app's stored parent; a null or empty
        // list finishes the screen because there is no child to charge.
        List<Student> students = CommonUtils.getParent(app).getChildren(DbUtils.getDb(app));
        if (students == null || students.size() == 0) {
            finish();
        } else {
            tvName.setText(getResources().getString(R.string.baby_) + students
                    .get(stuPos).getTrueName());
        }
    }

    /**
     * Re-runs the price request whenever onSuccess is called on this activity.
     */
    @Override
    public void onSuccess() {
        getChargeMsg();
    }

    /**
     * onReqSuccess and onReqFailure both only close the shared loading dialog.
     */
    @Override
    public void onReqSuccess() {
        loadingFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onReqFailure() {
        loadingFragment.dismissAllowingStateLoss();
    }

    /**
     * Fetches the price table for the school of the child at stuPos. The charge button stays
     * hidden until a parsed Charge is displayed, so pay cannot run before the prices and the
     * default period are set.
     */
    void getChargeMsg() {
        loadingFragment.show(getSupportFragmentManager(),"");
        btnCharge.setVisibility(View.GONE);
        Parent parent = CommonUtils.getParent(app);
        OkHttpUtils.get().url(Constants.GET_VIP_URL)
                .addParams("SchoolID", String
                        .valueOf(parent.getChildren(DbUtils.getDb(app)).get(stuPos)
                                .getSchoolID()))
                .addParams("Token", parent.getToken())
                .tag(TAG)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        loadingFragment.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                        // With no price table there is nothing to pay for, so the screen closes.
                        finish();
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtil.e(response);
                        // A body containing ReCode is treated as an error-code reply; if the text
                        // 300 appears anywhere in it, charge_server_err is shown and the screen
                        // closes, and anything else goes to CommonUtils.judgeCode.
                        if (response.contains("ReCode")) {
                            if (response.contains("300")) {
                                CommonUtils.showToast(app,getResources().getString(R.string.charge_server_err));
                                finish();
                            } else {
                                CommonUtils.judgeCode(app, ChargeActivity.this, response);
                            }
                        } else {
                            loadingFragment.dismissAllowingStateLoss();
                            // Any other body is taken as the Charge JSON.
                            charge = new Gson().fromJson(response, Charge.class);
                            initCharge();
                            btnCharge.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * performClick on the first layout runs changeMonth as a tap would, so the one-month option is
     * highlighted and typeVip becomes 1 by default; sumMoney is set here and then set again there
     * to the same value.
     */
    void initCharge() {
        sumMoney = charge.getMonth();
        layout1.performClick();
        String money = getResources().getString(R.string.money);
        money1.setText(money + charge.getMonth());
        money2.setText(money + charge.getMonth3());
        money3.setText(money + charge.getMonth6());
        money4.setText(money + charge.getYear());
    }

    @Click({R.id.btn_back, R.id.back})
    void back() {
        finish();
    }

    /**
     * Each option sets the price shown in the confirmation (sumMoney) and the month count sent as
     * Type (typeVip): 1, 3, 6 or 12. For example, tapping layout_two when getMonth3() returns 30
     * gives sumMoney 30 and typeVip 3. The chosen layout gets the pay_sel drawable and the other
     * three get the grey #e0e0e0 background.
     */
    @Click({R.id.layout_one, R.id.layout_two, R.id.layout_three, R.id.layout_four})
    void changeMonth(View view) {
        switch (view.getId()) {
            case R.id.layout_one:
                if (charge != null) {
                    sumMoney = charge.getMonth();
                }
                typeVip = 1;
                layout1.setBackgroundResource(R.drawable.pay_sel);
                layout2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                break;
            case R.id.layout_two:
                if (charge != null) {
                    sumMoney = charge.getMonth3();
                }
                typeVip = 3;
                layout2.setBackgroundResource(R.drawable.pay_sel);
                layout1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                break;
            case R.id.layout_three:
                if (charge != null) {
                    sumMoney = charge.getMonth6();
                }
                typeVip = 6;
                layout3.setBackgroundResource(R.drawable.pay_sel);
                layout1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                break;
            case R.id.layout_four:
                if (charge != null) {
                    sumMoney = charge.getYear();
                }
                typeVip = 12;
                layout4.setBackgroundResource(R.drawable.pay_sel);
                layout1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                layout2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                break;
            default:
                break;
        }
    }

    /**
     * Payment channel: 0 is WeChat and 1 is Alipay. It starts at 0, which matches payMoney's
     * branches and the channel text in the confirmation dialog.
     */
    int chargePos = 0;

    /**
     * Both a channel's icon and its selection marker choose it; the markers are swapped so that
     * exactly one shows zf_sel.
     */
    @Click({R.id.img_wx, R.id.wx_sel, R.id.zfb_sel, R.id.img_zfb})
    void changeWay(View view) {
        switch (view.getId()) {
            case R.id.img_wx:
            case R.id.wx_sel:
                wxSel.setImageResource(R.drawable.zf_sel);
                zfbSel.setImageResource(R.drawable.zf_unsel);
                chargePos = 0;
                break;
            case R.id.zfb_sel:
            case R.id.img_zfb:
                zfbSel.setImageResource(R.drawable.zf_sel);
                wxSel.setImageResource(R.drawable.zf_unsel);
                chargePos = 1;
                break;
        }
    }

    /**
     * Builds a confirmation with the child's name, sumMoney and the channel, re-reading the child
     * from the database. Only item position 0, the single charge_fee button, starts payMoney.
     */
    @Click(R.id.btn_charge)
    void pay() {
        Resources res = getResources();
        new AlertView(res.getString(R.string.tip),
                res.getString(R.string.choose_baby) +
                        CommonUtils.getParent(app).getChildren(DbUtils.getDb(app))
                                .get(stuPos).getTrueName() +
                        "\n" +
                        res.getString(R.string.jine) +
                        res.getString(R.string.money) +
                        sumMoney +
                        "\n" +
                        res.getString(R.string.way) +
                        (chargePos == 0 ? res.getString(R.string.wx) : res.getString(R.string.zfb))
                , res.getString(R.string.cancel),
                new String[]{res.getString(R.string.charge_fee)},
                null,
                this,
                AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            payMoney();
                        }
                    }
                }).show();
    }

    /**
     * Dispatches on chargePos. For Alipay it first asks the server for a signed order for this
     * parent, child and typeVip, then builds the payInfo string that PayTask receives.
     */
    void payMoney() {
        loadingFragment.show(getSupportFragmentManager(),"");
        if (chargePos == 1) {
            OkHttpUtils.get().tag(TAG)
                    .url(Constants.GET_ORDER_URL)
                    .addParams("ParentId",
                            String.valueOf(CommonUtils.getParent(app).getID()))
                    .addParams("StuID", String
                            .valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app))
                                    .get(stuPos).getID()))
                    .addParams("Type", String.valueOf(typeVip))
                    .addParams("Token", CommonUtils.getParent(app).getToken())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            loadingFragment.dismissAllowingStateLoss();
                            CommonUtils.showNoNet(app);
                        }

                        @Override
                        public void onResponse(String response) {
                            loadingFragment.dismissAllowingStateLoss();
                            LogUtils.e(response);
                            if (response.contains("ReCode")) {
                                CommonUtils.judgeCode(app, ChargeActivity.this, response);
                            } else {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    String orderInfo = obj.getString("OrderInfo");
                                    String sign = obj.getString("Sign");
                                    // The signature is URL-encoded as UTF-8 before it is quoted
                                    // into payInfo.
                                    sign = URLEncoder.encode(sign,"UTF-8");
                                    // Resulting shape is
                                    // orderInfo&sign="encodedSign"&sign_type="RSA"; for example,
                                    // orderInfo a=1 with sign x gives
                                    // a=1&sign="x"&sign_type="RSA".
                                    String payInfo = orderInfo + "&" + "sign=" + "\"" + sign + "\"" + "&" + getSignType();
                                    LogUtils.e(payInfo);
                                    payByAli(payInfo);
                                } catch (Exception e) {
                                    CommonUtils.showToast(app,getResources()
                                            .getString(R.string.server_error));
                                }
                            }
                        }
                    });
        } else if (chargePos == 0) {
            //微信支付
            weixinPay();
        }
    }

    @Background(id = "payAli")
    void payByAli(String payInfo) {
        PayTask alipay = new PayTask(this);
        String result = alipay.pay(payInfo, true);
        handlePayResult(result);
    }

    /**
     * Stops with a no_wx toast when the WeChat app is missing. Otherwise it asks the server for a
     * prepaid order; the reply's m_values object supplies every PayReq field, and sendReq hands
     * the request to WeChat. The outcome does not come back here but arrives later as a wxpay
     * EventBus event.
     */
    private void weixinPay() {
        loadingFragment.show(getSupportFragmentManager(),"");
        if (!api.isWXAppInstalled()) {
            loadingFragment.dismissAllowingStateLoss();
            CommonUtils.showToast(getApplicationContext(),getResources().getString(R.string.no_wx));
            return;
        }
        OkHttpUtils.get()
                .tag(TAG)
                .url(Constants.GET_WX_ORDER)
                .addParams("ParentID", String.valueOf(CommonUtils.getParent(app).getID()))
                .addParams("StuID", String
                        .valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app))
                                .get(stuPos).getID()))
                .addParams("Type", String.valueOf(typeVip))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        loadingFragment.dismissAllowingStateLoss();
                        CommonUtils.showNoNet(app);
                    }

                    @Override
                    public void onResponse(String response) {
                        loadingFragment.dismissAllowingStateLoss();
                        LogUtils.e(response);
                        if (response.contains("ReCode")) {
                            CommonUtils.judgeCode(app, ChargeActivity.this, response);
                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                JSONObject obj = json.getJSONObject("m_values");
                                if (obj != null) {
                                    PayReq req = new PayReq();
                                    req.appId = obj.getString("appid");
                                    req.partnerId = obj.getString("partnerid");
                                    req.prepayId = obj.getString("prepayid");
                                    req.nonceStr = obj.getString("noncestr");
                                    req.timeStamp = obj.getString("timestamp");
                                    req.packageValue = obj.getString("package");
                                    req.sign = obj.getString("sign");
                                    api.sendReq(req);
                                }
                            } catch (JSONException e) {
                                CommonUtils.showToast(app, getResources()
                                        .getString(R.string.server_error));
                            }
                        }
                    }
                });
    }

    /**
     * Receives WeChat results posted under the tag wxpay, which arrive because init registered
     * this activity. errCode 0 leads to paySuccess, and -1 leads to a charge_fail toast with
     * errStr logged; every other code is ignored without a message.
     */
    @Subscriber(tag = "wxpay")
    public void weixinPayResult(BaseResp resp) {
        switch (resp.errCode) {
            case 0:
                paySuccess();
                break;
            case -1:
                Toast.makeText(app, getResources().getString(R.string.charge_fail),
                        Toast.LENGTH_SHORT).show();
                LogUtils.e(resp.errStr);
                break;
            default:
                break;
        }
    }

    /**
     * PayResult parses the Alipay result string, and only resultStatus decides the outcome. 8000
     * shows the charging toast rather than success or failure, and any other value than 9000 or
     * 8000, including null, shows charge_fail.
     */
    @UiThread
    void handlePayResult(String reslut) {
        PayResult payResult = new PayResult(reslut);

        payResult.getResult();

        String resultStatus = payResult.getResultStatus();
        // resultStatus 为“9000”代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            paySuccess();
        } else if (TextUtils.equals(resultStatus, "8000")) {
            Toast.makeText(app, getResources().getString(R.string.charging),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(app, getResources().getString(R.string.charge_fail),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);
        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

    /**
     * Closes the loading dialog if it is visible and cancels queued or running payAli tasks,
     * allowing interruption, before the normal teardown.
     */
    @Override
    protected void onDestroy() {
        if (loadingFragment != null && loadingFragment.isVisible()) {
            loadingFragment.dismissAllowingStateLoss();
        }
        BackgroundExecutor.cancelAll("payAli", true);
        super.onDestroy();
    }

    /**
     * Fixed trailer appended to the Alipay payInfo, naming RSA as the signature type in the same
     * quoted form as sign.
     */
    private String getSignType() {
        return "sign_type=" + "\"RSA\"";
    }

    /**
     * Shows charge_suc with one done button, and any item click ends the screen. Unless the intent
     * carried isSet as true, stuPos is posted on EventBus under updateVipTime; in every case the
     * caller gets result code 101 with stuPos in the extras.
     */
    private void paySuccess() {
        new AlertView(getResources().getString(R.string.tip),
                getResources().getString(R.string.charge_suc),
                getResources().getString(R.string.done),
                null,
                null,
                this,
                AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        boolean isSet = getIntent().getBooleanExtra("isSet", false);
                        if (!isSet) {
                            EventBus.getDefault().post(stuPos, "updateVipTime");
                        }
                        Intent intent = new Intent();
                        intent.putExtra("stuPos",stuPos);
                        setResult(101,intent);
                        finish();
                    }
                }).show();
    }
}
