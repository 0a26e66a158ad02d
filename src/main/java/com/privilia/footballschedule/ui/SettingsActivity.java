/*
 * Shows the general preferences screen and puts the stored favorite team name in the summary of
 * the "pref_fav_team" entry. Tapping that entry opens DefaultsWizard for a result.
 * onActivityResult then re-reads the default shared preferences and refreshes the summary.
 * Pressing back broadcasts "action_data_refreshed" so listeners can reload. The static preference
 * fields are reassigned on create, on click and on result, so every instance of this activity
 * overwrites the same references.
 */
package com.privilia.footballschedule.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.privilia.footballschedule.R;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Static, so it is shared by all instances and holds whichever SharedPreferences object was
     * fetched most recently.
     */
    protected static SharedPreferences mPrefs;
    protected static SharedPreferences.Editor prefsEditor;
    Preference favoriteTeamPreference;
    String mFavTeamName;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_preferences);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = mPrefs.edit();
        
        favoriteTeamPreference = findPreference("pref_fav_team");

        // The empty-string default means that with no stored name the summary from the preferences
        // XML is left unchanged.
        mFavTeamName = mPrefs.getString("preference_favorite_team_name", "");
        if (!mFavTeamName.equals(""))
        {
            favoriteTeamPreference.setSummary(mFavTeamName);
        }
        
        favoriteTeamPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                mPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                prefsEditor = mPrefs.edit();

                mFavTeamName = mPrefs.getString("preference_favorite_team_name", "None");

                Intent serviceIntent = new Intent(SettingsActivity.this, DefaultsWizard.class);
                // Request code 0. onActivityResult does not check the code or resultCode, so any
                // return from the wizard refreshes the summary.
                SettingsActivity.this.startActivityForResult(serviceIntent, 0);

                // Returning true marks the click as handled, so no default preference click
                // behavior runs.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        // The broadcast goes out after super.onBackPressed has begun finishing the activity, so it
        // is sent each time back is pressed here.
        Intent updateIntent = new Intent();
        updateIntent.setAction("action_data_refreshed");
        sendBroadcast(updateIntent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = mPrefs.edit();

        // The default here is "None", not the empty string used in onCreate. When no name is
        // stored, the empty check passes and the summary reads "None".
        mFavTeamName = mPrefs.getString("preference_favorite_team_name", "None");

        if (!mFavTeamName.equals(""))
        {
            favoriteTeamPreference.setSummary(mFavTeamName);
        }
    }
}
