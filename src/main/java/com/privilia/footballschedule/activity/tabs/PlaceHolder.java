/*
 * Activity that only shows the placeholder layout, with no behavior of its own.
 */
package com.privilia.footballschedule.activity.tabs;

import android.app.Activity;
import android.os.Bundle;

import com.privilia.footballschedule.R;

public class PlaceHolder extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_place_holder);
    }

}
