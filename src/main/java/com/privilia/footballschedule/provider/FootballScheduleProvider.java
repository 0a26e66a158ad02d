/*
 * A ContentProvider that serves the schedule, storage and image cache tables from
 * FootballScheduleDatabase under one authority. A static UriMatcher turns each incoming URI into
 * an integer code, and each method switches on that code. query, update and delete all call
 * buildSimpleSelection, which limits a SelectionBuilder to the code's table and, for a URI ending
 * in an id, to that row. The caller's own selection is then applied before the builder runs.
 * insert accepts only table URIs and returns the new row's URI. A URI that matches no pattern
 * throws UnsupportedOperationException.
 */
package com.privilia.footballschedule.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.privilia.footballschedule.util.SelectionBuilder;

public class FootballScheduleProvider extends ContentProvider {

  public static final String AUTHORITY = "com.privilia.footballschedule";

  /**
   * Created in onCreate. Every data method opens its database through this helper, so none of them
   * work before onCreate has run.
   */
  private FootballScheduleDatabase mDatabase;

  /**
   * Each table has one code for its whole-table URI and one for its single-row URI. The six codes
   * must stay distinct.
   */
  private static final int SCHEDULE = 1;
  private static final int SCHEDULE_ID = 2;

  private static final int STORAGE = 3;
  private static final int STORAGE_ID = 4;


  private static final int IMAGE_CACHE = 5;
  private static final int IMAGE_CACHE_ID = 6;




  /**
   * Built once when the class loads and shared by all calls.
   */
  private static final UriMatcher sUriMatcher = buildUriMatcher();

  private static UriMatcher buildUriMatcher() {
    // A URI that matches no pattern, including the bare authority, returns NO_MATCH (-1) and
    // reaches a default branch that throws.
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    matcher.addURI(AUTHORITY, "schedule", SCHEDULE);
    // "*" matches any text segment, not just digits. For example, "schedule/abc" is accepted and
    // "abc" is bound as the _id argument.
    matcher.addURI(AUTHORITY, "schedule/*", SCHEDULE_ID);

    matcher.addURI(AUTHORITY, "storage", STORAGE);
    matcher.addURI(AUTHORITY, "storage/*", STORAGE_ID);

    // The URI path "images" maps to the image_cache table in buildSimpleSelection and insert.
    matcher.addURI(AUTHORITY, "images", IMAGE_CACHE);
    matcher.addURI(AUTHORITY, "images/*", IMAGE_CACHE_ID);



    return matcher;
  }

  @Override
  public boolean onCreate() {
    mDatabase = new FootballScheduleDatabase(getContext());
    // Returning true reports a successful start. The database file itself is opened later, on
    // first use.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    final int match = sUriMatcher.match(uri);

    switch (match) {

      case SCHEDULE:
        return FootballScheduleContract.SCHEDULE.CONTENT_TYPE;
      case SCHEDULE_ID:
        return FootballScheduleContract.SCHEDULE.CONTENT_ITEM_TYPE;

      case STORAGE:
        return FootballScheduleContract.STORAGE.CONTENT_TYPE;
      case STORAGE_ID:
        return FootballScheduleContract.STORAGE.CONTENT_ITEM_TYPE;

      case IMAGE_CACHE:
        return FootballScheduleContract.IMAGE_CACHE.CONTENT_TYPE;
      case IMAGE_CACHE_ID:
        return FootballScheduleContract.IMAGE_CACHE.CONTENT_ITEM_TYPE;


      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final SQLiteDatabase db = mDatabase.getReadableDatabase();

    final int match = sUriMatcher.match(uri);
    SelectionBuilder builder = buildSimpleSelection(uri, match);
    // The caller's selection and arguments are given to the builder after the table and any id
    // restriction are set. The query then runs with the caller's projection and sort order.
    return builder.where(selection, selectionArgs).query(db, projection, sortOrder);

  }

  /**
   * query, update and delete share this mapping. For a single-row code, the row's path id becomes
   * the bound argument of an "_id=?" clause.
   */
  private SelectionBuilder buildSimpleSelection(Uri uri, int match) {
    SelectionBuilder builder = new SelectionBuilder();
    switch (match) {

      case SCHEDULE:
        return builder.table(FootballScheduleDatabase.Tables.SCHEDULE);

      case SCHEDULE_ID:
        // For example, .../schedule/42 gives scheduleId "42", so the builder targets the schedule
        // table with _id=? bound to "42".
        final String scheduleId = FootballScheduleContract.SCHEDULE.getId(uri);
        return builder.table(FootballScheduleDatabase.Tables.SCHEDULE).where(FootballScheduleContract.SCHEDULE._ID + "=?", scheduleId);

      case STORAGE:
        return builder.table(FootballScheduleDatabase.Tables.STORAGE);

      case STORAGE_ID:
        final String storageId = FootballScheduleContract.STORAGE.getId(uri);
        return builder.table(FootballScheduleDatabase.Tables.STORAGE).where(FootballScheduleContract.STORAGE._ID + "=?", storageId);


      case IMAGE_CACHE:
        return builder.table(FootballScheduleDatabase.Tables.IMAGE_CACHE);

      case IMAGE_CACHE_ID:
        final String imageID = FootballScheduleContract.IMAGE_CACHE.getId(uri);
        return builder.table(FootballScheduleDatabase.Tables.IMAGE_CACHE).where(FootballScheduleContract.IMAGE_CACHE._ID + "=?", imageID);






      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    final SQLiteDatabase db = mDatabase.getWritableDatabase();

    final int match = sUriMatcher.match(uri);
    // Only whole-table URIs are accepted. An item URI such as .../schedule/5 reaches the default
    // branch and throws.
    switch (match) {

      case SCHEDULE: {
        // insertOrThrow raises an exception on a constraint failure instead of returning -1.
        // Otherwise the new row id goes into the returned URI; for example, id 12 gives
        // .../schedule/12.
        long id = db.insertOrThrow(FootballScheduleDatabase.Tables.SCHEDULE, null, values);
        return FootballScheduleContract.SCHEDULE.buildUri(String.valueOf(id));
      }

      case STORAGE: {
        long id = db.insertOrThrow(FootballScheduleDatabase.Tables.STORAGE, null, values);
        return FootballScheduleContract.STORAGE.buildUri(String.valueOf(id));
      }


      case IMAGE_CACHE: {
        long id = db.insertOrThrow(FootballScheduleDatabase.Tables.IMAGE_CACHE, null, values);
        return FootballScheduleContract.IMAGE_CACHE.buildUri(String.valueOf(id));
      }


      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    final SQLiteDatabase db = mDatabase.getWritableDatabase();
    final int match = sUriMatcher.match(uri);
    SelectionBuilder builder = buildSimpleSelection(uri, match);
    // Returns the number of rows the builder updated in the chosen table and, for an item URI, the
    // chosen row.
    return builder.where(selection, selectionArgs).update(db, values);

  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    final SQLiteDatabase db = mDatabase.getWritableDatabase();
    final int match = sUriMatcher.match(uri);
    SelectionBuilder builder = buildSimpleSelection(uri, match);
    // Returns the number of rows deleted. The same table and id rules as query and update apply.
    return builder.where(selection, selectionArgs).delete(db);
  }
}
