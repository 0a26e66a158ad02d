/*
 * Runs the login screen: it checks that a username and password were typed, then calls the server
 * on a background task and acts on its JSON reply. AsyncLogin saves the username and the
 * hex-encoded encrypted password to shared preferences before the request is sent. The request key
 * is built by encrypting "&user&password" and hex-encoding it. On a "Success" response it sets the
 * logged-in flag, opens MainActivity and finishes with LOGIN_SUCCESSFUL. Any other response clears
 * the saved credentials and finishes with LOGIN_FAILED. serverLogin repeats the same request on a
 * plain Thread and passes the reply to loginResponse; prefsEditor and mcrypt are shared by both
 * paths.
 */
package com.privilia.footballschedule.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.MainActivity;
import com.privilia.footballschedule.R;
import com.privilia.footballschedule.activity.NewUser;
import com.privilia.footballschedule.util.MCrypt;
import com.privilia.footballschedule.util.rest.JSONfunctions;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	protected static String TAG = "FootballPickem.LoginLogin"; 
	/**
	 * Static so the static getAppVersion can reach a Context; it is only set in onCreate, so
	 * getAppVersion needs a Login to have been created first.
	 */
	private static Context mContext;
	private static ContentResolver mContentResolver;
	private EditText mPasswordEdit; // Gets user password
	private EditText mUsernameEdit; // Gets user name
	
    /**
     * Opened in onCreate; every putString below is followed by its own commit, which writes to
     * disk synchronously before the next line runs.
     */
    protected SharedPreferences prefs; 
    protected SharedPreferences.Editor prefsEditor;
    
    /**
     * One instance, used both by AsyncLogin and by serverLogin to encrypt the password and the
     * request key.
     */
    protected MCrypt mcrypt = new MCrypt();
    
    /**
     * Result codes handed back through setResult: 3 on success and 4 on failure.
     */
    public static final int LOGIN_SUCCESSFUL = 3;
    
    /**
     * DIALOG_PLEASE_WAIT is a dialog id, while CREATE_ACCOUNT is a request code; both are 1 but
     * they are matched in different methods, so they never clash.
     */
    public static final int DIALOG_PLEASE_WAIT = 1;
    public static final int LOGIN_FAILED = 4;
    public static final int CREATE_ACCOUNT = 1;
    public static final int ACCOUNT_CREATED = 2;
	/**
	 * Created on the UI thread when the field is set up, so Runnables posted to it from worker
	 * threads run on the main thread.
	 */
	Handler mHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		mContext = this;
		mContentResolver = getContentResolver();
    	
    	setContentView(R.layout.activity_account_login);
    	prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
		// Fetches user name and password views 
    	mUsernameEdit = (EditText) findViewById(R.id.username_edit);
 		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
 		mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    
	/**
	 * Handles click on logout button.
	 * 
	 * @param view
	 *            View
	 */
	public void handleLogout(View view) {
		// Logout writes the same three keys that a failed login clears: the flag becomes "0" and
		// the stored username and password become empty.
		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "0").commit();
		prefsEditor.putString(Constants.SP_KEY_USERNAME, "").commit();
		prefsEditor.putString(Constants.SP_KEY_PASSWORD, "").commit();
	}
	
	// Accepts only letters and digits.
	InputFilter filter = new InputFilter() {
	    public CharSequence filter(CharSequence source, int start, int end, 
	    Spanned dest, int dstart, int dend) {
	        for (int i = start; i < end; i++) {
	            if (!Character.isLetterOrDigit(source.charAt(i))) {
	                return "";
	            }
	        }
	        return null;
	    }
	};

	/**
	 * Handles click on login button.
	 * 
	 * @param view
	 *            View
	 */
	public void handleLogin(View view) {
		String username = mUsernameEdit.getText().toString().trim();
		String password = mPasswordEdit.getText().toString().trim();
		
		// The value was trimmed above, so a username made only of spaces counts as empty.
		if (username == null || username.trim().equals("") ) {
			Toast.makeText(mContext, "Please make sure you enter a username!.", Toast.LENGTH_LONG).show();
		} else if (password == null || password.trim().equals("") ) {
			Toast.makeText(mContext, "Please make sure you enter a password!.", Toast.LENGTH_LONG).show();
		} else {
			// The network call must not run on the UI thread; AsyncLogin reads the two fields
			// again itself.
			new AsyncLogin().execute();
		}
	}

	public void handleCancel(View view) {
		// The keyboard is hidden before the delayed finish, so it is not left on screen over the
		// previous activity.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Delay the finish call 200 milliseconds to give the Android
		// framework time to animate the keyboard's disappearance.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 200);
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it.
	 * 
	 * @param requestCode
	 *            Int
	 * @param resultCode
	 *            Int
	 * @param data
	 *            Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the account-creation request is handled; if NewUser reports ACCOUNT_CREATED, the
		// login screen closes, and any other result leaves it open.
		switch (requestCode) {
		case CREATE_ACCOUNT:
			if (resultCode == ACCOUNT_CREATED) {
				finish();
			}
		}
	}

	/**
	 * Returns the installed versionName. If the package lookup fails, it logs the error and
	 * returns "".
	 */
	public static String getAppVersion() {
		String app_ver = "";
		try {
			app_ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return app_ver;
	}
	
	/**
	 * doInBackground stores the server reply in the json field, and onPostExecute reads it on the
	 * UI thread. The String result is always the same text and is not used, so every decision
	 * rests on json.
	 */
	public class AsyncLogin extends AsyncTask<Void, Void, String> {
	    /**
	     * Stays null if the request threw or returned nothing; onPostExecute treats null as a
	     * server error.
	     */
	    JSONObject json;

	    protected String doInBackground(Void... param) {
	    	
				try {
					String mUsername = mUsernameEdit.getText().toString().trim();
					String mPassword = mPasswordEdit.getText().toString().trim();
					// If either field is empty here, the server is not called; instead NewUser
					// opens and this screen finishes.
					if (mUsername != null && !mUsername.equals("") && mPassword != null && !mPassword.equals("") ) {
						try {
							// Only the hex of the encrypted password is stored, and it is saved
							// before the server answers; the failure branch in onPostExecute
							// clears it again.
							String encrypted_password = MCrypt.bytesToHex( mcrypt.encrypt(mPassword) );
							prefsEditor.putString(Constants.SP_KEY_USERNAME, mUsername).commit();
							prefsEditor.putString(Constants.SP_KEY_PASSWORD, encrypted_password).commit();
							
							// The query has one key parameter, which is the encrypted payload
							// built below.
							StringBuffer final_params = new StringBuffer();
							final_params.append("http://sports-api.example/api/schedule_1.3/user/login.php?key=");
							// URL-encoding keeps an "&" inside a username or password from
							// splitting the fields. For example, user "bob" with password "p w"
							// gives the payload "&bob&p+w".
							String encodedUsername = URLEncoder.encode(mUsername);
							String encodedPassword = URLEncoder.encode(mPassword);
							StringBuilder sb = new StringBuilder();
							sb.append("&" + encodedUsername);
							sb.append("&" + encodedPassword);
							String encrypted = MCrypt.bytesToHex( mcrypt.encrypt(sb.toString()) );
							final_params.append(encrypted);
							
							// A blocking fetch on this background thread; any exception above is
							// caught at 187 and leaves json null.
							json = JSONfunctions.getJSONfromURL(final_params.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}									
					} else {	
						Intent intent = new Intent(Login.this, NewUser.class);
					    startActivity(intent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

	        return "An unknown error has occured";
	    }

	    protected void onPostExecute(String result) {
	    	String mResponse = "";
	    	// Used in the toast when the reply has no "response" value.
	    	String mMsg = "Unknown server error";
			
	    	try {
	    		if (json != null) {
		    		// If "response" is missing, a server-error toast shows, mResponse stays "",
		    		// and the failure branch below still runs as well.
		    		if (json.isNull("response") == false) {
		        		mResponse = json.getString("response");
		        		// getString throws JSONException if "msg" is absent; the catch at 236 then
		        		// ends the method with nothing stored and the screen still open.
		        		mMsg = json.getString("msg");
		        		Log.d(TAG, mResponse);
		    		} else {
		        		Toast.makeText(Login.this, "Server error... Login Failed! Please try again.", Toast.LENGTH_LONG).show();
		    		}
			    	 					  		
			    	// The match is exact and case-sensitive; any other value, including "", is
			    	// treated as a failure.
			    	if (mResponse.equals("Success")) {    		
			       		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
			        	 
			           	Toast.makeText(Login.this, "Login Success! Msg: " + mMsg, Toast.LENGTH_LONG).show();
			           	Intent mainIntent = new Intent(Login.this, MainActivity.class);
			           	Login.this.startActivity(mainIntent);
		        		Login.this.setResult(LOGIN_SUCCESSFUL, new Intent());
		        		finish();
			     	} else {
			       		// Undoes the credentials saved in doInBackground, so a rejected login
			       		// leaves no stored username or password.
			       		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "0").commit();
			       		prefsEditor.putString(Constants.SP_KEY_USERNAME, "").commit();
			       		prefsEditor.putString(Constants.SP_KEY_PASSWORD, "").commit();
			        	 
		        		Toast.makeText(Login.this, "Login Failed!  Msg: " + mMsg, Toast.LENGTH_LONG).show();
		        		Login.this.setResult(LOGIN_FAILED, new Intent());
		        		finish();
			     	}
	    		} else {
	        		// With no reply, only a toast shows: the screen stays open and the credentials
	        		// saved before the request are kept.
	        		Toast.makeText(Login.this, "Server error... Login Failed! Please try again.", Toast.LENGTH_LONG).show();
	    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    }
	}
	/**
	 * Makes a Http login request on a background thread and passes the
	 * response to loginResponse.
	 * 
	 * @param username
	 *            String
	 * @param password
	 *            String
	 */
	public void serverLogin(final String username, final String password) {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        Thread thread = new Thread() {
            // Prefix added to this thread's log lines.
            private String SUB_TAG = "[serverLogin]";

			@Override
            public void run() {
				StringBuffer final_params = new StringBuffer();
				final_params.append("http://sports-api.example/api/schedule_1.3/user/login.php?key=");
				StringBuilder sb = new StringBuilder();
				sb.append("&" + URLEncoder.encode(username));
				sb.append("&" + URLEncoder.encode(password));
				
		        // Stays null if either encryption throws; then no request is made and nothing
		        // further happens.
		        String encrypted = null;
		        try {
		        	String encrypted_password = MCrypt.bytesToHex( mcrypt.encrypt(password) );
		        	encrypted = MCrypt.bytesToHex( mcrypt.encrypt(sb.toString()) );
		          	// At this point final_params holds only the base address, so the encrypted key
		          	// is not logged.
		          	Log.d(TAG, SUB_TAG + ": Login Request: " + final_params);
		          	prefsEditor.putString(Constants.SP_KEY_USERNAME, username).commit();
		          	prefsEditor.putString(Constants.SP_KEY_PASSWORD, encrypted_password).commit();
				} catch (Exception e) {
		    		Log.e(TAG, "Error processing encryption, Exception: [ "+e+" ]");
				}
			          	if (encrypted != null ) {
							// The base address and the hex key are joined to form the full
							// request; the reply is handled on this worker thread.
							final JSONObject json = JSONfunctions.getJSONfromURL(final_params + encrypted);	
				        	Log.d(TAG, SUB_TAG + ": Server Response: " + json);
		                    loginResponse(json);
			          	}
	         }
        };
        thread.start();
	}

	/**
	 * Parses the users login data and starts the main screen if successful.
	 * @param json JSON response
	 */
    private void loginResponse(JSONObject json ) {
    	String mResponse = "";
    	try {
    		if (json.isNull("response") == false) {
        		mResponse = json.getString("response");
        		// The value is read but discarded; a missing "msg" still throws, and the catch
        		// skips the rest, including the dialog removal.
        		json.getString("msg");
    		} else {
        		Toast.makeText(mContext, "Server error... Login Failed! Please try again.", Toast.LENGTH_LONG).show();
    		}
			
	    	Intent intent = new Intent();
	    	if (mResponse.equals("Success")) {    		
	       		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
	           	
	           	Intent mainIntent = new Intent(Login.this, MainActivity.class);
	        	Login.this.startActivity(mainIntent);
 	        	Login.this.setResult(LOGIN_SUCCESSFUL, intent);
        		finish();
	     	} else {
	       		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "0").commit();
	       		prefsEditor.putString(Constants.SP_KEY_USERNAME, "").commit();
	       		prefsEditor.putString(Constants.SP_KEY_PASSWORD, "").commit();
	        	 
           		Login.this.setResult(LOGIN_FAILED, intent);
		     	finish();
	     	}
	     	mHandler.post(removeDialog);
		} catch (JSONException e) {
    		Log.e(TAG, "Error processing encryption, Exception: [ "+e+" ]");
		}
    }
    
	/**
	 * Handles pause state of the app life cycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Handles resume state of the app life cycle.
	 */	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Wraps removeDialog() in a Runnable so a worker thread can hand it to mHandler.
	 */
	protected Runnable removeDialog = new Runnable() {
		public void run() {
			removeDialog();
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
		case DIALOG_PLEASE_WAIT:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Please wait, contacting server...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		default:
			return null;
		}
	}

	/**
	 * Removes the managed DIALOG_PLEASE_WAIT dialog created by onCreateDialog.
	 */
	public void removeDialog() {
		removeDialog(DIALOG_PLEASE_WAIT);
	}
}
