/*
 * Checks the bracelet status screen. bracelet() logs in, starts the screen for the child at a
 * given position and waits until the temperature text is filled. pushState() sends the broadcast a
 * message push delivers, carrying a JSON payload with a new state. Pictures are compared by the
 * drawable resource id that Robolectric records for an ImageView's drawable.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HandinfoTest extends ChildCase {

    /** The screen as the home tab's bracelet entry starts it, for the child chosen there. */
    private HandinfoActivity bracelet(int pos) throws Exception {
        logIn("mama01", "sun123");
        HandinfoActivity screen = start(HandinfoActivity_.intent(app).extra("pos", pos).get());
        waitFor(() -> screen.tvTemp.getText().length() > 0);
        return screen;
    }

    /** The bracelet's state as the push brings it. */
    private void pushState() {
        // The broadcast carries the message-received action, with the app's package as both
        // category and target package.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        push.addCategory(app.getPackageName());
        push.setPackage(app.getPackageName());
        // The payload gives temperature 37.2, battery 40 and a time. The first test expects them
        // as "37.2 ℃", the ele40 picture and "2030-01-02 09:10:00", with the T replaced by a
        // space.
        push.putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"key\":13,\"IsWear\":1,\"TiWen\":\"37.2\",\"Batter\":40,\"CreateTime\":\"2030-01-02T09:10:00\"}");
        app.sendBroadcast(push);
    }

    private static int picture(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBraceletsStateIsShownAndAPushUpdatesIt() throws Exception {
        HandinfoActivity info = bracelet(0);
        assertEquals("36.5 ℃", text(info, R.id.tv_temp));
        assertEquals(app.getString(R.string.online), text(info, R.id.tv_online));
        assertEquals(R.drawable.ele80, picture(info.imgElect));
        // The update time joins today's date with the record's fixed time of day, so the expected
        // text is built from the current date to pass on any day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 07:40:00", text(info, R.id.tv_update_time));

        pushState();
        waitFor(() -> "37.2 ℃".equals(text(info, R.id.tv_temp)));
        assertEquals("2030-01-02 09:10:00", text(info, R.id.tv_update_time));
        assertEquals(R.drawable.ele40, picture(info.imgElect));
    }

    @Test
    public void aClosedScreenTakesNoLaterPush() throws Exception {
        HandinfoActivity info = bracelet(0);
        // Once destroyed, the screen must take no more pushes, so its temperature stays at the
        // first loaded value.
        destroy(info);
        pushState();
        settle();
        assertEquals("36.5 ℃", text(info, R.id.tv_temp));
    }

    @Test
    public void anOfflineBraceletWithALowBatteryShowsSo() throws Exception {
        HandinfoActivity info = bracelet(1);
        assertEquals("36.7 ℃", text(info, R.id.tv_temp));
        assertEquals(app.getString(R.string.offline), text(info, R.id.tv_online));
        assertEquals(R.drawable.disline, picture(info.imgOnline));
        assertEquals(R.drawable.ele20, picture(info.imgElect));
    }
}
