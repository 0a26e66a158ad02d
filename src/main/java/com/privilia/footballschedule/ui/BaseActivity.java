package com.privilia.footballschedule.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the schedule screens: an ActionBarSherlock fragment activity.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
