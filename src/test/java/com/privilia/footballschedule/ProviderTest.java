/*
 * Checks the schedule content provider through the application's ContentResolver, and the database
 * helper FootballScheduleDatabase directly. The first test inserts three games and then checks
 * MIME types, single-row queries, updates and deletes through item URIs, a grouped query built
 * inside the selection, and the URIs the provider rejects. The second test checks the tables of a
 * new database, then writes a version-1 file by hand and opens it through the helper to see what
 * the upgrade keeps.
 */
package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.privilia.footballschedule.provider.FootballScheduleContract;
import com.privilia.footballschedule.provider.FootballScheduleDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URIs and the database's creation and upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts a Regular game with the given _id and week and returns the URI that the provider
     * gives back; the first assertion expects it to equal buildUri of that id.
     */
    private Uri game(int id, int week) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("week", week);
        values.put("schedule", "Regular");
        return resolver.insert(FootballScheduleContract.SCHEDULE.CONTENT_URI, values);
    }

    @Test
    public void urisServeTablesAndSingleRows() {
        assertEquals(FootballScheduleContract.SCHEDULE.buildUri("7"), game(7, 1));
        game(8, 1);
        game(9, 2);
        assertEquals("vnd.android.cursor.dir/vnd.footballschedule.schedule", resolver.getType(FootballScheduleContract.SCHEDULE.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.phandroid.storage", resolver.getType(FootballScheduleContract.STORAGE.buildUri("1")));
        assertEquals("vnd.android.cursor.dir/vnd.phandroid.imagecache", resolver.getType(FootballScheduleContract.IMAGE_CACHE.CONTENT_URI));

        Cursor one = resolver.query(FootballScheduleContract.SCHEDULE.buildUri("8"), null, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals(1, one.getCount());
        assertEquals(8, one.getInt(one.getColumnIndex("_id")));
        one.close();

        // the where clause of an item URI joins the caller's with AND
        ContentValues values = new ContentValues();
        values.put("favorite", 1);
        // Row 9 is in week 2, and the item URI's _id condition is joined with "week = 1", so
        // nothing matches and 0 rows change; with "week = 2" one row changes.
        assertEquals(0, resolver.update(FootballScheduleContract.SCHEDULE.buildUri("9"), values, "week = ?", new String[] { "1" }));
        assertEquals(1, resolver.update(FootballScheduleContract.SCHEDULE.buildUri("9"), values, "week = ?", new String[] { "2" }));

        // the Schedule tab's grouping through the where clause
        Cursor groups = resolver.query(FootballScheduleContract.SCHEDULE.CONTENT_URI,
                new String[] { "_id", "week, COUNT(week) AS groupCount " }, "week <> 0) GROUP BY (week", null, "_id ASC");
        assertEquals(2, groups.getCount());
        groups.moveToFirst();
        assertEquals(2, groups.getInt(groups.getColumnIndex("groupCount")));
        groups.close();

        // Only row 9 was made a favorite, so this deletes rows 7 and 8; the item URI then deletes
        // row 9.
        assertEquals(2, resolver.delete(FootballScheduleContract.SCHEDULE.CONTENT_URI, "favorite != 1", null));
        assertEquals(1, resolver.delete(FootballScheduleContract.SCHEDULE.buildUri("9"), null, null));

        // An unknown table and an item path with an extra segment must both throw
        // UnsupportedOperationException; fail names the URI that did not.
        for (Uri unknown : new Uri[] { Uri.parse("content://com.privilia.footballschedule/teams"),
                Uri.parse("content://com.privilia.footballschedule/schedule/1/more") }) {
            try {
                resolver.query(unknown, null, null, null, null);
                fail(unknown.toString());
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            resolver.insert(FootballScheduleContract.SCHEDULE.buildUri("10"), new ContentValues());
            fail("insert into an item URI");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void databaseIsCreatedAndUpgradedFromVersionOne() {
        // A first open through the helper creates the database, and all three tables must exist.
        SQLiteDatabase created = new FootballScheduleDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor tables = created.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('schedule', 'storage', 'image_cache')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        created.close();

        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("footballschedule.db");
        // The helper's file is replaced by a hand-built version-1 database with one schedule row
        // and one favorite storage row.
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE schedule (_id INTEGER PRIMARY KEY, week INTEGER)");
        old.execSQL("CREATE TABLE storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, postid INTEGER NOT NULL, date INTEGER NOT NULL, favorite INTEGER DEFAULT 0, read INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE image_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, cache_id TEXT, cache_uri TEXT, cache_web_url TEXT)");
        old.execSQL("INSERT INTO schedule (_id, week) VALUES (1, 1)");
        old.execSQL("INSERT INTO storage (postid, date, favorite) VALUES (1, 0, 1)");
        old.setVersion(1);
        old.close();

        // Opening it through the helper at version 2 runs the upgrade. The schedule query only
        // succeeds if picks_abb and score_tie now exist; the old schedule row is gone, and the
        // storage row survives.
        SQLiteDatabase upgraded = new FootballScheduleDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(2, upgraded.getVersion());
        Cursor schedule = upgraded.rawQuery("SELECT picks_abb, score_tie FROM schedule", null);
        assertEquals(0, schedule.getCount());
        schedule.close();
        Cursor storage = upgraded.rawQuery("SELECT favorite FROM storage", null);
        assertEquals(1, storage.getCount());
        storage.close();
        upgraded.close();
    }
}
