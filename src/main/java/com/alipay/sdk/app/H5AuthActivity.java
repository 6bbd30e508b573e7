/*
 * Hosts a full-screen WebView that loads the url passed in the launching Intent's extras and turns
 * the pages' navigation into an outcome for a waiting caller. onCreate checks the url, builds the
 * layout and configures the WebView, and H5WebViewClient then handles every navigation. Client-app
 * links go to another installed app after a package signature check, quit links assign p.a and
 * close the activity, and any other url loads in place. Page start and finish show and hide a
 * loading dialog and schedule or cancel a 30-second timeoutTask on mainHandler. Back presses and
 * quit links assign p.a before calling finish(), which notifies a thread waiting on AuthTask.a_4.
 */
package com.alipay.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.alipay.sdk.util.i;

import java.lang.reflect.Method;
import java.net.URLDecoder;

@SuppressLint("DefaultLocale")
public class H5AuthActivity extends Activity {
    /**
     * Created in onCreate only after the url checks pass, so it is still null if the activity
     * closed early.
     */
    private WebView webView;

    /**
     * Only ever assigned false in this class, whenever a certificate error is reported.
     */
    boolean ignoreSslError;

    /**
     * Created lazily by showLoading and set to null by dismissLoading, so each page load gets a
     * new dialog.
     */
    com.alipay.sdk.widget.a loadingDialog;

