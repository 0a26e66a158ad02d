package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceActivity;

import com.privilia.footballschedule.activity.NewUser;
import com.privilia.footballschedule.activity.NoConnection;
import com.privilia.footballschedule.activity.account.Create;
import com.privilia.footballschedule.activity.account.Login;
import com.privilia.footballschedule.activity.tabs.Leader;
import com.privilia.footballschedule.activity.tabs.PlaceHolder;
import com.privilia.footballschedule.activity.tabs.Schedule;
import com.privilia.footballschedule.activity.tabs.Winners;
import com.privilia.footballschedule.ui.DefaultsWizard;
import com.privilia.footballschedule.ui.ScheduleActivity;
import com.privilia.footballschedule.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens and holds its key views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithServer {

    private static Activity open(Class<? extends Activity> type, int... ids) throws Exception {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.settle();
        for (int id : ids) {
            assertNotNull(type.getSimpleName() + " " + activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        return activity;
    }

    @Test
    public void everyScreenOpens() throws Exception {
        open(ScheduleActivity.class, R.id.pager_left_label, R.id.pager_center_label, R.id.pager_right_label, R.id.pager, R.id.ad_mob);
        open(NewUser.class, R.id.screen, R.id.rules);
        open(Create.class, R.id.username_edit, R.id.email_edit);
        open(Login.class, R.id.username_edit, R.id.password_edit);
        open(StartUp.class, R.id.currentTime, R.id.currentWeek, R.id.loginName);
        open(MainActivity.class, android.R.id.tabhost, android.R.id.tabs);
        open(Schedule.class, android.R.id.list);
        // The leader board is reached after a log in, which stores the user name.
        Host.appPrefs().edit()
                .putString(Constants.SP_KEY_USERNAME, "viewer").commit();
        open(Leader.class, R.id.header_bar, R.id.filter_type, R.id.btn_filter, R.id.btn_toggle, android.R.id.list);
        open(Winners.class);
        open(PlaceHolder.class);
        open(NoConnection.class);
        open(DefaultsWizard.class, R.id.wizard_text, R.id.cancel, R.id.save, android.R.id.list);
        PreferenceActivity settings = (PreferenceActivity) open(SettingsActivity.class);
        assertEquals("Favorite Team", settings.findPreference("pref_fav_team").getTitle().toString());
    }
}
