package com.welmevex.parents;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Student;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The web page of the current child's school.
 */
@EActivity(R.layout.activity_school)
public class SchoolActivity extends BaseActivity {
    @App
    ParentsApp app;

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.web_view)
    WebView webView;

    @AfterViews
    void init() {
        Student student = CommonUtils.getParent(app).getStudents().get(app.getStuPos());
        tvTitle.setText(student.getSchoolName());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(student.getSchoolUrl());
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
