package com.privilia.footballschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what the device would between a test's steps: runs the services the app started, lets
 * their background work and the API replacement answer, and delivers what they post.
 */
public class Host {

    /** Runs the started services and idles the main looper, for about the given time. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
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
