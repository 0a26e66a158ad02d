package com.privilia.footballschedule.util;

import android.widget.RelativeLayout;

import com.google.ads.AdView;

/**
 * Puts a banner into the ad layout, in place of the one shown before.
 */
public class SetupAdMob {
    private final RelativeLayout mLayout;
    private final AdView mAdView;

    public SetupAdMob(RelativeLayout layout, AdView adView) {
        mLayout = layout;
        mAdView = adView;
    }

    public void execute() {
        mLayout.removeAllViews();
        mLayout.addView(mAdView);
    }
}
