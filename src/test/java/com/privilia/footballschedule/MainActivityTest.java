/*
 * Runs MainActivity with RealTabs' shadows, so its Schedule and Leader tab activities really
 * start, against the API server that RealTabs inherits from WithServer. Each test first sets its
 * starting state: preference flags, a username, and whether ScheduleService has already filled the
 * provider. It then builds the activity and checks the dialogs shown, the services started, how
 * often Host.sent counted a broadcast, and what the tabs display. The order matters: running
 * downloadSchedule before building the activity means the full schedule exists, and a username
 * plus SP_KEY_UPDATE_WEEK_NEEDED then lead the activity to WeekService.
 */
package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.privilia.footballschedule.activity.tabs.Leader;
import com.privilia.footballschedule.activity.tabs.Schedule;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.service.WeekService;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs, with the real TabHost running its tab activities. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RealTabs {

    /**
     * The preferences MainActivity reads and writes; setUp fetches them again before every test.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Host.appPrefs();
    }

    /**
     * Starts ScheduleService from the application rather than from an activity, so the provider
     * holds the full schedule before MainActivity opens; the tests that call this then expect no
     * schedule download from the activity itself.
     */
    private void downloadSchedule() throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ScheduleService.class));
        Host.settle();
    }

    /**
     * Each tab indicator is a layout, so the label is read from its tabsText view for tab index i.
     */
    private static String tabLabel(MainActivity a, int i) {
        return ((TextView) a.getTabHost().getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString();
    }

    @Test
    public void opensWithTabsAndDownloadsAShortSchedule() throws Exception {
        // The provider is empty here, so opening the screen has to fetch the schedule itself.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, a.getTabHost().getTabWidget().getTabCount());
        assertEquals("Schedule", tabLabel(a, 0));
        assertEquals("Leader", tabLabel(a, 1));
        assertNotNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        // peekNextStartedService leaves the recorded intent in place, unlike
        // getNextStartedService.
        assertEquals(ScheduleService.class.getName(), shadowOf((android.app.Activity) a).peekNextStartedService().getComponent().getClassName());
        Host.settle();
        assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        // After Host.settle the download has finished, so the dialog is gone and the rows are
        // stored.
        assertTrue(Host.count(null) >= 256);
        // The default of true means a missing key fails this check, so the activity must have
        // stored false.
        assertFalse(prefs.getBoolean(Constants.SP_KEY_UPDATE_SCHEDULE_NEEDED, true));
    }

    @Test
    public void failedDownloadsCloseTheirDialog() throws Exception {
        // The schedule is stored while the server is still up, so the screen skips the schedule
        // step and goes straight to the week download, which then fails.
        downloadSchedule();
        prefs.edit().putString(Constants.SP_KEY_USERNAME, "someone").putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, true).commit();
        // With the server stopped both downloads fail; the finally block restarts it so later
        // tests still have their data.
        ApiServer.stop();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The test waits until the failed-week broadcast has been counted exactly once.
            Host.until(() -> Host.sent(Constants.ACTION_WEEK_NOT_RECEIVED) == 1);
            assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_WEEK));
            // The default of false means only a stored true passes: a failed week keeps the flag
            // set, so the next start tries again.
            assertTrue(prefs.getBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, false));
            assertEquals("Server error... Please try again.",
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());

            // A RoboMenu is filled through onCreateOptionsMenu, so the refresh item can be
            // selected without a real menu; that download also fails and must close its own
            // dialog.
            RoboMenu menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            a.onOptionsItemSelected(menu.findItem(MainActivity.REFRESH_MENU));
            Host.settle();
            assertEquals(1, Host.sent(Constants.ACTION_SCHEDULE_ERROR));
            assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        } finally {
            ApiServer.start();
        }
    }

    @Test
    public void fullScheduleRunsTheWeekThenRefreshesTheTabs() throws Exception {
        downloadSchedule();
        // The nanoTime suffix keeps the account name new on each run against the same server; for
        // example, a nanoTime of 123456789 gives 456789 and the name "weekly456789".
        String user = "weekly" + System.nanoTime() % 1000000;
        Host.register(user, "pw");
        prefs.edit().putString(Constants.SP_KEY_USERNAME, user).putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_WEEK));
        assertEquals(WeekService.class.getName(), shadowOf((android.app.Activity) a).peekNextStartedService().getComponent().getClassName());
        // While the week is still loading no tab refresh has been sent; the refresh comes only
        // after ACTION_WEEK_RECEIVED.
        assertEquals(0, Host.sent(Constants.ACTION_REFRESH_TAB));
        Host.until(() -> Host.sent(Constants.ACTION_WEEK_RECEIVED) == 1);
        assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_WEEK));
        assertFalse(prefs.getBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, true));
        assertTrue(Host.sent(Constants.ACTION_REFRESH_TAB) > 0);
    }

    @Test
    public void fullScheduleWithoutWeekFlagRefreshesTheTabsAtOnce() throws Exception {
        // The schedule is stored and the week flag is never set, so the screen needs no download.
        downloadSchedule();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.sent(Constants.ACTION_REFRESH_TAB) > 0);
        assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        // A null here means the activity started no service at all.
        assertNull(shadowOf((android.app.Activity) a).peekNextStartedService());
    }

    @Test
    public void menuAndBroadcasts() throws Exception {
        downloadSchedule();
        // Marks the user as logged in without storing a username; with no username the menu shows
        // no logout item.
        prefs.edit().putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(MainActivity.LOGOUT_MENU));
        assertEquals("About", menu.findItem(MainActivity.ABOUT_MENU).getTitle().toString());

        a.onOptionsItemSelected(menu.findItem(MainActivity.ABOUT_MENU));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About Football Schedule", shadowOf(about).getTitle().toString());
        // The About dialog's view is a single TextView whose text begins with the version line.
        assertTrue(((TextView) shadowOf(about).getView()).getText().toString().startsWith("Version: 1.3.0"));

        a.onOptionsItemSelected(menu.findItem(MainActivity.SHARE_APP));
        // The first share succeeds and starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf((android.app.Activity) a).getNextStartedActivity().getAction());
        // From here Robolectric refuses startActivity for intents that no activity resolves, so
        // the second share fails and the screen must fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.onOptionsItemSelected(menu.findItem(MainActivity.SHARE_APP));
        assertEquals("No way to share app on your phone...", ShadowToast.getTextOfLatestToast());

        a.onOptionsItemSelected(menu.findItem(MainActivity.REFRESH_MENU));
        assertNotNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        assertEquals(ScheduleService.class.getName(), shadowOf((android.app.Activity) a).getNextStartedService().getComponent().getClassName());
        // The broadcast is sent by hand and delivered when the main looper idles; the dialog
        // opened by the refresh must close on it.
        a.sendBroadcast(new Intent(Constants.ACTION_SCHEDULE_RECEIVED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_SCHEDULE));
        a.showDialog(MainActivity.DIALOG_LEADER);
        // A leaders result of "[]" is enough to close the leader dialog shown on the line before.
        a.sendBroadcast(new Intent(Constants.ACTION_LEADERS_RECEIVED).putExtra("resultsJSON", "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((android.app.Activity) a).getDialogById(MainActivity.DIALOG_LEADER));

        // Storing a username here makes the menu built below include the logout item.
        prefs.edit().putString(Constants.SP_KEY_USERNAME, "someone").commit();
        a.getTabHost().setCurrentTab(1);
        // The screen starts on tab 1 so that the home-tab broadcast has to switch it back to tab
        // 0.
        a.sendBroadcast(new Intent(Constants.ACTION_HOME_TAB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getTabHost().getCurrentTab());

        menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(MainActivity.LOGOUT_MENU));
        // Logout removes the username, sets logged-in to "0" and finishes the activity.
        assertNull(prefs.getString(Constants.SP_KEY_USERNAME, null));
        assertEquals("0", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
        assertTrue(a.isFinishing());

        // The flags are reset just before destroy, so the checks below prove that destroying the
        // activity sets the week flag and logs the user out again.
        prefs.edit().putString(Constants.SP_KEY_LOGGED_IN, "1").putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, false).commit();
        controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, false));
        assertEquals("0", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
    }

    @Test
    public void scheduleTabOffersTheDownloadAndShowsTheWeeksGames() throws Exception {
        // Without downloadSchedule the provider is empty, so the Schedule tab offers to download
        // the full schedule.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Schedule tab = (Schedule) a.getLocalActivityManager().getActivity("Schedule");
        AlertDialog missing = null;
        // MainActivity's own schedule dialog is shown at the same time, so the shown dialogs are
        // searched by title; if several match, the last one wins.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "Missing full schedule".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                missing = (AlertDialog) shown;
            }
        }
        // Accepting the offer starts the download; after settle the Schedule tab's list holds 17
        // week groups, and the first group holds 16 games.
        Host.press(missing, DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        ExpandableListView list = tab.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(17, adapter.getGroupCount());
        assertEquals("Week: 1", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.groupname)).getText().toString());
        list.expandGroup(0);
        assertEquals(16, adapter.getChildrenCount(0));
        View game = adapter.getChildView(0, 0, false, null, list);
        assertTrue(((TextView) game.findViewById(R.id.home_read_name)).getText().length() > 0);
    }

    /**
     * Builds each row through the adapter, in adapter order, and collects its user_name text; the
     * duplicate checks below compare this list's size with the size of a HashSet of it.
     */
    private static List<String> names(android.widget.ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.user_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void leaderTabPagesHighlightsFiltersAndGoesHome() throws Exception {
        // One nanoTime prefix is shared by all 27 accounts created for this run, so they stand
        // apart from accounts made on earlier runs.
        String p = "lead" + System.nanoTime() % 1000000;
        for (int i = 0; i < 25; i++) {
            Host.register(p + i, "pw");
        }
        Host.register(p + "ace", "pw");
        Host.register(p + "me", "pw");
        // Reads the games of the regular schedule's first week group from the API, so that picks
        // can be made against the real results.
        org.json.JSONArray week1 = com.privilia.footballschedule.util.rest.JSONfunctions.getJSONfromURL(
                "http://scores-api.example/api/go/api.php?method=get_schedule&schedule=regular")
                .getJSONObject("value").getJSONArray("schedule").getJSONObject(0).getJSONArray("week_group");
        org.json.JSONArray picks = new org.json.JSONArray();
        for (int i = 0; i < week1.length(); i++) {
            org.json.JSONObject game = week1.getJSONObject(i);
            // The "ace" account picks the winner of every game: home if home_score is higher,
            // otherwise the visitor, so a tie goes to the visitor (24–17 picks h_abb, 17–17 picks
            // v_abb). The "me" account picks the home side every time.
            boolean home = game.getInt("home_score") > game.getInt("visiting_score");
            picks.put(new org.json.JSONObject().put("id", game.getString("id")).put("username", p + "ace")
                    .put("picks_abb", game.getString(home ? "h_abb" : "v_abb")).put("score_tie", "40"));
            picks.put(new org.json.JSONObject().put("id", game.getString("id")).put("username", p + "me")
                    .put("picks_abb", game.getString("h_abb")).put("score_tie", "30"));
        }
        // The picks of both accounts are posted in one request, and the test expects the server's
        // 200 status line.
        assertEquals("HTTP/1.1 200 OK", com.privilia.footballschedule.util.rest.HTTPPoster.makeRequest(
                "http://scores-api.example/api/schedule_1.3/user/sync.php", picks));
        downloadSchedule();
        prefs.edit().putString(Constants.SP_KEY_USERNAME, p + "me").commit();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching to tab 1 starts the Leader activity, which then loads the leaders for the
        // stored username.
        a.getTabHost().setCurrentTab(1);
        Leader leader = (Leader) a.getLocalActivityManager().getActivity("Leader");
        Host.settle();
        assertEquals(p + "me", ((TextView) leader.findViewById(R.id.my_name)).getText().toString());
        assertEquals("Season Leaders", ((TextView) leader.findViewById(R.id.filter_type)).getText().toString());
        android.widget.ListView list = leader.getListView();
        List<String> first = names(list);
        // The first page holds 19 rows, and comparing the size with a HashSet's shows that no name
        // appears twice.
        assertEquals(19, first.size());
        assertEquals(first.size(), new java.util.HashSet<String>(first).size());
        View ace = list.getAdapter().getView(first.indexOf(p + "ace"), null, list);
        // The ace account's row gets its own background colour and a visible winner marker.
        assertEquals(0xFFFBFEE0, ((android.graphics.drawable.ColorDrawable) ace.getBackground()).getColor());
        assertEquals(View.VISIBLE, ace.findViewById(R.id.user_winner).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The list's private scroll listener is taken by reflection and called as if the last five
        // rows were on screen; with 19 rows that is first visible 14, 5 visible, 19 in total. This
        // reaches the end of the list and asks for the next page, which must add rows and still
        // repeat no name.
        android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, first.size() - 5, 5, first.size());
        Host.settle();
        List<String> more = names(list);
        assertTrue(more.size() > first.size());
        assertEquals(more.size(), new java.util.HashSet<String>(more).size());

        // Each press of the toggle flips the header bar's visibility and stores the new state in
        // SP_KEY_LEADER_BAR.
        leader.findViewById(R.id.btn_toggle).performClick();
        assertEquals(View.GONE, leader.findViewById(R.id.header_bar).getVisibility());
        assertFalse(prefs.getBoolean(Constants.SP_KEY_LEADER_BAR, true));
        leader.findViewById(R.id.btn_toggle).performClick();
        assertEquals(View.VISIBLE, leader.findViewById(R.id.header_bar).getVisibility());
        assertTrue(prefs.getBoolean(Constants.SP_KEY_LEADER_BAR, false));

        leader.findViewById(R.id.btn_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // up to the API replacement's current week, which MainActivity stored when it opened
        assertEquals(10, shadowOf(filter).getItems().length);
        assertEquals("Week 9 Leaders", shadowOf(filter).getItems()[9].toString());
        // The load count before the click is kept in a final local so the lambda can compare
        // against it; the filter change must trigger a new leaders load.
        final int loads = Host.sent(Constants.ACTION_LEADERS_RECEIVED);
        shadowOf(filter).clickOnItem(1);
        Host.until(() -> Host.sent(Constants.ACTION_LEADERS_RECEIVED) > loads);
        assertEquals("1", prefs.getString(Constants.SP_FILTER_TYPE, null));
        assertEquals("Week 1 Leaders", ((TextView) leader.findViewById(R.id.filter_type)).getText().toString());
        List<String> week = names(list);
        // With the week-1 filter, ace has picked every winner and so comes first.
        assertEquals(p + "ace", week.get(0));
        assertEquals(week.size(), new java.util.HashSet<String>(week).size());
        // A reply that is not JSON must leave the rows shown exactly as they were.
        a.sendBroadcast(new Intent(Constants.ACTION_LEADERS_RECEIVED).putExtra("resultsJSON", "<html>Service Unavailable</html>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(week, names(list));

        // Back inside the Leader tab returns the host to the first tab instead of closing the
        // screen.
        leader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getTabHost().getCurrentTab());
    }
}
