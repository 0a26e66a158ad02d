/*
 * Fetches the football schedule from a remote JSON API, writes each game into the schedule content
 * provider, and then broadcasts success or failure. onHandleIntent passes the intent's "schedules"
 * extra to makeNetworkRequest, which builds a GET URL and runs the fetch on an AsyncTask. The
 * background step hands the parsed JSON to processJSON, and onPostExecute sends SCHEDULE_RECEIVED
 * or SCHEDULE_ERROR depending on the string the background step returned. processJSON walks the
 * value, schedule and week_group nesting and maps each game's JSON keys to column names. It then
 * updates the game's row if its id is already stored, or inserts a new row.
 */
package com.privilia.footballschedule.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.util.rest.JSONfunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleService extends IntentService {
	
	protected static String TAG = "footballschedule [ScheduleService]";
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
    private Context mContext;

	public ScheduleService() {
		super(TAG);
		setIntentRedeliveryMode(false);
	}
	
	protected void setIntentRedeliveryMode(boolean b) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the default preferences, unlike SyncService and WeekService, which open the named
		// Constants.SHARED_PREFERENCE_FILE.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
	}

	public void setContext(Context context) {
		mContext = context;
	}

	protected void makeNetworkRequest (String extra) {
		
		Log.d(TAG, "Start Network Request...");
		
		// Create GET Request URL
		final StringBuffer final_params = new StringBuffer();
		final_params.append("http://scores-api.example/api/go/api.php?method=get_schedule");
		
		// A null extra and the value "all" both leave the base URL unchanged; any other value, for
		// example "5", appends "&schedule=5".
		if(extra != null){
			final_params.append((extra.equals("all")?"":("&schedule="+extra)));
		}

		AsyncTask<Void, Void, String> task =  new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				JSONObject json;
				try {
					// Any exception from the fetch, or any exception processJSON lets through,
					// turns into the error string. processJSON catches its own JSONException, so a
					// body with a bad shape still returns "success".
					json = JSONfunctions.getJSONfromURL(final_params.toString());
					processJSON(json);
				} catch (Exception e) {
					e.printStackTrace();
					return "An unknown error has occured";
				}
				return "success";
				
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread. It compares against the literal "success" returned
				// above, so the two strings must stay the same.
				if (result.equals("success")) {
					Intent intent = new Intent();
					intent.setAction("com.privilia.action.SCHEDULE_RECEIVED");
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.privilia.action.SCHEDULE_ERROR");
					sendBroadcast(intent);
				}
			}
		};
		task.execute();
	}

	/**
	 * Stores every game of the schedule response in the schedule table.
	 * @param obj the schedule response
	 */
	public void processJSON (JSONObject obj) {

		try {

			// Expects {value:{schedule:[{week_group:[game,...]},...]}}. A missing key throws
			// JSONException, which is caught at the end and stops the remaining games, while rows
			// already written stay.
			JSONObject value = obj.getJSONObject("value");
			JSONArray Schedule = value.getJSONArray("schedule");

			for(int i=0; i < Schedule.length(); ++i) {

				JSONObject week = Schedule.getJSONObject(i);
				JSONArray[] week_group = new JSONArray[Schedule.length()];
				week_group[i] = week.getJSONArray("week_group");

				for(int n=0; n < week_group[i].length(); ++n) {

					ContentValues values = new ContentValues();
					JSONObject game = week_group[i].getJSONObject(n);

					// Each field is copied only when it is present and non-null, so an update
					// leaves absent columns untouched. Several keys are renamed, e.g. res_flag to
					// reschedule_flag and adivision/bdivision to v_division/h_division.
					if(!game.isNull("id")) { values.put("_id", game.getInt("id")); }
					if(!game.isNull("v_read_name")) { values.put("v_read_name", game.getString("v_read_name")); }
					if(!game.isNull("h_read_name")) { values.put("h_read_name", game.getString("h_read_name")); }
					if(!game.isNull("week")) { values.put("week", game.getInt("week")); }
					if(!game.isNull("schedule")) { values.put("schedule", game.getString("schedule")); }
					if(!game.isNull("date_time")) { values.put("date_time", game.getString("date_time")); }
					if(!game.isNull("res_flag")) { values.put("reschedule_flag", game.getString("res_flag")); }
					if(!game.isNull("res_date_time")) { values.put("reschedule_date_time", game.getString("res_date_time")); }
					if(!game.isNull("h_abb")) { values.put("h_abb", game.getString("h_abb")); }
					if(!game.isNull("v_abb")) { values.put("v_abb", game.getString("v_abb")); }
					if(!game.isNull("adivision")) { values.put("v_division", game.getString("adivision")); }
					if(!game.isNull("aregion")) { values.put("v_region", game.getString("aregion")); }
					if(!game.isNull("bdivision")) { values.put("h_division", game.getString("bdivision")); }
					if(!game.isNull("bregion")) { values.put("h_region", game.getString("bregion")); }
					if(!game.isNull("complete")) { values.put("complete", game.getString("complete")); }
					if(!game.isNull("visiting_score")) { values.put("v_score", game.getString("visiting_score")); }
					if(!game.isNull("home_score")) { values.put("h_score", game.getString("home_score")); }
					if(!game.isNull("score_tie")) { values.put("score_tie", game.getString("score_tie")); }

					// Unlike the guarded put above, this getInt throws when id is missing or null,
					// which ends the whole parse.
					String where = "_id = " + game.getInt("id");
					Cursor cursor = getContentResolver().query(FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, null, null);
					// A matching row means the game was stored before, so it is updated in place;
					// otherwise it is inserted. Fetching the same schedule again therefore keeps
					// one row per id.
					if(cursor != null && cursor.moveToNext() == true) {
						getContentResolver().update(FootballScheduleContract.SCHEDULE.CONTENT_URI, values, where, null); // Update replace single game
					} else {
						getContentResolver().insert(FootballScheduleContract.SCHEDULE.CONTENT_URI, values); // Insert new game
					}

					if (cursor != null) {
						cursor.close();
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extra may be absent, which passes null; makeNetworkRequest treats null like "all".
		makeNetworkRequest(intent.getStringExtra("schedules"));
	}

}
