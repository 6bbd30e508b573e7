/*
 * Finds the current child among the logged-in parent's students by the app's stored position, and
 * opens that child's school page with the school name as title.
 */
package com.welmevex.parents;

import com.welmevex.app.ParentsApp;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Student;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;

/**
 * The web page of the current child's school.
 */
@EActivity(R.layout.activity_school)
public class SchoolActivity extends WebPageActivity {
    @App
    ParentsApp app;

    @AfterViews
    void init() {
        // app.getStuPos() must be a valid index into the parent's list of students.
        Student student = CommonUtils.getParent(app).getStudents().get(app.getStuPos());
        show(student.getSchoolName(), student.getSchoolUrl());
    }
}
