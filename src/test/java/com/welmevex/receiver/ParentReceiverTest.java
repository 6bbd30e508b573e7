/*
 * Robolectric tests of the app's push receiver. push builds the broadcast the push service would
 * send, with the app package as category, a JSON extra whose key picks the kind of push, and a
 * notification id, then settles so tests can assert at once; received and opened choose the
 * action. opens and next read the screen the receiver started, skipping MainActivity_ when it
 * comes first. Tests check stored counters and badges, the screen each key opens, the login
 * fallback, a bracelet reading, SOS notification replacement, removing one child and the shutdown
 * cleanup.
 */
package com.welmevex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welmevex.AppCase;
import com.welmevex.event.NotiEvent_;
import com.welmevex.fragments.SettingFragment;
import com.welmevex.fragments.SysNotiFragment;
import com.welmevex.parents.ExamineActivity_;
import com.welmevex.parents.HandinfoActivity;
import com.welmevex.parents.HandleActivity_;
import com.welmevex.parents.LeaveListActivity_;
import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.MainActivity;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.NotifyActivity;
import com.welmevex.parents.R;
import com.welmevex.parents.TrackActivity_;
import com.welmevex.utils.CommonUtils;

import org.junit.Test;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.jpush.android.api.JPushInterface;

public class ParentReceiverTest extends AppCase {

    /** What the push service broadcasts to the app for a push it has shown as a notification. */
    private void push(String action, String extra, int notificationId) throws Exception {
        Intent intent = new Intent(action);
        intent.addCategory(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId);
        app.sendBroadcast(intent);
        settle();
    }

