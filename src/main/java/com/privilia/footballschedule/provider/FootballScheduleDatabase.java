/*
 * An SQLiteOpenHelper that creates the app's SQLite file with three tables: schedule, storage and
 * image_cache. onCreate runs all three CREATE TABLE statements when the file does not exist yet.
 * onUpgrade runs when the stored version is lower than DB_VERSION. Upgrading from version 1 drops
 * and recreates only the schedule table, which loses its rows, and leaves storage and image_cache
 * untouched. The provider opens this helper for every read and write and uses the names in Tables
 * to choose a table.
 */
package com.privilia.footballschedule.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.privilia.footballschedule.provider.FootballScheduleContract.ImageCacheColumns;
import com.privilia.footballschedule.provider.FootballScheduleContract.ScheduleColumns;
import com.privilia.footballschedule.provider.FootballScheduleContract.StorageColumns;

public class FootballScheduleDatabase extends SQLiteOpenHelper {
  private static final String DB_NAME = "footballschedule.db";
  /**
   * Raising this number makes the helper call onUpgrade with the old number. Each older version
   * needs its own case there, or its upgrade will do nothing.
   */
  private static final int DB_VERSION = 2;

  /**
   * These are the table names the provider passes to SelectionBuilder and insertOrThrow.
   */
  interface Tables {

    public static final String SCHEDULE = "schedule";
    public static final String STORAGE = "storage";
    public static final String IMAGE_CACHE = "image_cache";
  }

  public FootballScheduleDatabase(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * In the schedule table, _id is INTEGER PRIMARY KEY without AUTOINCREMENT. SQLite may reuse the
   * highest deleted id, and inserts may supply their own _id. Columns not given on insert are
   * NULL, except FAVORITE and READ, which default to 0.
   */
  public static final String SQL_SCHEDULE = "CREATE TABLE " + Tables.SCHEDULE + " ("
      + BaseColumns._ID + " INTEGER PRIMARY KEY,"
      + ScheduleColumns.V_READ_NAME + " TEXT,"
      + ScheduleColumns.H_READ_NAME + " TEXT,"
      + ScheduleColumns.WEEK + " INTEGER,"
      + ScheduleColumns.SCHEDULE + " TEXT,"
      + ScheduleColumns.DATE_TIME + " TEXT,"
      + ScheduleColumns.RESCHEDULE_FLAG + " TEXT,"
      + ScheduleColumns.RESCHEDULE_DATE_TIME + " TEXT,"
      + ScheduleColumns.V_ABB + " TEXT,"
      + ScheduleColumns.H_ABB + " TEXT,"
      + ScheduleColumns.V_DIVISION + " TEXT,"
      + ScheduleColumns.V_REGION + " TEXT,"
      + ScheduleColumns.H_DIVISION + " TEXT,"
      + ScheduleColumns.H_REGION + " TEXT,"
      + ScheduleColumns.PICKS_READ_NAME + " TEXT,"
      + ScheduleColumns.PICKS_ABB + " TEXT,"
      + ScheduleColumns.COMPLETE + " TEXT,"
      + ScheduleColumns.V_SCORE + " TEXT,"
      + ScheduleColumns.H_SCORE + " TEXT,"
      + ScheduleColumns.SCORE_TIE + " TEXT,"
      + ScheduleColumns.FAVORITE + " INTEGER DEFAULT 0,"
      + ScheduleColumns.READ + " INTEGER DEFAULT 0);" ;

  /**
   * In the storage table, postid and date are NOT NULL, so the provider's insertOrThrow raises an
   * exception for a row that leaves either one out.
   */
  private static final String SQL_STORAGE = "CREATE TABLE " + Tables.STORAGE + " ("
      + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + StorageColumns.POSTID + " INTEGER NOT NULL,"
      + StorageColumns.DATE + " INTEGER NOT NULL,"
      + StorageColumns.FAVORITE + " INTEGER DEFAULT 0,"
      + StorageColumns.READ + " INTEGER DEFAULT 0);";

  private static final String SQL_IMAGE_CACHE = "CREATE TABLE " + Tables.IMAGE_CACHE + " ("
      + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + ImageCacheColumns.ID + " TEXT,"
      + ImageCacheColumns.URI + " TEXT,"
      + ImageCacheColumns.URL + " TEXT);";


  @Override
  public void onCreate(SQLiteDatabase db) {
    // No table refers to another, so the order of these statements does not matter.
    db.execSQL(SQL_SCHEDULE);
    db.execSQL(SQL_STORAGE);
    db.execSQL(SQL_IMAGE_CACHE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The switch is on the version found on disk. Only version 1 has a case, so any other old
    // version leaves every table as it is.
    switch (oldVersion) {
      case 1:
        // The schedule table is dropped along with all its rows, including FAVORITE and READ
        // values. The new table has the same columns as SQL_SCHEDULE, so a schema change must be
        // made in both statements.
        db.execSQL("DROP TABLE IF EXISTS schedule");
        db.execSQL("CREATE TABLE " + Tables.SCHEDULE + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + ScheduleColumns.V_READ_NAME + " TEXT,"
            + ScheduleColumns.H_READ_NAME + " TEXT,"
            + ScheduleColumns.WEEK + " INTEGER,"
            + ScheduleColumns.SCHEDULE + " TEXT,"
            + ScheduleColumns.DATE_TIME + " TEXT,"
            + ScheduleColumns.RESCHEDULE_FLAG + " TEXT,"
            + ScheduleColumns.RESCHEDULE_DATE_TIME + " TEXT,"
            + ScheduleColumns.V_ABB + " TEXT,"
            + ScheduleColumns.H_ABB + " TEXT,"
            + ScheduleColumns.V_DIVISION + " TEXT,"
            + ScheduleColumns.V_REGION + " TEXT,"
            + ScheduleColumns.H_DIVISION + " TEXT,"
            + ScheduleColumns.H_REGION + " TEXT,"
            + ScheduleColumns.PICKS_READ_NAME + " TEXT,"
            + ScheduleColumns.PICKS_ABB + " TEXT,"
            + ScheduleColumns.COMPLETE + " TEXT,"
            + ScheduleColumns.V_SCORE + " TEXT,"
            + ScheduleColumns.H_SCORE + " TEXT,"
            + ScheduleColumns.SCORE_TIE + " TEXT,"
            + ScheduleColumns.FAVORITE + " INTEGER DEFAULT 0,"
            + ScheduleColumns.READ + " INTEGER DEFAULT 0);");
    }
  }
}
