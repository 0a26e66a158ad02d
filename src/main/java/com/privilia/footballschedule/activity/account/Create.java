/*
 * Registers a new account. The username and email fields are prefilled from the device's first
 * com.google account. On submit it makes a random 12-character password, checks the inputs, shows
 * a wait dialog and sends a request from a worker thread. The request's fields are
 * MCrypt-encrypted and sent hex-encoded as the key parameter. ResponseData turns the JSON reply
 * into a success or failure broadcast. mReceiver, registered only while the activity is resumed,
 * closes the dialog and either shows the error or saves the login, opens MainActivity and returns
 * ACCOUNT_CREATED.
 */
package com.privilia.footballschedule.activity.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.MainActivity;
import com.privilia.footballschedule.R;
import com.privilia.footballschedule.util.MCrypt;
import com.privilia.footballschedule.util.rest.EasyHttpClient;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Create extends Activity {

	public static final int USE_FACEBOOK = 1;
	protected static String TAG = "footballschedule [Login]";

	private EditText mUsernameEdit;
	private EditText mEmailEdit;
	/**
	 * Holds the generated password rather than typed text; it is replaced on every submit and
	 * saved to preferences on success.
	 */
	private String mPasswordEdit;

	/**
	 * Static and set in onCreate; getAppVersion and the worker thread read them, so they refer to
	 * the most recently created instance.
	 */
	private static ContentResolver mContentResolver;
	private static Context mContext;

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected IntentFilter loginSuccessfulBroadcast;
	protected IntentFilter loginFailedBroadcast;

	public static final int DIALOG_PLEASE_WAIT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mContentResolver = getContentResolver();

		setContentView(R.layout.actvitiy_account_create);

		prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// These two actions match what ResponseData and the worker thread broadcast, and mReceiver
		// is registered for both.
		loginSuccessfulBroadcast = new IntentFilter(
				"com.privilia.action.REGISTERED_SUCCESSFUL");
		loginFailedBroadcast = new IntentFilter(
				"com.privilia.action.REGISTERED_FAILED");

		mUsernameEdit = (EditText) findViewById(R.id.username_edit);
		mUsernameEdit.setFilters(new InputFilter[] { filter });

		mEmailEdit = (EditText) findViewById(R.id.email_edit);

		String[] emailSplit;
		String newUsername;

		AccountManager accountManager = AccountManager.get(mContext);
		Account[] accounts = accountManager
				.getAccountsByType("com.google");

		// prefill username and email from the first Google account, if any
		if (accounts.length > 0 && !accounts[0].name.equals(null)) {
			String gAccount = accounts[0].name;
			emailSplit = gAccount.split("@");

			String pattern = "[^a-zA-Z 0-9]+";
			newUsername = (emailSplit[0].replaceAll(pattern, ""));

			mUsernameEdit.setText(newUsername);
			mEmailEdit.setText(gAccount);
		}
	}

	/**
	 * Same value as NewUser.ACCOUNT_CREATED, which is what lets the parent screen close after
	 * registration.
	 */
	private static final int ACCOUNT_CREATED = 2;
	
	public void handleCreateAccount(View view) {
		String username = mUsernameEdit.getText().toString();
		String email = mEmailEdit.getText().toString();

		// 55 symbols (o, q, I, O, Q, 0 and 1 are absent); 12 SecureRandom draws build the
		// password, even when validation below then fails.
		String validChars = "abcdefghijklmnprstuvwxyzABCDEFGHJKLMNPRSTUVWXYZ23456789";
		String password = "";
		SecureRandom generator = new SecureRandom();

		for (int i = 0; i < 12; i++) {
			password = password + validChars.charAt(generator
					.nextInt(validChars.length()));
		}
		
		mPasswordEdit = password;

		// Length counts untrimmed characters, so at least 3 are required; the trim check only
		// rejects all-whitespace input.
		if (username == null || username.trim().equals("") || username.length() <= 2) {
			Toast.makeText(mContext, "Please enter a username that is at least 3 characters long!.", Toast.LENGTH_LONG).show();	
		}else if (username != null && !username.trim().equals("") && username.length() > 2){
	    
	    	if (!(email == null || email.trim().equals(""))) {
	    	    
	    		if (!checkEmailCorrect(email)) {
	    			Toast.makeText(mContext, "That is not a valid email address!.", Toast.LENGTH_LONG).show();
	    		} else {
	    			// The dialog must be up before the thread starts; only mReceiver removes it,
	    			// on either result broadcast.
	    			showDialog(DIALOG_PLEASE_WAIT);
	    			makeNetworkRequest(username, password, email);
	    		}
	    	 }else{
	    		Toast.makeText(mContext, "Please make sure you enter an email address!.", Toast.LENGTH_LONG).show();
	    	 }
		}
	}

	public void handleCancel(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		final Handler handlerStartDialog = new Handler();
		handlerStartDialog.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 200);
	}

	public static String getAppVersion() {

		// Returns an empty string if the package lookup fails.
		String app_ver = "";
		try {
			app_ver = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return app_ver;
	}

	protected void makeNetworkRequest(final String username, final String password, final String email) {
		
		Thread thread = new Thread() {
			EasyHttpClient client = new EasyHttpClient();
			String SUB_TAG = "[makeNetworkRequest]";

			public void run() {
				
				// String concatenation turns a null id into the text "null", so the hashCode calls
				// below always have a string to work on.
				final TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(TELEPHONY_SERVICE);
				
				final String tmDevice, tmSerial, androidId;
				
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = ""
						+ android.provider.Settings.Secure.getString(
								mContentResolver,
								android.provider.Settings.Secure.ANDROID_ID);

			
				// The high half comes from the ANDROID_ID hash; the low half is built from the
				// device-id hash shifted into the upper 32 bits and ORed with the SIM serial hash.
				UUID deviceUuid = new UUID(androidId.hashCode(),
						((long) tmDevice.hashCode() << 32)
								| tmSerial.hashCode());
				String deviceId = deviceUuid.toString();

				// placeholder Facebook account id
				String fbAccount = "123456789";

				StringBuffer final_params = new StringBuffer();
				final_params
						.append("http://sports-host.example/api/schedule_1.3/user/register.php?key=");
				MCrypt mcrypt = new MCrypt();
				// Produces "&user&pass&email&fb&uuid&ver", starting with '&'. Each field except
				// the version is URL-encoded before the whole string is encrypted.
				StringBuffer sb = new StringBuffer();
				sb.append("&" + URLEncoder.encode(username));
				sb.append("&" + URLEncoder.encode(password));
				sb.append("&" + URLEncoder.encode(email));
				sb.append("&" + URLEncoder.encode(fbAccount));
				sb.append("&" + URLEncoder.encode(deviceId));
				sb.append("&" + getAppVersion());

				Long tsLong = System.currentTimeMillis();
				
				// Uses the server's keep-alive value when one is given, otherwise keeps idle
				// connections for 8000 ms.
				client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
				    @Override
				    public long getKeepAliveDuration(HttpResponse response,
				                                     HttpContext context) {
				    long keepAlive = super.getKeepAliveDuration(response, context);

				    if (keepAlive == -1) {
				      //Keep connections alive 8 seconds if a keep-alive value
				      //has not be explicitly set by the server
				      keepAlive = 8000;
				    }
				    return keepAlive;
				    }
				});
				
				String encrypted = null;
				// If encryption throws, encrypted stays null and the concatenation below appends
				// the text "null".
				try {
					encrypted = mcrypt.bytesToHex(mcrypt.encrypt(sb.toString()));
				} catch (Exception e) {
					Log.e(TAG, "Error processing encryption, Exception: [ " + e
							+ " ]");
				}

				try {
					Log.d(TAG, SUB_TAG + ": Register Request: " + final_params + encrypted);

					// A null body broadcasts SERVER_ERROR, and any exception broadcasts
					// REGISTERED_FAILED. The finally block shuts the connection manager, so this
					// client cannot be reused.
					String response = client.get(final_params + encrypted);

					if (response != null) {
						Log.d(TAG, SUB_TAG + ": Server Response: " + response);
						// Runs on this worker thread; ResponseData only parses and broadcasts, and
						// the receiver handles the result on the main thread.
						Create.this.ResponseData(response);

					} else {
						Intent intentError = new Intent();
						intentError.setAction("com.privilia.action.SERVER_ERROR");
						sendBroadcast(intentError);
					}

				} catch (Exception e) {
					Log.e(TAG, SUB_TAG + ": Error receiving response: "
							+ e.toString());
					sendBroadcast(new Intent("com.privilia.action.REGISTERED_FAILED"));
				} finally {
					client.getConnectionManager().shutdown();
				}
			}// run
		};
		thread.start();
	}

	/**
	 * Falls back to "Failed" and "Unknown server error" when "response" is missing or null. For
	 * example, {"response":"Success","msg":"ok"} broadcasts REGISTERED_SUCCESSFUL, and
	 * {"response":"Taken","msg":"Name in use"} broadcasts REGISTERED_FAILED with that msg. Any
	 * JSON error, including a missing msg, broadcasts a failure with no extra.
	 */
	public void ResponseData(String json) {
		try {
			String mResponse = "Failed";
			String mMsg = "Unknown server error";

			JSONObject obj = new JSONObject(json);

			if (!obj.isNull("response")) {
				mResponse = obj.getString("response");
				mMsg = obj.getString("msg");
			}

			Intent intent = new Intent();
			
			if (mResponse.equals("Success")) {
				Log.d(TAG, "Response: Success - " + mMsg);
				intent.setAction("com.privilia.action.REGISTERED_SUCCESSFUL");
			} else {
				Log.d(TAG, "Response: " + mResponse + " - " + mMsg);
				intent.setAction("com.privilia.action.REGISTERED_FAILED");
				intent.putExtra("mMsg", mMsg);
			}

			if (intent != null) {
				sendBroadcast(intent);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Error loading carrier data: " + e.toString());
			sendBroadcast(new Intent("com.privilia.action.REGISTERED_FAILED"));
		}
	}

	boolean checkEmailCorrect(String Email) {
		boolean correct = false;

		if (Email.length() != 0) {
			String pttn = "^\\D.+@.+\\.[a-z]+";
			Pattern p = Pattern.compile(pttn);
			Matcher m = p.matcher(Email);

			if (m.matches()) {
				correct = true;
			}

		}
		return correct;
	}

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Runs on the main thread. A failure shows the server's mMsg, or "Try Again. " when the
		// intent has no extras. Success stores the logged-in flag, the username as it currently
		// reads in the field and the generated password, then starts MainActivity and returns the
		// result.
		public void onReceive(Context context, Intent intent) {
			
			mHandler.post(removeDialog);

			if (intent.getAction().equals(
					"com.privilia.action.REGISTERED_FAILED")) {
				
				String mMsg = "Try Again. ";

				Bundle extras = intent.getExtras();

				if (extras != null) {
					mMsg = extras.getString("mMsg");
				}
				Toast.makeText(mContext, "Registration Failed! "+mMsg, Toast.LENGTH_LONG).show();
			}

			if (intent.getAction().equals(
					"com.privilia.action.REGISTERED_SUCCESSFUL")) {
				String username = mUsernameEdit.getText().toString();
				
				prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
				prefsEditor.putString(Constants.SP_KEY_USERNAME, username)
						.commit();
				prefsEditor.putString(Constants.SP_KEY_PASSWORD, mPasswordEdit).commit();
				
				Intent mainIntent = new Intent(Create.this, MainActivity.class);
				startActivity(mainIntent);
				
				Toast.makeText(mContext, "Successfully created account and logged in.", Toast.LENGTH_LONG).show();
				
				results();
			}
		}
	};

	Handler mHandler = new Handler();

	protected Runnable removeDialog = new Runnable() {
		public void run() {
			removeDialog();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so broadcasts sent while this activity is paused are not delivered
		// to it.
		registerReceiver(mReceiver, loginSuccessfulBroadcast);
		registerReceiver(mReceiver, loginFailedBroadcast);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	InputFilter filter = new InputFilter() {
		// Rejects a whole inserted chunk with "" if any character in it is not a letter or digit:
		// pasting "ab_" inserts nothing. null accepts the input unchanged.
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i)))
					return "";
			}
			return null;
		}
	};

	public void results() {
		Intent intentResponse = new Intent(); 
		// Result code 2 is what NewUser checks before closing itself.
		setResult(ACCOUNT_CREATED, intentResponse);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pleaseWait;
		switch (id) {
		case DIALOG_PLEASE_WAIT:
			pleaseWait = new ProgressDialog(this);
			pleaseWait.setMessage("Please wait, contacting server...");
			pleaseWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pleaseWait.setIndeterminate(true);
			// Not cancelable, so it stays until removeDialog runs from mReceiver.
			pleaseWait.setCancelable(false);
			dialog = pleaseWait;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void removeDialog() {
		// Unlike dismissing, removing drops the cached dialog, so the next showDialog builds a
		// fresh one.
		removeDialog(DIALOG_PLEASE_WAIT);
	}
}
