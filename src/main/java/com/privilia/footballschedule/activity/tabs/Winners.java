/*
 * Displays the static winners layout with no logic of its own.
 */
package com.privilia.footballschedule.activity.tabs;

import android.app.Activity;
import android.os.Bundle;

import com.privilia.footballschedule.R;

public class Winners extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winners);
    }

}
