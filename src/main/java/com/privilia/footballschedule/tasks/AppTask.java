/*
 * Runs four kinds of server requests on a background thread and hands the results back on the UI
 * thread, choosing the work by Payload.taskType. doInBackground reads the first Payload, does the
 * request for its type and stores either a result or an exception in that same object.
 * onPostExecute casts data[0] to the calling activity (MainActivity for the first three types,
 * Leader for the fourth). For the time, week and leader types it then broadcasts the result under
 * an action-specific extra. Callers put the activity in data[0], an Integer step count in data[1]
 * and task-specific strings from data[2] on.
 */
package com.privilia.footballschedule.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.privilia.footballschedule.MainActivity;
import com.privilia.footballschedule.activity.tabs.Leader;
import com.privilia.footballschedule.util.MCrypt;
import com.privilia.footballschedule.util.rest.JSONfunctions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTask extends AsyncTask<AppTask.Payload, Object, AppTask.Payload> {

	/**
	 * Encrypts the login query in the APPTASK_2 branch.
	 */
	protected MCrypt mcrypt = new MCrypt();
	
    /**
     * Task codes that callers put in Payload.taskType; doInBackground and onPostExecute both
     * switch on them.
     */
    public static final int APPTASK_1 = 1001;
    public static final int APPTASK_2 = 1002;
    public static final int APPTASK_3 = 1003;
    public static final int APPTASK_4 = 1004;

    /**
     * Carries input and output between threads; doInBackground returns the same instance it
     * receives, so onPostExecute sees both the original data and the outcome.
     */
    public static class Payload {
        public int taskType;
        public Object [] data;   // input
        public Object result;    // output
        public Exception exception;

        public Payload(int taskType, Object [] data) {
            this.taskType = taskType;
            this.data = data;
        }
    }

    public static final String TAG = "AppTask";

    @Override
    protected void onPreExecute() {
    }

    @Override
    public void onPostExecute(Payload payload) {
        // A task type with no matching case does nothing here.
        switch (payload.taskType) {
        	case APPTASK_1: {
	        
            	MainActivity app1 = (MainActivity) payload.data[0];
	            	// result is non-null only when the background request completed; otherwise
	            	// exception may hold the cause.
	            	if  (payload.result != null)
	            	{	
	            		// Unboxes the Long parsed in doInBackground and broadcasts it as the long
	            		// extra "serverTime".
	            		long answer = (Long) payload.result;
	            		Intent intent = new Intent();
	            		intent.setAction("com.privilia.action.SERVER_TIME");
	            		intent.putExtra("serverTime", answer);
	            		app1.sendBroadcast(intent);
	            	
	            	} else if (payload.exception != null){
	            		String err = payload.exception.toString();
	            	} 
	            break;
	        } case APPTASK_2: {	
	        	MainActivity activity = (MainActivity) payload.data[0];
	            	if  (payload.result != null)
	            	{	
	            		JSONObject result = (JSONObject) payload.result;
	            	} else if (payload.exception != null){
	            		String err = payload.exception.toString();
	            	} 
	            break;
	        } case APPTASK_3: {	
	            	MainActivity app3 = (MainActivity) payload.data[0];
	            	if  (payload.result != null) {
	            		// The raw response text is broadcast unchanged as the "serverWeek" extra.
	            		String answer = (String) payload.result;
	            		Intent intent = new Intent();
	            		intent.setAction("com.privilia.action.SERVER_WEEK");
	            		intent.putExtra("serverWeek", answer);
	            		app3.sendBroadcast(intent);
	            	} else if (payload.exception != null){
	            		String err = payload.exception.toString();
	            	} 
	            break;
	        } case APPTASK_4: {	
	            	Leader app4 = (Leader) payload.data[0];
	            	if  (payload.result != null) {
	            		// result is the "stats" array already serialised to text, and it is sent
	            		// as "resultsJSON".
	            		String answer = payload.result.toString();
	            		Intent intentBroadcast = new Intent();
                		intentBroadcast.setAction("com.privilia.action.LEADERS_RECEIVED");
                		intentBroadcast.putExtra("resultsJSON", answer);
                		app4.sendBroadcast(intentBroadcast);
	            	} else if (payload.exception != null){
	            		String err = payload.exception.toString();
	            	} 
	            break;
	        } 
        }
    }

    @Override
    public void onProgressUpdate(Object... values) {
        // The first progress value must be an Integer task type; no task type has a progress case.
        int taskType = (Integer) values[0];
        switch (taskType) {
        }
    }

    @Override
    public Payload doInBackground(Payload... payloads) {
        // Only the first payload is processed; any others passed to execute are ignored.
        Payload payload = payloads[0];
        // Read before the try, so a missing or non-Integer data[1] throws here and is not recorded
        // in the payload.
        int numSteps = (Integer) payload.data[1];
        try {
        
            // A failed request ends its own task with the exception set
            switch (payload.taskType) {
            	case APPTASK_1: {
		            
		            // A negative step count raises AppException, which the outer catch stores with
		            // a null result.
		            if (numSteps < 0)
		                throw new AppException("Invalid input");
	
		            try {
		            	// Reads the whole response one byte at a time into a buffer that starts at
		            	// 50 bytes and grows as needed.
		            	URL url = new URL("http://sports-api.example/api/schedule_1.3/user/get_time.php");
		            	URLConnection ucon = url.openConnection();
		            	InputStream is = ucon.getInputStream();
		            	BufferedInputStream bis = new BufferedInputStream(is);
			
		            	ByteArrayBuffer baf = new ByteArrayBuffer(50);
		            	int current = 0;
		            	while((current = bis.read()) != -1){
		            		baf.append((byte)current);
		            	}
		            	bis.close();
		            	
		            	// Decodes with the platform charset; the body must be a bare decimal
		            	// number, for example "12345" becomes 12345L.
		            	String result = new String(baf.toByteArray());
		            	payload.result = Long.parseLong(result);
	
		            	return payload;
	                    
		            } catch (MalformedURLException e) {
		            	e.printStackTrace();
		            	payload.exception = e;
		            } catch (IOException e) {
	    				e.printStackTrace();
	    				payload.exception = e;
	        		} 
		            // After a caught I/O error, the break reaches the final return with exception
		            // set and result still null.
		            break;
	        	} case APPTASK_2: {	
		        	String username = (String) payload.data[2];
		        	String password = (String) payload.data[3];
	
		        	StringBuffer loginRequest = new StringBuffer();
		        	loginRequest.append("http://sports-api.example/api/schedule_1.3/user/login.php?key=");
	
		            	// Builds "&user&password", with each part URL-encoded, so "a b" becomes
		            	// "a+b"; a null password is sent as the word "blank".
		            	StringBuilder enc_data = new StringBuilder();
		        	enc_data.append("&").append(URLEncoder.encode(username));
		        	if (password != null){
		        	enc_data.append("&").append(URLEncoder.encode(password));
		        	} else {
		            	enc_data.append("&").append(URLEncoder.encode("blank"));
		        	}
	        	
		        	try {
		        		// The encrypted query is hex-encoded and appended directly after "key=" in
		        		// the request URL.
		        		String encrypted = MCrypt.bytesToHex(mcrypt.encrypt(enc_data.toString()));
		        		String urlEnc = loginRequest + encrypted;
		        		// Only the base URL is logged, not the encrypted credentials.
		        		Log.d(TAG, ": Login Request: " + loginRequest);
		        		JSONObject resultsJSON = JSONfunctions.getJSONfromURL(urlEnc.toString());
		        		Log.d(TAG, ": Server Response: " + resultsJSON);
		        		payload.result = resultsJSON;
		        		return payload;
		        	} catch (Exception e) {
		        		Log.e(TAG, "Error processing encryption, Exception: [ " + e + " ]");
		        		payload.exception = e;
		        	} 
		        	break;
	        	 
	        	} case APPTASK_3: {
		            
		            if (numSteps < 0)
		                throw new AppException("Invalid input");
	
		            try {
		            	// Same byte-reading flow as APPTASK_1, but the body is kept as a String
		            	// instead of being parsed.
		            	URL url = new URL("http://sports-api.example/api/schedule_1.3/user/get_week.php");
		            	URLConnection ucon = url.openConnection();
		            	InputStream is = ucon.getInputStream();
		            	BufferedInputStream bis = new BufferedInputStream(is);
			
		            	ByteArrayBuffer baf = new ByteArrayBuffer(50);
		            	int current = 0;
		            	while((current = bis.read()) != -1){
		            		baf.append((byte)current);
		            	}
		            	bis.close();
		            	
		            	String result = new String(baf.toByteArray());
		            	payload.result = result;
	
		            	return payload;
	                    
		            } catch (MalformedURLException e) {
		            	e.printStackTrace();
		            	payload.exception = e;
		            } catch (IOException e) {
	    				e.printStackTrace();
	    				payload.exception = e;
	        		} 
		            break;
	        	} case APPTASK_4: {	
		            if (numSteps < 0)
		                throw new AppException("Invalid input");

		        	// data[2] is used as the complete request URL for the leader stats.
		        	String statsParams = payload.data[2].toString();
		        	JSONObject jsonLeaderResults = JSONfunctions.getJSONfromURL(statsParams + "");
		        	// A null response is turned into AppException "No answer", which the outer
		        	// catch records.
		        	if (jsonLeaderResults == null)
		        		throw new AppException("No answer");
		        	try {
		        		// Keeps only the "stats" array, serialised back to text; if that key is
		        		// missing, the JSONException is stored.
		        		payload.result = jsonLeaderResults.getJSONArray("stats").toString();
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        		payload.exception = e;
		        	}
	        	}
            }
        }
        catch (AppException ape) {
            // Clearing result makes onPostExecute skip the success branch for this payload.
            payload.exception = ape;
            payload.result = null;
        }
        // Reached on every path that did not return early, with either exception or result filled
        // in.
        return payload;
    }

}
