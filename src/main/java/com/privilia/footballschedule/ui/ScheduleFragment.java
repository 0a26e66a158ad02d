package com.privilia.footballschedule.ui;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.ui.widget.CursorListener;
import com.privilia.footballschedule.ui.widget.ScheduleCursorAdapter;
import com.privilia.footballschedule.util.NotifyingAsyncQueryHandler;

/**
 * Lists the weeks of the current schedule type as groups and their games as children.
 */
public class ScheduleFragment extends Fragment implements
        NotifyingAsyncQueryHandler.AsyncQueryListener, CursorListener {

    private ExpandableListView mList;
    private ScheduleCursorAdapter mAdapter;
    private NotifyingAsyncQueryHandler mQueryHandler;
    private Cursor mCursor;
    private String mScheduleType;

    static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    /**
     * The arguments are ignored. The schedule type is read from the host ScheduleActivity.
     */
    protected void reloadFromArguments(Bundle arguments) {
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }
        mScheduleType = String.valueOf(((ScheduleActivity) getActivity()).scheduleType);

        String[] projection = new String[] { "_id", "week, COUNT(week) AS groupCount" };
        // One group a week of this type (the GROUP BY goes through the where clause)
        String where = "schedule = ?) GROUP BY (week";
        mQueryHandler.startQuery(1, null, FootballScheduleContract.SCHEDULE.CONTENT_URI,
                projection, where, new String[] { mScheduleType }, "_id ASC");
    }

    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null) mCursor.requery();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        final ContentResolver resolver = getActivity().getContentResolver();
        mQueryHandler = new NotifyingAsyncQueryHandler(resolver, this);
        resolver.registerContentObserver(FootballScheduleContract.SCHEDULE.CONTENT_URI, true, mObserver);
        reloadFromArguments(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = (ExpandableListView) inflater.inflate(R.layout.activity_tabs_schedule, null);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        return mList;
    }

    @Override
    public void onDestroy() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    @Override
    public void onNeedsRefresh() {
        reloadFromArguments(null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null && getActivity() != null) {
            mCursor = cursor;
            getActivity().startManagingCursor(mCursor);
            if (mAdapter == null) {
                mAdapter = new ScheduleCursorAdapter(getActivity(), mCursor,
                        R.layout.activity_tabs_schedule_group, new String[] { "week", "groupCount" },
                        new int[] { R.id.groupname, R.id.groupdate },
                        R.layout.fragment_game_row, new String[] { "v_read_name", "h_read_name" },
                        new int[] { R.id.v_read_name, R.id.h_read_name });
            } else {
                mAdapter.changeCursor(mCursor);
            }
            mAdapter.setScheduleType(mScheduleType);
            mAdapter.setCursorListener(this);
            if (mList != null && mList.getExpandableListAdapter() != mAdapter) {
                mList.setAdapter(mAdapter);
            }
        }
    }
}
