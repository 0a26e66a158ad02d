/*
 * Shows a start-up screen that first checks for an active network connection. With no connection
 * it opens NoConnection and finishes. Otherwise it opens progress dialog 0 and fetches the server
 * time on a background AsyncTask, then stores and displays that time on the UI thread. It then
 * sends one 100% message to progressHandler, which fills the bar and dismisses the dialog.
 * callToast draws the custom toasts used here, including the warning from the showUpdate prompt.
 */
package com.privilia.footballschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.footballschedule.activity.NoConnection;
import com.privilia.footballschedule.util.MCrypt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class StartUp extends Activity {
	
	protected static String TAG = "FootballPickem.StartUp";
	TextView mCurrentVersion;
	TextView mCurrentWeek;
	TextView mCurrentTime;
	TextView mLoginName;
	TextView mLoginMsg;
	
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread;
	 * it holds a fetched value only when doInBackground returned null.
	 */
	protected long mServerTime;
	protected String mWeekResponse;
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected MCrypt mcrypt = new MCrypt();
	
	ProgressDialog progDialog;
    /**
     * Zero matches the only case in onCreateDialog, and the same id is passed to dismissDialog
     * once progress reaches 100.
     */
    int typeBar;    // Dialog id of the progress bar
    /**
     * A single message carrying percentDone 100 is enough to fill this bar, since progress starts
     * at 0.
     */
    int maxValue = 100; // Maximum value of horizontal progress bar
    
	Handler mHandler = new Handler();
    /**
     * When run, builds an update prompt: Yes opens the app's store page through a market: URI and
     * finishes this activity, while No shows a warning through callToast with the alert layout.
     */
    private Runnable showUpdate = new Runnable(){
          public void run() {
        	  new AlertDialog.Builder(StartUp.this)
              .setIcon(R.drawable.icon)
              .setTitle("Update Recommended!")
              .setMessage("To make sure Football Pickem is fully functional, we recommend to install the most recent version.  Would you like to open the Market now to update?")
              .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privilia.footballschedule")); 
           	  	startActivity(intent);
           	  	finish();
             }
          })
          .setNegativeButton("No",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	String mMsg = "Using an outdated version may cause saving and stability issues.  Please double check your picks on sports-host.example!";
                StartUp.this.callToast(StartUp.this, "Warning! "+mMsg, R.layout.alert_toast);
             }
          }).show();
                
          }
     };
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_start_up);
				
		mCurrentVersion = (TextView) findViewById(R.id.currentVersion);
		mCurrentWeek = (TextView) findViewById(R.id.currentWeek);
		mCurrentTime = (TextView) findViewById(R.id.currentTime);	
		mLoginName = (TextView) findViewById(R.id.loginName);
		mLoginMsg = (TextView) findViewById(R.id.loginResponse);
			
		//make sure there is a network connection
		if(!isNetworkAvailable()){
			// This branch sets up nothing else, so prefs and the progress dialog are never created
			// when there is no connection.
			Intent connectionIntent = new Intent(this, NoConnection.class);
			startActivity (connectionIntent);
			finish();
			
		}else{
			
			typeBar = 0;
		    // Must come before the task starts, so that onCreateDialog has built progDialog before
		    // progressHandler reads and changes it.
		    showDialog(typeBar);
			
			// Opened before the task runs because onPostExecute writes through prefsEditor.
			prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
			prefsEditor = prefs.edit();
				
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... args) {
					
					// Only MalformedURLException and IOException become the returned error text;
					// success returns null.
					try {
						URL updateURL = new URL("http://sports-host.example/api/schedule_1.3/user/get_time.php");
						URLConnection conn = updateURL.openConnection();
					    InputStream is = conn.getInputStream();
					    BufferedInputStream bis = new BufferedInputStream(is);

					    ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;
					    // read() yields each byte as 0 to 255 and -1 at end of stream, so the
					    // whole body is collected; the buffer grows past its initial 50 bytes as
					    // needed.
					    while ((current = bis.read()) != -1) {
					            baf.append((byte) current);
					    }
					    bis.close();

					    // The body must be a bare decimal number: for example, "1357000000" parses
					    // to 1357000000L, while any surrounding whitespace makes parseLong throw.
					    mServerTime = Long.parseLong(new String(baf.toByteArray()));
					    return null;
					    
					 // Catch errors...
						} catch (MalformedURLException e) {
								e.printStackTrace();
					} catch (IOException e) {
								e.printStackTrace();
					}
					return "An unknown error has occured";
				}
	
				@Override
				protected void onPostExecute(String errMsg) {
					
					// The message is sent in both outcomes, so the dialog is dismissed even when
					// the fetch failed.
					Message msg = progressHandler.obtainMessage();
                    Bundle b = new Bundle();;
                    b.putInt("percentDone", 100);
                    msg.setData(b);
					
					if (errMsg == null) {
						// commit() writes synchronously, so the time is stored before the progress
						// message is sent.
						prefsEditor.putLong(Constants.SP_SERVER_TIME, mServerTime).commit();
						mCurrentTime.setText("Current Time: " + mServerTime);
					} else {
						callToast(StartUp.this, errMsg, red);
					}
					
					progressHandler.sendMessage(msg);

				}
			}.execute();
		}
			
	}//onCreate
		
	// Define the Handler that receives messages from the thread and update the progress
    final Handler progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                    int percentDone = msg.getData().getInt("percentDone");
                    
                    progDialog.setProgress(progDialog.getProgress() + percentDone);
                   
                    if(progDialog.getProgress() == 75){
                    	Log.d(TAG, "75");
                   
                    }else if(progDialog.getProgress() == 100){
                    	
                    	try {
                        	Thread.sleep(40);
                        } catch (InterruptedException e) {
                        	Log.e("ERROR", "Thread was Interrupted");
                        }
                    	
                    	dismissDialog(typeBar);
                    }
            }
    };
   

    // Open the defined dialog
    protected Dialog onCreateDialog(int id) {
    	// showDialog calls this only the first time an id is used and then reuses the cached
    	// dialog. Id 0 builds the horizontal bar; any other id yields null.
    	Dialog dialog = null;

        switch(id) {
	        case 0:
	        	progDialog = new ProgressDialog(this);
	        	progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progDialog.setMax(maxValue);
	            progDialog.setMessage("Loading...");
	            
	            dialog = progDialog;
	            
	            break;
        }
        return dialog;
    }
	
	//Check if an Active Network is available
	private boolean isNetworkAvailable() {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports itself connected.
		return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager
				.getActiveNetworkInfo().isConnected());
	}
	
	//Constants for alert or success toast
	public static final int gre = R.layout.success_toast;
	/**
	 * Layout ids passed as the resource argument of callToast, giving the success or alert look.
	 */
	public static final int red = R.layout.alert_toast;
	
	//call toast
	public void callToast (Context mContext, String mMsg, int resource){
		// mContext is used only to create the Toast. Inflation and the parent lookup use this
		// activity, and the layout must contain a TextView with id toastText.
		Toast toast = new Toast(mContext);
	    LayoutInflater inflater = getLayoutInflater();
		View toastView = inflater.inflate(resource, (ViewGroup) findViewById(R.id.toastView));		
	
		TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
		toastText.setText(mMsg);
						
		toast.setDuration(Toast.LENGTH_LONG);
		// CENTER|CENTER equals CENTER; with zero offsets the toast sits in the middle of the
		// screen.
		toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
		toast.setView(toastView);
		toast.show();

	}
}
