/*
 * Checks the weekly menu screen, a ViewPager of three DishFragment pages for last, this and next
 * week. Each page holds an ExpandableListView with one group per day. week() finds a page's
 * fragment by its "type" argument (0, 1 or 2), list() reaches that page's list, and day() renders
 * a day's header and first meal row into one string to compare. Expected dates are computed from
 * this week's Monday with java.time, so the assertions hold on any run date. openMenu() has to
 * come first: it opens the screen from home and waits until the current week's list has all seven
 * days.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welmevex.AppCase;
import com.welmevex.fragments.DishFragment;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;

public class DishActivityTest extends AppCase {

    /**
     * Searches the fragment manager rather than the adapter, so a page is found only once the
     * pager has created its fragment; if none matches, the AssertionError fails the test.
     */
    private static Fragment week(DishActivity dish, int type) {
        for (Fragment f : dish.getSupportFragmentManager().getFragments()) {
            if (f instanceof DishFragment && f.getArguments().getInt("type") == type) {
                return f;
            }
        }
        throw new AssertionError("no week " + type);
    }

    private static ExpandableListView list(DishActivity dish, int type) {
        return (ExpandableListView) week(dish, type).getView().findViewById(R.id.lv);
    }

    /** What a day's row shows, and its meals when opened: "weekday(date)/breakfast/lunch". */
    private static String day(ExpandableListView lv, int group) {
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        // The header and meal views are built fresh through the adapter with null convertViews, so
        // their text comes from the data even when the rows are not laid out on screen.
        View header = a.getGroupView(group, false, null, lv);
        View meals = a.getChildView(group, 0, true, null, lv);
        return text(header, R.id.header_text) + text(header, R.id.header_week) + "/"
                + text(meals, R.id.tv_zao) + "/" + text(meals, R.id.tv_wu);
    }

    /** The Monday of the week that is weeks from this one. */
    private static String monday(int weeks) {
        // with(DayOfWeek.MONDAY) stays inside the ISO week from Monday to Sunday, so on a Sunday
        // it goes back six days; monday(-1) is then last week's Monday.
        return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(weeks).toString();
    }

    private static String date(int weeks, int dayOfWeek) {
        // dayOfWeek counts from Monday as 0, so date(0, 4) is this week's Friday and date(0, 6)
        // its Sunday.
        return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(weeks).plusDays(dayOfWeek).toString();
    }

    private DishActivity openMenu() throws Exception {
        final DishActivity dish = openFromHome("mama01", "sun123", R.id.food, DishActivity_.class);
        // The adapter check comes first so that list(dish, 1) is only reached once the pager is
        // set up, and the count of 7 shows the week's data has arrived.
        waitFor(() -> dish.viewPager.getAdapter() != null && list(dish, 1).getExpandableListAdapter() != null
                && list(dish, 1).getExpandableListAdapter().getGroupCount() == 7);
        return dish;
    }

    @Test
    public void theMenuShowsLastThisAndNextWeekDayByDay() throws Exception {
        DishActivity dish = openMenu();
        assertEquals(1, dish.viewPager.getCurrentItem());
        ExpandableListView current = list(dish, 1);
        assertEquals("星期一(" + monday(0) + ")/豆浆/红烧鸡腿、米饭", day(current, 0));
        assertEquals("星期五(" + date(0, 4) + ")/小米粥/番茄炒蛋、米饭", day(current, 4));
        assertEquals("星期日(" + date(0, 6) + ")/暂无/暂无", day(current, 6));

        // Tapping the last-week tab moves the pager to page 0 and recolours the tab; the colour
        // check pins that one exact value.
        dish.tvLast.performClick();
        assertEquals(0, dish.viewPager.getCurrentItem());
        assertEquals(Color.parseColor("#ed8f5c"), dish.tvLast.getCurrentTextColor());
        assertEquals(7, list(dish, 0).getExpandableListAdapter().getGroupCount());
        assertEquals("星期一(" + monday(-1) + ")/小米粥/番茄炒蛋、米饭", day(list(dish, 0), 0));

        dish.tvNext.performClick();
        assertEquals(2, dish.viewPager.getCurrentItem());
        assertEquals("星期二(" + date(1, 1) + ")/八宝粥/土豆牛肉、米饭", day(list(dish, 2), 1));
    }

    @Test
    public void pullingLastWeekAddsTheWeekBeforeUntilThereIsNoMore() throws Exception {
        final DishActivity dish = openMenu();
        dish.tvLast.performClick();
        settle();
        final ExpandableListView last = list(dish, 0);
        pull(week(dish, 0).getView().findViewById(R.id.refresh_view), true);
        // Pulling down on last week's page adds the week before it in front, so the group count
        // goes from 7 to 14. The earlier Monday moves to group 0 and last week's Monday moves to
        // group 7.
        waitFor(() -> last.getExpandableListAdapter().getGroupCount() == 14);
        assertEquals("星期一(" + monday(-2) + ")/米糊/胡萝卜炒肉、米饭", day(last, 0));
        assertEquals("星期四(" + date(-2, 3) + ")/暂无/暂无", day(last, 3));
        assertEquals("星期一(" + monday(-1) + ")/小米粥/番茄炒蛋、米饭", day(last, 7));

        settle();
        pull(week(dish, 0).getView().findViewById(R.id.refresh_view), true);
        // A second pull finds no older week: the no-more toast appears and the list keeps its 14
        // days.
        waitFor(() -> app.getString(R.string.no_more).equals(lastToast()));
        assertEquals(14, last.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aChildOfAnotherSchoolGetsThatSchoolsMenu() throws Exception {
        // A third child, in 大一班 of the other school, joins the parent's children.
        backend("Student/Register", "ParentID", "1", "RelationID", "1", "DeviceCode", "B20001", "ClassID", "211",
                "TrueName", "张小星", "Sex", "0");
        // The menu opens only after the registration, so the parent it loads already has the new
        // child to pick.
        DishActivity dish = openMenu();

        dish.findViewById(R.id.iv_right).performClick();
        pickChild("张小星");
        // The week page keeps its 7 groups across the switch, so only the meal text shows that the
        // new school's menu has been loaded.
        waitFor(() -> day(list(dish, 1), 0).endsWith("/牛奶/清蒸鱼、米饭"));
        assertEquals(7, list(dish, 1).getExpandableListAdapter().getGroupCount());
        assertEquals("星期一(" + monday(-1) + ")/暂无/暂无", day(list(dish, 0), 0));

        // The sibling in the first school brings its menu back.
        dish.findViewById(R.id.iv_right).performClick();
        pickChild("张小豆");
        waitFor(() -> day(list(dish, 1), 0).endsWith("/豆浆/红烧鸡腿、米饭"));
        assertEquals("星期一(" + monday(-1) + ")/小米粥/番茄炒蛋、米饭", day(list(dish, 0), 0));
    }

    @Test
    public void withOneChildThereIsNoOtherToSwitchTo() throws Exception {
        final DishActivity dish = openFromHome("lili04", "moon123", R.id.food, DishActivity_.class);
        waitFor(() -> dish.viewPager.getAdapter() != null);
        dish.findViewById(R.id.iv_right).performClick();
        // With a single child the switch button shows a toast instead of opening a picker.
        assertEquals(app.getString(R.string.only_one), lastToast());
    }
}
