/*
 * Opens the notices screen from the home grid as mama01 and checks its two pages: school notices,
 * switched per child by tags in a flow layout, and system messages with pull-up paging. Rows are
 * compared as the strings rows() builds, with each text followed by "|". Other tests close the
 * screen while requests are still running, and make the system-message request fail with an
 * interceptor on OkHttpUtils' single client. That client is shared, so the interceptor must be
 * removed before the test ends.
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welmevex.AppCase;
import com.welmevex.parents.NotifyActivity_;
import com.welmevex.parents.R;
import com.squareup.okhttp.Interceptor;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

/** The notices screen, opened from the home grid: school notices per child, system messages. */
public class NotifyTest extends AppCase {

    /**
     * Set by openNotices, which every test calls first.
     */
    private NotifyActivity_ notices;

    private void openNotices() throws Exception {
        notices = openFromHome("mama01", "sun123", R.id.noti, NotifyActivity_.class);
    }

    @Test
    public void eachChildHasTheNoticesOfItsClass() throws Exception {
        openNotices();
        final ListView list = (ListView) page(notices, SchNotiFragment.class).getView().findViewById(R.id.lv);
        // The first child's class has three notices.
        waitFor(() -> rows(list).size() == 3);
        assertTrue(rows(list).get(0).startsWith("本周五小一班春游，请带好水杯和帽子。|"));
        assertTrue(rows(list).get(0).contains(app.getString(R.string.publisher) + "王老师|"));
        assertTrue(rows(list).get(2).startsWith("请家长接送时刷卡。|"));

        ViewGroup children = (ViewGroup) page(notices, SchNotiFragment.class).getView().findViewById(R.id.id_flowlayout);
        // The flow layout holds one tag per child, and the second tag, at index 1, is 张小豆.
        assertEquals("张小豆|", texts(children.getChildAt(1)));
        children.getChildAt(1).performClick();
        waitFor(() -> rows(list).get(0).startsWith("中一班本周主题是认识动物。|"));
        // The count stays at 3 after the switch, so the other class's notices replace the list
        // instead of being appended.
        assertEquals(3, rows(list).size());
    }

    @Test
    public void repliesThatComeAfterTheScreenIsClosedAreLeftAlone() throws Exception {
        openNotices();
        final ListView list = (ListView) page(notices, SchNotiFragment.class).getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 3);
        ViewGroup children = (ViewGroup) page(notices, SchNotiFragment.class).getView().findViewById(R.id.id_flowlayout);
        children.getChildAt(1).performClick();
        // Opening the system page starts a second request, so two replies can still be on their
        // way when the screen is destroyed.
        notices.findViewById(R.id.tv_sys).performClick();
        destroy(notices);
        // The test waits until the dispatcher runs no calls and then lets queued callbacks run. It
        // passes if handling replies for the destroyed screen throws nothing.
        waitFor(() -> OkHttpUtils.getInstance().getOkHttpClient().getDispatcher().getRunningCallCount() == 0);
        settle();
    }

    @Test
    public void systemMessagesAreListedToTheirEnd() throws Exception {
        openNotices();
        notices.findViewById(R.id.tv_sys).performClick();
        View page = page(notices, SysNotiFragment.class).getView();
        final ListView list = (ListView) page.findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 4);
        assertTrue(rows(list).get(0).startsWith("新功能|"));
        assertTrue(rows(list).get(0).endsWith("|相册支持一次上传九张照片。|"));
        assertTrue(rows(list).get(2).startsWith("绑定成功|"));
        assertTrue(rows(list).get(3).startsWith("欢迎使用|"));

        // Pulling up asks for the next page. There is none after the four messages, so a
        // no_content toast shows and the list keeps 4 rows.
        pullUp(list, page.findViewById(R.id.refresh_view));
        assertEquals(app.getString(R.string.no_content), lastToast());
        assertEquals(4, rows(list).size());
    }

    @Test
    public void systemMessagesLostToTheNetworkComeWithThePullUp() throws Exception {
        openNotices();
        // Only requests whose URL contains UserMsg fail with an IOException. All other requests go
        // through, so the rest of the screen still loads.
        Interceptor offline = chain -> {
            if (chain.request().urlString().contains("UserMsg")) {
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        };
        List<Interceptor> interceptors = OkHttpUtils.getInstance().getOkHttpClient().interceptors();
        interceptors.add(offline);
        try {
            notices.findViewById(R.id.tv_sys).performClick();
            waitFor(() -> app.getString(R.string.no_net).equals(lastToast()));
        } finally {
            // The interceptor is removed in finally, so a timed-out wait cannot leave the shared
            // client failing these requests for the pull below or for later tests.
            interceptors.remove(offline);
        }
        View page = page(notices, SysNotiFragment.class).getView();
        final ListView list = (ListView) page.findViewById(R.id.lv);
        // Once the interceptor is gone, this pull repeats the request and the four messages that
        // were lost to the failure are listed.
        pull(page.findViewById(R.id.refresh_view), false);
        waitFor(() -> rows(list).size() == 4);
    }
}
