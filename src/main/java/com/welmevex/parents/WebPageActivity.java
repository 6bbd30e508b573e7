/*
 * Base for screens that show one page: a subclass calls show once its views are bound, passing the
 * title and the address.
 */
package com.welmevex.parents;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * A web page under a title bar; back steps back in the page before it leaves the screen.
 */
@EActivity
public abstract class WebPageActivity extends BaseActivity {
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.web_view)
    WebView webView;

    void show(String title, String url) {
        tvTitle.setText(title);
        // JavaScript is turned on for every page shown here.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView, so onBackPressed has a
        // history to step back through.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Click(R.id.btn_back)
    void back() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSuccess() {

    }
}
