/*
 * Shows schedule games in an expandable list, one group per week and one child row per game, with
 * a star on each row for marking favorites. The group cursor passed to the constructor supplies
 * the weeks, and getChildrenCursor queries the schedule content URI for that week's games of the
 * current schedule type. newChildView inflates each game row as a StarredListItem and caches its
 * views in a ViewHolder. bindChildView then fills the row from the cursor, showing a date/time
 * header only where the timestamp changes from the row above. A star tap arrives through
 * updateSelected, which starts a GameAsyncTask to write the favorite flag to both the schedule and
 * storage tables. setScheduleType has to be called before groups expand, since every child query
 * filters on it.
 */
package com.privilia.footballschedule.ui.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.footballschedule.R;
import com.privilia.footballschedule.provider.FootballScheduleContract;
import android.widget.SimpleCursorTreeAdapter;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Implements StarredListAdapter so that each StarredListItem row can report star taps back to this
 * adapter through updateSelected.
 */
public class ScheduleCursorAdapter extends SimpleCursorTreeAdapter implements StarredListAdapter{
    /**
     * Used for color resources, the content resolver and the default shared preferences, including
     * from getChildrenCursor and GameAsyncTask.
     */
    Context mContext;
    /**
     * Static, so it is shared by every instance of this adapter: a call to setCursorListener on
     * any one of them replaces the listener for all, and each GameAsyncTask gets whichever
     * listener was set last.
     */
    private static CursorListener mListener;
    /**
     * Matched against the "schedule" column in getChildrenCursor; if it is still null there,
     * String.valueOf turns it into the text "null".
     */
    private String scheduleType;

    public void setCursorListener(CursorListener listener) {
        mListener = listener;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    /**
     * groupFrom and groupTo bind group cursor columns onto the group layout, and bindGroupView
     * relies on that binding having already filled R.id.groupname.
     */
    public ScheduleCursorAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        this.mContext = context;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // The tag is the ViewHolder set in newChildView, so this only works on views that
        // newChildView created.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Each of these columns must exist in the child cursor; getColumnIndex returns -1 for a
        // missing name.
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
        String hReadName = cursor.getString(cursor.getColumnIndex("h_read_name"));
        String vReadName = cursor.getString(cursor.getColumnIndex("v_read_name"));
        String hAbb = cursor.getString(cursor.getColumnIndex("h_abb"));
        String vAbb = cursor.getString(cursor.getColumnIndex("v_abb"));
        cursor.getString(cursor.getColumnIndex("complete"));
        // date_time holds seconds since the epoch, so it is multiplied by 1000 below to give the
        // milliseconds that SimpleDateFormat expects (1000 seconds becomes 1,000,000 ms).
        long dateTime = cursor.getLong(cursor.getColumnIndex("date_time"));

        holder.id.setText(id);
        // Both formats use the device's default locale and time zone, so the same stored value can
        // show a different day or hour on another device.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d");
        String dateConverted = sdf.format(1000L * dateTime);
        SimpleDateFormat s2df = new SimpleDateFormat("h:mm aaa");
        String timeConverted = s2df.format(1000L * dateTime);
        holder.date.setText(dateConverted);
        holder.time.setText(timeConverted);

        //split into day sections
        if(cursor.getPosition()==0){
            //we are at the top of the list
            holder.date.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            holder.dateTimeHeader.setVisibility(View.VISIBLE);
        }else {
            // compare with the previous row
            cursor.moveToPrevious();
            long lastDateTime = cursor.getLong(cursor.getColumnIndex("date_time"));
            cursor.moveToNext();
            // The header is hidden only when the timestamps are exactly equal: two games both at
            // 1409875200 share one header, while a game on the same day at a different time gets
            // its own.
            if (lastDateTime == dateTime) {
                holder.dateTimeHeader.setVisibility(View.GONE);
            } else {
                holder.dateTimeHeader.setVisibility(View.VISIBLE);
            }
        }

        // The child layout's root must be a StarredListItem. Copying the stored flag into mStarred
        // lets the next star tap toggle from the saved state.
        StarredListItem starView = (StarredListItem)view;
        // favorite is stored as 1 or 0, matching what GameAsyncTask writes.
        if (favorite == 1) {
            holder.favorite.setImageResource(R.drawable.ic_star_active);
            starView.mStarred = true;
        } else {
            holder.favorite.setImageResource(R.drawable.ic_star_inactive);
            starView.mStarred = false;
        }

        holder.home.setText(hReadName);
        holder.visitor.setText(vReadName);
        // Unknown abbreviations give -1 from the color helpers, which as an ARGB int is opaque
        // white.
        holder.visitor_image.setBackgroundColor(getTeamColor(mContext, vAbb));
        holder.visitor_abbreviation.setText(vAbb);
        holder.visitor_abbreviation.setTextColor(getTeamTextColor(mContext, vAbb));
        holder.home_image.setBackgroundColor(getTeamColor(mContext, hAbb));
        holder.home_abbreviation.setText(hAbb);
        holder.home_abbreviation.setTextColor(getTeamTextColor(mContext, hAbb));
    }

