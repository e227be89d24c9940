/*
 * Creates and opens the database that holds the results table at schema version 7. A new database
 * gets the full table at once, while an older one is upgraded by falling through the switch so
 * that every ALTER step from its version up runs once. An unrecognized old version drops the table
 * and recreates it, so its stored results are lost. A downgrade leaves the table unchanged.
 */
package com.peltatro.anpr.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnprSqlHandler extends SQLiteOpenHelper {

    public AnprSqlHandler(Context context) {
        // Passes no cursor factory and no error handler.
        super(context, AnprContentEntry.DB_NAME, null, AnprContentEntry.DB_VERSION, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Creates all version-7 columns directly, so a fresh install never goes through onUpgrade.
        db.execSQL("CREATE TABLE " + AnprContentEntry.RESULTS_TABLE
            + " (" + AnprContentEntry._ID + " INTEGER PRIMARY KEY, "
            + AnprContentEntry.COLUMN_NAME_PLATE + " TEXT, "
            + AnprContentEntry.COLUMN_NAME_IMAGE + " TEXT, "
            + AnprContentEntry.COLUMN_NAME_TIIMESTAMP + " TEXT, "
            + AnprContentEntry.COLUMN_NAME_LATI + " REAL, "
            + AnprContentEntry.COLUMN_NAME_LONGI + " REAL, "
            + AnprContentEntry.COLUMN_NAME_COUNTRY + " TEXT, "
            + AnprContentEntry.COLUMN_NAME_PRIO + " REAL, "
            + AnprContentEntry.COLUMN_NAME_DATE + " TEXT, "
            + AnprContentEntry.COLUMN_NAME_CONFIDENCE + " REAL, "
            + AnprContentEntry.COLUMN_NAME_ANPR_PARAMS + " TEXT"
            + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The cases have no breaks, so old version 4 runs the steps for 4, 5 and 6, adding date,
        // conf and params, then returns.
        switch (oldVersion) {
            case 1:
                if (newVersion >= 2) {
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_TIIMESTAMP + " TEXT;");
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_LATI + " REAL;");
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_LONGI + " REAL;");

                }
            // Version 3 added no columns, so version 2 goes on with the next step.
            case 2:
            // Case 2 has no body of its own and falls into this step, which adds country and prio.
            case 3:
                if (newVersion >= 4) {
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_COUNTRY + " TEXT;");
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_PRIO + " REAL;");
                }
            case 4:
                if (newVersion >= 5) {
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_DATE + " TEXT;");
                }
            case 5:
                if (newVersion >= 6) {
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_CONFIDENCE + " REAL;");
                }
            case 6:
                if (newVersion >= 7) {
                    db.execSQL("ALTER TABLE " + AnprContentEntry.RESULTS_TABLE + " ADD COLUMN "
                        + AnprContentEntry.COLUMN_NAME_ANPR_PARAMS + " TEXT;");
                }
                // Ends every known upgrade path here so that the drop below is skipped.
                return;
            default:
                break;
        }

        // Reached only for an old version outside 1 to 6; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + AnprContentEntry.RESULTS_TABLE);
        onCreate(db);
    }

}
