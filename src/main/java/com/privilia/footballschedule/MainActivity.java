/*
 * Hosts two tabs (Schedule and Leader) and keeps the locally stored schedule current. When
 * created, it checks the schedule rows in the content provider and a preference flag. From that it
 * either starts ScheduleService or WeekService behind a non-cancelable spinner dialog, or
 * broadcasts REFRESH_TAB to the tabs. A broadcast receiver, registered only between onResume and
 * onPause, listens for the services' result actions. It closes the dialogs, clears or sets the
 * update flags in shared preferences, and can rerun the setup check. The fields isRunning,
 * mWeekNumber and the preference editor are shared between the setup path, the receiver and the
 * menu handlers.
 */
package com.privilia.footballschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.footballschedule.activity.tabs.Leader;
import com.privilia.footballschedule.activity.tabs.Schedule;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.service.WeekService;
import com.privilia.footballschedule.tasks.AppTask;

import java.text.NumberFormat;

public class MainActivity extends TabActivity {

    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected. They overlap the dialog
     * ids numerically without conflict, because menu ids and dialog ids are looked up separately.
     */
    public static final int REFRESH_MENU = 1;
    public static final int LOGOUT_MENU = 2;
    public static final int ABOUT_MENU = 3;
    public static final int SHARE_APP = 4;

    /**
     * Dialog ids for showDialog and onCreateDialog. removeDialog() discards all four at once.
     */
    public static final int DIALOG_WEEK = 1;
	public static final int DIALOG_SCHEDULE = 2;
	public static final int DIALOG_LEADER = 3;
    public static final int DIALOG_PLEASE_WAIT = 4;
	
	/**
	 * Layout resources passed as the resource argument of callToast; red is used for the
	 * server-error toast.
	 */
	public static final int gre = R.layout.success_toast;
	public static final int red = R.layout.alert_toast;
	
     protected static String TAG = "footballschedule [MainActivity]";
	 public TabHost mTabHost;
	Handler mHandler = new Handler();
	Context mContext;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	
	protected IntentFilter weekBroadcast;
	protected IntentFilter scheduleBroadcast;
	protected IntentFilter loginSuccessfulBroadcast;
	protected IntentFilter loginFailedBroadcast;
	protected IntentFilter leadersReceived;
	protected IntentFilter homeBroadcast;
	protected IntentFilter serverWeekBroadcast;
	protected IntentFilter failedBroadcast;
	protected IntentFilter resetFirstRunBroadcast;
	
	boolean checkedUpdate;
	/**
	 * Becomes true only when MainSetup reaches its final branch. The WEEK_RECEIVED handler reruns
	 * MainSetup only while this is still false.
	 */
	boolean isRunning;
	private int counter;
	
	long mServerTime;
    String mWeekNumber;
    long mLastGameTime;
    
	boolean tabsSetup;
	
