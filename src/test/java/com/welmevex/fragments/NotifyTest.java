package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.welmevex.parents.NotifyActivity_;
import com.welmevex.parents.R;

import org.junit.Test;

/** The notices screen, opened from the home grid: school notices per child, system messages. */
public class NotifyTest extends HomeCase {

    private NotifyActivity_ notices;

    private void openNotices() throws Exception {
        tapCell(home("mama01", "sun123"), R.id.noti);
        notices = follow(NotifyActivity_.class);
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment f : notices.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    @Test
    public void eachChildHasTheNoticesOfItsClass() throws Exception {
        openNotices();
        final ListView list = (ListView) page(SchNotiFragment.class).findViewById(R.id.lv);
        waitFor(() -> rows(list).length == 3);
        assertTrue(rows(list)[0].startsWith("本周五小一班春游，请带好水杯和帽子。|"));
        assertTrue(rows(list)[0].contains(app.getString(R.string.publisher) + "王老师|"));
        assertTrue(rows(list)[2].startsWith("请家长接送时刷卡。|"));

        ViewGroup children = (ViewGroup) page(SchNotiFragment.class).findViewById(R.id.id_flowlayout);
        assertEquals("张小豆|", texts(children.getChildAt(1)));
        children.getChildAt(1).performClick();
        waitFor(() -> rows(list)[0].startsWith("中一班本周主题是认识动物。|"));
        assertEquals(3, rows(list).length);
    }

    @Test
    public void systemMessagesAreListedToTheirEnd() throws Exception {
        openNotices();
        notices.findViewById(R.id.tv_sys).performClick();
        View page = page(SysNotiFragment.class);
        final ListView list = (ListView) page.findViewById(R.id.lv);
        waitFor(() -> rows(list).length == 4);
        assertTrue(rows(list)[0].startsWith("新功能|"));
        assertTrue(rows(list)[0].endsWith("|相册支持一次上传九张照片。|"));
        assertTrue(rows(list)[2].startsWith("绑定成功|"));
        assertTrue(rows(list)[3].startsWith("欢迎使用|"));

        pullUp((PullToRefreshLayout) page.findViewById(R.id.refresh_view));
        assertEquals(app.getString(R.string.no_content), lastToast());
        assertEquals(4, rows(list).length);
    }
}
