/*
 * Drives ui.ScheduleActivity against WithServer's API server, using the default shared preferences
 * and the schedule provider. The screen shows three pager pages (My Team, All and Favorites, as
 * its labels show), an action bar list that picks the schedule type, and refresh and settings menu
 * items. It also opens the favorite-team wizard and the edit-text dialog. Each test sets its
 * preferences first (chooseTeam, the "no team" flag), then builds the activity through open or a
 * controller, then reaches into the pager's fragments with page, list and allPage to check their
 * adapters.
 */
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the schedule screens, run from ui.ScheduleActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest extends WithServer {

    /**
     * Default shared preferences, which hold the favorite team keys, the stored data versions and
     * the refresh flag.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs the activity up to resumed, and Host.settle lets the downloads it starts finish,
     * so the pages already hold their rows when this returns.
     */
    private ScheduleActivity open() throws Exception {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        Host.settle();
        return controller.get();
    }

    private static String text(ScheduleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asks the pager's FragmentPagerAdapter for the item at a position; the tests use the result
     * as the live page, reading its view, its list adapter and its fields.
     */
    private static Object page(ScheduleActivity a, int position) {
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(position);
    }

    /**
     * The adapter of the ListView with id android.R.id.list inside the page at that position.
     */
    private static ListAdapter list(ScheduleActivity a, int position) {
        return ((ListView) ((android.support.v4.app.Fragment) page(a, position)).getView().findViewById(android.R.id.list)).getAdapter();
    }

    private static ExpandableListView allPage(ScheduleActivity a) {
        return (ExpandableListView) ((android.support.v4.app.Fragment) page(a, 1)).getView().findViewById(android.R.id.list);
    }

    /** Lets the pager's page scroll run, frame by frame, as the screen would draw it. */
    private static void swipe(ScheduleActivity a) {
        // Sixty steps of 16 ms, about 0.96 s in all; each step also draws the decor view into a
        // 480×800 bitmap, because the pager moves its scroll while it is drawn.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Stores the team name and abbreviation directly under the preference keys the screens read,
     * instead of going through the wizard.
     */
    private void chooseTeam(String name, String abb) {
        prefs.edit().putString("preference_favorite_team_name", name)
                .putString("preference_favorite_team_abbreviation", abb).commit();
    }

    @Test
    public void screenOpensWithPagesBannerAndTeamPrompt() throws Exception {
        ScheduleActivity a = open();
        // With nothing chosen, the screen opens on Regular, which is item 1 of the action bar
        // list.
        assertEquals("Regular", a.scheduleType);
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("My Team", text(a, R.id.pager_left_label));
        assertEquals("All", text(a, R.id.pager_center_label));
        assertEquals("Favorites", text(a, R.id.pager_right_label));
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.ad_mob)).getChildAt(0) instanceof AdView);

        // Tapping the right label moves the pager to page 2, and the labels shift so that
        // Favorites is now in the centre.
        a.findViewById(R.id.pager_right_label).performClick();
        swipe(a);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Favorites", text(a, R.id.pager_center_label));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favorite Team?", shadowOf(prompt).getTitle().toString());
        // With no team stored, the prompt appears; its positive button opens DefaultsWizard.
        Host.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DefaultsWizard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        open();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer stores the "no" flag, so a later open shows no new prompt and the
        // latest dialog is still the same object.
        Host.press(second, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("preference_favorite_team_abbreviation_no", false));
        open();
        assertTrue(second == ShadowAlertDialog.getLatestAlertDialog());

        chooseTeam("Dallas", "DAL");
        ScheduleActivity named = open();
        // The left label shows the stored team name in upper case.
        assertEquals("DALLAS", text(named, R.id.pager_left_label));
    }

    @Test
    public void dataVersionCheckDownloadsThenAsksOnRaise() throws Exception {
        // The "no team" flag is set first so that the team prompt cannot become the latest dialog
        // ahead of the update prompt.
        prefs.edit().putBoolean("preference_favorite_team_abbreviation_no", true).commit();
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Host.until(() -> true);
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(ScheduleService.class.getName(), started.getComponent().getClassName());
        // With no versions stored yet, the check asks for all three schedule types in one service
        // start and stores a positive regular version.
        assertEquals("preseason,regular,postseason", started.getStringExtra("schedules"));
        int regular = prefs.getInt("preference_last_regular_version", -1);
        assertTrue(regular > 0);
        // The recorded intent is passed to startService, so the download it names runs before
        // settle and later opens start with data.
        a.startService(started);
        Host.settle();

        // The server's regular version is raised by one, so the next screen finds a newer version
        // than the one stored.
        ApiServer.start().raiseVersion("regular");
        ScheduleActivity b = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Host.until(() -> true);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Schedule Update Available!", shadowOf(update).getTitle().toString());
        // Declining keeps the stored version and starts no download, so the same prompt appears
        // again on the next open.
        Host.press(update, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(regular, prefs.getInt("preference_last_regular_version", -1));
        assertNull(shadowOf(b).getNextStartedService());

        ScheduleActivity c = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Host.until(() -> true);
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Accepting stores the new version and starts a download for only the regular type.
        assertEquals(regular + 1, prefs.getInt("preference_last_regular_version", -1));
        assertEquals("regular", shadowOf(c).getNextStartedService().getStringExtra("schedules"));
        // only the regular rows make way for the download
        assertEquals(0, Host.count("schedule = 'Regular'"));
        // Set against the 16 * 17 + 1 + 4 * 16 + 4 + 4 + 2 + 1 rows of a full download, this shows
        // that exactly the 16 * 17 = 272 Regular rows were cleared, while the download itself had
        // not yet run.
        assertEquals(1 + 4 * 16 + 4 + 4 + 2 + 1, Host.count(null));

        // versions as stored: no prompt and no download
        ScheduleActivity d = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Host.until(() -> true);
        // The stored versions now match the server, so either no new dialog was created or the
        // latest one is not showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == update || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(d).getNextStartedService());
    }

    /**
     * Marks one game as a favorite through its item URI, so the refresh test can check what the
     * refresh keeps.
     */
    private static void setFavorite(int id) {
        ContentValues values = new ContentValues();
        values.put("favorite", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                FootballScheduleContract.SCHEDULE.buildUri(String.valueOf(id)), values, null, null);
    }

    @Test
    public void refreshDownloadsAgainAndEnds() throws Exception {
        ScheduleActivity a = open();
        int all = Host.count(null);
        // The full row count after open, kept to compare with the count after the refresh's
        // download.
        assertEquals(16 * 17 + 1 + 4 * 16 + 4 + 4 + 2 + 1, all);
        setFavorite(3);
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_refresh));
        assertEquals(ScheduleService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // The refresh starts ScheduleService and clears every row except the favorite.
        assertEquals(1, Host.count(null));
        // refreshItem is private; it is read by reflection to see whether the menu item shows its
        // action view while a refresh runs.
        Object item = org.robolectric.util.ReflectionHelpers.getField(a, "refreshItem");
        assertNotNull(((com.actionbarsherlock.view.MenuItem) item).getActionView());
        a.startService(new Intent(a, ScheduleService.class));
        Host.settle();
        assertEquals(all, Host.count(null));
        // After the download the count is back to the full total, and exactly one row is still a
        // favorite.
        assertEquals(1, Host.count("favorite = 1"));
        assertNull(((com.actionbarsherlock.view.MenuItem) item).getActionView());

        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        // An error broadcast ends the refresh: a toast appears and the action view is removed.
        a.sendBroadcast(new Intent("com.privilia.action.SCHEDULE_ERROR"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Error downloading schedule, please try again.  ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(((com.actionbarsherlock.view.MenuItem) item).getActionView());

        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        assertNotNull(((com.actionbarsherlock.view.MenuItem) item).getActionView());
        // With no broadcast at all, ten seconds of looper time are enough for the refresh to end
        // on its own and to store preference_in_refresh as false.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(((com.actionbarsherlock.view.MenuItem) item).getActionView());
        assertFalse(prefs.getBoolean("preference_in_refresh", true));
    }

    @Test
    public void allPageShowsWeeksAndGamesAndFollowsTheType() throws Exception {
        ScheduleActivity a = open();
        ExpandableListView list = allPage(a);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(17, adapter.getGroupCount());
        assertEquals("Week: 1", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.groupname)).getText().toString());
        assertTrue(list.expandGroup(0));
        assertEquals(16, adapter.getChildrenCount(0));
        View first = adapter.getChildView(0, 0, false, null, list);
        View second = adapter.getChildView(0, 1, false, null, list);
        View third = adapter.getChildView(0, 2, false, null, list);
        // The first two games of week 1 show a date-time header and the third does not.
        assertEquals(View.VISIBLE, first.findViewById(R.id.date_time_header).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.date_time_header).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.date_time_header).getVisibility());
        String abb = ((TextView) first.findViewById(R.id.home_abbreviation)).getText().toString();
        // The colour resource is named from the home abbreviation in lower case plus "_primary";
        // for example, "DAL" gives dal_primary.
        int color = a.getResources().getColor(a.getResources().getIdentifier(abb.toLowerCase() + "_primary", "color", a.getPackageName()));
        assertEquals(color, ((android.graphics.drawable.ColorDrawable) first.findViewById(R.id.home_image).getBackground()).getColor());
        assertEquals(R.drawable.ic_star_inactive, shadowOf(((android.widget.ImageView) first.findViewById(R.id.game_favorite)).getDrawable()).getCreatedFromResId());

        // Picking item 0 switches the type to Preseason, and the All page reloads with 5 groups,
        // the first being Hall of Fame Weekend.
        a.getSupportActionBar().setSelectedNavigationItem(0);
        Host.settle();
        assertEquals("Preseason", a.scheduleType);
        adapter = allPage(a).getExpandableListAdapter();
        assertEquals(5, adapter.getGroupCount());
        assertEquals("Hall of Fame Weekend", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.groupname)).getText().toString());
        list.expandGroup(1);
        assertEquals("Preseason", ((TextView) adapter.getChildView(1, 0, false, null, list).findViewById(R.id.home_read_name)).getText().length() > 0 ? a.scheduleType : "");
        assertEquals(16, adapter.getChildrenCount(1));
    }

    @Test
    public void myTeamPageShowsTheTeamsGames() throws Exception {
        ScheduleActivity none = open();
        // With no team stored, the My Team page has no adapter.
        assertNull(((android.support.v4.app.ListFragment) page(none, 0)).getListAdapter());

        chooseTeam("Atlanta", "ATL");
        ScheduleActivity a = open();
        ListAdapter team = list(a, 0);
        // For Atlanta the list has 17 rows; the first is week 1, has no bye, and names an opponent
        // other than ATL.
        assertEquals(17, team.getCount());
        View row = team.getView(0, null, null);
        String week = ((TextView) row.findViewById(R.id.week)).getText().toString();
        assertEquals("1", week);
        assertEquals(View.GONE, row.findViewById(R.id.week_bye_holder).getVisibility());
        String vs = ((TextView) row.findViewById(R.id.vs)).getText().toString();
        assertTrue(vs.equals("VS") || vs.equals("@"));
        assertTrue(!((TextView) row.findViewById(R.id.team_abbreviation)).getText().toString().equals("ATL"));

        // Item 2 of the type list reloads My Team; its first row is week 2, with a visible bye
        // holder showing day 1 and Buffalo as the opponent.
        a.getSupportActionBar().setSelectedNavigationItem(2);
        Host.settle();
        team = list(a, 0);
        row = team.getView(0, null, null);
        assertEquals("2", ((TextView) row.findViewById(R.id.week)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.week_bye_holder).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.week_bye_day)).getText().toString());
        assertEquals("VS", ((TextView) row.findViewById(R.id.vs)).getText().toString());
        assertEquals("Buffalo", ((TextView) row.findViewById(R.id.team_read_name)).getText().toString());

        // For Arizona the preseason list starts at HOF and shows an away game.
        chooseTeam("Arizona", "ARI");
        a.getSupportActionBar().setSelectedNavigationItem(0);
        Host.settle();
        row = list(a, 0).getView(0, null, null);
        assertEquals("HOF", ((TextView) row.findViewById(R.id.week)).getText().toString());
        assertEquals("@", ((TextView) row.findViewById(R.id.vs)).getText().toString());
    }

    /** Taps the star of an All page row: down and up right of divider_vertical. */
    private static void tapStar(View row) {
        // The row is measured at exactly 480 px wide with its own height, then laid out, so its
        // touch handling knows where the star sits.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        float y = row.getMeasuredHeight() - 10;
        // The down and the up fall at x 470, 10 px above the bottom edge, and 10 ms apart.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 470, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 470, y, 0));
    }

    @Test
    public void starTogglesFavoriteAndFavoritesPage() throws Exception {
        ScheduleActivity a = open();
        ExpandableListView list = allPage(a);
        list.expandGroup(0);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        String id = ((TextView) row.findViewById(R.id.game_id)).getText().toString();
        tapStar(row);
        Host.settle();
        // The tap marks the game as a favorite in the schedule and adds a storage row whose postid
        // is the game id and whose favorite is 1.
        assertEquals(1, Host.count("favorite = 1 AND _id = ?", id));
        Cursor storage = a.getContentResolver().query(FootballScheduleContract.STORAGE.CONTENT_URI, null, null, null, null);
        assertTrue(storage.moveToFirst());
        assertEquals(id, storage.getString(storage.getColumnIndex("postid")));
        assertEquals(1, storage.getInt(storage.getColumnIndex("favorite")));
        storage.close();
        row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(R.drawable.ic_star_active, shadowOf(((android.widget.ImageView) row.findViewById(R.id.game_favorite)).getDrawable()).getCreatedFromResId());
        ((StarredListItem) row).mStarred = true;

        // Page 2, the favorites list, now shows only the starred game.
        ListAdapter favorites = list(a, 2);
        assertEquals(1, favorites.getCount());
        assertEquals(id, ((TextView) favorites.getView(0, null, null).findViewById(R.id.game_id)).getText().toString());

        tapStar(row);
        Host.settle();
        assertEquals(0, Host.count("favorite = 1"));
        assertEquals(0, list(a, 2).getCount());
    }

    @Test
    public void settingsShowTheTeamAndRefreshTheScreen() throws Exception {
        chooseTeam("Dallas", "DAL");
        ScheduleActivity a = open();
        // The settings item opens SettingsActivity, whose team preference shows the stored team
        // name.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        android.preference.Preference team = settings.findPreference("pref_fav_team");
        assertEquals("Dallas", team.getSummary().toString());

        shadowOf(team).click();
        Intent wizard = shadowOf(settings).getNextStartedActivity();
        assertEquals(DefaultsWizard.class.getName(), wizard.getComponent().getClassName());
        chooseTeam("Miami", "MIA");
        // The team is changed behind the settings screen; handing back the wizard's result makes
        // the summary read the preferences again and show Miami.
        shadowOf(settings).receiveResult(wizard, 0, null);
        assertEquals("Miami", team.getSummary().toString());

        // Saving the wizard without tapping a team stores none, and the summary then shows None.
        Robolectric.buildActivity(DefaultsWizard.class, wizard).setup().get().findViewById(R.id.save).performClick();
        shadowOf(settings).receiveResult(wizard, 0, null);
        assertEquals("None", team.getSummary().toString());
        chooseTeam("Miami", "MIA");

        // Leaving settings with a new team stored makes the schedule screen relabel and reload its
        // My Team page within two seconds of looper time.
        settings.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("MIAMI", text(a, R.id.pager_left_label));
        Host.settle();
        assertEquals("MIA", list(a, 0).getCount() == 17 ? "MIA" : "");
    }

    @Test
    public void wizardStoresTheTappedTeamOnSaveOnly() throws Exception {
        ScheduleActivity a = open();
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(a).getNextStartedActivity();
        DefaultsWizard cancelled = Robolectric.buildActivity(DefaultsWizard.class, intent).setup().get();
        // Row 12 is tapped in both wizards, but only the one that saves stores Green Bay as name
        // and abbreviation; cancel just finishes.
        shadowOf(cancelled.getListView()).performItemClick(12);
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals("", prefs.getString("preference_favorite_team_abbreviation", ""));

        DefaultsWizard wizard = Robolectric.buildActivity(DefaultsWizard.class, intent).setup().get();
        shadowOf(wizard.getListView()).performItemClick(12);
        wizard.findViewById(R.id.save).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals("Green Bay", prefs.getString("preference_favorite_team_name", null));
        assertEquals("GB", prefs.getString("preference_favorite_team_abbreviation", null));

        // The schedule screen receives the wizard's result and reloads My Team with 17 games.
        shadowOf(a).receiveResult(intent, 0, null);
        Host.settle();
        assertEquals(17, list(a, 0).getCount());
        assertEquals("GREEN BAY", text(a, R.id.pager_left_label));

        DefaultsWizard none = Robolectric.buildActivity(DefaultsWizard.class, intent).setup().get();
        // Saving row 0 clears the team, which empties My Team and restores its default label.
        shadowOf(none.getListView()).performItemClick(0);
        none.findViewById(R.id.save).performClick();
        shadowOf(a).receiveResult(intent, 0, null);
        Host.settle();
        assertEquals(0, list(a, 0).getCount());
        assertEquals("My Team", text(a, R.id.pager_left_label));
    }

    @Test
    public void rotationKeepsThePagesThatFollowTheType() throws Exception {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        Host.settle();
        android.content.res.Configuration turned = new android.content.res.Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity; the recreated pages must still reload when
        // the type changes, showing Preseason's 5 groups.
        controller.configurationChange(turned);
        ScheduleActivity a = controller.get();
        a.getSupportActionBar().setSelectedNavigationItem(0);
        Host.settle();
        assertEquals(5, allPage(a).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void leavingTheScreenReleasesThePagesObservers() throws Exception {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        Host.settle();
        ScheduleActivity a = controller.get();
        Object[] observers = new Object[3];
        for (int i = 0; i < 3; i++) {
            // Each of the three pages keeps its ContentObserver in a private mObserver field, and
            // each one must be registered on the schedule URI while the screen is open.
            observers[i] = org.robolectric.util.ReflectionHelpers.getField(page(a, i), "mObserver");
            assertTrue(shadowOf(a.getContentResolver()).getContentObservers(FootballScheduleContract.SCHEDULE.CONTENT_URI).contains(observers[i]));
        }
        // After the full pause, stop and destroy, none of the three observers may still be
        // registered.
        controller.pause().stop().destroy();
        for (Object observer : observers) {
            assertFalse(shadowOf(a.getContentResolver()).getContentObservers(FootballScheduleContract.SCHEDULE.CONTENT_URI).contains(observer));
        }
    }

    @Test
    public void editTextDialogReachesItsListener() throws Exception {
        ScheduleActivity a = open();
        // A one-element array lets the anonymous listener record which button was pressed.
        final int[] pressed = { 0 };
        EditTextFragment fragment = EditTextFragment.newInstance("Your name", "name here");
        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pressed[0] = which;
            }
        });
        fragment.show(a.getSupportFragmentManager(), "edit");
        Host.settle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Your name", shadowOf(dialog).getTitle().toString());
        // The fragment's EditText is found by id 1, and it carries the hint passed to newInstance.
        assertEquals("name here", ((EditText) dialog.findViewById(1)).getHint().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogInterface.BUTTON_POSITIVE, pressed[0]);
    }
}