    /**
     * Set by onReceivedError and never reset, so once any load fails, a back press while history
     * exists reports a network error and closes.
     */
    private boolean loadFailed;

    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Posted by onPageStarted with a 30000 ms delay and removed by onPageFinished, so it runs only
     * when a page has not finished within 30 seconds of starting.
     */
    private Runnable timeoutTask = new d(this);

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url;
        // Missing extras, or any exception while reading them, closes the activity before any view
        // is built.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                finish();
                return;
            }
            url = bundle.getString("url");
        } catch (Exception e) {
            finish();
            return;
        }
        // The url must pass i.b; otherwise the activity closes without building a layout.
        if (!i.b(url)) {
            finish();
            return;
        }
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mainHandler = new Handler(getMainLooper());

        LinearLayout layout = new LinearLayout(getApplicationContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, params);

        webView = new WebView(getApplicationContext());
        // Weight 1 inside the vertical LinearLayout lets the WebView take all remaining height.
        params.weight = 1;
        webView.setVisibility(View.VISIBLE);
        layout.addView(webView, params);

        WebSettings settings;
        settings = webView.getSettings();
        // 支付宝h5请求增加自定义字段
        String s = settings.getUserAgentString();
        settings.setUserAgentString(s + i.c(getApplicationContext()));
        settings.setRenderPriority(RenderPriority.HIGH);
        settings.setSupportMultipleWindows(true);

        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Raises the minimum font size by 8 above the WebView default; a default of 8 would become
        // 16.
        int fontSize = settings.getMinimumFontSize() + 8;
        settings.setMinimumFontSize(fontSize);
        settings.setAllowFileAccess(false);
        settings.setTextSize(TextSize.NORMAL);
        webView.setVerticalScrollbarOverlay(true);

        // Navigation decisions, the loading dialog and the timeout all go through H5WebViewClient.
        webView.setWebViewClient(new H5WebViewClient());
        webView.setDownloadListener(new b(this));
        webView.loadUrl(url);
        webView.setDownloadListener(new c(this));
        // DOM storage is enabled through reflection, and any failure is ignored so loading
        // continues without it.
        if (Build.VERSION.SDK_INT >= 7) {
            try {
                Method m = webView.getSettings().getClass()
                        .getMethod("setDomStorageEnabled", new Class[] {boolean.class});
                if (m != null) {
                    m.invoke(webView.getSettings(), true);
                }
            } catch (Exception e) {

            }
        }
        // On platforms where the direct call does not exist, a NoSuchMethodError is thrown, which
        // is an Error, so the catch takes Throwable rather than Exception.
        try {
            // 删除系统默认添加的几个JS接口
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Throwable e) {
            try {
                // 直接调用失败时通过反射再尝试删除
                Method m = webView.getClass().getMethod("removeJavascriptInterface");
                if (m != null) {
                    m.invoke(webView, "searchBoxJavaBridge_");
                    m.invoke(webView, "accessibility");
                    m.invoke(webView, "accessibilityTraversal");
                }
            } catch (Throwable ee) {
            }
        }
        // From API 19, cached content is used whenever present, even if it has expired, and the
        // network is used only on a cache miss.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    public void onBackPressed() {
        // With history available, a back press closes the activity only when loadFailed is set,
        // and then it reports a network error.
        if (webView.canGoBack()) {
            if (loadFailed) {
                // p.a is assigned before finish(), so it is already set when the waiting thread is
                // woken.
                q rs = q.a(q.NETWORK_ERROR.a());
                p.a =
                        p.a(rs.a(), rs.b(), "");
                finish();
            }
        } else {
            // Without history, the back press assigns p.a() and closes.
            p.a = p.a();
            finish();
        }
    }

    @Override
    public void finish() {
        // Object.notify must be called while holding the monitor, hence the synchronized block; it
        // wakes one thread waiting on AuthTask.a_4. The early exits in onCreate pass through here
        // too.
        synchronized (AuthTask.a_4) {
            try {
                AuthTask.a_4.notify();
            } catch (Exception e) {

            }
        }
        super.finish();
    }

    /**
     * Sends the same notification as finish() but does not close the activity.
     */
    private static void notifyAuthTask() {
        synchronized (AuthTask.a_4) {
            try {
                AuthTask.a_4.notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The constructor is private, so only this activity creates the client, in onCreate.
     */
    final class H5WebViewClient extends WebViewClient {
        private H5WebViewClient() {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                          String failingUrl) {
            // Records the failure for onBackPressed.
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onReceivedSslError(WebView paramWebView, SslErrorHandler handler,
                                             SslError paramSslError) {
            // Logs the certificate error, then leaves the decision to the default WebViewClient
            // handling, which cancels the load.
            com.alipay.sdk.app.statistic.a.a("net", "SSLAUTHError", "证书错误");
            ignoreSslError = false;
            super.onReceivedSslError(paramWebView, handler, paramSslError);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The method ends by returning true, so the WebView never loads a url on its own;
            // every non-empty url is handled by one of the four branches, and empty urls are
            // dropped.
            if (!TextUtils.isEmpty(url)) {
                // Both sides are lowercased, so this prefix test ignores case.
                if (url.toLowerCase()
                        .startsWith("alipays://platformapi/startApp?".toLowerCase())
                        || url.toLowerCase().startsWith(
                                "intent://platformapi/startapp?".toLowerCase())) {
                    try {
                        // 校验支付宝客户端签名后再跳转
                        i.a appInfo = i.a(H5AuthActivity.this,
                                "com.eg.android.AlipayGphone");
                        if (appInfo != null) {
                            String signature = i.a(appInfo.a);
                            if (signature != null
                                    && !TextUtils
                                            .equals(
                                                    signature,
                                                    "b6cbad6cbd5ed0d209afc69ad3b7a617efaae9b3c47eabe0be42d924936fa78c8001b1fd74b079e5ff9690061dacfa4768e981a526b9ca77156ca36251cf2f906d105481374998a7e6e6e18f75ca98b8ed2eaf86ff402c874cca0a263053f22237858206867d210020daa38c48b20cc9dfd82b44a51aeb5db459b22794e2d649")) {
                                com.alipay.sdk.app.statistic.a.a("biz", "ClientSignError", signature);
                            } else {
                                if (url.startsWith("intent://platformapi/startapp")) {
                                    url = url.replaceFirst("intent://platformapi/startapp\\?",
                                            "alipays://platformapi/startApp?");
                                }

                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                H5AuthActivity.this.startActivity(intent);
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                } else if (TextUtils.equals(url, "sdklite://h5quit")
                        || TextUtils.equals(url, "http://m.alipay.com/?action=h5quit")) {
                    // Plain quit links carry no payload; they assign p.a() and close.
                    p.a = p.a();
                    finish();
                } else if (url.startsWith("sdklite://h5quit?result=")) {
                    try {
                        // For "...?result=abc&end_code=42", sub is "abc&end_code=42" and endCode
                        // is "42". lastIndexOf picks the final marker, so a marker inside the
                        // payload does not cut it short.
                        String sub = url.substring(url.indexOf("sdklite://h5quit?result=")
                                + "sdklite://h5quit?result=".length());
                        String endSub = "&end_code=";
                        String endCode = sub.substring(sub.lastIndexOf(endSub) + endSub.length());
                        int statusCode = Integer.parseInt(endCode);

                        if (statusCode == q.SUCCEEDED.a()) {

                            // Only a success code decodes the whole url. The payload is then taken
                            // from the decoded text, between the prefix and the last end-code
                            // marker; for example, result=a%26b becomes a&b.
                            url = URLDecoder.decode(url);

                            String result = url.substring(url.indexOf("sdklite://h5quit?result=")
                                    + "sdklite://h5quit?result=".length(), url.lastIndexOf("&end_code="));
                            q rs = q.a(statusCode);
                        p.a =
                                    p.a(rs.a(), rs.b(), result);

                        } else {
                            // Any other code is reported as the FAILED status with an empty
                            // payload, whatever code was received.
                            q rs = q.a(q.FAILED.a());
                            p.a =
                                    p.a(rs.a(), rs.b(), "");
                        }
                    } catch (Exception e) {
                        // Any parsing failure, such as a non-numeric code, assigns p.b() instead.
                        p.a = p.b();
                    }
                    // Runs h on the UI thread only after one of the branches above has assigned
                    // p.a.
                    h runnable = new h(this);
                    runOnUiThread(runnable);
                } else {
                    // All other urls load in this same WebView.
                    webView.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading();
            // Every page start posts another copy of timeoutTask; removeCallbacks in
            // onPageFinished clears all pending copies at once.
            mainHandler.postDelayed(timeoutTask, 30000);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            dismissLoading();
            mainHandler.removeCallbacks(timeoutTask);
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new com.alipay.sdk.widget.a(this, "正在加载");
        }
        // If showing the dialog throws, it is discarded so the next call builds a new one.
        try {
            loadingDialog.a();
        } catch (Exception e) {
            loadingDialog = null;
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.b();
        }
        // Set to null even when already absent, so showLoading always builds a new dialog after a
        // dismissal.
        loadingDialog = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView stays null when onCreate exited early, and errors thrown by destroy are
        // swallowed.
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable e) {}
            webView = null;
            webView = null;
        }
    }
}
