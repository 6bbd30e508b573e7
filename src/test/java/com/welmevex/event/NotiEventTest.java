package com.welmevex.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotiEventTest {

    @Test
    public void badgeCountersOutliveTheirReader() {
        Application app = RuntimeEnvironment.getApplication();
        NotiEvent_ pref = new NotiEvent_(app);
        pref.edit().friendEvent().put(pref.friendEvent().get() + 1).apply();
        pref.edit().exEvent().put(2).apply();

        NotiEvent_ later = new NotiEvent_(app);
        assertEquals(1, (int) later.friendEvent().get());
        assertEquals(2, (int) later.exEvent().get());
        assertEquals(0, (int) later.applyEvent().get());
    }
}