    private void received(String extra, int notificationId) throws Exception {
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, extra, notificationId);
    }

    private void opened(String extra) throws Exception {
        // Tests that open pushes only vary the extra, so the id is fixed at 1.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, extra, 1);
    }

    /** The screen the app opened, past the main screen that it may open first beneath it. */
    private Intent opens() {
        Intent next = nextStarted();
        // Reads one started intent, or a second when the first is MainActivity_; tests call it
        // once per opened push.
        return MainActivity_.class.getName().equals(next.getComponent().getClassName()) ? nextStarted() : next;
    }

    private String next() {
        return opens().getComponent().getClassName();
    }

    @Test
    public void notificationsRaiseTheirCountersAndBadges() throws Exception {
        MainActivity main = openMain("mama01", "sun123");
        // One push of each of six keys, each with its own notification id, must leave each of the
        // six counters read below at exactly 1 and show the badges on the me tab and on two
        // settings buttons.
        received("{\"key\":7}", 701);
        received("{\"key\":8}", 801);
        received("{\"key\":3}", 301);
        received("{\"key\":2}", 201);
        received("{\"key\":14}", 1401);
        received("{\"key\":12,\"stuid\":1}", 1201);

        NotiEvent_ counters = new NotiEvent_(app);
        assertEquals(1, (int) counters.friendEvent().get());
        assertEquals(1, (int) counters.applyEvent().get());
        assertEquals(1, (int) counters.exEvent().get());
        assertEquals(1, (int) counters.leaveEvent().get());
        assertEquals(1, (int) counters.notiEvent().get());
        assertEquals(1, (int) counters.signEvent().get());
        assertTrue(((BGABadgeImageView) main.findViewById(R.id.me)).isShowBadge());
        View me = page(main, SettingFragment.class).getView();
        assertTrue(((BGABadgeTextView) me.findViewById(R.id.btn_req)).isShowBadge());
        assertTrue(((BGABadgeTextView) me.findViewById(R.id.btn_shenhe)).isShowBadge());
    }

    @Test
    public void anOpenedNotificationOpensItsScreen() throws Exception {
        logIn("mama01", "sun123");
        // The friend counter is set to 3 first, so the check below shows that opening a key-7 push
        // resets it to 0.
        new NotiEvent_(app).edit().friendEvent().put(3).apply();
        opened("{\"key\":7}");
        Intent handle = opens();
        assertEquals(HandleActivity_.class.getName(), handle.getComponent().getClassName());
        assertEquals(0, handle.getIntExtra("pos", -1));
        assertEquals(0, (int) new NotiEvent_(app).friendEvent().get());

        opened("{\"key\":2}");
        assertEquals(LeaveListActivity_.class.getName(), next());
        opened("{\"key\":3}");
        assertEquals(ExamineActivity_.class.getName(), next());
        opened("{\"key\":14}");
        // The key-14 intent is actually started here so that the notices screen's system-message
        // list can be polled until it holds 4 rows.
        NotifyActivity notices = (NotifyActivity) start(opens());
        ListView systemMessages = (ListView) page(notices, SysNotiFragment.class).getView().findViewById(R.id.lv);
        waitFor(() -> rows(systemMessages).size() == 4);
        opened("{\"key\":16,\"stuid\":2}");
        Intent sos = opens();
        assertEquals(TrackActivity_.class.getName(), sos.getComponent().getClassName());
        // A key-16 push opens the track screen with the push's stuid passed through and the alert
        // flag set.
        assertEquals(2, sos.getIntExtra("stuid", 0));
        assertTrue(sos.getBooleanExtra("alert", false));
    }

    @Test
    public void aNotificationOpenedWhenLoggedOutLeadsToTheLoginScreen() throws Exception {
        // Without logIn, opening a key-7 push leads to the login screen and leaves the friend
        // counter at 0.
        opened("{\"key\":7}");
        assertEquals(LoginActivity_.class.getName(), next());
        assertEquals(0, (int) new NotiEvent_(app).friendEvent().get());
    }

    @Test
    public void theBraceletScreenShowsWhatTheBraceletSends() throws Exception {
        logIn("lili04", "moon123");
        opened("{\"key\":15,\"stuid\":3}");
        HandinfoActivity info = (HandinfoActivity) start(opens());
        // Pushed as a custom message, not a notification, so the id is 0; the screen shows the
        // TiWen value with a degree suffix.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED,
                "{\"key\":13,\"IsWear\":1,\"TiWen\":\"37.9\",\"Batter\":60,\"CreateTime\":\"08:15\"}", 0);
        assertEquals("37.9 ℃", text(info, R.id.tv_temp));
    }

    @Test
    public void aNewSosOfAChildReplacesItsLastNotification() throws Exception {
        logIn("lili04", "moon123");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = new Notification();
        // Each notification is posted under its id just before its push, as if shown by the push
        // service; the second SOS for the same stuid must remove 1601 and keep 1602.
        nm.notify(1601, shown);
        received("{\"key\":16,\"stuid\":3}", 1601);
        nm.notify(1602, shown);
        received("{\"key\":16,\"stuid\":3}", 1602);
        assertEquals(null, shadowOf(nm).getNotification(1601));
        assertTrue(shadowOf(nm).getNotification(1602) != null);
    }

    @Test
    public void aParentRemovedFromOneOfTwoChildrenKeepsTheOther() throws Exception {
        logIn("mama01", "sun123");
        // Key 17 with stuid 2 drops that child from the stored parent, leaving one student, and
        // starts no screen.
        received("{\"key\":17,\"stuid\":2}", 1701);
        assertEquals(1, children().size());
        assertEquals("张小米", CommonUtils.getParent(app).getStudents().get(0).getTrueName());
        assertEquals(null, nextStarted());
    }

    @Test
    public void aShutdownForgetsTheLastScreen() throws Exception {
        // Any value under act is enough; the shutdown broadcast must remove the key from that
        // preferences file.
        app.getSharedPreferences("act", Context.MODE_PRIVATE).edit().putString("act", "x").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle();
        assertFalse(app.getSharedPreferences("act", Context.MODE_PRIVATE).contains("act"));
    }
}
