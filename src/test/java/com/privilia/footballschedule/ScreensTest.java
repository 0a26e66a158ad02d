package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.privilia.footballschedule.activity.NewUser;
import com.privilia.footballschedule.ui.ScheduleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    @Test
    public void scheduleActivityOpens() {
        Activity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All", ((TextView) a.findViewById(R.id.pager_center_label)).getText().toString());
    }

    @Test
    public void newUserOpens() {
        Activity a = Robolectric.buildActivity(NewUser.class).setup().get();
        assertNotNull(a.findViewById(R.id.rules));
    }
}
