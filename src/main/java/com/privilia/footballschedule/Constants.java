/*
 * Gathers the app's shared-preference key strings, network endpoint addresses, a connection
 * timeout, action name strings and Android SDK level flags into one class of static fields. Other
 * code reads these fields by name, so the stored preference keys and the action texts stay the
 * same everywhere they are used. The preference keys and SDK flags are non-final, while the
 * timeout, endpoints and actions are final. The SDK flags are computed once, when the class is
 * first loaded.
 */
package com.privilia.footballschedule;

import android.os.Build;

public class Constants {
	
	/**
	 * The preference file name is the same text as the field name.
	 */
	public static String SHARED_PREFERENCE_FILE = "SHARED_PREFERENCE_FILE";
	
	public static String AD_MOB_CODE = "YOUR_ADMOB_PUBLISHER_ID";
	
	//update flags
	public static String SP_KEY_UPDATE_SCHEDULE_NEEDED = "SP_KEY_UPDATE_SCHEDULE_NEEDED" + ".pref";
	/**
	 * Each preference key is its base text plus ".pref". For example, this one becomes
	 * "SP_KEY_UPDATE_WEEK_NEEDED.pref", so reads and writes must go through the field and not the
	 * bare name.
	 */
	public static String SP_KEY_UPDATE_WEEK_NEEDED = "SP_KEY_UPDATE_WEEK_NEEDED" + ".pref";
	
	//week
	public static String SP_WEEK_NUMBER = "SP_KEY_WEEK_NUMBER" + ".pref";
	
	//last game
	public static String SP_LAST_GAME_TIME = "SP_KEY_LAST_GAME_TIME" + ".pref";
	/**
	 * The stored text starts with "SP_KEY_" even though the field name does not, giving
	 * "SP_KEY_SERVER_TIME.pref".
	 */
	public static String SP_SERVER_TIME = "SP_KEY_SERVER_TIME" + ".pref";
	
	//filter
	public static String SP_FILTER_TYPE = "SP_KEY_FILTER_TYPE" + ".pref";
	
	/**
	 * These keys keep the "SP_KEY_" prefix in both the field name and the stored text.
	 */
	public static String SP_KEY_SYNC_FAILED = "SP_KEY_SYNC_FAILED" + ".pref";
	public static String SP_KEY_LEADER_BAR = "SP_KEY_LEADER_BAR" + ".pref";
	public static String SP_KEY_APP_VERSION = "SP_KEY_APP_VERSION" + ".pref";
	public static String SP_KEY_RECENT_UPDATE = "SP_KEY_RECENT_UPDATE" + ".pref";
	
	public static String SP_KEY_USERNAME = "SP_KEY_USERNAME" + ".pref";
	public static String SP_KEY_PASSWORD = "SP_KEY_PASSWORD" + ".pref";
	public static String SP_KEY_LOGGED_IN = "SP_KEY_LOGGED_IN" + ".pref";  
	
	/**
	 * These two keys have no "SP_KEY_" prefix in their text. They resolve to
	 * "SP_V_SCORE_TEMP.pref" and "SP_H_SCORE_TEMP.pref".
	 */
	public static String SP_V_SCORE_TEMP = "SP_V_SCORE_TEMP" + ".pref";
	public static String SP_H_SCORE_TEMP = "SP_H_SCORE_TEMP" + ".pref";
	
	/**
	 * Unlike the preference keys above, this value, the endpoint strings and the action strings
	 * are final and cannot be reassigned at run time.
	 */
	public static final int CONNECTION_TIMEOUT = 8000;
	
	/**
	 * This endpoint and SCHEDULE_API choose their operation with a "method" query parameter on a
	 * single script. The other endpoints each name their own script under a versioned path.
	 */
	public static final String DATA_VERSION_API = "http://api.example/api/go/api.php?method=get_data_version";
	public static final String GET_TIME_API ="http://api.example/api/schedule_1.3/user/get_time.php";
	
