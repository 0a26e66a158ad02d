/*
 * Lets a starred row report a star toggle back to its adapter.
 */
package com.privilia.footballschedule.ui.widget;

public interface StarredListAdapter {
    public void updateSelected(StarredListItem group, boolean isSelected);
}
