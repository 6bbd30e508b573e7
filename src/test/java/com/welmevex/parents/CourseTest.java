/*
 * Checks the course screen, whose ViewPager holds one page per week of the child's class.
 * courses() logs in, starts the screen and waits until allCourse has loaded. Each test then pages
 * with the arrow buttons or switches child, and checks the page count, the current page and the
 * arrow visibility. showsWeekOfPage checks that the date label matches whichever week is on
 * screen. The tests expect the first child's class to hold four weeks and the other child's class
 * one.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;


public class CourseTest extends ChildCase {

    /** The screen as the home tab's course entry starts it. */
    private CourseActivity courses() throws Exception {
        logIn("mama01", "sun123");
        CourseActivity screen = start(CourseActivity_.intent(app).get());
        waitFor(() -> screen.allCourse != null);
        return screen;
    }

    /** The week of the page shown, as the date above it says. */
    private static void showsWeekOfPage(CourseActivity screen) {
        // The course list is indexed with the pager position, so the check assumes pages and list
        // entries share one order.
        assertEquals(screen.allCourse.getList().get(screen.viewPager.getCurrentItem()).getCreatedDate(),
                text(screen, R.id.tv_date));
    }

    @Test
    public void theWeeksOfTheClassArePagedNewestLast() throws Exception {
        CourseActivity course = courses();
        assertEquals(4, course.viewPager.getAdapter().getCount());
        assertEquals(3, course.viewPager.getCurrentItem());
        assertTrue(shows(course.viewPager, "第四周：小手洗干净。"));
        showsWeekOfPage(course);
        assertEquals(View.GONE, course.findViewById(R.id.btn_right).getVisibility());

        // The screen opens on page 3, and each left tap should move down one page, so the loop
        // expects 2, 1 and 0 in turn and ends on the first week.
        for (int week = 2; week >= 0; week--) {
            tap(course, R.id.btn_left);
            settle();
            assertEquals(week, course.viewPager.getCurrentItem());
            showsWeekOfPage(course);
        }
        assertTrue(shows(course.viewPager, "第一周：认识自己的名字。"));
    }

    @Test
    public void aWeekThatCameBackEmptyShowsNoPageButSaysSo() throws Exception {
        CourseActivity course = courses();
        // Nulling the entry at index 1 gives a week with no data; the first left tap is expected
        // to raise the no-course toast and the second to leave the date label empty.
        course.allCourse.getList().set(1, null);
        tap(course, R.id.btn_left);
        settle();
        assertEquals(app.getString(R.string.no_course), lastToast());
        tap(course, R.id.btn_left);
        settle();
        assertEquals("", text(course, R.id.tv_date));
    }

    @Test
    public void anotherChildsClassWithOneWeekShowsItAlone() throws Exception {
        CourseActivity course = courses();
        tap(course, R.id.img_change);
        pickChild("张小豆");
        // The switch reloads the pager for the picked child, so the test waits on the page count
        // rather than a fixed delay; with a single page both arrows must be hidden.
        waitFor(() -> course.viewPager.getAdapter().getCount() == 1);
        assertTrue(shows(course.viewPager, "本周：认识动物。"));
        showsWeekOfPage(course);
        assertEquals(View.GONE, course.findViewById(R.id.btn_left).getVisibility());
        assertEquals(View.GONE, course.findViewById(R.id.btn_right).getVisibility());
    }
}
