/*
 * Uploads the user's picks to the server. It reads each schedule row's id, picks_abb and
 * score_tie, tags each row with the stored username, and POSTs the resulting JSON array to the
 * sync endpoint. onHandleIntent starts makeNetworkRequest, which runs getCursor and the HTTP call
 * on a new thread. That thread broadcasts SYNC_RECEIVED only when the returned text equals
 * "HTTP/1.1 200 OK", and SYNC_NOT_RECEIVED on any other response or on an exception. getCursor
 * reads prefs, so onCreate must have run first.
 */
package com.privilia.footballschedule.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.util.rest.HTTPPoster;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends IntentService {
	
	protected static String TAG = "footballschedule [SyncService]";
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	public SyncService() {
		super(TAG);
		setIntentRedeliveryMode(false);
	}
	
	protected void setIntentRedeliveryMode(boolean b) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Opens the app's named preference file, where the username is stored.
		prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	public JSONArray getCursor(){
		
		JSONArray jA = new JSONArray();
		
		// A missing username becomes "", so every object still gets a username entry.
		String username = prefs.getString(Constants.SP_KEY_USERNAME, "");
		
		final String [] PROJECTION = new String[] {"_id", "picks_abb", "score_tie"};
		final String SORT_ORDER = "_id ASC";
		final String WHERE = null;

		Cursor mCursor = getContentResolver().query(FootballScheduleContract.SCHEDULE.CONTENT_URI, 
				PROJECTION, 				// Which columns to return    
				WHERE, 						// All rows
				null, 						// No selection arguments
				SORT_ORDER);				// Order the data ascending

		// moveToFirst sets the cursor on row 0 and each pass moves it forward once, so the loop
		// visits getCount() rows in _id order. For example, three rows give three objects and an
		// empty table gives an empty array.
		mCursor.moveToFirst();
		
		for(int i = 0 ; i < mCursor.getCount() ; i++){

			String[] cursorTemp = new String[]{
								mCursor.getString(mCursor.getColumnIndex("_id")),
								mCursor.getString(mCursor.getColumnIndex("picks_abb")),
								username,
								mCursor.getString(mCursor.getColumnIndex("score_tie"))
								};

			JSONObject obj = new JSONObject();
			try {
				obj.put("id", cursorTemp[0]);
				obj.put("picks_abb", cursorTemp[1]);
				obj.put("username", cursorTemp[2]);
				// Concatenating "" turns a null score_tie into the text "null" rather than
				// dropping the key.
				obj.put("score_tie", cursorTemp[3] + "");
			} catch (Exception e) {}
			
			jA.put(obj);
			mCursor.moveToNext();
		}
		mCursor.close();
		return jA;
	}

	/**
	 * Posts the user's picks to the server.
	 */
	protected void makeNetworkRequest() {

		Thread thread = new Thread() { 
			String SUB_TAG = "[makeNetworkRequest]";
			@Override
			public void run() {
				try {
					
					JSONArray jA = getCursor();
					
					Log.d(TAG, SUB_TAG + ": Server Request: " + jA);
					String re = HTTPPoster.makeRequest("http://scores-api.example/api/schedule_1.3/user/sync.php", jA);
					
					// The result is matched against the exact status-line text, so any other
					// string, including another HTTP version, counts as failure.
					if(re.equals("HTTP/1.1 200 OK")) {
						
						Log.d(TAG, SUB_TAG + ": Server Response: " + re );

						Intent intent = new Intent();
						intent.setAction("com.privilia.action.SYNC_RECEIVED");
						sendBroadcast(intent);
						
					} else {
						
						Intent intent = new Intent();
						intent.setAction("com.privilia.action.SYNC_NOT_RECEIVED");
						sendBroadcast(intent);
						
					}
					
				} catch(Exception e) {
					Log.e(TAG, SUB_TAG + ": Error receiving response: " + e.toString());
					Intent intent = new Intent();
					intent.setAction("com.privilia.action.SYNC_NOT_RECEIVED");
					sendBroadcast(intent);
				}
			}
		};
		// The work runs on its own thread, so onHandleIntent returns at once and the broadcasts
		// come later from that thread.
		thread.start();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		makeNetworkRequest();
	}

}
