/*
 * Shows a paged leaderboard that can be filtered to the whole season or to a single week.
 * Scrolling near the end of the list, or a REFRESH_LEADER broadcast, calls handleLoadNext.
 * AppTask_LeaderBoard then moves to the next page and starts an AppTask with an encrypted
 * "&user&page&week" key. Rows arrive as a LEADERS_RECEIVED broadcast carrying a JSON array.
 * loadJson puts the current user's row in the header views and appends the other rows to mylist,
 * which backs the adapter. The loadMore flag and MyCount limit how often scroll-triggered loads
 * happen. Receivers are registered in onResume and removed in onPause.
 */
package com.privilia.footballschedule.activity.tabs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.R;
import com.privilia.footballschedule.tasks.AppTask;
import com.privilia.footballschedule.util.MCrypt;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leader extends ListActivity {
	protected static String TAG = "footballschedule [Leader]";

    protected SharedPreferences prefs; 
    protected SharedPreferences.Editor prefsEditor;
    
    /**
     * Header views for the signed-in user's own row, filled by loadJson from the entry whose
     * user_class is "user".
     */
    TextView my_name;
    TextView my_wins;
    TextView my_loses;
    TextView my_rank;
    TextView my_tie;
    /**
     * Shown or hidden by showHeaderBar; its state is saved under SP_KEY_LEADER_BAR so it is
     * restored on the next onCreate.
     */
    private View header_bar;
    private String username;
    private mSimpleAdapter adapter;
    /**
     * Number of weeks available, read from preferences each time the filter button is clicked.
     */
    protected String weekNumber;
    protected TextView filter_type;
    
   	protected IntentFilter intentLeadersLoad;
   	protected IntentFilter intentLeadersRefresh;
    
	/**
	 * When true, scrolling may start one load. The flag is set false when a load starts or a
	 * filter is chosen, and MyCount sets it back to true 500 ms after a load begins.
	 */
	Boolean loadMore;
	
    /**
     * Row backgrounds alternate by position, so even positions use the first color and odd
     * positions the second.
     */
    private int[] colors = new int[]{ 0xFFFFFFFF, 0xFFF7F6F6 };
    /**
     * Last page requested. It is incremented before each request, so the first request asks for
     * page 1, and a refresh resets it to 0.
     */
    int page=0;
    /**
     * Backing data for the adapter. Each map holds the string fields of one row, and loadJson only
     * ever appends to it.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The JSON array travels as a string extra named resultsJSON; if parsing fails, the error
		// is printed and nothing is added.
		if (intent.getAction().equals("com.privilia.action.LEADERS_RECEIVED")) {
		    //get values from the bundle using key names and show in the view
		    String passJSON = intent.getExtras().getString("resultsJSON");
		    Log.d(TAG, "Leaders Refreshed");
		    JSONArray ja = null;
			try {
				ja = new JSONArray(passJSON);
			    loadJson(ja);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		// Starts again from page 1 with an empty list; the timer then re-enables scroll loading
		// after 500 ms.
		if (intent.getAction().equals("com.privilia.action.REFRESH_LEADER")) {
			page = 0;
			mylist.clear();
			handleLoadNext(getListView());
			MyCount counter = new MyCount(500,1000);
		    counter.start();
		} 
	}};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_leader);
        loadMore = true;
    	my_name = (TextView) findViewById(R.id.my_name);
    	my_wins = (TextView) findViewById(R.id.my_wins);
    	my_loses = (TextView) findViewById(R.id.my_loses);
    	my_rank = (TextView) findViewById(R.id.my_rank);
    	my_tie = (TextView) findViewById(R.id.my_tie);
    	header_bar = findViewById(R.id.header_bar);
    	
    	prefs = getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
    	// "0" means season totals; any other value is a week number stored as a string.
    	String selection = prefs.getString(Constants.SP_FILTER_TYPE , "0");
        filter_type = (TextView) findViewById(R.id.filter_type);
    	
    	// Defaults to true, so the bar is visible on first use.
    	if (prefs.getBoolean(Constants.SP_KEY_LEADER_BAR,  true) == true) {
	   		header_bar.setVisibility(View.VISIBLE);
	   	} else {
	   		header_bar.setVisibility(View.GONE);
	   	}

    	if (selection.equals("0")) {
    		filter_type.setText("Season Leaders");
    	} else {
    		filter_type.setText("Week " + selection + " Leaders");
    	}
    	
        Button btnToggle = (Button) findViewById(R.id.btn_toggle);
        btnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             	showHeaderBar();
            }
        });
        
        Button btnFilter = (Button) findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Builds one item per week plus the season item. For example, weekNumber "3" gives
            	// Season Leaders, Week 1, Week 2 and Week 3, so the chosen index equals the week
            	// number that gets stored.
            	weekNumber = prefs.getString(Constants.SP_WEEK_NUMBER , "0");
            	int weeks = Integer.valueOf(weekNumber);
	        	String[] mString =  new String[weeks+1];
	        	mString[0] = "Season Leaders";
	        	for (int i=1; i<=weeks; i++) {
	        		mString[i]  = "Week " + i + " Leaders";
	        	}
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(Leader.this);
            	builder.setTitle("Select a list");
            	builder.setItems(mString, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	    	// Blocks scroll loading until the refresh below restarts MyCount.
            	    	loadMore = false;
            	    	// AppTask_LeaderBoard reads this value as the week field of the next
            	    	// request.
            	    	prefsEditor.putString(Constants.SP_FILTER_TYPE, item + "").commit();
            	        String type = item + "";
            	        if (type.equals("0")) {
                    		filter_type.setText("Season Leaders");
                    	} else {
                    		filter_type.setText("Week " + type + " Leaders");
                    	}
            	        

            		    final Context mContext = Leader.this;
            		    // Reuses the REFRESH_LEADER path in mReceiver, which resets the page and
            		    // list and loads the list for the new filter.
            		    new Thread(new Runnable() { public void run() {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction("com.privilia.action.REFRESH_LEADER");
            				mContext.sendBroadcast(broadcastIntent);
            			}}).start();
            	    }
            	});
            	AlertDialog alert = builder.create();
            	alert.show();
            }
        });

        username = prefs.getString(Constants.SP_KEY_USERNAME , null);
        
        // The from/to arrays are passed through, but getView below sets every field itself.
        adapter = new mSimpleAdapter(
        		this, mylist , R.layout.activity_tabs_leader_row,
                new String[] { "user_name", "user_wins", "user_loses", "user_rank", "tie_breaker" }, 
                new int[] { R.id.user_name, R.id.user_wins, R.id.user_loses, R.id.user_rank, R.id.tie_breaker }
        );
        setListAdapter(adapter);

    	intentLeadersLoad = new IntentFilter("com.privilia.action.LEADERS_RECEIVED");
    	intentLeadersRefresh = new IntentFilter("com.privilia.action.REFRESH_LEADER");
    	
    	final ListView lv = getListView();
    	lv.setTextFilterEnabled(true);
    	lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					
				// True once the last row is at most one row off screen. For example, first 5,
				// visible 5 and total 10 gives 11 > 10; an empty list gives 1 > 0, which also
				// passes.
				if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
					if (loadMore == true) {
						loadMore = false;
						handleLoadNext(getListView());
						MyCount counter = new MyCount(500, 1000);
					    counter.start();
					}
				}
			}
			
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}
		});

    }

    // Requests the next page of leaders.
    public void handleLoadNext(View view){
		  // Always asks for the following page; the new rows appear later, when loadJson runs.
		  AppTask_LeaderBoard(1);

		  adapter.notifyDataSetChanged();
    }
    
    /**
     * Entries marked "user" go to the header; every other entry becomes a list row. An entry
     * missing a field is skipped, and rows already in the list are not checked for duplicates.
     */
    public void loadJson(JSONArray Stats) {
        for (int i = 0; i < Stats.length(); i++) {
  		    HashMap<String, String> map = new HashMap<String, String>();
          	try {
          		JSONObject s = Stats.getJSONObject(i);
					if (s.getString("user_class").equals("user")) {
						my_name.setText(s.getString("user_name"));
						my_wins.setText(s.getString("user_wins"));
						my_loses.setText(s.getString("user_loses"));
						my_rank.setText(s.getString("user_rank"));
						my_tie.setText(s.getString("tie_breaker"));
					} else {
	          			map.put("user_wins", s.getString("user_wins"));
	    		        map.put("user_loses", s.getString("user_loses"));
	    		        map.put("user_rank", s.getString("user_rank"));
	    		        map.put("user_name", s.getString("user_name"));
	    		        map.put("tie_breaker", s.getString("tie_breaker"));
	    		        map.put("user_class", s.getString("user_class"));
	    		        mylist.add(map);
					} 
          	} catch (JSONException e) {
  				e.printStackTrace();
  			}
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Used only for its onFinish, which re-enables scroll loading once the countdown ends.
     */
    public class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			loadMore = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

    
    /**
     * Builds the payload "&user&page&week", encrypts it and hex-encodes it as the key. For
     * example, user "amy" on page 2 of week "5" gives "&amy&2&5" before encryption. The page
     * counter is advanced by next before it is used.
     */
    private void AppTask_LeaderBoard(int next) { 
    	page = page+next;
    	StringBuffer final_params = new StringBuffer();
    	final_params.append("http://sports-api.example/api/schedule_1.3/user/leaderboard_filtered.php?key=");
    	MCrypt mcrypt = new MCrypt();
    	StringBuilder sb = new StringBuilder();
    	sb.append("&" +  URLEncoder.encode(username));
    	sb.append("&" + page);
        String week = prefs.getString(Constants.SP_FILTER_TYPE , "0");
    	sb.append("&" + week);
    	String encrypted = null;
        try {
        	encrypted = MCrypt.bytesToHex( mcrypt.encrypt(sb.toString()) );
		} catch (Exception e) {
    		Log.e(TAG, "Error processing encryption, Exception: [ "+e+" ]");
		}
        Log.d(TAG, ": Leaderboard Request: " + sb.toString());
        final_params.append(encrypted);
        Log.d(TAG, ": Leaderboard Request: " + final_params );
      	// Passed to AppTask together with this activity and the request address in an APPTASK_4
      	// payload.
      	int numSteps = 2;
        
       	/* start apptask */
           new AppTask().execute(new AppTask.Payload(AppTask.APPTASK_4, new Object[] { this, numSteps, final_params }));
        
    }
    
	/**
	 * Handles resume state of app lifecycle. Registers the leader receivers, once: a receiver
	 * registered twice gets each broadcast twice, and onPause removes them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
    	registerReceiver(mReceiver, intentLeadersLoad);
    	registerReceiver(mReceiver, intentLeadersRefresh);
	}

	/**
	 * Handles pause state of the app life cycle.
	 */
	@Override
	protected void onPause() {
		// A single call removes the receiver from both filters it was registered with in onResume.
		unregisterReceiver(mReceiver);
		super.onPause();
	}
    	   
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
     
        
        // The back key is consumed: it broadcasts HOME_TAB instead of closing the activity, and
        // returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(getClass().getName(), "back button pressed");
            ret = true;
            
            Intent intent = new Intent();
    		intent.setAction("com.privilia.action.HOME_TAB");
    		sendBroadcast(intent);
       }else {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }

    
    
    /**
     * Any state other than VISIBLE, including INVISIBLE, leads to showing the bar with a fade; so
     * the second branch runs only when the bar is VISIBLE, and it hides the bar. Each change is
     * saved.
     */
    private void showHeaderBar() {
    	if (header_bar.getVisibility() != View.VISIBLE) {
    		header_bar.setVisibility(View.VISIBLE);
    		header_bar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
    		prefsEditor.putBoolean(Constants.SP_KEY_LEADER_BAR, true).commit();
        } else if (header_bar.getVisibility() != View.GONE) {
    		header_bar.setVisibility(View.GONE);
    		prefsEditor.putBoolean(Constants.SP_KEY_LEADER_BAR, false).commit();
    	}
    }
	
    /**
     * getView inflates a fresh row on every call and reads mylist directly at the given position.
     * For example, a normal row at position 3 gets colors[1].
     */
    public class mSimpleAdapter extends SimpleAdapter {
    	 
        public mSimpleAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
 
            LayoutInflater inflator;
		    inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = inflator.inflate(R.layout.activity_tabs_leader_row, null);
            
    	    HashMap<String, String> map = mylist.get(position);
 
            TextView  user_name = (TextView) v.findViewById(R.id.user_name);
            TextView user_wins = (TextView) v.findViewById(R.id.user_wins);
            TextView user_loses = (TextView) v.findViewById(R.id.user_loses);
            TextView user_rank = (TextView) v.findViewById(R.id.user_rank);
            TextView user_tie = (TextView) v.findViewById(R.id.tie_breaker);
            ImageView user_win = (ImageView) v.findViewById(R.id.user_winner);

            user_name.setText(map.get("user_name"));
            user_wins.setText(map.get("user_wins"));
            user_loses.setText(map.get("user_loses"));
            user_rank.setText(map.get("user_rank"));
            user_tie.setText(map.get("tie_breaker"));

           
    		// Every list row has user_class, because loadJson stores it for each row it adds.
    		// Weekly winners get a highlight background, a red name and the winner icon.
    		if (map.get("user_class").equals("weekly_winner")) {
                v.setBackgroundColor(Color.parseColor("#fbfee0"));
                user_name.setTextColor(Color.parseColor("#ff0000"));
                user_win.setVisibility(View.VISIBLE);
    		} else {
	    		user_win.setVisibility(View.GONE);
	    		int colorPos = position % colors.length;
	    		v.setBackgroundColor(colors[colorPos]);
            }
 
            return v;
 
        }
    }
    
}
