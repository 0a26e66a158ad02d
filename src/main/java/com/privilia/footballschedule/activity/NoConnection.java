package com.privilia.footballschedule.activity;

import android.app.Activity;
import android.os.Bundle;

import com.privilia.footballschedule.R;

/**
 * Shown by StartUp when no network is available.
 */
public class NoConnection extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }

}
