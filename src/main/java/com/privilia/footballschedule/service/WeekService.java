/*
 * Downloads the signed-in user's week of games and picks, writes them into the schedule content
 * provider, and broadcasts WEEK_RECEIVED or WEEK_NOT_RECEIVED. makeNetworkRequest builds a key by
 * encrypting "&" plus the URL-encoded username with MCrypt, hex-encodes it, appends it to the
 * request URL and runs the GET on a new thread. That thread reads the body with
 * convertStreamToString, parses it and hands it to processJSON. processJSON maps each game's
 * fields to columns, updates or inserts the row by id, and sends the success broadcast itself. A
 * null response, an exception in the request or parse, and a JSONException in processJSON each
 * lead to WEEK_NOT_RECEIVED.
 */
package com.privilia.footballschedule.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.util.MCrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekService extends IntentService {
	
	protected static String TAG = "footballschedule [WeekService]";
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	public WeekService() {
		super(TAG);
		setIntentRedeliveryMode(false);
	}
	
	protected void setIntentRedeliveryMode(boolean b) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	/**
	 * Perform a network request to retrieve the user's games and picks, keyed by the encrypted username.
	 */
	protected void makeNetworkRequest() {
		
		// Requires a stored username: with the null default, URLEncoder.encode below throws before
		// any request is made.
		final String username = prefs.getString(Constants.SP_KEY_USERNAME, null);

		Log.d(TAG, "Start Network Request...");
		Long requestTime = System.currentTimeMillis();

		// Create GET Request URL
		final StringBuffer final_params = new StringBuffer();
		final_params.append("http://scores-api.example/api/schedule_1.3/user/week.php?key=");
		
		// Generate key
		MCrypt mcrypt = new MCrypt();
		StringBuffer sb = new StringBuffer();
		// The text that gets encrypted is "&" followed by the URL-encoded username; for example,
		// "a b" becomes "&a+b".
		sb.append("&" + URLEncoder.encode(username));
		String encrypted = null;  
		try {
			// If encryption fails, encrypted stays null, and the concatenation below appends the
			// literal text "null" as the key.
			encrypted = MCrypt.bytesToHex(mcrypt.encrypt(sb.toString()));
		} catch (Exception e) {
			Log.e(TAG, "Error processing encryption, Exception: [ " + e + " ]");
		}
		
		// Copied into a final local so the anonymous thread can capture it.
		final String encrypted_pass = encrypted;

		Thread thread = new Thread() { 
			// Create new HTTP client object
			final DefaultHttpClient client = new DefaultHttpClient();
			final HttpGet get = new HttpGet(final_params + encrypted_pass);
			@Override
			public void run() {
				try {
					// This makes the actual HTTP GET call to the Server
					HttpResponse response = client.execute(get);
					Log.d(TAG, "Week Request: " + final_params + encrypted_pass);
					if(response == null) {
						Intent intentError = new Intent();
						intentError.setAction("com.privilia.action.WEEK_NOT_RECEIVED");
						sendBroadcast(intentError);
					} else {
						Log.d(TAG, "Week Response: " + response);
						HttpEntity entity = response.getEntity();
						// Starts as an empty object, so a response without an entity still reaches
						// processJSON. There the missing schedule key throws, which results in
						// WEEK_NOT_RECEIVED.
						JSONObject obj = new JSONObject();

						if (entity != null) {

							InputStream instream = entity.getContent();
							String result= convertStreamToString(instream);
							obj = new JSONObject(result);  // RESULT JSON
							instream.close();  // Closing the input stream will trigger connection release

						}

						Log.d(TAG, "Got Response...");
						// processJSON sends the success broadcast, so none is sent here.
						processJSON(obj);
					}

				} catch (Exception e) {
					e.printStackTrace();
					sendBroadcast(new Intent("com.privilia.action.WEEK_NOT_RECEIVED"));
				} finally {
					  client.getConnectionManager().shutdown();
				}
			}
		};
		thread.start();
	}
	
	//This is a function made for converting InputStream to String
	public static String convertStreamToString(InputStream is) {
		// Reads line by line and appends "\n" after every line, so the result always ends with a
		// newline unless the input is empty. An IOException during reading returns whatever was
		// read so far. The reader uses the platform default charset, and the stream is closed in
		// finally.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
		while ((line = reader.readLine()) != null) {
		sb.append(line + "\n");
		}
		} catch (IOException e) {
		e.printStackTrace();
		} finally {
		try {
		is.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}
		return sb.toString();
		}

	/**
	 * Stores every game of the week response in the schedule table.
	 * @param obj the week response
	 */
	public void processJSON (JSONObject obj) {

		try {

			Log.d(TAG, "Start JSON Process...");
			// Here schedule sits at the top level of the response, not under "value" as in
			// ScheduleService.
			JSONArray Schedule = obj.getJSONArray("schedule");

			for(int i=0; i < Schedule.length(); ++i) {

				JSONObject week = Schedule.getJSONObject(i);
				JSONArray[] week_group = new JSONArray[Schedule.length()];
				week_group[i] = week.getJSONArray("week_group");

				for(int n=0; n < week_group[i].length(); ++n) {

					ContentValues values = new ContentValues();
					JSONObject game = week_group[i].getJSONObject(n);

					if(!game.isNull("id")) { 
						values.put("_id", game.getInt("id")); }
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
					// Only this response carries the user's picks. ScheduleService never writes
					// picks_read_name or picks_abb, so a later schedule update leaves them as they
					// are.
					if(!game.isNull("picks_read_name")) { values.put("picks_read_name", game.getString("picks_read_name")); }
					if(!game.isNull("picks_abb")) { values.put("picks_abb", game.getString("picks_abb")); }
					if(!game.isNull("complete")) { values.put("complete", game.getString("complete")); }
					if(!game.isNull("visiting_score")) { values.put("v_score", game.getString("visiting_score")); }
					if(!game.isNull("home_score")) { values.put("h_score", game.getString("home_score")); }
					if(!game.isNull("score_tie")) { values.put("score_tie", game.getString("score_tie")); }

					String where = "_id = " + game.getInt("id");
					Cursor cursor = getContentResolver().query(FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, null, null);
					if(cursor != null && cursor.moveToNext() == true) {
						// The update binds the id as a selection argument, while the existence
						// check above puts it straight into the where text; both select the same
						// single row.
						getContentResolver().update(FootballScheduleContract.SCHEDULE.CONTENT_URI, values, "_id=?", new String[] {game.getString("id")}); // Update replace single game
					} else {
						getContentResolver().insert(FootballScheduleContract.SCHEDULE.CONTENT_URI, values); // Insert new game
					}
					
					if (cursor != null) {
						cursor.close();
					}
				}

			Log.d(TAG, "END JSON Process...");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns so the success broadcast below is not also sent; games written before the
			// error stay stored.
			sendBroadcast(new Intent("com.privilia.action.WEEK_NOT_RECEIVED"));
			return;
		}
		// Reached only when every game parsed. An empty schedule array stores nothing but still
		// broadcasts success.
		Intent intent = new Intent();
		intent.setAction("com.privilia.action.WEEK_RECEIVED");
		sendBroadcast(intent);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		makeNetworkRequest();
	}

}
