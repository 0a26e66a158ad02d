package com.privilia.footballschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what the device would between a test's steps: runs the services the app started, lets
 * their background work and the API replacement answer, and delivers what they post.
 */
public class Host {

    /**
     * Runs the app's started services, background tasks and loopers until done holds and no
     * async task is left, for at most 30 seconds.
     */
    public static void until(BooleanSupplier done) throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            boolean finished = done.getAsBoolean();
            while (tasks.getCompletedTaskCount() < tasks.getTaskCount() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (finished && tasks.getCompletedTaskCount() == tasks.getTaskCount()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's work did not end within 30 s");
            }
            runStartedServices();
            Thread.sleep(10);
        }
    }

    /** Runs the started services and the async tasks until all have ended. */
    public static void settle() throws Exception {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
    }

    /** How often the app has sent this broadcast in this test. */
    public static int sent(String action) {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** The preference file where Login and Create keep the user. */
    public static android.content.SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, 0);
    }

    /** Counts the schedule rows that match. */
    public static int count(String where, String... args) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.privilia.footballschedule.provider.FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Presses a dialog button and lets its click run. */
    public static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a user with the API replacement, through the app's own request key. */
    public static void register(String user, String password) throws Exception {
        String key = com.privilia.footballschedule.util.MCrypt.bytesToHex(new com.privilia.footballschedule.util.MCrypt()
                .encrypt("&" + user + "&" + password + "&" + user + "@mail.example&1&device&1.3.0"));
        org.json.JSONObject answer = com.privilia.footballschedule.util.rest.JSONfunctions.getJSONfromURL(
                "http://sports-host.example/api/schedule_1.3/user/register.php?key=" + key);
        if (!"Success".equals(answer.getString("response"))) {
            throw new AssertionError(answer.toString());
        }
    }

    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
    }
}
