package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.ads.AdView;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.ui.DefaultsWizard;
import com.privilia.footballschedule.ui.EditTextFragment;
import com.privilia.footballschedule.ui.ScheduleActivity;
import com.privilia.footballschedule.ui.SettingsActivity;
import com.privilia.footballschedule.ui.widget.StarredListItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the schedule screens, run from ui.ScheduleActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    private SharedPreferences prefs;

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private ScheduleActivity open() throws Exception {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        Host.settle(1500);
        return controller.get();
    }

    private static String text(ScheduleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Object page(ScheduleActivity a, int position) {
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(position);
    }

    private static ListAdapter list(ScheduleActivity a, int position) {
        return ((ListView) ((android.support.v4.app.Fragment) page(a, position)).getView().findViewById(android.R.id.list)).getAdapter();
    }

    private static ExpandableListView allPage(ScheduleActivity a) {
        return (ExpandableListView) ((android.support.v4.app.Fragment) page(a, 1)).getView();
    }

    private static int count(String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Lets the pager's page scroll run, frame by frame, as the screen would draw it. */
    private static void swipe(ScheduleActivity a) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private void chooseTeam(String name, String abb) {
        prefs.edit().putString("preference_favorite_team_name", name)
                .putString("preference_favorite_team_abbreviation", abb).commit();
    }

    @Test
    public void screenOpensWithPagesBannerAndTeamPrompt() throws Exception {
        ScheduleActivity a = open();
        assertEquals("Regular", a.scheduleType);
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("My Team", text(a, R.id.pager_left_label));
        assertEquals("All", text(a, R.id.pager_center_label));
        assertEquals("Favorites", text(a, R.id.pager_right_label));
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.ad_mob)).getChildAt(0) instanceof AdView);

        a.findViewById(R.id.pager_right_label).performClick();
        swipe(a);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Favorites", text(a, R.id.pager_center_label));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favorite Team?", shadowOf(prompt).getTitle().toString());
        Host.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DefaultsWizard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        open();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        Host.press(second, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("preference_favorite_team_abbreviation_no", false));
        open();
        assertTrue(second == ShadowAlertDialog.getLatestAlertDialog());

        chooseTeam("Dallas", "DAL");
        ScheduleActivity named = open();
        assertEquals("DALLAS", text(named, R.id.pager_left_label));
    }

    @Test
    public void dataVersionCheckDownloadsThenAsksOnRaise() throws Exception {
        prefs.edit().putBoolean("preference_favorite_team_abbreviation_no", true).commit();
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(ScheduleService.class.getName(), started.getComponent().getClassName());
        assertEquals("preseason,regular,postseason", started.getStringExtra("schedules"));
        int regular = prefs.getInt("preference_last_regular_version", -1);
        assertTrue(regular > 0);

        ApiServer.start().raiseVersion("regular");
        ScheduleActivity b = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Schedule Update Available!", shadowOf(update).getTitle().toString());
        Host.press(update, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(regular, prefs.getInt("preference_last_regular_version", -1));
        assertNull(shadowOf(b).getNextStartedService());

        ScheduleActivity c = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(regular + 1, prefs.getInt("preference_last_regular_version", -1));
        assertEquals("regular", shadowOf(c).getNextStartedService().getStringExtra("schedules"));
    }
}