	/**
	 * Each action string is tested in its own if, and the actions are all distinct, so at most one
	 * branch runs per broadcast.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
		    Log.d("BROADCAST: ",intent.getAction());
		    
		    if(intent.getAction().equals("com.privilia.action.SCHEDULE_RECEIVED")){
		    	// The schedule is here
		    	removeDialog();
		    	// commit writes synchronously, so the flag is already cleared if MainSetup reads
		    	// it right after.
		    	prefsEditor.putBoolean(Constants.SP_KEY_UPDATE_SCHEDULE_NEEDED, false).commit();
		    }
		    
		    if(intent.getAction().equals("com.privilia.action.WEEK_RECEIVED")){
		    	// The week is here        
		    	removeDialog();
		    	prefsEditor.putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, false).commit();
		    	// Example: the schedule already has enough rows and the week flag is set.
		    	// MainSetup shows DIALOG_WEEK and leaves isRunning false. On WEEK_RECEIVED the
		    	// flag is cleared, MainSetup falls through to the REFRESH_TAB branch and sets
		    	// isRunning, so later week broadcasts do not rerun setup.
		    	if(!isRunning){
		    		MainSetup();
		    	}
		    }
		    
		    // failedBroadcast carries both actions through addAction. A failure closes the dialog
		    // but leaves the update flags as they were, so the next MainSetup tries again.
		    if(intent.getAction().equals("com.privilia.action.WEEK_NOT_RECEIVED")
		    		|| intent.getAction().equals("com.privilia.action.SCHEDULE_ERROR")){
		    	// The download failed: close the dialog and say so; the update flags stay set
		    	removeDialog();
		    	callToast(mContext, "Server error... Please try again.", red);
		    }
		    if(intent.getAction().equals("com.privilia.action.LEADERS_RECEIVED")){
		    	// We've got the leaders
		    	removeDialog();
		    }
		    if(intent.getAction().equals("com.privilia.action.SERVER_WEEK")){
		    	// The current week, which the Leader filter lists up to
		    	mWeekNumber = intent.getStringExtra("serverWeek");
		    	prefsEditor.putString(Constants.SP_WEEK_NUMBER, mWeekNumber).commit();
		    }
		    if(intent.getAction().equals("com.privilia.action.HOME_TAB")){
		    	// Go back to the first tab
		        mTabHost.setCurrentTab(0);
		    }

		    if(intent.getAction().equals("com.privilia.action.RESET_FIRST_RUN")){
		        Log.d("BROADCAST: ","com.privilia.action.RESET_FIRST_RUN");
		        // Setting the flag before MainSetup makes it take the week branch whenever the
		        // schedule has enough rows.
		        prefsEditor.putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, true).commit();
		        MainSetup();
		    }
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the layout is inflated with it.
        if (Constants.SUPPORTS_HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light);
        }else{
            setTheme(android.R.style.Theme_NoTitleBar);
        }
		
		setContentView(R.layout.main);

        // Preferences must exist before MainSetup reads them and before the receiver writes
        // through prefsEditor.
        prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tabsSetup = false;
		isRunning = false;
		
		counter = 1;
		mContext = this;

        checkedUpdate = false;

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		// Schedule is added first and so has index 0, the tab HOME_TAB switches back to.
		setupTab(new Intent().setClass(this, Schedule.class), "Schedule");
		setupTab(new Intent().setClass(this, Leader.class), "Leader");
        
		// The filters are only built here. Registration happens in onResume, so broadcasts
		// arriving before the first onResume are not received.
		weekBroadcast = new IntentFilter("com.privilia.action.WEEK_RECEIVED");
		scheduleBroadcast = new IntentFilter("com.privilia.action.SCHEDULE_RECEIVED");
		homeBroadcast = new IntentFilter("com.privilia.action.HOME_TAB");
		loginSuccessfulBroadcast = new IntentFilter("com.privilia.action.LOGGED_IN");
		loginFailedBroadcast = new IntentFilter("com.privilia.action.ERROR_CREATE_LOGIN");
		leadersReceived = new IntentFilter("com.privilia.action.LEADERS_RECEIVED");
		serverWeekBroadcast = new IntentFilter("com.privilia.action.SERVER_WEEK");
		failedBroadcast = new IntentFilter("com.privilia.action.WEEK_NOT_RECEIVED");
		failedBroadcast.addAction("com.privilia.action.SCHEDULE_ERROR");
		resetFirstRunBroadcast = new IntentFilter("com.privilia.action.RESET_FIRST_RUN");
		
        // Missing keys give 0 and an empty string.
        mServerTime = prefs.getLong(Constants.SP_SERVER_TIME, 0);
        mWeekNumber = prefs.getString(Constants.SP_WEEK_NUMBER, "");
        mLastGameTime = prefs.getLong(Constants.SP_LAST_GAME_TIME, 0);

        MainSetup();
        new AppTask().execute(new AppTask.Payload(AppTask.APPTASK_3, new Object[] { this, 1 }));
	}
	
	
	/**
	 * Chooses one of three steps in order: reload the full schedule, reload the current week, or
	 * tell the tabs to refresh.
	 */
	private void MainSetup(){
		
		// managedQuery ties the cursor to the activity lifecycle; all columns and rows of the
		// schedule are queried only to count them.
		Cursor cursor = managedQuery(FootballScheduleContract.SCHEDULE.CONTENT_URI,
				null, null, null, null);
		
		
		// Example: with 100 rows the schedule branch runs and the week flag is not consulted, even
		// if it is set.
		if(cursor.getCount() < 256){
			showDialog(DIALOG_SCHEDULE);
			// Starts out dialog window to refresh schedule
			Intent scheduleIntent = new Intent(this, ScheduleService.class);
			startService(scheduleIntent);
			// closed here, so the activity must not requery it on restart
			stopManagingCursor(cursor);
			cursor.close();
		}
		else if(prefs.getBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, false)){
			showDialog(DIALOG_WEEK);

			// Starts out dialog window to refresh week
			Intent weekIntent = new Intent(this, WeekService.class);
			startService(weekIntent);
		}
		else{
			// Tell the tabs to refresh
			Intent intent = new Intent();
			intent.setAction("com.privilia.action.REFRESH_TAB");
			sendBroadcast(intent);
			// Marks setup as finished, which stops WEEK_RECEIVED from calling MainSetup again.
			isRunning = true;
		}		
	}
    /**
     * Inflates the given layout, writes the message into its toastText view and shows it centered
     * for the long duration. The parameter mContext shadows the field of the same name.
     */
    public void callToast(Context mContext, String mMsg, int resource){
        //makes a nice toast msg...
        Toast toast = new Toast(mContext);

        LayoutInflater inflater = getLayoutInflater();

        // With a non-null root, inflate attaches the layout to it and returns the root. When
        // toastView is absent, the inflated layout itself is returned, and toastText is found in
        // either case.
        View layout = inflater.inflate(resource, (ViewGroup) findViewById(R.id.toastView));

        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText(mMsg);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }


    /**
     * The tag serves both as the tab's id and as the text of its indicator view.
     */
    private void setupTab(final Intent intent, final String tag) {
		View tabview = createTabView(mTabHost.getContext(), tag);
		
		
	    TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
		    .setContent(intent);
		mTabHost.addTab(setContent);
	}
	
    /**
     * Inflated with a null parent, so the TabHost supplies the layout parameters when the
     * indicator is added.
     */
    private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Forces a week refresh on the next launch and marks the user as logged out whenever the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy(){
		prefsEditor.putBoolean(Constants.SP_KEY_UPDATE_WEEK_NEEDED, true).commit();
		prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "0").commit();
        // Any exception from cancel is swallowed so that super.onDestroy still runs.
        try{
            countDown.cancel();
        }catch(Exception e){
        }
		super.onDestroy();
	}
	@Override
	protected void onResume(){
		super.onResume();
		// One receiver is registered under seven filters. The single unregisterReceiver in onPause
		// removes all of them, so the registration in onResume and the removal in onPause must
		// stay paired.
		registerReceiver(mReceiver, weekBroadcast);
		registerReceiver(mReceiver, scheduleBroadcast);
		registerReceiver(mReceiver, homeBroadcast);
		registerReceiver(mReceiver, leadersReceived);
		registerReceiver(mReceiver, serverWeekBroadcast);
		registerReceiver(mReceiver, failedBroadcast);
		registerReceiver(mReceiver, resetFirstRunBroadcast);
	}
	@Override
	protected void onPause(){
		// A single call removes every filter registered in onResume.
		unregisterReceiver(mReceiver);
        try{
            countDown.cancel();
        }catch(Exception e){
        }
		super.onPause();
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
		// The Log Out item is added only when the stored login value is "1" and a username is
		// stored.
		String loggedIn = prefs.getString(Constants.SP_KEY_LOGGED_IN, "0");

        String username = prefs.getString(Constants.SP_KEY_USERNAME, null);
		if(loggedIn.equals("1") && username != null){
			menu.add(0, LOGOUT_MENU, 0, "Log Out").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		menu.add(0, ABOUT_MENU, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, SHARE_APP, 0, "Share").setIcon(android.R.drawable.ic_menu_share);
	    menu.add(0, REFRESH_MENU, 0, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
		
	    return true;
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh always reloads the full schedule. The dialog closes when the receiver gets
		// SCHEDULE_RECEIVED or SCHEDULE_ERROR.
		switch(item.getItemId()){
			case REFRESH_MENU:
				showDialog(DIALOG_SCHEDULE);

				Intent serviceIntent = new Intent(this, ScheduleService.class);
				startService(serviceIntent);

				break;
			case LOGOUT_MENU:
				prefsEditor.putString(Constants.SP_KEY_LOGGED_IN, "0").commit();
				// Storing null through putString removes the key. finish then leads to onDestroy,
				// which writes "0" again and sets the week flag.
				prefsEditor.putString(Constants.SP_KEY_USERNAME, null).commit();
				finish();
				break;
			case ABOUT_MENU:
                // about form
				try {

                    AlertDialog builder = AboutDialogBuilder.create(this);
                    builder.show();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				break;
            case SHARE_APP:
                Intent sharing_intent = new Intent();
                sharing_intent.setAction(Intent.ACTION_SEND);
                sharing_intent.setType("text/plain");
                sharing_intent.putExtra(Intent.EXTRA_SUBJECT, "Football Pickem...  $7,000+ in prizes!");
                sharing_intent.putExtra(Intent.EXTRA_TEXT, "Check out this sweet app!\n https://market.android.com/details?id=com.privilia.footballschedule" +
                        "\n\n  You can will $7,000+ in prizes and even win tickets to \"The Big Game\" " +
                        "\n\nDon't have an Android phone?... not a problem!  Just visit http://picks.example to setup a new account and make your picks.");
                try{
                    startActivity(Intent.createChooser(sharing_intent,"Spread the word!"));
                }catch(ActivityNotFoundException ex){
                    Toast.makeText(this, "No way to share app on your phone...", Toast.LENGTH_SHORT).show();
                }

                break;
		}
		
		// true is returned for every id, including ones not handled here.
		return true;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	ProgressDialog dialog = null;
        switch (id) {
        case DIALOG_WEEK:
        	dialog = new ProgressDialog(this);
            dialog.setMessage("Refreshing current week...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
            
        case DIALOG_SCHEDULE:
        	dialog = new ProgressDialog(this);
            dialog.setMessage("Refreshing full schedule...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
            
        case DIALOG_LEADER:
        	dialog = new ProgressDialog(this);
            dialog.setMessage("Refreshing leader-board...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;

        case DIALOG_PLEASE_WAIT:
            dialog = new ProgressDialog(this);
            dialog.setMessage("Please wait, logging in...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return null;

    }

    private PopupWindow Popup;
     boolean openPopup;

    /**
     * Dismisses the popup if one exists and clears openPopup; any exception from dismiss is
     * ignored.
     */
    class DismissPopup implements Runnable {
        @Override
        public void run() {
          try {
            if(Popup != null){
              Popup.dismiss();
              openPopup = false;
            }
          } catch (Exception e) {
          }

        }
     }

    /**
     * Calls removeDialog for every id, so whichever dialog is showing closes. Because the
     * instances are discarded, the next showDialog rebuilds them through onCreateDialog.
     */
    public void removeDialog(){
    	removeDialog(DIALOG_WEEK);
    	removeDialog(DIALOG_SCHEDULE);
    	removeDialog(DIALOG_LEADER);
        removeDialog(DIALOG_PLEASE_WAIT);
    }

           
    public static class AboutDialogBuilder {
        /**
         * getPackageInfo throws NameNotFoundException; the About menu handler catches it and shows
         * no dialog.
         */
        public static AlertDialog create(Context context) throws PackageManager.NameNotFoundException {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String versionInfo = pInfo.versionName;

            String aboutTitle = String.format("About %s", context.getString(R.string.app_name));
            String versionString = String.format("Version: %s", versionInfo);
            String aboutText = "Football Pickem brought to you by Picks.example, a Sample Studio company.  \n\n Support: support@picks.example\n\n";
            String rules = "By creating an account you acknowledged and agreed to the Official Rules:\n http://picks.example/rules.txt\n\n";
            String change_pw = "If you want to change your password, please do so here:\n http://picks.example/changepassword.php\n\n";
            TextView message = new TextView(context);
            final SpannableString s = new SpannableString(aboutText + rules + change_pw);
            
            message.setPadding(5, 5, 5, 5);
            message.setText(versionString + "\n\n" + s);
            // Linkify turns the web and e-mail addresses in the message into clickable links.
            Linkify.addLinks(message, Linkify.ALL);
            
            return new AlertDialog.Builder(context)
                    .setTitle(aboutTitle)
                    .setCancelable(true)
                    .setIcon(R.drawable.icon)
                    .setPositiveButton(context.getString(android.R.string.ok), null)
                    .setView(message)
                    .create();
        }
    }
    
    /**
     * Converts the remaining milliseconds into days, hours, minutes and seconds on each tick.
     * Example: 90061000 ms gives 90061 s, which is 1 day with 3661 s left. That is 1 hour with 61
     * s left, then 1 minute and 1 second, so it shows "1 Days" and "01 : 01 : 01".
     */
    private class MyCounter extends CountDownTimer {
		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
	
		@Override public void onFinish() {

		}
		@Override public void onTick(long millisUntilFinished) {
			
		      NumberFormat myFormat = NumberFormat.getInstance();
		      // Pads single digits with a leading zero, so 5 minutes shows as 05.
		      myFormat.setMinimumIntegerDigits ( 2 );
		    
			  // convert to seconds
			  long iTime = millisUntilFinished / 1000;
			  
			  // calculate the days
			  int iDay = (int) (iTime / (24*60*60));
			  long lday = iTime % (24*60*60);
		      
			  // calculate the hours
			  int iHour = (int) (lday / (60*60));
			  long lhour = lday % (60*60);
			  
			  // calculate the minutes
			  int iMin = (int) (lhour / 60);
			  long lmin = lhour % 60;
			  
			  // calculate the seconds
			  int iSec = (int) lmin;
			  
			  mCountDownDays.setText(String.valueOf(iDay) + " Days");
	
		      mCountDown.setText(myFormat.format(iHour) + " : " + myFormat.format(iMin) + " : " + myFormat.format(iSec) ); 
		}
    }
    /**
     * Cancelled in onPause and onDestroy inside try blocks that ignore failures.
     */
    MyCounter countDown;

    private TextView mCountDown;
    private TextView mCountDownDays;

	
}
