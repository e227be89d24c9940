/*
 * Exercises the results content provider through the ContentResolver: grouping via a group_by URI
 * parameter, selection queries, deleting listed ids with their image files or deleting everything,
 * and opening database files left at older versions. insert adds one row and returns its id;
 * strings reads the first column of every row and closes the cursor. The upgrade tests write an
 * "anprdb" file with an old table and version before the provider is used, which must then keep
 * the old row and accept new columns.
 */
package com.peltatro.anpr.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnprContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Each row gets the plate, the date, captat set to that date plus a fixed time, confidence 0.9
     * and the image path or null.
     */
    private long insert(String plate, String date, File image) {
        ContentValues values = new ContentValues();
        values.put("plate", plate);
        values.put("date", date);
        values.put("captat", date + " 10:00:00:000");
        values.put("conf", 0.9f);
        values.put("image", image == null ? null : image.getPath());
        return ContentUris.parseId(resolver.insert(AnprContentEntry.RESULTS_URI, values));
    }

    private List<String> strings(Cursor cursor) {
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    @Test
    public void queryGroupsByTheUriParameter() {
        // Three rows on two dates, so grouping by date must yield two rows.
        insert("A1", "2024-01-01", null);
        insert("A2", "2024-01-01", null);
        insert("B1", "2024-01-02", null);

        // Ordering by _id DESC lists the later date first.
        Cursor dates = resolver.query(Uri.parse(AnprContentEntry.RESULTS_URI + "?group_by=date"),
                new String[]{"date"}, null, null, "_id DESC");
        assertEquals(List.of("2024-01-02", "2024-01-01"), strings(dates));
        Cursor plates = resolver.query(AnprContentEntry.RESULTS_URI, new String[]{"plate"}, "date=?", new String[]{"2024-01-01"}, "_id");
        assertEquals(List.of("A1", "A2"), strings(plates));
    }

    @Test
    public void deleteByIdsRunsInBatchesAndRemovesImages_noIdsDeletesAll() throws Exception {
        File dir = new File(context.getFilesDir(), "anpr");
        assertTrue(dir.mkdirs());
        List<String> ids = new ArrayList<>();
        List<File> files = new ArrayList<>();
        long keep = 0;
        // 1001 ids span three batches of at most 500; every 100th row also has an image file.
        for (int i = 0; i < 1002; i++) {
            File image = null;
            // Images go with i = 0, 100, ..., 1000, eleven files; row 550 has none, so every such
            // image belongs to a deleted row.
            if (i % 100 == 0) {
                image = new File(dir, i + ".jpg");
                assertTrue(image.createNewFile());
                files.add(image);
            }
            long id = insert("P" + i, "2024-01-01", image);
            // Row 550 stays out of the id list and must survive, as must row K below together with
            // its image.
            if (i == 550) {
                keep = id;
            } else {
                ids.add(String.valueOf(id));
            }
        }
        File kept = new File(dir, "kept.jpg");
        assertTrue(kept.createNewFile());
        long keptWithImage = insert("K", "2024-01-02", kept);

        // With no selection the ids come as selection arguments, and the count returned covers
        // every deleted row, 1001.
        assertEquals(1001, resolver.delete(AnprContentEntry.RESULTS_URI, null, ids.toArray(new String[0])));

        Cursor left = resolver.query(AnprContentEntry.RESULTS_URI, new String[]{"_id"}, null, null, "_id");
        assertEquals(List.of(String.valueOf(keep), String.valueOf(keptWithImage)), strings(left));
        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
        assertTrue(kept.exists());

        // Null selection and arguments delete all remaining rows, here 2, together with their
        // image files such as kept.jpg.
        assertEquals(2, resolver.delete(AnprContentEntry.RESULTS_URI, null, null));
        assertFalse(kept.exists());
        assertEquals(0, resolver.query(AnprContentEntry.RESULTS_URI, null, null, null, null).getCount());
    }

    /**
     * Writes a results table with the given columns, one row OLD1 with an image path, and the
     * version number, then closes the file so the provider opens it afresh.
     */
    private void createOldDatabase(int version, String columns) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("anprdb"), null);
        db.execSQL("CREATE TABLE results (" + columns + ")");
        db.execSQL("INSERT INTO results (plate, image) VALUES (?, ?)", new Object[]{"OLD1", "/nowhere.jpg"});
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion4KeepsRowsAndAddsColumns() {
        // The databases folder is made first so openOrCreateDatabase can create the file inside
        // it.
        context.getDatabasePath("anprdb").getParentFile().mkdirs();
        // The version 4 table lacks date, conf and params, which the query below reads.
        createOldDatabase(4, "_id INTEGER PRIMARY KEY, plate TEXT, image TEXT, captat TEXT, lati REAL, longi REAL, country TEXT, prio REAL");

        Cursor c = resolver.query(AnprContentEntry.RESULTS_URI,
                new String[]{"plate", "date", "conf", "params"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("OLD1", c.getString(0));
        // Columns added by the upgrade are null on the old row.
        assertTrue(c.isNull(1) && c.isNull(2) && c.isNull(3));
        c.close();
        insert("NEW1", "2024-01-03", null);
        assertEquals(2, resolver.query(AnprContentEntry.RESULTS_URI, null, null, null, null).getCount());
    }

    @Test
    public void upgradeFromVersion2KeepsRowsAndAddsColumns() {
        context.getDatabasePath("anprdb").getParentFile().mkdirs();
        // Version 2 also lacks country and prio; the query reads country, so the upgrade must add
        // it.
        createOldDatabase(2, "_id INTEGER PRIMARY KEY, plate TEXT, image TEXT, captat TEXT, lati REAL, longi REAL");

        insert("NEW1", "2024-01-03", null);
        Cursor c = resolver.query(AnprContentEntry.RESULTS_URI, new String[]{"plate", "country", "date"}, null, null, "_id");
        assertEquals(List.of("OLD1", "NEW1"), strings(c));
    }
}
