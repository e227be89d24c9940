/*
 * Defines the table, column and URI names for stored plate-recognition results, and a read-only
 * record built from one cursor row. The cursor constructor reads a column only when the cursor
 * carries it, so a narrow projection leaves the other fields at their defaults: empty strings,
 * zero coordinates and confidence, and the time the object was made. Subclasses fill the same
 * protected fields through the no-argument constructor instead. These constants feed table
 * creation and upgrades in the SQL helper and the provider's projection map, so a renamed column
 * must change in all of them together.
 */
package com.peltatro.anpr.storage;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnprContentEntry implements BaseColumns {

    public static final String DB_NAME = "anprdb";
    public static final String RESULTS_TABLE = "results";
    public static final String COLUMN_NAME_DATE = "date";
    public static final String COLUMN_NAME_PLATE = "plate";
    public static final String COLUMN_NAME_PRIO = "prio";
    public static final String COLUMN_NAME_COUNTRY = "country";
    public static final String COLUMN_NAME_IMAGE = "image";
    public static final String COLUMN_NAME_TIIMESTAMP = "captat";
    public static final String COLUMN_NAME_LATI = "lati";
    public static final String COLUMN_NAME_LONGI = "longi";
    public static final String COLUMN_NAME_CONFIDENCE = "conf";
    public static final String COLUMN_NAME_ANPR_PARAMS = "params";
    /**
     * The last path segment is the table name, which the provider reads with getLastPathSegment,
     * so this URI addresses the results table.
     */
    public static final Uri RESULTS_URI = Uri.parse("content://com.peltatro.anpr.storage.provider"
        + "/" + RESULTS_TABLE);
    public final static String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Capture times are stored as text in this pattern and parsed back with it; the milliseconds
     * follow a colon, so a stored value that uses a dot there fails to parse.
     */
    public final static String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    /**
     * Handed to SQLiteOpenHelper; raising it makes onUpgrade run, and that method has one ALTER
     * step per version up to 7.
     */
    public static final int DB_VERSION = 7;

    protected String mPlate = "";
    protected String mCountryCode = "";
    protected File mImageFile;
    /**
     * Starts as the construction time, so a row with no parseable timestamp reports when the entry
     * was built.
     */
    protected Date mCaptureTime = new Date();
    protected double mLatitude = 0.0d;
    protected double mLongitude = 0.0d;
    protected Uri mUri;
    protected float mConfidence = 0.0f;
    protected String mAnprParamsJson = "";

    /**
     * Leaves every field at its default for subclasses to fill.
     */
    protected AnprContentEntry() {

    }

    public AnprContentEntry(Cursor cursor) {

        // A null or closed cursor yields an entry with only defaults, a null URI and a null image
        // file.
        if (cursor == null || cursor.isClosed()) return;

        // ID
        if (cursor.getColumnIndex(_ID) >= 0)
            mUri = Uri.withAppendedPath(AnprContentEntry.RESULTS_URI, cursor.getString(
                cursor.getColumnIndex(_ID)));

        // Parsing uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_STAMP_FORMAT);

        // Capture time
        if (cursor.getColumnIndex(COLUMN_NAME_TIIMESTAMP) >= 0) {
            try {
                // A ParseException is only printed and leaves the default capture time.
                mCaptureTime = sdf.parse(cursor.getString(
                    cursor.getColumnIndex(COLUMN_NAME_TIIMESTAMP)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Plate text
        if (cursor.getColumnIndex(COLUMN_NAME_PLATE) >= 0)
            mPlate = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PLATE));

        // Country code
        if (cursor.getColumnIndex(COLUMN_NAME_COUNTRY) >= 0)
            mCountryCode = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COUNTRY));

        // Path to image file
        if (cursor.getColumnIndex(COLUMN_NAME_IMAGE) >= 0) {
            try {
                // new File(null) throws NullPointerException, so a row whose image path is null
                // ends up with a null image file, which callers check before deleting.
                mImageFile = new File(cursor.getString(
                    cursor.getColumnIndex(COLUMN_NAME_IMAGE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Latitude
        if (cursor.getColumnIndex(COLUMN_NAME_LATI) >= 0)
            mLatitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LATI));

        // Longitude
        if (cursor.getColumnIndex(COLUMN_NAME_LONGI) >= 0)
            mLongitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LONGI));

        // Confidence
        if (cursor.getColumnIndex(COLUMN_NAME_CONFIDENCE) >= 0)
            mConfidence = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_CONFIDENCE));

        // ANPR parameters
        if (cursor.getColumnIndex(COLUMN_NAME_ANPR_PARAMS) >= 0)
            mAnprParamsJson = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ANPR_PARAMS));

    }

    public Uri getContentUri() {
        return mUri;
    }

    public String getPlate() {
        return mPlate;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public File getImageFile() {
        return mImageFile;
    }

    public Date getCaptureTime() {
        return mCaptureTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getConfidence() {
        return mConfidence;
    }

    public String getAnprParamsJson() {
        return mAnprParamsJson;
    }


}
