package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.privilia.footballschedule.activity.tabs.Leader;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.service.SyncService;
import com.privilia.footballschedule.service.WeekService;
import com.privilia.footballschedule.tasks.AppTask;
import com.privilia.footballschedule.util.MCrypt;

import java.util.List;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The services as the host runs them, and AppTask as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends WithServer {

    private SharedPreferences prefs;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        prefs = Host.appPrefs();
    }

    private void run(Class<? extends android.app.Service> type, Intent intent) throws Exception {
        final int before = broadcasts().size();
        RuntimeEnvironment.getApplication().startService(intent.setClass(RuntimeEnvironment.getApplication(), type));
        // until the broadcast that ends the service's job
        Host.until(() -> broadcasts().size() > before);
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private String lastAction() {
        List<Intent> sent = broadcasts();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void scheduleServiceInsertsTheListedTypesAndUpdatesKnownGames() throws Exception {
        run(ScheduleService.class, new Intent().putExtra("schedules", "postseason"));
        assertEquals(Constants.ACTION_SCHEDULE_RECEIVED, lastAction());
        assertEquals(11, Host.count(null));
        ContentValues changed = new ContentValues();
        changed.put("h_read_name", "Old name");
        changed.put("favorite", 1);
        resolver.update(FootballScheduleContract.SCHEDULE.CONTENT_URI, changed, null, null);

        run(ScheduleService.class, new Intent());
        assertEquals(16 * 17 + 1 + 4 * 16 + 11, Host.count(null));
        assertEquals(0, Host.count("h_read_name = 'Old name'"));
        assertEquals(11, Host.count("favorite = 1 AND schedule = 'Postseason'"));
    }

    @Test
    public void weekAndSyncServicesCarryTheStoredUsersPicks() throws Exception {
        String user = "picker" + System.nanoTime() % 1000000;
        Host.register(user, "pw");
        prefs.edit().putString(Constants.SP_KEY_USERNAME, user).commit();
        run(ScheduleService.class, new Intent());
        ContentValues pick = new ContentValues();
        pick.put("picks_abb", "DAL");
        pick.put("score_tie", "41");
        Cursor game = resolver.query(FootballScheduleContract.SCHEDULE.CONTENT_URI, null, "schedule = 'Regular' AND (h_abb = 'DAL' OR v_abb = 'DAL')", null, "_id ASC");
        game.moveToFirst();
        String id = game.getString(game.getColumnIndex("_id"));
        game.close();
        resolver.update(FootballScheduleContract.SCHEDULE.buildUri(id), pick, null, null);

        run(SyncService.class, new Intent());
        assertEquals(Constants.ACTION_SYNC_RECEIVED, lastAction());

        pick.putNull("picks_abb");
        pick.putNull("score_tie");
        resolver.update(FootballScheduleContract.SCHEDULE.CONTENT_URI, pick, null, null);
        run(WeekService.class, new Intent());
        assertEquals(Constants.ACTION_WEEK_RECEIVED, lastAction());
        Cursor back = resolver.query(FootballScheduleContract.SCHEDULE.buildUri(id), null, null, null, null);
        back.moveToFirst();
        assertEquals("DAL", back.getString(back.getColumnIndex("picks_abb")));
        assertEquals("Dallas", back.getString(back.getColumnIndex("picks_read_name")));
        assertEquals("41", back.getString(back.getColumnIndex("score_tie")));
        back.close();

        prefs.edit().putString(Constants.SP_KEY_USERNAME, "not-registered").commit();
        run(SyncService.class, new Intent());
        assertEquals(Constants.ACTION_SYNC_NOT_RECEIVED, lastAction());
    }

    private AppTask.Payload task(int type, Object... data) throws Exception {
        AppTask.Payload payload = new AppTask().execute(new AppTask.Payload(type, data)).get();
        shadowOf(Looper.getMainLooper()).idle();
        return payload;
    }

    @Test
    public void appTaskAnswersEachCaller() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        task(AppTask.APPTASK_1, main, 1);
        Intent time = broadcasts().get(broadcasts().size() - 1);
        assertEquals(Constants.ACTION_SERVER_TIME, time.getAction());
        assertTrue(Math.abs(time.getLongExtra("serverTime", 0) - System.currentTimeMillis() / 1000) < 60);

        task(AppTask.APPTASK_3, main, 1);
        Intent week = broadcasts().get(broadcasts().size() - 1);
        assertEquals(Constants.ACTION_SERVER_WEEK, week.getAction());
        assertEquals("9", week.getStringExtra("serverWeek"));

        String user = "tasker" + System.nanoTime() % 1000000;
        Host.register(user, "secret");
        assertEquals("Success", ((JSONObject) task(AppTask.APPTASK_2, main, 1, user, "secret").result).getString("response"));
        assertEquals("Failed", ((JSONObject) task(AppTask.APPTASK_2, main, 1, user, "wrong").result).getString("response"));

        prefs.edit().putString(Constants.SP_KEY_USERNAME, user).commit();
        Leader leader = Robolectric.buildActivity(Leader.class).get();
        String key = MCrypt.bytesToHex(new MCrypt().encrypt("&" + user + "&1&0"));
        task(AppTask.APPTASK_4, leader, 2, "http://sports-api.example/api/schedule_1.3/user/leaderboard_filtered.php?key=" + key);
        Intent leaders = broadcasts().get(broadcasts().size() - 1);
        assertEquals(Constants.ACTION_LEADERS_RECEIVED, leaders.getAction());
        JSONArray rows = new JSONArray(leaders.getStringExtra("resultsJSON"));
        JSONObject own = null;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("user_class").equals("user")) {
                own = rows.getJSONObject(i);
            }
        }
        assertEquals(user, own.getString("user_name"));
        assertEquals(0, own.getInt("user_wins"));
    }

    @Test
    public void appTaskEndsAFailedRequestWithItsException() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        int before = broadcasts().size();
        ApiServer.stop();
        try {
            for (AppTask.Payload failed : new AppTask.Payload[] { task(AppTask.APPTASK_1, main, 1), task(AppTask.APPTASK_3, main, 1),
                    task(AppTask.APPTASK_4, Robolectric.buildActivity(Leader.class).get(), 2, "http://sports-api.example/api/schedule_1.3/user/leaderboard_filtered.php?key=00") }) {
                assertNull(failed.result);
                assertNotNull(failed.exception);
            }
        } finally {
            ApiServer.start();
        }
        assertEquals(before, broadcasts().size());
    }
}
