/*
 * Defines the content URIs, MIME type strings and column names shared by the provider and the
 * database helper for the schedule, storage and image cache tables. Each nested table class builds
 * its CONTENT_URI by appending its path segment to the base URI. Its buildUri appends a row id as
 * one more segment, and its getId reads that segment back. The column interfaces give the names
 * that the CREATE TABLE statements and callers' projections use.
 */
package com.privilia.footballschedule.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class FootballScheduleContract {

  private static final String PATH_SCHEDULE = "schedule";
  private static final String PATH_STORAGE = "storage";
  private static final String PATH_IMAGE_CACHE = "images";
  /**
   * This authority has the same text as FootballScheduleProvider.AUTHORITY. The two are separate
   * literals, so changing one means changing the other.
   */
  private static final Uri BASE_CONTENT_URI = Uri.parse("content://com.privilia.footballschedule");

  public static class STORAGE implements BaseColumns, StorageColumns {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STORAGE).build();
    /**
     * getType returns the dir type for the table URI and the item type for a URI that ends in a
     * row id.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.phandroid.storage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.phandroid.storage";

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static Uri buildUri(String id) {
      return CONTENT_URI.buildUpon().appendPath(id).build();
    }

  }

  public static class IMAGE_CACHE implements BaseColumns, ImageCacheColumns {

    /**
     * The path segment here is "images", while the database table is named "image_cache". The
     * provider maps one to the other.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_IMAGE_CACHE).build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.phandroid.imagecache";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.phandroid.imagecache";

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static Uri buildUri(String id) {
      return CONTENT_URI.buildUpon().appendPath(id).build();
    }

  }

  public static class SCHEDULE implements BaseColumns, ScheduleColumns {

    /**
     * For example, buildUri("42") gives .../schedule/42, and getId on that URI returns "42".
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SCHEDULE).build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.footballschedule.schedule";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.footballschedule.schedule";

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static Uri buildUri(String id) {
      return CONTENT_URI.buildUpon().appendPath(id).build();
    }

  }

  /**
   * Column names for the schedule table. All of them except WEEK, FAVORITE and READ are created as
   * TEXT columns.
   */
  interface ScheduleColumns {
    public static final String V_READ_NAME = "v_read_name";
    public static final String H_READ_NAME = "h_read_name";
    public static final String V_ABB = "v_abb";
    public static final String H_ABB = "h_abb";
    public static final String WEEK = "week";
    public static final String SCHEDULE = "schedule";
    public static final String DATE_TIME = "date_time";
    public static final String COMPLETE = "complete";
    public static final String RESCHEDULE_FLAG = "reschedule_flag";
    public static final String RESCHEDULE_DATE_TIME = "reschedule_date_time";

    /**
     * FAVORITE and READ have the same text as in StorageColumns. In both tables they are INTEGER
     * columns that default to 0.
     */
    public static final String FAVORITE = "favorite";
    public static final String READ = "read";

    public static final String PICKS_READ_NAME = "picks_read_name";
    public static final String PICKS_ABB = "picks_abb";

    public static final String V_DIVISION = "v_division";
    public static final String H_DIVISION = "h_division";
    public static final String V_REGION = "v_region";
    public static final String H_REGION = "h_region";
    public static final String V_SCORE = "v_score";
    public static final String H_SCORE = "h_score";
    public static final String SCORE_TIE = "score_tie";
  }

  interface StorageColumns {
    public static final String POSTID = "postid";
    public static final String DATE = "date";
    public static final String FAVORITE = "favorite";
    public static final String READ = "read";
  }

  /**
   * ID is the TEXT column "cache_id". It is separate from BaseColumns._ID, which is the table's
   * autoincrement key.
   */
  interface ImageCacheColumns {
    public static final String ID = "cache_id";
    public static final String URI = "cache_uri";
    public static final String URL = "cache_web_url";
  }
}
