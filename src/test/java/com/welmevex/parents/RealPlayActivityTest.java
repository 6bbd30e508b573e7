/*
 * Tests the camera player reached from the live screen. It reuses LiveActivityTest's helpers to
 * open the channel tree and answer the mobile-data prompts, then plays, takes a snapshot and
 * exits. The snapshot is checked through the media-scanner broadcast, whose file URI must name an
 * existing file in a snapshot folder. The player's port is checked to take no input once the
 * screen is destroyed.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.company.PlaySDK.IPlaySDK;
import com.welmevex.AppCase;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.List;

public class RealPlayActivityTest extends AppCase {

    @After
    public void leave() {
        // Destroys every screen left open, as LiveActivityTest does, so no live or player screen
        // stays live into the next test.
        LiveActivityTest.leaveScreens();
    }

    @Test
    public void playsTakesASnapshotAndLeaves() throws Exception {
        logIn("yeye06", "star123");
        boughtAMonthFor(5);
        app.setStuPos(1);
        LiveActivity live = start(LiveActivity_.intent(app).get());
        LiveActivityTest.goOnOverMobileData(app.getString(R.string.conn));
        final ListView tree = (ListView) live.findViewById(R.id.group_list);
        waitFor(() -> tree.getChildCount() > 0);
        line(tree, "Class 1 classroom").performClick();
        final RealPlayActivity screen = follow(RealPlayActivity_.class);
        // on mobile data it asks first
        LiveActivityTest.goOnOverMobileData(app.getString(R.string.conn));

        screen.findViewById(R.id.btn_play).performClick();
        waitFor(() -> app.getString(R.string.open_video_suc).equals(lastToast()));

        screen.findViewById(R.id.btn_capture).performClick();
        assertEquals(app.getString(R.string.save_pic_suc), lastToast());
        List<Intent> told = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the scan request for the new snapshot.
        Intent scan = told.get(told.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File snapshot = new File(scan.getData().getPath());
        assertTrue(snapshot.getParentFile().getName().equals("snapshot"));
        assertTrue("file".equals(scan.getData().getScheme()) && snapshot.exists());

        screen.findViewById(R.id.btn_exit).performClick();
        assertTrue(screen.isFinishing());
        destroy(screen);
        // the player's stream is closed with the screen
        assertEquals(0, IPlaySDK.PLAYInputData(screen.m_nPort, new byte[1], 1));
    }
}
