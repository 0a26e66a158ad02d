package com.privilia.footballschedule.ui.widget;

/**
 * Told when the list it shows must be queried again.
 */
public interface CursorListener {
    public void onNeedsRefresh();
}
