/*
 * Serves the results database through a ContentProvider that takes the table name from the last
 * path segment of each URI. onCreate builds the SQL helper that every other method opens the
 * database through. Query and delete go through a strict SQLiteQueryBuilder limited to the known
 * columns; insert passes the values straight to the database. Delete first reads the affected rows
 * so it can remove each row's image file from disk, then deletes the rows themselves.
 */
package com.peltatro.anpr.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.peltatro.anpr.utils.DbUtils;

import java.util.HashMap;
import java.util.Map;

public class AnprContentProvider extends ContentProvider {


    AnprSqlHandler dbHandler;

    public static final String[] COLUMNS_TO_RETURN = { AnprContentEntry._ID,
        AnprContentEntry.COLUMN_NAME_TIIMESTAMP, AnprContentEntry.COLUMN_NAME_IMAGE };

    /**
     * Built on first use and shared by every provider instance; each column maps to itself, so
     * with strict mode it works as an allow-list and a requested column outside it makes the query
     * throw.
     */
    private static HashMap<String, String> projectionMap;

    private Map<String, String> getProjectionMap() {
        if (projectionMap != null)
            return projectionMap;

        projectionMap = new HashMap<String, String>();
        projectionMap.put(AnprContentEntry._ID, AnprContentEntry._ID);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_PLATE, AnprContentEntry.COLUMN_NAME_PLATE);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_PRIO, AnprContentEntry.COLUMN_NAME_PRIO);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_COUNTRY, AnprContentEntry.COLUMN_NAME_COUNTRY);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_IMAGE, AnprContentEntry.COLUMN_NAME_IMAGE);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_TIIMESTAMP, AnprContentEntry.COLUMN_NAME_TIIMESTAMP);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_LATI, AnprContentEntry.COLUMN_NAME_LATI);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_LONGI, AnprContentEntry.COLUMN_NAME_LONGI);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_DATE, AnprContentEntry.COLUMN_NAME_DATE);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_CONFIDENCE, AnprContentEntry.COLUMN_NAME_CONFIDENCE);
        projectionMap.put(AnprContentEntry.COLUMN_NAME_ANPR_PARAMS, AnprContentEntry.COLUMN_NAME_ANPR_PARAMS);

        return projectionMap;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHandler.getWritableDatabase();
        if (db == null) return 0;

        // A URI ending in "/results" targets the results table.
        String tableName = uri.getLastPathSegment();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setStrict(true);
        qb.setProjectionMap(getProjectionMap());

        int count = 0;
        int offset = 0;

        // Here selectionArgs are treated as a list of _ID values and the caller's selection text
        // is replaced; the offset grows by 500 each round, so 1200 ids take three rounds at
        // offsets 0, 500 and 1000.
        if(selectionArgs != null && selectionArgs.length > 0) {
            int length = selectionArgs.length;

            // Delete the given ids in batches of 500
            while (offset < length) {

                try {
                    // Builds "_id IN (?, ?, ...)" with 500 passed as the batch size to the
                    // placeholder helper.
                    selection = new String(AnprContentEntry._ID + " IN (");
                    selection += DbUtils.getSelectedItemsAsQuestionsCommaList(selectionArgs, offset, 500);
                    selection += ")";

                    String[] selectionArgsSubset = DbUtils.getSelectionArgsSubset(selectionArgs, offset, 500);

                    // A null projection returns every column, so each entry gets its image path.
                    Cursor c = qb.query(db, null, selection, selectionArgsSubset, null, null, null);

                    offset += 500;

                    if(c == null)
                        return 0;

                    // Image files are removed before their rows; a failed File.delete is ignored.
                    while (c.moveToNext()) {
                        AnprContentEntry anprItem = new AnprContentEntry(c);
                        if(anprItem.getImageFile() != null)
                            anprItem.getImageFile().delete();
                    }
                    c.close();

                    // Reuses the same selection and argument subset, so the rows deleted are the
                    // ones just read.
                    count += db.delete(tableName, selection, selectionArgsSubset);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            try {
                // With no ids given, every row of the table is read, its image removed, and then
                // all rows are deleted; the caller's selection is not used.
                Cursor c = qb.query(db, null, null, null, null, null, null);

                while (c.moveToNext()) {
                    AnprContentEntry anprItem = new AnprContentEntry(c);
                    if(anprItem.getImageFile() != null)
                        anprItem.getImageFile().delete();
                }
                c.close();

                count += db.delete(tableName, null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same item type is returned for every URI.
        return "vnd.android.cursor.item/vnd.com.peltatro.anpr.storage.provider.results";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (dbHandler == null)
            return null;

        SQLiteDatabase db = dbHandler.getWritableDatabase();
        if (db == null) return null;

        String tableName = uri.getLastPathSegment();

        // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in "/-1".
        long rowID = db.insert(tableName, null, values);

        // The row id is appended to the URI that was passed in, so row 15 gives "…/results/15".
        return ContentUris.withAppendedId(uri, rowID);
    }

    @Override
    public boolean onCreate() {
        dbHandler = new AnprSqlHandler(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {

        SQLiteDatabase db = dbHandler.getReadableDatabase();
        if (db == null) return null;

        String tableName = uri.getLastPathSegment();
        // The optional group_by query parameter becomes the GROUP BY clause, so "?group_by=date"
        // groups rows by the date column.
        String groupBy = uri.getQueryParameter("group_by");

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setStrict(true);
        qb.setProjectionMap(getProjectionMap());

        return qb.query(db, projection, selection, selectionArgs, groupBy, null, order);
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        if (db == null) return 0;
        int count = 0;

        String tableName = uri.getLastPathSegment();

        return count;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the shared database when the provider object is finalized.
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        if (db != null)
            db.close();
    }

}
