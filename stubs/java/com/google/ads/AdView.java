/*
 * Stand-in for the old AdMob SDK's banner, which no registry serves. It loads no ads: it is a
 * plain view that shows where the banner stands.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF37474F);
        setTextColor(0xFFFFFFFF);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (size.heightDp * activity.getResources().getDisplayMetrics().density)));
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
