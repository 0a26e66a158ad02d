/*
 * Shows, as a list that cannot be clicked, the games of the team whose abbreviation is saved in
 * default shared preferences, for the schedule type held by the hosting ScheduleActivity. onCreate
 * builds a NotifyingAsyncQueryHandler and registers a content observer, then calls
 * reloadFromArguments, which starts an asynchronous query on the schedule provider.
 * onQueryComplete takes the returned cursor, hands it to one reused MyCursorAdapter and sets that
 * as the list adapter. Each row shows the opponent, a home or away marker, the week, date and
 * time, colored with the opponent's team colors, plus a bye-week banner when the week before is
 * missing. Provider changes lead to a requery of the current cursor, and onNeedsRefresh runs a
 * fresh query.
 */
package com.privilia.footballschedule.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.ui.widget.CursorListener;
import com.privilia.footballschedule.util.NotifyingAsyncQueryHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Lists the schedule of the user's favorite team.
 */
public class TeamFragment extends ListFragment implements
	NotifyingAsyncQueryHandler.AsyncQueryListener, CursorListener {
	
	protected String TAG = "footballpickem [Pick]";
	/**
	 * Starts at 1 in onCreate and grows by one for each row view newView inflates; setCounter
	 * overwrites it.
	 */
	private int mCounter;
    private MyCursorAdapter mAdapter;
    private NotifyingAsyncQueryHandler mQueryHandler;
    private int totalWeeks;
    
    private String mFavTeamName;
    private String mFavTeamAbbreviation;
    /**
     * Cursor currently shown; the observer requeries it on provider changes, and
     * reloadFromArguments drops it before a new query so that cursor is not requeried while the
     * next one loads.
     */
    private Cursor mCursor;
    SharedPreferences mPrefs;
    LayoutInflater inflater;
    
    ArrayList<Integer> mByeWeeks = new ArrayList<Integer>();

	/**
	 * Plain factory; no arguments bundle is attached.
	 */
	static TeamFragment newInstance() {
	    	TeamFragment frag = new TeamFragment();
	        return frag;
	    }
	 
	
	 /**
	  * Rereads the favorite team from preferences on each call, so a changed favorite takes effect
	  * here; the Bundle is not read. Needs mPrefs and mQueryHandler from onCreate and an activity
	  * that is a ScheduleActivity, or the cast throws.
	  */
	 protected void reloadFromArguments(Bundle arguments) {
	        
			mFavTeamName = mPrefs.getString("preference_favorite_team_name", "");
			mFavTeamAbbreviation = mPrefs.getString("preference_favorite_team_abbreviation", "");

		    
	        // Releases the old cursor from activity management before replacing it; the adapter
	        // still holds it until changeCursor in onQueryComplete or in the empty-team branch
	        // below swaps it out.
	        if(mCursor != null) {
	        	getActivity().stopManagingCursor(mCursor);
	        	mCursor = null;
	        }
	        // Rows come back in _id order, and the bye-week check in bindView compares each row
	        // with the one before it in that order.
	        String orderBy = "_id ASC";
	        
	        // Games of the favorite team, home or away, in the current schedule type
	        String where = "(h_abb = ?"
	        			 + " OR v_abb = ?)"
	        			 + " AND schedule = ?";
	        // Both placeholders get the same abbreviation so home and away games match, and the
	        // schedule type is turned into text for the third; with "pit", rows whose h_abb or
	        // v_abb is "pit" match.
	        String[] whereArgs = new String[] {
	        		mFavTeamAbbreviation,
	        		mFavTeamAbbreviation,
	        		String.valueOf(((ScheduleActivity)getActivity()).scheduleType)
	        };
	       
		       // With no favorite team saved, no query is started and the list shows no games.
		       if(!"".equals(mFavTeamAbbreviation))
		        	mQueryHandler.startQuery(1, null,
		        			FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, whereArgs, orderBy);
		       else if(mAdapter != null)
		        	mAdapter.changeCursor(null);
		    }
	
	 public void setCounter(int count) {
	    	mCounter = count;
	    }

    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCounter = 1;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Retaining the instance keeps this fragment, its cursor and adapter across configuration
		// changes, so onCreate and onDestroy are not repeated on rotation.
		setRetainInstance(true);		
		mFavTeamName = mPrefs.getString("preference_favorite_team_name", "");
		mFavTeamAbbreviation = mPrefs.getString("preference_favorite_team_abbreviation", "");
		
        final ContentResolver resolver = getActivity().getContentResolver();
        // Query results come back to this fragment through onQueryComplete.
        mQueryHandler = new NotifyingAsyncQueryHandler(resolver, this);
        // Passing true also reports changes on URIs beneath the schedule URI; onDestroy removes
        // this registration.
        resolver.registerContentObserver(FootballScheduleContract.SCHEDULE.CONTENT_URI, true, mObserver);
        // Must follow the setup above, since it reads mPrefs and mQueryHandler.
        reloadFromArguments(null);
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate so the resolver stops calling mObserver once the
		// fragment is gone.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment's setListAdapter expects this layout to hold a ListView with the id
		// android:id/list.
		View view = inflater.inflate(R.layout.fragment_pickem, null);
		return view;
	}
	/**
	 * The Handler is made when the fragment object is constructed, so onChange runs on that
	 * thread's looper.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
	    	
			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

	        @Override
	        public void onChange(boolean selfChange) {
	            // Requery reloads the current cursor in place; before the first query finishes
	            // there is no cursor and changes are ignored.
	            if(mCursor != null) mCursor.requery();
	        }
	    };
	@Override
	public void onNeedsRefresh() {
		reloadFromArguments(null);
	}
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        // A null cursor or a fragment no longer attached to an activity ends here and leaves
	        // the list as it was; the token is not checked.
	        if ((cursor != null) && (getActivity() != null)) {
	        
	        	mCursor = cursor;
	        	// The activity now deactivates this cursor when stopped, requeries it on restart
	        	// and closes it when destroyed.
	        	getActivity().startManagingCursor(mCursor);
	        	
	        		// The adapter is created once and reused, so later queries only swap its
	        		// cursor.
	        		if(mAdapter == null)
	        			mAdapter = new MyCursorAdapter(getActivity(), mCursor);
	        	
	        		mAdapter.setCursorListener(this);
	        		// changeCursor closes the cursor the adapter held before, which
	        		// reloadFromArguments already removed from activity management.
	        		mAdapter.changeCursor(mCursor);
	            
	        	mAdapter.notifyDataSetChanged();
	        	mAdapter.getCursor().requery();
	            setListAdapter(mAdapter);

	        	mCursor.requery();
			    // Notifying the schedule URI makes registered observers, mObserver among them,
			    // requery their cursors.
			    getActivity().getContentResolver().notifyChange(
			        	FootballScheduleContract.SCHEDULE.CONTENT_URI, null);
	        }
	}

	/**
	 * Row views found once in newView and stored as the row's tag for bindView. home and
	 * home_abbreviation show the opponent, who is not always the home team; hiddenBye and byeTitle
	 * form the bye-week banner.
	 */
	static class ViewHolder {
    	TextView id;
    	ImageView home_image;
    	TextView home;
    	TextView home_abbreviation;
    	TextView week;
    	TextView date;
    	TextView time;
    	TextView vs;
    	
    	View hiddenBye;
    	TextView byeTitle;
    }
	
	/**
	 * Maps an abbreviation, in any letter case, to that team's primary color resource among 32
	 * fixed codes. An unknown code returns -1, which read as an ARGB color is 0xFFFFFFFF, opaque
	 * white; a null team throws at toLowerCase.
	 */
	private int getTeamColor(Context context, String team) {
		int team_image = -1;
		String team_arg = team.toLowerCase();	
		if(team_arg.equals("bal"))
			{team_image = context.getResources().getColor(R.color.bal_primary);}
		else if(team_arg.equals("cin"))
			{team_image = context.getResources().getColor(R.color.cin_primary);}
		else if(team_arg.equals("cle"))
			{team_image = context.getResources().getColor(R.color.cle_primary);}
		else if(team_arg.equals("pit"))
			{team_image = context.getResources().getColor(R.color.pit_primary);}

		else if(team_arg.equals("hou"))
			{team_image = context.getResources().getColor(R.color.hou_primary);}
		else if(team_arg.equals("ind"))
			{team_image = context.getResources().getColor(R.color.ind_primary);}
		else if(team_arg.equals("jax"))
			{team_image = context.getResources().getColor(R.color.jax_primary);}
		else if(team_arg.equals("ten"))
			{team_image = context.getResources().getColor(R.color.ten_primary);}

		else if(team_arg.equals("buf"))
			{team_image = context.getResources().getColor(R.color.buf_primary);}
		else if(team_arg.equals("mia"))
			{team_image = context.getResources().getColor(R.color.mia_primary);}
		else if(team_arg.equals("ne"))
			{team_image = context.getResources().getColor(R.color.ne_primary);}
		else if(team_arg.equals("nyj"))
			{team_image = context.getResources().getColor(R.color.nyj_primary);}
		
		else if(team_arg.equals("den"))
			{team_image = context.getResources().getColor(R.color.den_primary);}
		else if(team_arg.equals("kc"))
			{team_image = context.getResources().getColor(R.color.kc_primary);}
		else if(team_arg.equals("oak"))
			{team_image = context.getResources().getColor(R.color.oak_primary);}
		else if(team_arg.equals("sd"))
			{team_image = context.getResources().getColor(R.color.sd_primary);}

		else if(team_arg.equals("chi"))
			{team_image = context.getResources().getColor(R.color.chi_primary);}
		else if(team_arg.equals("det"))
			{team_image = context.getResources().getColor(R.color.det_primary);}
		else if(team_arg.equals("gb"))
			{team_image = context.getResources().getColor(R.color.gb_primary);}
		else if(team_arg.equals("min"))
			{team_image = context.getResources().getColor(R.color.min_primary);}
		
		else if(team_arg.equals("atl"))
			{team_image = context.getResources().getColor(R.color.atl_primary);}
		else if(team_arg.equals("car"))
			{team_image = context.getResources().getColor(R.color.car_primary);}
		else if(team_arg.equals("no"))
			{team_image = context.getResources().getColor(R.color.no_primary);}
		else if(team_arg.equals("tb"))
			{team_image = context.getResources().getColor(R.color.tb_primary);}
		
		else if(team_arg.equals("dal"))
			{team_image = context.getResources().getColor(R.color.dal_primary);}
		else if(team_arg.equals("nyg"))
			{team_image = context.getResources().getColor(R.color.nyg_primary);}
		else if(team_arg.equals("phi"))
			{team_image = context.getResources().getColor(R.color.phi_primary);}
		else if(team_arg.equals("was"))
			{team_image = context.getResources().getColor(R.color.was_primary);}
		
		else if(team_arg.equals("ari"))
			{team_image = context.getResources().getColor(R.color.ari_primary);}
		else if(team_arg.equals("sf"))
			{team_image = context.getResources().getColor(R.color.sf_primary);}
		else if(team_arg.equals("sea"))
			{team_image = context.getResources().getColor(R.color.sea_primary);}
		else if(team_arg.equals("stl"))
			{team_image = context.getResources().getColor(R.color.stl_primary);}
		
		return team_image;
	}
	
	/**
	 * Same 32-code lookup as getTeamColor but returns each team's secondary color, used for the
	 * abbreviation text; unknown codes also give -1, opaque white.
	 */
	private int getTeamTextColor(Context context, String team) {
		int team_image = -1;
		String team_arg = team.toLowerCase();	
		if(team_arg.equals("bal"))
			{team_image = context.getResources().getColor(R.color.bal_secondary);}
		else if(team_arg.equals("cin"))
			{team_image = context.getResources().getColor(R.color.cin_secondary);}
		else if(team_arg.equals("cle"))
			{team_image = context.getResources().getColor(R.color.cle_secondary);}
		else if(team_arg.equals("pit"))
			{team_image = context.getResources().getColor(R.color.pit_secondary);}

		else if(team_arg.equals("hou"))
			{team_image = context.getResources().getColor(R.color.hou_secondary);}
		else if(team_arg.equals("ind"))
			{team_image = context.getResources().getColor(R.color.ind_secondary);}
		else if(team_arg.equals("jax"))
			{team_image = context.getResources().getColor(R.color.jax_secondary);}
		else if(team_arg.equals("ten"))
			{team_image = context.getResources().getColor(R.color.ten_secondary);}

		else if(team_arg.equals("buf"))
			{team_image = context.getResources().getColor(R.color.buf_secondary);}
		else if(team_arg.equals("mia"))
			{team_image = context.getResources().getColor(R.color.mia_secondary);}
		else if(team_arg.equals("ne"))
			{team_image = context.getResources().getColor(R.color.ne_secondary);}
		else if(team_arg.equals("nyj"))
			{team_image = context.getResources().getColor(R.color.nyj_secondary);}
		
		else if(team_arg.equals("den"))
			{team_image = context.getResources().getColor(R.color.den_secondary);}
		else if(team_arg.equals("kc"))
			{team_image = context.getResources().getColor(R.color.kc_secondary);}
		else if(team_arg.equals("oak"))
			{team_image = context.getResources().getColor(R.color.oak_secondary);}
		else if(team_arg.equals("sd"))
			{team_image = context.getResources().getColor(R.color.sd_secondary);}

		else if(team_arg.equals("chi"))
			{team_image = context.getResources().getColor(R.color.chi_secondary);}
		else if(team_arg.equals("det"))
			{team_image = context.getResources().getColor(R.color.det_secondary);}
		else if(team_arg.equals("gb"))
			{team_image = context.getResources().getColor(R.color.gb_secondary);}
		else if(team_arg.equals("min"))
			{team_image = context.getResources().getColor(R.color.min_secondary);}
		
		else if(team_arg.equals("atl"))
			{team_image = context.getResources().getColor(R.color.atl_secondary);}
		else if(team_arg.equals("car"))
			{team_image = context.getResources().getColor(R.color.car_secondary);}
		else if(team_arg.equals("no"))
			{team_image = context.getResources().getColor(R.color.no_secondary);}
		else if(team_arg.equals("tb"))
			{team_image = context.getResources().getColor(R.color.tb_secondary);}
		
		else if(team_arg.equals("dal"))
			{team_image = context.getResources().getColor(R.color.dal_secondary);}
		else if(team_arg.equals("nyg"))
			{team_image = context.getResources().getColor(R.color.nyg_secondary);}
		else if(team_arg.equals("phi"))
			{team_image = context.getResources().getColor(R.color.phi_secondary);}
		else if(team_arg.equals("was"))
			{team_image = context.getResources().getColor(R.color.was_secondary);}
		
		else if(team_arg.equals("ari"))
			{team_image = context.getResources().getColor(R.color.ari_secondary);}
		else if(team_arg.equals("sf"))
			{team_image = context.getResources().getColor(R.color.sf_secondary);}
		else if(team_arg.equals("sea"))
			{team_image = context.getResources().getColor(R.color.sea_secondary);}
		else if(team_arg.equals("stl"))
			{team_image = context.getResources().getColor(R.color.stl_secondary);}
		
		return team_image;
	}
	
	
	 /**
	  * Binds schedule rows to fragment_team_row views; the false passed to super turns off the
	  * adapter's own requery on content changes, leaving that to mObserver and the activity.
	  */
	 public class MyCursorAdapter extends ResourceCursorAdapter {
	    	private CursorListener mListener;
	    	Context mContext;
	    	
	    	public MyCursorAdapter(Context context, Cursor c) {
				super(context, R.layout.fragment_team_row, c, false);
				mContext = context;
			}

			/**
			 * Ids are row positions, not the _id column, so position 3 has id 3.
			 */
			@Override
			public long getItemId(int pos) {
				return pos;
			}

			/**
			 * Every row is disabled, so list items cannot be selected or clicked.
			 */
			@Override
			public boolean isEnabled(int position) {
				return false;
			}


			@Override
		    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		        final View root = super.newView(context, cursor, parent);

		        root.setEnabled(false);
		        
		        final ViewHolder h = new ViewHolder();
		        h.id = (TextView) root.findViewById(R.id.game_id);

		        h.home_image = (ImageView) root.findViewById(R.id.team_image);
		        h.home = (TextView) root.findViewById(R.id.team_read_name);
		        h.home_abbreviation = (TextView) root.findViewById(R.id.team_abbreviation);
		        
		        h.week = (TextView) root.findViewById(R.id.week);
		        h.date = (TextView) root.findViewById(R.id.date);
		        h.time = (TextView) root.findViewById(R.id.time);

		        h.vs = (TextView) root.findViewById(R.id.vs);
		        
		        h.hiddenBye = root.findViewById(R.id.week_bye_holder);
		        h.byeTitle = (TextView) root.findViewById(R.id.week_bye_day);
		        
		        
		        mCounter++;
		        
		        // bindView casts this tag back to a ViewHolder, so every row view must come
		        // through newView.
		        root.setTag(h);
		        return root;
		    }
			@Override
			public void bindView(View view, Context context, Cursor cursor) {

				ViewHolder h = (ViewHolder) view.getTag();
				
	        	// Week totals per schedule type: 5 preseason, 17 regular, 4 postseason; any other
	        	// type leaves totalWeeks at its last value.
	        	if(((ScheduleActivity)getActivity()).scheduleType.equals("Preseason")) {
	        		totalWeeks = 5;
	        	} else if(((ScheduleActivity)getActivity()).scheduleType.equals("Regular")) {
	        		totalWeeks = 17;
	        	} else if(((ScheduleActivity)getActivity()).scheduleType.equals("Postseason")) {
	        		totalWeeks = 4;
	        	}
	        	
		        final String id = cursor.getString(cursor.getColumnIndex("_id"));
		        final String hReadName = cursor.getString(cursor.getColumnIndex("h_read_name"));
		        final String vReadName = cursor.getString(cursor.getColumnIndex("v_read_name"));
		        final String hAbb = cursor.getString(cursor.getColumnIndex("h_abb"));
		        final String vAbb = cursor.getString(cursor.getColumnIndex("v_abb"));
		        final String sWeek = cursor.getString(cursor.getColumnIndex("week"));
		        // The week text must parse as an integer, or parseInt throws and the row cannot
		        // bind.
		        final int iWeek = Integer.parseInt(sWeek);

		        // A gap to the previous row's week means the team had a bye week
		        int lastWeek = 0;
		        // Row 0 has no previous row, so lastWeek stays 0; later rows step back one to read
		        // the prior week and then forward again, restoring the position the adapter is
		        // binding.
		        if(cursor.getPosition()!=0) {
		        	cursor.moveToPrevious();
		        	String prevWeek = cursor.getString(cursor.getColumnIndex("week"));
		        	lastWeek = Integer.parseInt(prevWeek);
		        	cursor.moveToNext();
		        } 
		        
		        // The banner shows unless this week follows lastWeek directly or is week 0. Prior
		        // week 4 and this week 6 give 5 != 4, so a banner titled 5; a first row of week 1
		        // gives 0 == 0 and hides it, while a first row of week 2 shows a bye for week 1.
		        // Only the week just before is named, even across a longer gap.
		        if(!(((iWeek-1)==lastWeek) || ((iWeek-1)==-1))) {
		        	h.hiddenBye.setVisibility(View.VISIBLE);
		        	h.byeTitle.setText(String.valueOf(iWeek-1));
		        } else {
		        	// Row views are recycled, so the banner must be hidden here or a reused row
		        	// would keep it.
		        	h.hiddenBye.setVisibility(View.GONE);
		        }
		        
		        final long dateTime = cursor.getLong(cursor.getColumnIndex("date_time"));
		        h.id.setText(id);

		        
		        // date_time is in seconds; times 1000 gives the milliseconds SimpleDateFormat
		        // needs, formatted in the device's default zone and locale as an abbreviated
		        // weekday with month/day, and a 12-hour time with an AM or PM marker.
		        String dateConverted = new SimpleDateFormat("EE MM/d").format(dateTime*1000);
		        String timeConverted = new SimpleDateFormat("h:mm aaa").format(dateTime*1000);
		        
		        String tempWeek = sWeek;
		        // Week 0 is shown as the label HOF instead of a number.
		        if(sWeek.equals("0")) {
		        	tempWeek = "HOF";
		        }
		        
		        h.week.setText(tempWeek);
		        h.date.setText(dateConverted);
		        h.time.setText(timeConverted);
		        

		        // Shows the other team's name: the home team when the favorite visits, the visitor
		        // when it plays at home. With favorite pit, h_abb cle and v_abb pit, the row shows
		        // the cle home name and "@". The match is case-sensitive against the stored
		        // abbreviation.
		        h.home.setText(!hAbb.equals(mFavTeamAbbreviation) ? hReadName : vReadName);
		        h.vs.setText(hAbb.equals(mFavTeamAbbreviation) ? "VS" : "@");
		        
		        // Swatch color and abbreviation follow the same rule and pick the opponent's code,
		        // so both use the opponent's primary and secondary colors.
		        h.home_image.setBackgroundColor(getTeamColor(mContext,hAbb.equals(mFavTeamAbbreviation) ? vAbb : hAbb));
		        h.home_abbreviation.setText(hAbb.equals(mFavTeamAbbreviation) ? vAbb : hAbb);
		        h.home_abbreviation.setTextColor(getTeamTextColor(mContext,hAbb.equals(mFavTeamAbbreviation) ? vAbb : hAbb));
				
			}

			/**
			 * Stores the listener; onQueryComplete passes this fragment each time a cursor
			 * arrives.
			 */
			public void setCursorListener(CursorListener listener) {
				mListener = listener;
			}
	    	
	    }

}