	public static final String GET_WEEK_API = "http://api.example/api/schedule_1.3/user/get_week.php";
	public static final String WEEK_API = "http://api.example/api/schedule_1.3/user/week.php";
	public static final String SYNC_API = "http://api.example/api/schedule_1.3/user/sync.php";
	public static final String SUBMIT_API = "http://api.example/api/schedule_1.3/user/register.php";
	public static final String API_SECRET = "YOUR_API_SECRET";
	public static final String SCHEDULE_API = "http://api.example/api/go/api.php?method=get_schedule";
	
	public static final String LEADER_API = "http://api.example/api/schedule_1.3/user/leaderboard_filtered.php";
	public static final String LOGIN_API = "http://api.example/api/schedule_1.3/user/login.php"; 
	
	//actions
	public static final String ACTION_SERVER_ERROR = "com.privilia.action.SERVER_ERROR";
	/**
	 * This name and ACTION_DATA_UPDATED have no "com.privilia.action." prefix. Senders and
	 * receivers must use these exact strings.
	 */
	public static final String ACTION_DATA_REFRESHED = "action_data_refreshed";
	/**
	 * Most action strings share a dotted namespace prefix. Matching is by exact text, so the text
	 * matters, not the field name.
	 */
	public static final String ACTION_SCHEDULE_RECEIVED = "com.privilia.action.SCHEDULE_RECEIVED";
	public static final String ACTION_WEEK_RECEIVED = "com.privilia.action.WEEK_RECEIVED";
	public static final String ACTION_WEEK_NOT_RECEIVED = "com.privilia.action.WEEK_NOT_RECEIVED";
	public static final String ACTION_SYNC_RECEIVED = "com.privilia.action.SYNC_RECEIVED";
	public static final String ACTION_SYNC_NOT_RECEIVED = "com.privilia.action.SYNC_NOT_RECEIVED";
	public static final String ACTION_LEADERS_RECEIVED = "com.privilia.action.LEADERS_RECEIVED";
	/**
	 * The text ends in "LOGGED_IN", not "LOGIN_SUCCESSFUL".
	 */
	public static final String ACTION_LOGIN_SUCCESSFUL = "com.privilia.action.LOGGED_IN";  
	public static final String ACTION_REGISTERED_SUCCESSFUL = "com.privilia.action.REGISTERED_SUCCESSFUL";
	public static final String ACTION_REGISTERED_FAILED = "com.privilia.action.REGISTERED_FAILED";
	/**
	 * The text of this failure action is "ERROR_CREATE_LOGIN", which differs from the field name.
	 */
	public static final String ACTION_LOGIN_FAILED = "com.privilia.action.ERROR_CREATE_LOGIN";
	public static final String ACTION_REFRESH_TAB = "com.privilia.action.REFRESH_TAB";     
	public static final String ACTION_REFRESH_LEADER = "com.privilia.action.REFRESH_LEADER";
	public static final String ACTION_REFRESH_WEEK = "com.privilia.action.REFRESH_WEEK";
	public static final String ACTION_RESET_FIRST_RUN = "com.privilia.action.RESET_FIRST_RUN";
	public static final String ACTION_DATA_UPDATED = "action_data_updated";
	public static final String ACTION_SERVER_TIME = "com.privilia.action.SERVER_TIME";    
	public static final String ACTION_SERVER_WEEK = "com.privilia.action.SERVER_WEEK";
	public static final String ACTION_SCHEDULE_ERROR = "com.privilia.action.SCHEDULE_ERROR";
	public static final String ACTION_HOME_TAB = "com.privilia.action.HOME_TAB";     
	
	// Various SDK version feature compatability flags.
    public static boolean SUPPORTS_GINGERBREAD = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    /**
     * Each flag is true when the running API level is at least the named release.
     */
    public static boolean SUPPORTS_HONEYCOMB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    public static boolean SUPPORTS_FROYO = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    public static boolean SUPPORTS_ECLAIR = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR);

}
