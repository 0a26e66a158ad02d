/*
 * A list row that turns taps on its right-hand star area into favorite toggles and reports each
 * one to the StarredListAdapter given through bindViewInit. The star area starts 15 dp left of the
 * divider_vertical view, recomputed on every touch event. Touches outside it go to
 * RelativeLayout's normal handling. bindViewInit must be called before a star tap, because
 * ACTION_UP calls mAdapter.
 */
package com.privilia.footballschedule.ui.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privilia.footballschedule.R;

public class StarredListItem extends RelativeLayout {
    /**
     * In density-independent pixels; onTouchEvent converts it to pixels.
     */
    protected static final float CLICKABLE_PAD = 15;
    long id;
    protected StarredListAdapter mAdapter;
    protected int mStarLeft;
    protected int mStarBottom;
    public boolean mValidClickZone = false;
    protected boolean mDownEvent = false;
    public boolean mStarred = false;
    protected Vibrator mVibrator;
    /**
     * Static, so the guard in vibrate is shared by every row.
     */
    static boolean isVibrating = false;

    public StarredListItem(Context context) {
        super(context);
    }

    public StarredListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Only the adapter is stored; allowBatch has no effect.
     */
    public void bindViewInit(StarredListAdapter adapter, boolean allowBatch) {
        mAdapter = adapter;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean star_state = true;
        boolean handled = false;
        final int touchX = (int) event.getX();
        mValidClickZone = false;

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 15 * 2 + 0.5 = 30.5 gives 30 px,
        // and at density 1.5, 23.
        final int CLICKABLE_PAD_DP = (int) (CLICKABLE_PAD * density + 0.5);
        mStarLeft = findViewById(R.id.divider_vertical).getLeft() - CLICKABLE_PAD_DP;
        ImageView starView = (ImageView)findViewById(R.id.game_favorite);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownEvent = true;
            // A down right of the boundary shows the pressed star and consumes the event. A down
            // left of it marks mValidClickZone and falls through to super. A touch exactly on the
            // boundary does neither.
            if (touchX > mStarLeft) {
                starView.setImageResource(R.drawable.ic_star_press);
                handled = true;
            }
            if (touchX < mStarLeft) {
                mValidClickZone = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture restores the image that matches the current starred state.
            starView.setImageResource(mStarred ? R.drawable.ic_star_active : R.drawable.ic_star_inactive);
            mDownEvent = false;
            break;
        case MotionEvent.ACTION_UP:
            // A release in the star area after a down toggles mStarred, since star_state is always
            // true, and the adapter then saves it.
            if (mDownEvent && touchX > mStarLeft) {
                vibrate(12);
                mStarred = mStarred ? false : star_state;
                mAdapter.updateSelected(this, mStarred);
                handled = true;
            } else {
                // A release outside the star area puts back the image for the unchanged state.
                starView.setImageResource(mStarred ? R.drawable.ic_star_active : R.drawable.ic_star_inactive);
            }
            break;
        }
        // Handled touches ask for a redraw; all others go to RelativeLayout so ordinary row clicks
        // still work.
        if (handled) {
            postInvalidate();
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    
    /**
     * Skips the request while isVibrating is set, and gets the Vibrator service on first use.
     */
    public void vibrate(long duration) {
        if (!isVibrating) {
            isVibrating = true;
            if (mVibrator == null) {
                mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            synchronized(mVibrator) {
                mVibrator.vibrate(duration);
            }
            isVibrating = false;
            
        }
    }
}
