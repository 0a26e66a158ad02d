/*
 * Preference key strings kept in an interface so that any class can refer to them as constants.
 * Unlike the keys in Constants, these use a "preference_" prefix and no ".pref" suffix. They cover
 * a refresh flag, the favorite team's name and abbreviations, and separate last-version values for
 * each season phase.
 */
package com.privilia.footballschedule.preference;

/**
 * Keys for saving preferences. KEY_LAST_REGULAR_VERSION indicate the last
 * regular season version .
 *
 */
public interface PreferenceKeys {
    public static final String IN_REFRESH = "preference_in_refresh";
    public static final String KEY_FAV_TEAM_NAME = "preference_favorite_team_name";
    public static final String KEY_FAV_TEAM_ABBREVIATION = "preference_favorite_team_abbreviation";
    public static final String KEY_FAV_TEAM_ABBREVIATION_NO = "preference_favorite_team_abbreviation_no";
    public static final String KEY_LAST_VERSION = "preference_last_version";
    public static final String KEY_LAST_REGULAR_VERSION = "preference_last_regular_version";
    public static final String KEY_LAST_PRESEASON_VERSION = "preference_last_preseason_version";
    public static final String KEY_LAST_POSTSEASON_VERSION = "preference_last_postseason_version";
}
