/*
 * Shows the regular-season schedule as an expandable list with one group per week and that week's
 * game count, read from the schedule content provider and bound through ScheduleCursorAdapter. If
 * the provider returns fewer than 17 week groups, a dialog offers to start ScheduleService to
 * download the schedule. A broadcast receiver handles the "SCHEDULE_RECEIVED" action: it requeries
 * the group cursor, collapses every group and scrolls back to the top. The receiver is registered
 * in onStart and onResume and unregistered in onPause and onDestroy, and any exception from those
 * calls is ignored.
 */
package com.privilia.footballschedule.activity.tabs;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.ui.widget.ScheduleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Schedule extends ExpandableListActivity {

	protected static String TAG = "footballschedule [Schedule]";
	/**
	 * Week read from shared preferences in onCreate, defaulting to "0" when nothing is stored.
	 */
	protected String weekNumber;

	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferences prefs;
	protected IntentFilter scheduleBroadcast;
	
	private ExpandableListView mList;
	private ScheduleCursorAdapter mAdapter;
	private LayoutInflater mInflater;
	private Cursor groupCursor;
	
	private static final String EXPANDED_KEY = "is_expanded";
	private int[] colors = new int[] { 0xFFD9D9D9, 0xFFFFFFFF };
	
	// Define a new BroadcastReceiver
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
        // Requerying reloads the grouped rows in place, so the adapter keeps the same cursor.
        // Collapsing every group afterwards means no group stays open over rows that may have
        // changed.
        @Override
        public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.privilia.action.SCHEDULE_RECEIVED")) {
				groupCursor.requery();
				int len = mAdapter.getGroupCount();
				for (int i = 0; i < len; i++) {
					getExpandableListView().collapseGroup(i);
				}
				getExpandableListView().setSelectionAfterHeaderView();
				getExpandableListView().refreshDrawableState();
				
			}
        }

    };
    
    /**
     * Pattern for game times: an abbreviated day name, month-day-year, 12-hour clock and an AM/PM
     * marker, parsed in the device locale, so the AM/PM text must match that locale.
     */
    SimpleDateFormat preFormatter = 
        new SimpleDateFormat( "EEE MM-dd-yyyy hh:mm aaa", Locale.getDefault() );

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_schedule);
        
        // Opens the app's private preferences file and keeps an editor alongside it for later
        // writes.
        prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();  
		scheduleBroadcast = new IntentFilter("com.privilia.action.SCHEDULE_RECEIVED");
		weekNumber = prefs.getString(Constants.SP_WEEK_NUMBER, "0");
	    
		// The second column carries both the week and COUNT(week) aliased as groupCount, so each
		// grouped row gives a week and its game count; the adapter binds "week" and "groupCount"
		// to the group views.
		String[] PROJECTION = new String[] {
				"_id", 
				"week, COUNT(week) AS groupCount "   
			};

			// Sort order of the groups
			String order = "_id ASC";

			// Skip week 0 and group the rows by week (the GROUP BY is injected through the where clause)
			String where = "week <> 0) GROUP BY (week";

			// Get all groups
			groupCursor = managedQuery(
			FootballScheduleContract.SCHEDULE.CONTENT_URI, // The schedule content URI.
				PROJECTION, 		// Return the id, the week and the game count of each week.
				where, 				// Week filter and grouping.
				null, 				// No where clause arguments.
				order 				// Use the id order.
			);

			// Offer to download the schedule when weeks are missing
			if(groupCursor.getCount() < 17){
				
		    	// For example, 12 grouped rows is below 17, so the dialog appears; 17 or more rows
		    	// skips it.
		    	new AlertDialog.Builder(Schedule.this).setIcon(R.drawable.icon).setTitle("Missing full schedule")
		    	.setMessage("You are missing the full schedule, download now?")
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int whichButton) {
						// Only starts the download; the receiver refreshes the list if a
						// "SCHEDULE_RECEIVED" broadcast arrives later.
						Intent scheduleService = new Intent(Schedule.this, ScheduleService.class);
						startService(scheduleService);
		    	    }
		    	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	    // "No" only dismisses the dialog and leaves the list as it is.
		    	    public void onClick(DialogInterface dialog, int whichButton) {
		    	    }
		    	}).show();
			 
			}
			
        mList = getExpandableListView();
        
         // Keeps at most one group open: expanding group 2 collapses every other index from 0 to
         // the group count minus one.
         mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
 		@Override
         public void onGroupExpand(int groupPosition) {
             
             int len = mAdapter.getGroupCount();
             for (int i = 0; i < len; i++) {
                 if (i != groupPosition) {
                     getExpandableListView().collapseGroup(i);
                 }
             }
         }
     });
        
         
        // Let the Activity manage the group cursor
        startManagingCursor(groupCursor);
        
        // Create the adapter for displaying our data
        mAdapter = new ScheduleCursorAdapter(this, groupCursor, R.layout.activity_tabs_schedule_group, new String[] {"week", "groupCount"}, new int[] { R.id.groupname, R.id.groupdate }, 
        		
                R.layout.activity_tabs_schedule_row, new String[] { "v_read_name", "h_read_name" }, new int[] { R.id.v_read_name, R.id.h_read_name }
        );
        
        mAdapter.setScheduleType("Regular");
        setListAdapter(mAdapter);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
		registerReceiver(mReceiver, scheduleBroadcast);
    }

    @Override
    protected void onPause() {
        try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// empty catch absorbs that.
			this.unregisterReceiver(mReceiver);
		} catch (Exception e) {}
        super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        try {
			// Registers here as well as in onResume, with any exception from the call ignored.
			this.registerReceiver(mReceiver, scheduleBroadcast);
		} catch (Exception e) {}
    }
    
    @Override
    protected void onDestroy() {
    	try {
			this.unregisterReceiver(mReceiver);
		} catch (Exception e) {}
        super.onDestroy();
    }
    
	/**
	 * Returns true only when the current time is after the parsed date; a string that does not
	 * match preFormatter is logged and returns false.
	 */
	private Boolean afterGameDate(String checkDate){
		Boolean afterWeek = false;
		try { 
			Date anotherCurDate = new Date();				
			Date checkDateConverted = preFormatter.parse(checkDate);    
			if(anotherCurDate.after(checkDateConverted)){
				afterWeek = true;
			} else {
				afterWeek = false;
			} 
		}
		catch (Exception e){
		   Log.d(TAG, "Error parsing date: " + e.toString());			   
		}
		return afterWeek;
	}

}
