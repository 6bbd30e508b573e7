package com.welmevex.parents;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * One parenting article: its title and its web page.
 */
@EActivity(R.layout.activity_edu_detail)
public class EduDetailActivity extends WebPageActivity {
    @Extra
    String title;
    @Extra
    String url;

    @AfterViews
    void init() {
        show(title, url);
    }
}
