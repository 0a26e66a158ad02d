package com.privilia.footballschedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.privilia.footballschedule.ui.BaseActivity;
import com.privilia.footballschedule.ui.ScheduleActivity;
import com.privilia.footballschedule.util.AutoResizeTextView;
import com.privilia.footballschedule.util.UIUtils;

/**
 * A class that handles some common activity-related functionality in the app,
 * such as setting up the action bar. This class provides functionality useful
 * for both phones and tablets, and does not require any Android 3.0-specific
 * features.
 */
public abstract class ActionBarHelper {
    protected Activity mActivity;
    protected SimpleMenu mActionBarMenu;
    protected Menu mHoneycombMenu;

    /**
     * Factory method for creating {@link ActionBarHelper} objects for a given
     * activity. Depending on which device the app is running, either a basic
     * helper or Honeycomb-specific helper will be returned.
     */
    public static ActionBarHelper createInstance(Activity activity) {
        // The checks run newest first. An ICS device also passes the Honeycomb test, so it gets
        // the ICS helper only because that test comes first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ActionBarHelperICS(activity);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return new ActionBarHelperHoneycomb(activity);
        } else {
            return new ActionBarHelperBase(activity);
        }
    }

    /**
     * Returns the {@link android.view.MenuInflater} to use in
     * {@link Activity#onCreateOptionsMenu(android.view.Menu)}.
     */
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        return superMenuInflater;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Base action bar-aware implementation for
     * {@link Activity#onPostCreate(android.os.Bundle)}. Typically
     * Activities will want to call this version instead of the default
     * {@link Activity#onPostCreate(android.os.Bundle)} version.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        // Every item of the new menu becomes a bar button before the menu is stored.
        // mActionBarMenu keeps its earlier value, null on the first call, until this loop ends.
        SimpleMenu menu = new SimpleMenu(mActivity);
        for (int i = 0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            addActionButtonCompatFromMenuItem(item);
        }
        mActionBarMenu = menu;

        // On Honeycomb the activity's panel-menu callback fills this menu. Otherwise BaseActivity
        // gets its turn through onCreateActionBarMenu.
        if (UIUtils.isHoneycomb()) {
            mActivity.onCreatePanelMenu(0, menu);
            onCreateOptionsMenu(menu);
        }else{
            onCreateActionBarMenu();
        }
    }
    /**
     * Base action bar-aware implementation for
     * {@link Activity#onCreateOptionsMenu(android.view.Menu)}. Typically
     * Activities will want to call this version instead of the default
     * {@link Activity#onCreateOptionsMenu(android.view.Menu)} version.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (UIUtils.isHoneycomb()) {
            mActivity.getMenuInflater().inflate(R.menu.default_menu_items, menu);
            mHoneycombMenu = menu;
        }else{
            mActivity.getMenuInflater().inflate(R.menu.default_legacy_items, menu);
        }

        // Returns false even after inflating. A caller that hands this value to the framework gets
        // no menu shown.
        return false;
    }

    public boolean onCreateActionBarMenu() {

        if (mActivity instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity)mActivity;
            // Buttons are added only when the activity returns true, and then for every item in
            // mActionBarMenu, not just the ones the activity added.
            boolean result = ba.onCreateActionBarMenu(mActionBarMenu);
            if(result){
                for (int i = 0; i < mActionBarMenu.size(); i++){
                    MenuItem item = mActionBarMenu.getItem(i);
                    addActionButtonCompatFromMenuItem(item);
                }
            }
        }
        // Returns true whether or not the activity is a BaseActivity.
        return true;
    }

    /**
     * Base action bar-aware implementation for {@link Activity#onOptionsItemSelected(android.view.MenuItem)}.
     * Typically Activities will want to call this version instead of the
     * default {@link Activity#onOptionsItemSelected(android.view.MenuItem)}
     * version.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    protected ActionBarHelper(Activity activity) {
        mActivity = activity;
    }

    public void setupActionBar(CharSequence title, int color) {
        ViewGroup actionbarCompat = getActionBarCompat();
        // Layouts without R.id.actionbar_compat get neither the title nor the color strip.
        if (actionbarCompat == null){
            return;
        }

        // Width 0 with weight 1 lets this view take whatever width the fixed-size buttons leave,
        // which pushes the buttons added later to the right edge.
        LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        springLayoutParams.weight = 1;

        View.OnClickListener homeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        };

        // If not explicitly specified, this activity has no title.
        if (title != null) {
            // Add the home button (icon + title)
            if (UIUtils.isHoneycomb()){
                addActionButtonCompat(R.drawable.icon, R.string.app_name, homeClickListener, true /* separate after */);
            } else {
                addActionButtonCompat(R.drawable.icon, R.string.app_name, homeClickListener, true /* separate after */);
            }

            // Add title TextView (to right of icon)
            AutoResizeTextView titleTextView = new AutoResizeTextView(this.mActivity, null, R.attr.actionbarCompatTitleStyle);
            titleTextView.setLayoutParams(springLayoutParams);
            titleTextView.setText(title);
            actionbarCompat.addView(titleTextView);
        } else {
            // Add just home button - use logo instead of icon + title
            ImageButton titleImageView = new ImageButton(this.mActivity, null, R.attr.actionbarCompatItemStyle);
            titleImageView.setOnClickListener(homeClickListener);
            actionbarCompat.addView(titleImageView);

            // Add spacer (expanding View, to right-align added buttons)
            View springView = new View(this.mActivity);
            springView.setLayoutParams(springLayoutParams);
            actionbarCompat.addView(springView);
        }

        // Show colored stripe if requested
        this.setActionBarColor(color);
    }

    public void goHome(){
        // Nothing happens on ScheduleActivity itself. FLAG_ACTIVITY_CLEAR_TOP closes the
        // activities above an existing ScheduleActivity in the task instead of stacking another
        // one.
        if(!(mActivity instanceof ScheduleActivity)){
            final Intent intent = new Intent(mActivity, ScheduleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        }
    }

    public void goSearch(){
        mActivity.onSearchRequested();
    }

    private View addActionButtonCompat(int drawableId, int menuId,
                                       View.OnClickListener listener, boolean separateAfter) {
        ViewGroup actionbarCompat = getActionBarCompat();
        if (actionbarCompat == null) {
            return null;
        }
        
        // Add separator View
        ImageView separatorView = new ImageView(mActivity, null, R.attr.actionbarCompatItemHomeStyle); // use home style for correct height
        // The separator is a fixed 2 px wide and as tall as the bar.
        separatorView.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add ImageButton
        ImageButton imageButton = new ImageButton(mActivity, null, R.attr.actionbarCompatItemStyle);
        
        // Button is as wide as the action bar is high
        imageButton.setLayoutParams(new ViewGroup.LayoutParams(
                (int)mActivity.getResources().getDimension(R.dimen.actionbar_compat_height),
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Set drawable (from specified ID)
        imageButton.setImageResource(drawableId);

        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        imageButton.setContentDescription(mActivity.getResources().getString(menuId));
        imageButton.setOnClickListener(listener);

        // Add separator and new ImageButton to bar
        if (!separateAfter) {
            actionbarCompat.addView(separatorView);
        }
        actionbarCompat.addView(imageButton);
        if (separateAfter) {
            actionbarCompat.addView(separatorView);
        }

        return imageButton;
    }

    protected void onTitleChanged(CharSequence title, int color) {
    }

    public void setActionBarColor(int color) {
        // Because 0 means "keep default", fully transparent black can never be applied through
        // this method.
        if (color == 0) {
            return; // default color, do nothing
        }

        View colorStrip = mActivity.findViewById(R.id.colorstrip);
        if (colorStrip != null) {
            colorStrip.setBackgroundColor(color);
        }
    }

    public ViewGroup getActionBarCompat() {
        return (ViewGroup)mActivity.findViewById(R.id.actionbar_compat);
    }

    public View addActionButtonCompatFromMenuItem(final MenuItem item){
        ViewGroup actionbarCompat = getActionBarCompat();
        if (actionbarCompat == null) {
            return null;
        }

        // Add Separator View
        ImageView separatorView = new ImageView(mActivity, null, R.attr.actionbarCompatTitleStyle); // use title style for correct height
        separatorView.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add image button
        ImageButton imageButton = new ImageButton(mActivity, null, R.attr.actionbarCompatItemStyle);
        // The button takes the menu item's id, so findViewById(R.id.menu_refresh) in
        // setRefreshActionItemState finds this button.
        imageButton.setId(item.getItemId()); // for e.g. refresh checks

        imageButton.setLayoutParams(new ViewGroup.LayoutParams(
                (int)mActivity.getResources().getDimension(R.dimen.actionbar_compat_height),
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageButton.setImageDrawable(item.getIcon());
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        imageButton.setContentDescription(item.getTitle());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feature id 0 is the options-panel id, so a tap reaches the activity the same way
                // a normal options-menu selection does.
                mActivity.onMenuItemSelected(0, item);
            }
        });

        // Add separator and new ImageButton to bar
        actionbarCompat.addView(separatorView);
        actionbarCompat.addView(imageButton);

        if(item.getItemId() == R.id.menu_refresh){
            // With a 48 px bar height, bPosDp is 16, so the spinner is 16x16 with left and top
            // margins of 16 and a right margin of 48-32=16. Its slot is then 48 px wide, the same
            // as the button it stands in for. The values are pixels, from getDimensionPixelSize.
            int bSizeDp = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
            int bPosDp = bSizeDp/3;
            ProgressBar progressBar = new ProgressBar(mActivity, null, R.attr.actionbarCompatProgressIndicatorStyle);
            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(bPosDp, bPosDp);
            progressLayoutParams.setMargins(bPosDp, bPosDp,bSizeDp-(bPosDp*2), 0);
            progressBar.setLayoutParams(progressLayoutParams);
            // The spinner starts hidden; setRefreshActionItemState swaps it in for the refresh
            // button.
            progressBar.setVisibility(View.GONE);
            progressBar.setId(R.id.actionbar_compat_item_refresh_progress);
            actionbarCompat.addView(progressBar);
        }

        return imageButton;
    }

    /**
     * Either view may be absent, and each is toggled on its own.
     */
    public void setRefreshActionItemState(boolean refreshing) {
        // Swap the refresh button with its progress indicator while refreshing.
        View refreshItem = mActivity.findViewById(R.id.menu_refresh);
        View refreshIndeterminateProgressView = mActivity.findViewById(R.id.actionbar_compat_item_refresh_progress);
        if(refreshItem != null){
            refreshItem.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        }
        if(refreshIndeterminateProgressView != null){
            refreshIndeterminateProgressView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Reports true only when the progress view exists and is VISIBLE. A missing view gives false,
     * and the result is never null.
     */
    public Boolean getRefreshActionItemState() {
        View refreshIndeterminateProgressView = mActivity.findViewById(R.id.actionbar_compat_item_refresh_progress);
        Boolean refreshing = false;
        if(refreshIndeterminateProgressView != null){
            int visibility = refreshIndeterminateProgressView.getVisibility();
            if(visibility == View.VISIBLE){
                refreshing = true;
            }
        }
        return refreshing;
    }
}
