/*
 * Tests the main screen and what opening it sets going: the tab bar, the push alias and tags, the
 * chat-service connection, the keyboard event after destroy, the advert download the splash uses,
 * the request badge on the me tab and the update offer. The AppCase helpers log in and start the
 * screens. packageVersion reads a one-line entry out of the downloaded package to show which
 * package the install intent points at.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.event.NotiEvent_;
import com.welmevex.service.ParentService_;

import org.junit.Test;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.ZipFile;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class MainTest extends AppCase {

    @Test
    public void fiveTabsAreTappedAndTheChatServerIsJoined() throws Exception {
        MainActivity main = openMain("mama01", "sun123");
        int[] tabs = {R.id.home_layout, R.id.message_layout, R.id.contact_layout, R.id.fg_layout, R.id.me_layout};
        int[] labels = {R.id.tv_home, R.id.tv_msg, R.id.tv_contact, R.id.tv_fg, R.id.tv_me};
        int selected = app.getResources().getColor(R.color.status_color);
        // Tabs are tapped from last to first, so each tap, including the final one on home,
        // follows a tap on another tab and has to move the pager.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            settle();
            assertEquals(i, main.viewPager.getCurrentItem());
            assertEquals(selected, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
        }
        // Opening main has stored the push alias P_1 and the single tag S_1 in the jpush
        // preferences.
        assertEquals("P_1", app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        assertEquals(new HashSet<>(Arrays.asList("S_1")),
                app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getStringSet("tags", null));

        // peekNextStartedService reads the service intent without removing it, which leaves it for
        // runStartedService to run.
        Intent im = shadowOf(app).peekNextStartedService();
        assertTrue(im.getBooleanExtra("initIm", false));
        runStartedService();
        waitFor(() -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        assertEquals("P_1", RongIM.getInstance().getRongIMClient().getCurrentUserId());
    }

    @Test
    public void aDestroyedMainScreenNoLongerAnswersTheKeyboard() throws Exception {
        MainActivity main = openMain("mama01", "sun123");
        destroy(main);
        // The event is posted after destroy, and the bar stays visible.
        EventBus.getDefault().post(true, "handle_navi");
        settle();
        assertEquals(View.VISIBLE, main.bottomLayout.getVisibility());
    }

    @Test
    public void theServiceFetchesTheAdvertsThatTheSplashShows() throws Exception {
        logIn("mama01", "sun123");
        app.startService(new Intent(app, ParentService_.class));
        runStartedService();
        // splashtype 1 in sharedconfig and two files under advfiles are what the service has left
        // once the adverts are fetched.
        waitFor(() -> app.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE).getInt("splashtype", 0) == 1);
        assertEquals(2, new File(app.getFilesDir(), "advfiles").list().length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splash is started only after the permission is granted and the adverts are stored,
        // and then it shows its advert view and indicator.
        SplashActivity splash = start(SplashActivity_.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.adv_type).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void waitingRequestsShowOnTheMeTabUntilOpened() throws Exception {
        logIn("mama01", "sun123");
        // Two waiting friend requests are stored in the NotiEvent preferences before main opens,
        // and the me tab shows its badge.
        new NotiEvent_(app).edit().friendEvent().put(2).apply();
        MainActivity main = openMain();
        BGABadgeImageView me = (BGABadgeImageView) main.findViewById(R.id.me);
        assertTrue(me.isShowBadge());
        main.findViewById(R.id.me_layout).performClick();
        main.findViewById(R.id.rl_req).performClick();
        assertEquals(HandleActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // Opening the request list clears the badge.
        assertTrue(!me.isShowBadge());
    }

    @Test
    public void aNewerVersionIsOfferedAndInstalled() throws Exception {
        // A version code of 0 puts the installed app below the backend's version, and the update
        // dialog appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        openMain("mama01", "sun123");
        waitFor(() -> lastDialog() != null && lastDialog().isShown());
        clickText(lastDialog(), app.getString(R.string.update_now));
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent's data path is the downloaded file, and its version entry names which
        // package came down.
        assertEquals("ANDROID_PARENT_VERSION 1", packageVersion(install));
    }

    /** The version that the downloaded package names (the backend's packages say it in "version"). */
    static String packageVersion(Intent install) throws Exception {
        // The zip is closed by try-with-resources, and only the first line of the version entry is
        // read, as UTF-8.
        try (ZipFile apk = new ZipFile(install.getData().getPath())) {
            return new Scanner(apk.getInputStream(apk.getEntry("version")), "UTF-8").nextLine();
        }
    }
}
