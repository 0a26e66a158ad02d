/*
 * Hosts a three-page swipe screen (favorite team, all games, starred) whose header labels,
 * indicators and padding weights follow the pager's scroll, plus an action-bar list that picks the
 * schedule type and a banner ad rebuilt on each resume and configuration change. Downloads run in
 * ScheduleService, started either from the refresh menu item or after CheckUpdate fetches remote
 * version numbers on a background thread and processJSON compares them with the ones stored in
 * preferences. beginRefresh deletes the non-favorite rows about to be replaced and shows a
 * spinner, and mReceiver ends the refresh when the service broadcasts success or error. The
 * "preference_in_refresh" preference and the inRefresh field both mark a running refresh, and
 * completeRefresh clears both whether a broadcast or the 10-second timer calls it.
 */
package com.privilia.footballschedule.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.privilia.footballschedule.Constants;
import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.service.ScheduleService;
import com.privilia.footballschedule.util.SetupAdMob;
import com.privilia.footballschedule.util.UIUtils;
import com.privilia.footballschedule.util.rest.JSONfunctions;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener {
	private static final String TAG = "Privilia_" + ScheduleActivity.class.getSimpleName();

	Handler mHandler = new Handler();
	private TextView mLeftLabel;
	private TextView mCenterLabel;
	private TextView mRightLabel;
	private TextView mCenterSlidingLabel;
	private View mPagerLeftIndicator;
	private View mPagerRightIndicator;
	private View mLeftPadding;
	private View mRightPadding;
	private View mLeftPaddingBottom;
	private View mRightPaddingBottom;
	private ViewPager pager;
	/**
	 * Index of the page the header treats as current (0 team, 1 all games, 2 starred);
	 * onPageScrolled moves it once a swipe passes 0.6 of a page, and the label, style and offset
	 * methods all measure against it.
	 */
	private int mPageSelected = 0;
	/**
	 * Set on the UI thread in beginRefresh and cleared in completeRefresh; while it is true, a
	 * second beginRefresh skips the delete and the spinner.
	 */
	private boolean inRefresh;
	/**
	 * Both stay null until onCreateOptionsMenu runs, so a refresh begun before that shows no
	 * spinner; completeRefresh restores refreshItem from refreshItemCached after removing the
	 * spinner view.
	 */
	private MenuItem refreshItem;
	private MenuItem refreshItemCached;
	/**
	 * Defaults to "Regular", which matches list position 1 selected in onCreate; positions outside
	 * 0 to 2 leave it unchanged.
	 */
	public String scheduleType = "Regular";

	String mFavTeamName, mFavTeamAbbreviation;

	private RelativeLayout mAdLayout;
    private AdView mAdView;
	private SetupAdMob mSetupAdMob;
	private SharedPreferences prefs;
	/**
	 * A single editor is kept for the activity and used by processJSON; each put there is followed
	 * by commit so the stored versions are written at once.
	 */
	private SharedPreferences.Editor prefsEdit;

	/**
	 * All three filters route to the same mReceiver, which tells them apart by action string.
	 */
	IntentFilter refreshTeamList, refreshSchedule, refreshScheduleError;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_schedule);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The list entries come from R.array.action_list, and their positions 0, 1 and 2 map to
		// Preseason, Regular and Postseason in onNavigationItemSelected.
		ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(
				getSupportActionBar().getThemedContext(),
				com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item,
				getResources().getTextArray(R.array.action_list));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setListNavigationCallbacks(list, this);
		actionBar.setSelectedNavigationItem(1);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEdit = prefs.edit();

		mFavTeamName = prefs.getString("preference_favorite_team_name", "None");
		mFavTeamAbbreviation = prefs.getString("preference_favorite_team_abbreviation", "");
		// Set to true when the user answers No below, so the prompt appears only while no team
		// abbreviation is stored and the user has not declined it.
		boolean mFavTeamAbbreviationNo = prefs.getBoolean("preference_favorite_team_abbreviation_no", false);

		refreshTeamList = new IntentFilter("action_data_refreshed");
		refreshSchedule = new IntentFilter("com.privilia.action.SCHEDULE_RECEIVED");
		refreshScheduleError = new IntentFilter("com.privilia.action.SCHEDULE_ERROR");
		// Registered once, here, and removed in onDestroy: Settings' broadcast arrives while this
		// screen is paused behind it.
		registerReceiver(mReceiver, refreshTeamList);
		registerReceiver(mReceiver, refreshSchedule);
		registerReceiver(mReceiver, refreshScheduleError);

		if(mFavTeamAbbreviation.isEmpty() && !mFavTeamAbbreviationNo) {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
					.setTitle("Favorite Team?")
					.setMessage("Do you want to select a favorite team?  This will allow you view your teams schedule. ")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent serviceIntent = new Intent(ScheduleActivity.this, DefaultsWizard.class);
							// The request code is not checked later: onActivityResult reloads the
							// team page on any return, whatever the result.
							startActivityForResult( serviceIntent, 0 );
						}
					}).setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.edit().putBoolean("preference_favorite_team_abbreviation_no", true).commit();

                        }
                    }).show();
		}

		// processJSON runs on this task's worker thread, which is why it and beginRefresh post
		// their UI work through runOnUiThread.
		new CheckUpdate().execute();
				
		mLeftLabel = (TextView) findViewById(R.id.pager_left_label);
		mCenterLabel = (TextView) findViewById(R.id.pager_center_label);
		mRightLabel = (TextView) findViewById(R.id.pager_right_label);

		mCenterSlidingLabel = (TextView) findViewById(R.id.pager_center_sliding_label);
		mPagerLeftIndicator = findViewById(R.id.pager_left_indicator);
		mPagerRightIndicator = findViewById(R.id.pager_right_indicator);

		mLeftPadding = findViewById(R.id.pager_padding_left);
		mRightPadding = findViewById(R.id.pager_padding_right);
		mLeftPaddingBottom = findViewById(R.id.pager_padding_left_bottom);
		mRightPaddingBottom = findViewById(R.id.pager_padding_right_bottom);

		pager = (ViewPager) findViewById(R.id.pager);
		
		CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// mPageSelected is set to match by hand, because the header math and setPagerLabels read
		// it rather than the pager's own current item.
		pager.setCurrentItem(1);
		mPageSelected = 1;
		setPagerLabels();

        // The left label reads "all" only on page 2, so a tap there goes back to page 1; otherwise
        // it names the team and goes to page 0.
        mLeftLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mLeftLabel.getText().equals(getString(R.string.page_all)))
                    pager.setCurrentItem(1);
                else
                    pager.setCurrentItem(0);
            }
        });
        // The right label reads "all" only on page 0, so a tap there goes to page 1; otherwise it
        // names the starred page and goes to page 2.
        mRightLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mRightLabel.getText().equals(getString(R.string.page_all)))
                    pager.setCurrentItem(1);
                else
                    pager.setCurrentItem(2);
            }
        });

	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		// position + positionOffset is the fractional scroll position; e.g. with mPageSelected 1
		// and a swipe at position 1, offset 0.7, the distance 0.7 exceeds 0.6, so mPageSelected
		// becomes round(1.7) = 2 and the labels are reset.
		if (Math.abs(mPageSelected - (position + positionOffset)) > 0.6f) {
			mPageSelected = Math.round(position + positionOffset);
			setPagerLabels();
		}
		// The offset is clamped to half a page on the side of the selected page, so the header
		// never moves more than 0.5 from it; e.g. mPageSelected 1, position 0, offset 0.45 gives
		// max(0.5, 0.45) = 0.5, exactly half a page left.
		if(position + positionOffset >= mPageSelected) {
			setPagerHeaderStyle(position + Math.min(
		            0.5f, positionOffset));
			setPagerHeaderOffset(position + Math.min(
		            0.5f, positionOffset));
		} else {
			setPagerHeaderStyle(position + Math.max(
		             0.5f, positionOffset));
			setPagerHeaderOffset(position + Math.max(
		             0.5f, positionOffset));
		}
	}

	 @Override
	 public void onPageScrollStateChanged (int state) {
	 }

	 @Override
	 public void onPageSelected(int position) {
	 setPagerLabels();
	 }

	private void setPagerLabels() {

		// Read again on every call because Settings or the wizard can change the favorite; "NONE"
		// is the uppercased default "None", meaning no team is chosen.
		mFavTeamName = prefs.getString("preference_favorite_team_name", "None").toUpperCase();

		// Each case sets the three fixed labels for its page, hides the side label that has no
		// page beyond it, and hides the sliding label until a swipe starts.
		switch (mPageSelected) {
		case 0:
			mCenterLabel.setText(R.string.page_my_team);
			mRightLabel.setText(R.string.page_all);
			if (mFavTeamName.equals("NONE")) {
				mCenterLabel.setText(R.string.page_my_team);
                mCenterSlidingLabel.setText(R.string.page_my_team);
			} else {
                mCenterLabel.setText(mFavTeamName);
                mCenterSlidingLabel.setText(mFavTeamName);
			}

			mLeftLabel.setVisibility(View.GONE);
			mCenterLabel.setVisibility(View.VISIBLE);
			mRightLabel.setVisibility(View.VISIBLE);
            mCenterSlidingLabel.setVisibility(View.GONE);
			mPagerLeftIndicator.setVisibility(View.VISIBLE);
			mPagerRightIndicator.setVisibility(View.GONE);
			break;
		case 1:
			mCenterLabel.setText(R.string.page_all);
			mRightLabel.setText(R.string.page_favorites);
            mCenterSlidingLabel.setText(R.string.page_all);
            if (mFavTeamName.equals("NONE"))
                mLeftLabel.setText(R.string.page_my_team);
            else
                mLeftLabel.setText(mFavTeamName);

			mLeftLabel.setVisibility(View.VISIBLE);
			mCenterLabel.setVisibility(View.VISIBLE);
			mRightLabel.setVisibility(View.VISIBLE);
            mCenterSlidingLabel.setVisibility(View.GONE);
            mPagerLeftIndicator.setVisibility(View.VISIBLE);
			mPagerRightIndicator.setVisibility(View.GONE);
			break;
		case 2:
			mLeftLabel.setText(R.string.page_all);
			mCenterLabel.setText(R.string.page_favorites);
            mCenterSlidingLabel.setText(R.string.page_favorites);

			mLeftLabel.setVisibility(View.VISIBLE);
			mCenterLabel.setVisibility(View.VISIBLE);
			mRightLabel.setVisibility(View.GONE);
            mCenterSlidingLabel.setVisibility(View.GONE);
            mPagerLeftIndicator.setVisibility(View.GONE);
			mPagerRightIndicator.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Within 0.05 of the selected page the fixed center label is shown; further into a swipe the
	 * sliding label takes its place.
	 */
	private void setPagerHeaderStyle(float position) {
		if (Math.abs(mPageSelected - position) < 0.05f) {
			mCenterLabel.setVisibility(View.VISIBLE);
			mCenterSlidingLabel.setVisibility(View.GONE);
		} else {
			mCenterLabel.setVisibility(View.GONE);
			mCenterSlidingLabel.setVisibility(View.VISIBLE);
		}
	}
	
	private void setPagerHeaderOffset(float position) {
		// View.setAlpha exists only from Honeycomb on, so older devices get only the padding shift
		// below, without fading.
		if(UIUtils.isHoneycomb()) {
			if (Math.abs(mPageSelected - position) < 0.05f) {
				mPagerLeftIndicator.setAlpha(1f);
			} else {
				mLeftLabel.setAlpha(0.45f);
				mPagerLeftIndicator.setAlpha(Math.abs(0.50f
						- (position - mPageSelected)));
			}
			if (Math.abs(mPageSelected - position) < 0.05f) {
				mPagerRightIndicator.setAlpha(1f);
			} else {
				mRightLabel.setAlpha(0.45f);
				mPagerRightIndicator.setAlpha(Math
						.abs(position - mPageSelected + 0.50f));

			}
			// With d = position - mPageSelected, the sliding label's alpha is |0.85 - d| on page 0
			// and |d + 0.85| elsewhere, both 0.85 when centered.
			if (mPageSelected == 0) {
				mCenterSlidingLabel.setAlpha(Math.abs(0.85f
						- (position - mPageSelected)));
			} else {
				mCenterSlidingLabel.setAlpha(Math.abs(position - mPageSelected + 0.85f));
			}
		}

		// The padding weights are |0.5 - d| and |d + 0.5|, which sum to 1 for d from -0.5 to 0.5;
		// e.g. d = 0.3 gives left 0.2 and right 0.8, moving the centered content left, and the
		// same params object is applied to the top and bottom padding views.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLeftPadding
				.getLayoutParams();
		params.weight = Math
				.abs(0.50f - (position - mPageSelected));
		mLeftPadding.setLayoutParams(params);
		mLeftPaddingBottom.setLayoutParams(params);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mRightPadding
				.getLayoutParams();
		params1.weight = Math.abs(position - mPageSelected + 0.50f);
		mRightPadding.setLayoutParams(params1);
		mRightPaddingBottom.setLayoutParams(params1);
	}
	
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
	
		// Changing the type reloads all three pages so their queries pick up the new scheduleType.
		switch (itemPosition) {
		case 0:
			scheduleType = "Preseason";
			break;
		case 1:
			scheduleType = "Regular";
			break;
		case 2:
			scheduleType = "Postseason";
			break;
		}
		// The first call comes from onCreate, before the pager exists; the pages then load the
		// type themselves when they are created.
		if (pager != null) {
			refreshPages();
		}
		return false;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A new banner is built on each configuration change and on each resume, in place of the
		// one before, which is destroyed first.
		if (mAdView != null)
			mAdView.destroy();
		mAdView = new AdView(this, AdSize.SMART_BANNER, Constants.AD_MOB_CODE);
		mAdLayout = (RelativeLayout) findViewById(R.id.ad_mob);
		mSetupAdMob = new SetupAdMob(mAdLayout, mAdView);
		mSetupAdMob.execute();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Setup Ad refresh thread and refresh Ad
		if (mAdView != null)
			mAdView.destroy();
		mAdView = new AdView(this, AdSize.SMART_BANNER, Constants.AD_MOB_CODE);
		mAdLayout = (RelativeLayout) findViewById(R.id.ad_mob);
		mSetupAdMob = new SetupAdMob(mAdLayout, mAdView);
		mSetupAdMob.execute();

	}

	@Override
	protected void onDestroy() {
		// Clears the flag so a refresh still running when the screen closes is not left marked as
		// running in preferences.
		prefs.edit().putBoolean("preference_in_refresh", false).commit();

		if (mAdView != null)
			// Destroy Ad
			mAdView.destroy();

		// One unregisterReceiver call removes the receiver for all three filters; the exception it
		// throws when the receiver is not registered is swallowed.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mFavTeamName = prefs.getString("preference_favorite_team_name", "None");
        CustomPagerAdapter pagerAdapter = (CustomPagerAdapter) pager.getAdapter();
        // After the wizard returns, only the team page and the labels that name the team are
        // redrawn, because only they depend on the favorite team.
        TeamFragment teamFragment = (TeamFragment) pagerAdapter.getItem(0);
		teamFragment.setCounter(1);
		teamFragment.reloadFromArguments(null);
		setPagerLabels();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ice Cream Sandwich and later inflate one menu resource, older versions the legacy one;
		// both are expected to hold menu_refresh.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    getSupportMenuInflater().inflate(R.menu.default_menu_items, menu);
		} else {
		    getSupportMenuInflater().inflate(R.menu.default_legacy_items, menu);
		}
		refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItemCached = refreshItem;
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent serviceIntent = null;
		Intent settingsIntent = null;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// No "schedules" extra is given here, and beginRefresh("all") deletes every
			// non-favorite row before the download.
			serviceIntent = new Intent(ScheduleActivity.this,
					ScheduleService.class);
			startService(serviceIntent);
			beginRefresh("all");
			handled = true;
			break;
		case R.id.menu_settings:
			settingsIntent = new Intent(ScheduleActivity.this,
					SettingsActivity.class);
			startActivity(settingsIntent);
			handled = true;
			break;
		}
		return handled;
	}

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // The data-refreshed broadcast comes from Settings; labels and pages are redrawn after
            // a one-second delay posted on the decor view.
            if (intent.getAction().equals("action_data_refreshed")) {
                getWindow().getDecorView().postDelayed(
                    new Runnable() {
                        public void run() {
                            setPagerLabels();
                            refreshPages();
                        }
                    }, 1000);

            } else if (intent.getAction().equals("com.privilia.action.SCHEDULE_RECEIVED")) {
				// Notifying the schedule URI makes observers of it requery, so the pages show the
				// newly downloaded rows.
				getContentResolver().notifyChange(FootballScheduleContract.SCHEDULE.CONTENT_URI, null);
				completeRefresh();
			} else if (intent.getAction().equals("com.privilia.action.SCHEDULE_ERROR")) {
				completeRefresh();
				Toast.makeText(getApplicationContext(),
						"Error downloading schedule, please try again.  ",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * The spinner is removed only if it is still attached, so a second call, from the timer after
	 * a broadcast or the other way round, only rewrites the flags.
	 */
	private void completeRefresh() {
		if (refreshItem != null) {
			if (refreshItem.getActionView() != null) {
				refreshItem.getActionView().clearAnimation();
				refreshItem.setActionView(null);
				refreshItem = refreshItemCached;
			}
		}
		prefs.edit().putBoolean("preference_in_refresh", false).commit();
		inRefresh = false;
	}

	/**
	 * The "preference_in_refresh" flag is set at once, but the rest runs on the UI thread because
	 * this can be called from CheckUpdate's background thread. schedules names the types about to
	 * be downloaded, as a comma list such as "preseason,regular", or "all".
	 */
	private void beginRefresh(final String schedules) {
		prefs.edit().putBoolean("preference_in_refresh", true).commit();
		// The Thread object is only used as a Runnable here: runOnUiThread calls its run method on
		// the UI thread and no new thread is started.
		runOnUiThread(new Thread(new Runnable() {
			public void run() {
				if (!inRefresh) {
					inRefresh = true;

					// delete the old rows of the types about to be downloaded from db
					String where = "favorite != 1";
					// E.g. "preseason,regular" gives "favorite != 1 AND lower(schedule) IN (?,?)"
					// with those two words as arguments, while "all" leaves the arguments null and
					// removes every row not marked favorite.
					String[] types = null;
					if (!schedules.equals("all")) {
						types = schedules.split(",");
						where += " AND lower(schedule) IN ("
								+ TextUtils.join(",", Collections.nCopies(types.length, "?")) + ")";
					}
					getContentResolver().delete(FootballScheduleContract.SCHEDULE.CONTENT_URI, where,
							types);

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout iv = (LinearLayout) inflater.inflate(
							R.layout.refresh_action_view, null);
					// The ten-second timer ends the refresh even if the service never broadcasts
					// success or error.
					if (refreshItem != null) {
						refreshItem.setActionView(iv);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								completeRefresh();
							}
						}, 10 * 1000); // 10 seconds delay
					}
				}
			}
		}));
	}

	/**
	 * getItem returns the adapter's cached instances, creating any that are missing, so each page
	 * reloads with null arguments and reads the current state.
	 */
	private void refreshPages() {
        CustomPagerAdapter pagerAdapter = (CustomPagerAdapter) pager.getAdapter();
		TeamFragment teamFragment = (TeamFragment) pagerAdapter.getItem(0);
		ScheduleFragment scheduleFragment = (ScheduleFragment) pagerAdapter.getItem(1);
		StarredFragment starredFragment = (StarredFragment) pagerAdapter.getItem(2);

		teamFragment.reloadFromArguments(null);
		scheduleFragment.reloadFromArguments(null);
		starredFragment.reloadFromArguments(null);

	}

	/**
	 * The result is always true and onPostExecute adds nothing; all the work happens in
	 * processJSON on the worker thread.
	 */
	private class CheckUpdate extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            JSONObject json = JSONfunctions.getJSONfromURL("http://schedule-api.example/api/go/api.php?method=get_data_version");
            processJSON(json);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }
    }
	/**
	 * A null object does nothing; a response without the "value" object or any of the three
	 * version keys throws JSONException, which is only printed, so no refresh starts.
	 */
	public void processJSON(JSONObject obj) {
		if(obj != null) {
			try {
				JSONObject value = obj.getJSONObject("value");

				final int preseason = value.getInt("preseason_version");
				final int regular = value.getInt("regular_version");
				final int postseason = value.getInt("postseason_version");

				// -1 is the default, so on a first run any version of 0 or more counts as newer.
				final int last_preseason = prefs.getInt("preference_last_preseason_version", -1);
				final int last_regular = prefs.getInt("preference_last_regular_version", -1);
				final int last_postseason = prefs.getInt("preference_last_postseason_version", -1);

				final Intent serviceIntent = new Intent(ScheduleActivity.this, ScheduleService.class);
                boolean update = false;
				final StringBuilder sb = new StringBuilder();

                // Builds the comma list of newer types; e.g. preseason 3 over stored 2, regular
                // equal, postseason 5 over stored 4 gives "preseason,postseason".
                if(preseason > last_preseason) {
                    sb.append("preseason");
                    update = true;
                }
                if(regular > last_regular) {
                    if(sb.length() != 0)
                        sb.append(",");
                    sb.append("regular");
                    update = true;
                }
                if(postseason > last_postseason) {
                    if(sb.length() != 0)
                        sb.append(",");
                    sb.append("postseason");
                    update = true;
                }
                // "all" is written only when no type is newer, and then update is false, so that
                // string is never sent.
                if(sb.length() == 0) {
                    sb.append("all");
                }

				if(update) {
					// A stored regular version of -1 is treated as a first run: the versions are
					// saved and the download starts without asking.
					if(last_regular == -1) {
						prefsEdit.putInt("preference_last_preseason_version", preseason).commit();
						prefsEdit.putInt("preference_last_regular_version", regular).commit();
						prefsEdit.putInt("preference_last_postseason_version", postseason).commit();
						serviceIntent.putExtra("schedules", sb.toString());
						startService(serviceIntent);
						beginRefresh(sb.toString());
					} else {
						// Otherwise the user is asked on the UI thread; the versions are saved
						// only on Yes, so after No the same update is offered again on the next
						// launch.
						runOnUiThread(new Thread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(ScheduleActivity.this)
										.setIcon(R.drawable.ic_launcher)
										.setTitle("Schedule Update Available!")
										.setMessage("A schedule update has been detected. Would you like to download the updated schedule now?")
										.setPositiveButton("Yes",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
																		int whichButton) {
														prefsEdit.putInt("preference_last_preseason_version", preseason).commit();
														prefsEdit.putInt("preference_last_regular_version", regular).commit();
														prefsEdit.putInt("preference_last_postseason_version", postseason).commit();
														serviceIntent.putExtra("schedules", sb.toString());
														startService(serviceIntent);
														beginRefresh(sb.toString());
													}
												})
										.setNegativeButton("No",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
																		int whichButton) {
													}
												}).show();
							}
						}));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps one instance per page, so repeated getItem calls return the same fragment, which
	 * refreshPages and onActivityResult rely on to reach the pages.
	 */
	static class CustomPagerAdapter extends FragmentPagerAdapter {

		private TeamFragment teamFragment;
		private ScheduleFragment scheduleFragment;
		private StarredFragment starredFragment;

		CustomPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				if (teamFragment == null) {
					teamFragment = TeamFragment.newInstance();
				}
				return teamFragment;
			case 1:
				if (scheduleFragment == null) {
					scheduleFragment = ScheduleFragment.newInstance();
				}

				return scheduleFragment;
			case 2:
				if (starredFragment == null) {
					starredFragment = StarredFragment.newInstance();
				}
				return starredFragment;
			}
			// Positions outside 0 to 2 return null; NUM_PAGES keeps the pager from asking for
			// them.
			return null;
		}

		public static final int NUM_PAGES = 3;

	}

}
