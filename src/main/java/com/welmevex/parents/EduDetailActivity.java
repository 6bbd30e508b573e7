package com.welmevex.parents;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * One parenting article: its title and its web page.
 */
@EActivity(R.layout.activity_edu_detail)
public class EduDetailActivity extends BaseActivity {
    @Extra
    String title;
    @Extra
    String url;

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.web_view)
    WebView webView;

    @AfterViews
    void init() {
        tvTitle.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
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
