/*
 * Lists the games flagged favorite = '1' for the host ScheduleActivity's scheduleType. It queries
 * the SCHEDULE content URI asynchronously through NotifyingAsyncQueryHandler, and onQueryComplete
 * hands the cursor to StarredAdapter. A ContentObserver on that URI requeries the current cursor
 * whenever data under it changes. A star toggle on a row reaches updateSelected, which runs
 * GameAsyncTask to write the favorite flag to SCHEDULE and STORAGE, inserting into STORAGE when no
 * row matched. Rows show the date/time header only when the start time differs from the previous
 * row, and team badges are colored by abbreviation.
 */
package com.privilia.footballschedule.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.ui.widget.CursorListener;
import com.privilia.footballschedule.ui.widget.StarredListAdapter;
import com.privilia.footballschedule.ui.widget.StarredListItem;
import com.privilia.footballschedule.util.NotifyingAsyncQueryHandler;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StarredFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener, CursorListener {

    protected String TAG = "footballpickem [Pick]";

    ArrayList<String[]> mData = new ArrayList<String[]>();

    ArrayList<String> mTieValue = new ArrayList<String>();

    ArrayList<Boolean[]> mCheck = new ArrayList<Boolean[]>();

    private Boolean[] reload;

    /**
     * Holds the latest query result, managed by the host activity. reloadFromArguments releases it
     * before starting a new query.
     */
    private Cursor mCursor;

    /**
     * Assigned in the StarredAdapter constructor from the activity's layout inflater service.
     */
    private LayoutInflater mInflater;

    private StarredAdapter mAdapter;

    /**
     * Created in onCreate before the first reloadFromArguments call, which depends on it being
     * non-null.
     */
    private NotifyingAsyncQueryHandler mQueryHandler;

    protected String weekNumber;

    /**
     * Sets no arguments. The query filter comes from the host activity instead.
     */
    static StarredFragment newInstance() {
        StarredFragment f = new StarredFragment();
        return f;
    }
    
    /**
     * The arguments parameter is not read. getActivity() must be a ScheduleActivity, or the cast
     * throws ClassCastException. The query runs with token 1 and a null cookie, and its cursor
     * arrives in onQueryComplete.
     */
    protected void reloadFromArguments(Bundle arguments) {
        if (mCursor != null) {
            // Stops activity management of the old cursor so the activity no longer requeries it;
            // the new cursor takes its place.
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }

        // Converts scheduleType to text so it can bind to the single "?" placeholder in the
        // selection.
        String scheduleType = String.valueOf(((ScheduleActivity)getActivity()).scheduleType);
        String where = "favorite = '1' AND schedule = ?";
        Log.d("TEST", where);

        mQueryHandler.startQuery(1, null, FootballScheduleContract.SCHEDULE.CONTENT_URI,
                null, where, new String[] { scheduleType }, null);
    }

    /**
     * The Handler is built on the thread that constructs the fragment, so onChange is posted to
     * that thread's looper.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The null check covers change notifications that arrive before the first query has
            // completed.
            if (mCursor != null)
                mCursor.requery();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance survives configuration changes, so mCursor, mAdapter and the query
        // handler carry over.
        setRetainInstance(true);

        final ContentResolver resolver = getActivity().getContentResolver();
        mQueryHandler = new NotifyingAsyncQueryHandler(resolver, this);

        // true also notifies for descendant URIs of SCHEDULE.CONTENT_URI.
        resolver.registerContentObserver(FootballScheduleContract.SCHEDULE.CONTENT_URI, true,
                mObserver);

        // The query starts before any view exists; the adapter is attached only once results
        // arrive.
        reloadFromArguments(null);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. It runs before super.onDestroy, while
        // getActivity() is still expected to be available.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout parameters of the layout's root element are
        // not applied against the container.
        View rootView = inflater.inflate(
                R.layout.fragment_pickem, null);

        return rootView;
    }

    @Override
    public void onNeedsRefresh() {
        // CursorListener callback that re-runs the starred query with the same filter.
        reloadFromArguments(null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // If the fragment is detached when the query finishes, getActivity() is null and the
        // cursor is neither stored nor attached.
        if (cursor != null && getActivity() != null) {
            mCursor = cursor;
            getActivity().startManagingCursor(mCursor);

            // The adapter is built only once. Later queries swap the cursor in through
            // changeCursor, which closes the previous cursor held by the adapter.
            if (mAdapter == null) {
                mAdapter = new StarredAdapter(getActivity(), mCursor);
            }

            mAdapter.setCursorListener(this);
            mAdapter.changeCursor(mCursor);
            mAdapter.notifyDataSetChanged();
            mAdapter.getCursor().requery();
            setListAdapter(mAdapter);

            mCursor.requery();

            // This change notification reaches mObserver, whose onChange requeries mCursor once
            // more; onChange itself does not notify again.
            getActivity().getContentResolver().notifyChange(FootballScheduleContract.SCHEDULE.CONTENT_URI, null);
        }
    }

    /**
     * Binds each starred game row from fragment_game_row, whose root must be a StarredListItem.
     * autoRequery is false, so refreshes come from mObserver and the explicit requery calls.
     */
    public class StarredAdapter extends ResourceCursorAdapter implements StarredListAdapter {

        private CursorListener mListener;

        private View mMultiSelectPanel;

        Context mContext;

        public StarredAdapter(Context context, Cursor cursor) {
            super(context, R.layout.fragment_game_row, cursor, false);
            // Sets the enclosing fragment's mInflater, not a field of this adapter.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
        }
        
        @Override
        public long getItemId(int position) {
            // List item ids are row positions, not the _id column. A game's id is instead read
            // back from the row's id TextView.
            return position;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The cast requires the row layout's root to be a StarredListItem. bindViewInit(this,
            // false) gives the item this adapter so its toggles reach updateSelected.
            StarredListItem root = (StarredListItem) super.newView(context, cursor, parent);
            root.bindViewInit(this, false);

            // Looks up the child views once per created row and caches them in the tag, so
            // bindView does no findViewById calls.
            ViewHolder holder = new ViewHolder();
            holder.id = (TextView) root.findViewById(R.id.game_id);
            holder.visitor_image = (ImageView) root.findViewById(R.id.visitor_image);
            holder.visitor = (TextView) root.findViewById(R.id.visitor_read_name);
            holder.visitor_abbreviation = (TextView) root.findViewById(R.id.visitor_abbreviation);
            holder.home_image = (ImageView) root.findViewById(R.id.home_image);
            holder.home = (TextView) root.findViewById(R.id.home_read_name);
            holder.home_abbreviation = (TextView) root.findViewById(R.id.home_abbreviation);
            holder.dateTimeHeader = root.findViewById(R.id.date_time_header);
            holder.date = (TextView) root.findViewById(R.id.date);
            holder.time = (TextView) root.findViewById(R.id.time);
            holder.vs = (TextView) root.findViewById(R.id.vs);
            holder.favorite = (ImageView) root.findViewById(R.id.game_favorite);

            root.setTag(holder);

            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Column indexes are looked up by name on every bind, so a missing column gives index
            // -1 and the read fails.
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
            String hReadName = cursor.getString(cursor.getColumnIndex("h_read_name"));
            String vReadName = cursor.getString(cursor.getColumnIndex("v_read_name"));
            String hAbb = cursor.getString(cursor.getColumnIndex("h_abb"));
            String vAbb = cursor.getString(cursor.getColumnIndex("v_abb"));
            cursor.getString(cursor.getColumnIndex("complete"));
            long dateTime = cursor.getLong(cursor.getColumnIndex("date_time"));

            holder.id.setText(id);

            // date_time is in seconds and is multiplied by 1000 to get milliseconds. For example,
            // 3600 becomes 3,600,000 ms, formatted in the default time zone as full weekday, short
            // month and day, and as a 12-hour time with an AM/PM marker.
            String dateConverted = new SimpleDateFormat("EEEE, MMM d").format(1000L * dateTime);
            String timeConverted = new SimpleDateFormat("h:mm aaa").format(1000L * dateTime);
            holder.date.setText(dateConverted);
            holder.time.setText(timeConverted);

            // The first row always shows its date and time header.
            if (cursor.getPosition() == 0) {
                holder.date.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.dateTimeHeader.setVisibility(View.VISIBLE);
            }
            else {
                // Hide the header when the previous game starts at the same time
                cursor.moveToPrevious();
                long lastDateTime = cursor.getLong(cursor.getColumnIndex("date_time"));
                // Moves the cursor back to the row being bound, because the adapter expects the
                // cursor to stay at this position for the rest of the bind.
                cursor.moveToNext();

                // Rows with date_time 1000 and 1000 hide the second header. Rows with 1000 and
                // 4600 keep both headers visible.
                if (lastDateTime == dateTime) {
                    holder.dateTimeHeader.setVisibility(View.GONE);
                }
                else {
                    holder.dateTimeHeader.setVisibility(View.VISIBLE);
                }
            }

            StarredListItem starView = (StarredListItem) view;

            // Sets both the star icon and the item's mStarred flag from the row's favorite value,
            // so recycled views never keep a previous row's star state.
            if (favorite == 1) {
                holder.favorite.setImageResource(R.drawable.ic_star_active);
                starView.mStarred = true;
            }
            else {
                holder.favorite.setImageResource(R.drawable.ic_star_inactive);
                starView.mStarred = false;
            }

            holder.home.setText(hReadName);
            holder.visitor.setText(vReadName);
            // An abbreviation not in the color list gives -1, which as an ARGB int is 0xFFFFFFFF,
            // opaque white.
            holder.visitor_image.setBackgroundColor(getTeamColor(mContext, vAbb));
            holder.visitor_abbreviation.setText(vAbb);
            holder.visitor_abbreviation.setTextColor(getTeamTextColor(mContext, vAbb));
            holder.home_image.setBackgroundColor(getTeamColor(mContext, hAbb));
            holder.home_abbreviation.setText(hAbb);
            holder.home_abbreviation.setTextColor(getTeamTextColor(mContext, hAbb));
        }

        /**
         * The listener stored here is passed to every GameAsyncTask that updateSelected starts.
         */
        public void setCursorListener(CursorListener listener) {
            mListener = listener;
        }

        @Override
        public void updateSelected(StarredListItem item, boolean isSelected) {
            ViewHolder view = (ViewHolder) item.getTag();
            TextView idText = view.id;
            String id = idText.getText().toString();

            GameAsyncTask task = new GameAsyncTask(mContext, id, mListener, isSelected);
            task.execute();
        }
    }

    /**
     * Caches a row's child views; newView fills it once and bindView reuses it.
     */
    static class ViewHolder {
        TextView id;
        ImageView visitor_image;
        TextView visitor;
        TextView visitor_abbreviation;
        ImageView home_image;
        TextView home;
        TextView home_abbreviation;
        View dateTimeHeader;
        TextView date;
        TextView time;
        ImageView favorite;
        TextView vs;
    }

    /**
     * Writes one game's favorite flag in the background. The execute parameters are ignored, and
     * all inputs come from the constructor.
     */
    static class GameAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

        private Context mContext;

        private String mID;

        private CursorListener mListener;

        private Boolean mIsStarred;

        public GameAsyncTask(Context context, String ID, CursorListener listener, Boolean isStarred) {
            mContext = context;
            mListener = listener;
            // String.valueOf turns a null ID into the text "null" rather than throwing.
            mID = String.valueOf(ID);
            mIsStarred = isStarred;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            ContentValues values = new ContentValues();
            values.put("_id", mID);
            // The Boolean is unboxed, so a null isStarred throws here. true stores 1 and false
            // stores 0.
            values.put("favorite", mIsStarred ? 1 : 0);
            String where = "_id = ?";

            // Updates the SCHEDULE row whose _id matches. The notification then lets mObserver
            // requery the starred list.
            mContext.getContentResolver().update(FootballScheduleContract.SCHEDULE.CONTENT_URI, values, where, new String[] { mID });
            mContext.getContentResolver().notifyChange(FootballScheduleContract.SCHEDULE.CONTENT_URI, null);

            where = "_id = ?";
            ContentValues values1 = new ContentValues();
            values1.put("_id", mID);
            values1.put("favorite", mIsStarred ? 1 : 0);
            // count1 is the number of STORAGE rows changed; 0 means this game has no stored row
            // yet.
            int count1 = mContext.getContentResolver().update(FootballScheduleContract.STORAGE.CONTENT_URI, values1, where, new String[] { mID });

            // No stored row yet, so insert one with the current time
            if (count1 == 0) {
                // Stores the current epoch milliseconds. Wrapping in java.sql.Date and calling
                // getTime returns the same value. postid is set to the game id.
                values1.put("date", (new Date(new java.util.Date().getTime())).getTime());
                values1.put("postid", mID);
                mContext.getContentResolver().insert(FootballScheduleContract.STORAGE.CONTENT_URI, values1);
            }

            // Notifies STORAGE observers whether the row was updated or inserted.
            mContext.getContentResolver().notifyChange(FootballScheduleContract.STORAGE.CONTENT_URI, null);

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mListener != null) {
            }
        }
    }

    /**
     * Lowercases the abbreviation, so "BAL" matches "bal", then looks up its primary color
     * resource. An unmatched abbreviation returns -1, and a null abbreviation throws at
     * toLowerCase.
     */
    private int getTeamColor(Context context, String team) {
        int team_image = -1;
        team = team.toLowerCase();

        if (team.equals("bal")) {
            team_image = context.getResources().getColor(R.color.bal_primary);
        }
        else if (team.equals("cin")) {
            team_image = context.getResources().getColor(R.color.cin_primary);
        }
        else if (team.equals("cle")) {
            team_image = context.getResources().getColor(R.color.cle_primary);
        }
        else if (team.equals("pit")) {
            team_image = context.getResources().getColor(R.color.pit_primary);
        }
        else if (team.equals("hou")) {
            team_image = context.getResources().getColor(R.color.hou_primary);
        }
        else if (team.equals("ind")) {
            team_image = context.getResources().getColor(R.color.ind_primary);
        }
        else if (team.equals("jax")) {
            team_image = context.getResources().getColor(R.color.jax_primary);
        }
        else if (team.equals("ten")) {
            team_image = context.getResources().getColor(R.color.ten_primary);
        }
        else if (team.equals("buf")) {
            team_image = context.getResources().getColor(R.color.buf_primary);
        }
        else if (team.equals("mia")) {
            team_image = context.getResources().getColor(R.color.mia_primary);
        }
        else if (team.equals("ne")) {
            team_image = context.getResources().getColor(R.color.ne_primary);
        }
        else if (team.equals("nyj")) {
            team_image = context.getResources().getColor(R.color.nyj_primary);
        }
        else if (team.equals("den")) {
            team_image = context.getResources().getColor(R.color.den_primary);
        }
        else if (team.equals("kc")) {
            team_image = context.getResources().getColor(R.color.kc_primary);
        }
        else if (team.equals("oak")) {
            team_image = context.getResources().getColor(R.color.oak_primary);
        }
        else if (team.equals("sd")) {
            team_image = context.getResources().getColor(R.color.sd_primary);
        }
        else if (team.equals("chi")) {
            team_image = context.getResources().getColor(R.color.chi_primary);
        }
        else if (team.equals("det")) {
            team_image = context.getResources().getColor(R.color.det_primary);
        }
        else if (team.equals("gb")) {
            team_image = context.getResources().getColor(R.color.gb_primary);
        }
        else if (team.equals("min")) {
            team_image = context.getResources().getColor(R.color.min_primary);
        }
        else if (team.equals("atl")) {
            team_image = context.getResources().getColor(R.color.atl_primary);
        }
        else if (team.equals("car")) {
            team_image = context.getResources().getColor(R.color.car_primary);
        }
        else if (team.equals("no")) {
            team_image = context.getResources().getColor(R.color.no_primary);
        }
        else if (team.equals("tb")) {
            team_image = context.getResources().getColor(R.color.tb_primary);
        }
        else if (team.equals("dal")) {
            team_image = context.getResources().getColor(R.color.dal_primary);
        }
        else if (team.equals("nyg")) {
            team_image = context.getResources().getColor(R.color.nyg_primary);
        }
        else if (team.equals("phi")) {
            team_image = context.getResources().getColor(R.color.phi_primary);
        }
        else if (team.equals("was")) {
            team_image = context.getResources().getColor(R.color.was_primary);
        }
        else if (team.equals("ari")) {
            team_image = context.getResources().getColor(R.color.ari_primary);
        }
        else if (team.equals("sf")) {
            team_image = context.getResources().getColor(R.color.sf_primary);
        }
        else if (team.equals("sea")) {
            team_image = context.getResources().getColor(R.color.sea_primary);
        }
        else if (team.equals("stl")) {
            team_image = context.getResources().getColor(R.color.stl_primary);
        }

        return team_image;
    }

    /**
     * Uses the same abbreviation list and lowercasing as getTeamColor but returns the secondary
     * color, which bindView uses for the abbreviation text. An unmatched abbreviation returns -1.
     */
    private int getTeamTextColor(Context context, String team) {
        int team_image = -1;
        team = team.toLowerCase();

        if (team.equals("bal")) {
            team_image = context.getResources().getColor(R.color.bal_secondary);
        }
        else if (team.equals("cin")) {
            team_image = context.getResources().getColor(R.color.cin_secondary);
        }
        else if (team.equals("cle")) {
            team_image = context.getResources().getColor(R.color.cle_secondary);
        }
        else if (team.equals("pit")) {
            team_image = context.getResources().getColor(R.color.pit_secondary);
        }
        else if (team.equals("hou")) {
            team_image = context.getResources().getColor(R.color.hou_secondary);
        }
        else if (team.equals("ind")) {
            team_image = context.getResources().getColor(R.color.ind_secondary);
        }
        else if (team.equals("jax")) {
            team_image = context.getResources().getColor(R.color.jax_secondary);
        }
        else if (team.equals("ten")) {
            team_image = context.getResources().getColor(R.color.ten_secondary);
        }
        else if (team.equals("buf")) {
            team_image = context.getResources().getColor(R.color.buf_secondary);
        }
        else if (team.equals("mia")) {
            team_image = context.getResources().getColor(R.color.mia_secondary);
        }
        else if (team.equals("ne")) {
            team_image = context.getResources().getColor(R.color.ne_secondary);
        }
        else if (team.equals("nyj")) {
            team_image = context.getResources().getColor(R.color.nyj_secondary);
        }
        else if (team.equals("den")) {
            team_image = context.getResources().getColor(R.color.den_secondary);
        }
        else if (team.equals("kc")) {
            team_image = context.getResources().getColor(R.color.kc_secondary);
        }
        else if (team.equals("oak")) {
            team_image = context.getResources().getColor(R.color.oak_secondary);
        }
        else if (team.equals("sd")) {
            team_image = context.getResources().getColor(R.color.sd_secondary);
        }
        else if (team.equals("chi")) {
            team_image = context.getResources().getColor(R.color.chi_secondary);
        }
        else if (team.equals("det")) {
            team_image = context.getResources().getColor(R.color.det_secondary);
        }
        else if (team.equals("gb")) {
            team_image = context.getResources().getColor(R.color.gb_secondary);
        }
        else if (team.equals("min")) {
            team_image = context.getResources().getColor(R.color.min_secondary);
        }
        else if (team.equals("atl")) {
            team_image = context.getResources().getColor(R.color.atl_secondary);
        }
        else if (team.equals("car")) {
            team_image = context.getResources().getColor(R.color.car_secondary);
        }
        else if (team.equals("no")) {
            team_image = context.getResources().getColor(R.color.no_secondary);
        }
        else if (team.equals("tb")) {
            team_image = context.getResources().getColor(R.color.tb_secondary);
        }
        else if (team.equals("dal")) {
            team_image = context.getResources().getColor(R.color.dal_secondary);
        }
        else if (team.equals("nyg")) {
            team_image = context.getResources().getColor(R.color.nyg_secondary);
        }
        else if (team.equals("phi")) {
            team_image = context.getResources().getColor(R.color.phi_secondary);
        }
        else if (team.equals("was")) {
            team_image = context.getResources().getColor(R.color.was_secondary);
        }
        else if (team.equals("ari")) {
            team_image = context.getResources().getColor(R.color.ari_secondary);
        }
        else if (team.equals("sf")) {
            team_image = context.getResources().getColor(R.color.sf_secondary);
        }
        else if (team.equals("sea")) {
            team_image = context.getResources().getColor(R.color.sea_secondary);
        }
        else if (team.equals("stl")) {
            team_image = context.getResources().getColor(R.color.stl_secondary);
        }

        return team_image;
    }

    private void createAd(LinearLayout adView) {
    }
}