    @Override
    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // super inflates the child layout. bindViewInit hands this adapter to the row so that star
        // taps call updateSelected.
        StarredListItem root = (StarredListItem) super.newChildView(context, cursor, isLastChild, parent);
        root.bindViewInit(this, false);

        //cache the viewHolder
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
    protected  void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded){
        // super binds the group columns first, so the week value is already in groupname when it
        // is read below.
        super.bindGroupView(view, context, cursor, isExpanded);
        TextView groupName = (TextView) view.findViewById(R.id.groupname);
        TextView groupDate = (TextView) view.findViewById(R.id.groupdate);
        CharSequence groupNameTemp = groupName.getText();
        // Week "0" gets a fixed label; any other value gets a prefix, so "3" becomes "Week: 3".
        // The date field is always cleared.
        if(groupNameTemp.equals("0")){
            groupName.setText("Hall of Fame Weekend");
        }else {
            groupName.setText("Week: " + groupNameTemp);
        }
        groupDate.setText("");
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // Notifies observers that the data changed each time a group closes, so the list redraws
        // its rows.
        notifyDataSetChanged();
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        String orderBy = "_id ASC";
        // The group cursor must have a "week" column.
        String week = groupCursor.getString(groupCursor.getColumnIndex("week"));
        String where = "week = ? AND schedule = ?";
        String[] whereArgs = new String[] { String.valueOf(week), String.valueOf(scheduleType) };
        // A null projection returns all columns, which covers every column read in bindChildView.
        // The query runs on the calling thread.
        Cursor childCursor =  mContext.getContentResolver().query(FootballScheduleContract.SCHEDULE.CONTENT_URI, null, where, whereArgs, orderBy);
        childCursor.moveToFirst();
        return childCursor;
    }

    @Override
    public void updateSelected(StarredListItem item, boolean isSelected) {
        // While "preference_in_refresh" is true, star taps are not written; the preference
        // defaults to false.
        if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("preference_in_refresh", false)) {
            // The game id is read back from the game_id text that bindChildView set, so the row
            // must already have been bound.
            ViewHolder view = (ViewHolder) item.getTag();
            TextView idText = view.id;
            String id = idText.getText().toString();
            GameAsyncTask task = new GameAsyncTask(mContext, id, mListener, isSelected);
            task.execute();
        }

    }

    /**
     * Holds the child views found once in newChildView, so that bindChildView does not search the
     * layout on every bind.
     */
    static class ViewHolder {
        TextView id;
        ImageView visitor_image,home_image;
        TextView visitor,home,visitor_abbreviation,home_abbreviation;
        TextView date,time,vs;
        ImageView favorite;
        View dateTimeHeader;
    }

    /**
     * Lowercases the abbreviation and maps it to the team's primary color resource, so "GB"
     * resolves to gb_primary. Any value not listed returns -1, and a null abbreviation throws
     * NullPointerException at toLowerCase.
     */
    private int getTeamColor(Context context, String teamCap){
        int team_image = -1;
        String team = teamCap.toLowerCase();
        if (team.equals("bal")) {
            team_image = context.getResources().getColor(R.color.bal_primary);
        } else if (team.equals("cin")) {
            team_image = context.getResources().getColor(R.color.cin_primary);
        } else if (team.equals("cle")) {
            team_image = context.getResources().getColor(R.color.cle_primary);
        } else if (team.equals("pit")) {
            team_image = context.getResources().getColor(R.color.pit_primary);
        } else if (team.equals("hou")) {
            team_image = context.getResources().getColor(R.color.hou_primary);
        } else if (team.equals("ind")) {
            team_image = context.getResources().getColor(R.color.ind_primary);
        } else if (team.equals("jax")) {
            team_image = context.getResources().getColor(R.color.jax_primary);
        } else if (team.equals("ten")) {
            team_image = context.getResources().getColor(R.color.ten_primary);
        } else if (team.equals("buf")) {
            team_image = context.getResources().getColor(R.color.buf_primary);
        } else if (team.equals("mia")) {
            team_image = context.getResources().getColor(R.color.mia_primary);
        } else if (team.equals("ne")) {
            team_image = context.getResources().getColor(R.color.ne_primary);
        } else if (team.equals("nyj")) {
            team_image = context.getResources().getColor(R.color.nyj_primary);
        } else if (team.equals("den")) {
            team_image = context.getResources().getColor(R.color.den_primary);
        } else if (team.equals("kc")) {
            team_image = context.getResources().getColor(R.color.kc_primary);
        } else if (team.equals("oak")) {
            team_image = context.getResources().getColor(R.color.oak_primary);
        } else if (team.equals("sd")) {
            team_image = context.getResources().getColor(R.color.sd_primary);
        } else if (team.equals("chi")) {
            team_image = context.getResources().getColor(R.color.chi_primary);
        } else if (team.equals("det")) {
            team_image = context.getResources().getColor(R.color.det_primary);
        } else if (team.equals("gb")) {
            team_image = context.getResources().getColor(R.color.gb_primary);
        } else if (team.equals("min")) {
            team_image = context.getResources().getColor(R.color.min_primary);
        } else if (team.equals("atl")) {
            team_image = context.getResources().getColor(R.color.atl_primary);
        } else if (team.equals("car")) {
            team_image = context.getResources().getColor(R.color.car_primary);
        } else if (team.equals("no")) {
            team_image = context.getResources().getColor(R.color.no_primary);
        } else if (team.equals("tb")) {
            team_image = context.getResources().getColor(R.color.tb_primary);
        } else if (team.equals("dal")) {
            team_image = context.getResources().getColor(R.color.dal_primary);
        } else if (team.equals("nyg")) {
            team_image = context.getResources().getColor(R.color.nyg_primary);
        } else if (team.equals("phi")) {
            team_image = context.getResources().getColor(R.color.phi_primary);
        } else if (team.equals("was")) {
            team_image = context.getResources().getColor(R.color.was_primary);
        } else if (team.equals("ari")) {
            team_image = context.getResources().getColor(R.color.ari_primary);
        } else if (team.equals("sf")) {
            team_image = context.getResources().getColor(R.color.sf_primary);
        } else if (team.equals("sea")) {
            team_image = context.getResources().getColor(R.color.sea_primary);
        } else if (team.equals("stl")) {
            team_image = context.getResources().getColor(R.color.stl_primary);
        }
        return team_image;
    }

    /**
     * Works the same way as getTeamColor but returns the team's secondary color, used for the
     * abbreviation text drawn over the primary background.
     */
    private int getTeamTextColor(Context context, String teamCap){
        int team_image = -1;
        String team = teamCap.toLowerCase();
        if (team.equals("bal")) {
            team_image = context.getResources().getColor(R.color.bal_secondary);
        } else if (team.equals("cin")) {
            team_image = context.getResources().getColor(R.color.cin_secondary);
        } else if (team.equals("cle")) {
            team_image = context.getResources().getColor(R.color.cle_secondary);
        } else if (team.equals("pit")) {
            team_image = context.getResources().getColor(R.color.pit_secondary);
        } else if (team.equals("hou")) {
            team_image = context.getResources().getColor(R.color.hou_secondary);
        } else if (team.equals("ind")) {
            team_image = context.getResources().getColor(R.color.ind_secondary);
        } else if (team.equals("jax")) {
            team_image = context.getResources().getColor(R.color.jax_secondary);
        } else if (team.equals("ten")) {
            team_image = context.getResources().getColor(R.color.ten_secondary);
        } else if (team.equals("buf")) {
            team_image = context.getResources().getColor(R.color.buf_secondary);
        } else if (team.equals("mia")) {
            team_image = context.getResources().getColor(R.color.mia_secondary);
        } else if (team.equals("ne")) {
            team_image = context.getResources().getColor(R.color.ne_secondary);
        } else if (team.equals("nyj")) {
            team_image = context.getResources().getColor(R.color.nyj_secondary);
        } else if (team.equals("den")) {
            team_image = context.getResources().getColor(R.color.den_secondary);
        } else if (team.equals("kc")) {
            team_image = context.getResources().getColor(R.color.kc_secondary);
        } else if (team.equals("oak")) {
            team_image = context.getResources().getColor(R.color.oak_secondary);
        } else if (team.equals("sd")) {
            team_image = context.getResources().getColor(R.color.sd_secondary);
        } else if (team.equals("chi")) {
            team_image = context.getResources().getColor(R.color.chi_secondary);
        } else if (team.equals("det")) {
            team_image = context.getResources().getColor(R.color.det_secondary);
        } else if (team.equals("gb")) {
            team_image = context.getResources().getColor(R.color.gb_secondary);
        } else if (team.equals("min")) {
            team_image = context.getResources().getColor(R.color.min_secondary);
        } else if (team.equals("atl")) {
            team_image = context.getResources().getColor(R.color.atl_secondary);
        } else if (team.equals("car")) {
            team_image = context.getResources().getColor(R.color.car_secondary);
        } else if (team.equals("no")) {
            team_image = context.getResources().getColor(R.color.no_secondary);
        } else if (team.equals("tb")) {
            team_image = context.getResources().getColor(R.color.tb_secondary);
        } else if (team.equals("dal")) {
            team_image = context.getResources().getColor(R.color.dal_secondary);
        } else if (team.equals("nyg")) {
            team_image = context.getResources().getColor(R.color.nyg_secondary);
        } else if (team.equals("phi")) {
            team_image = context.getResources().getColor(R.color.phi_secondary);
        } else if (team.equals("was")) {
            team_image = context.getResources().getColor(R.color.was_secondary);
        } else if (team.equals("ari")) {
            team_image = context.getResources().getColor(R.color.ari_secondary);
        } else if (team.equals("sf")) {
            team_image = context.getResources().getColor(R.color.sf_secondary);
        } else if (team.equals("sea")) {
            team_image = context.getResources().getColor(R.color.sea_secondary);
        } else if (team.equals("stl")) {
            team_image = context.getResources().getColor(R.color.stl_secondary);
        }
        return team_image;
    }


    /**
     * Saves one game's favorite flag off the UI thread. It ignores its varargs parameters and
     * takes all its input from the constructor.
     */
    static class GameAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

        private Context mContext;
        private String mID;
        private CursorListener mListener;
        private Boolean mIsStarred;

        public GameAsyncTask(Context context, String ID, CursorListener listener, Boolean isStarred) {
            mContext = context;
            mListener = listener;
            // A null ID becomes the text "null" here.
            mID = String.valueOf(ID);
            mIsStarred = isStarred;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // select the real entry via id and update it

            ContentValues values = new ContentValues();
            // The first update sets favorite in the schedule table row whose _id matches.
            values.put("_id", mID);

            values.put("favorite", mIsStarred ? 1 : 0);

            String where = "_id = ?";
            String[] whereArgs = new String[] { mID };

            mContext.getContentResolver().update(FootballScheduleContract.SCHEDULE.CONTENT_URI, values, where, whereArgs);
            // Tells observers of the schedule URI that the data changed, so cursors on it can
            // reload.
            mContext.getContentResolver().notifyChange(FootballScheduleContract.SCHEDULE.CONTENT_URI, null);

            where = "_id = ?";
            // A fresh ContentValues is built for the storage table with the same where clause and
            // arguments.
            values = new ContentValues();
            values.put("_id", mID);
            values.put("favorite", mIsStarred ? 1 : 0);

            int rowsupdate =  mContext.getContentResolver().update(FootballScheduleContract.STORAGE.CONTENT_URI, values, where, whereArgs);
            // No storage row matched, so a new one is inserted with the current time in
            // milliseconds as date and the game id as postid. sqlToday.getTime() returns the same
            // value as today.getTime().
            if (rowsupdate == 0){
                //if doesnt exist create
                java.util.Date today = new java.util.Date();
                Date sqlToday = new Date(today.getTime());
                values.put("date",  sqlToday.getTime());
                values.put("postid", mID);
                mContext.getContentResolver().insert(FootballScheduleContract.STORAGE.CONTENT_URI, values);
            }

            // The storage URI is notified whether the row was updated or inserted.
            mContext.getContentResolver().notifyChange(FootballScheduleContract.STORAGE.CONTENT_URI, null);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (mListener != null) {
            }
        }
    }


}
