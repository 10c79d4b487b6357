/*
 * Defines the SQLite schema for one records table, which holds a row per download URL or package
 * name and tracks the steps of that app's download and install. The helper opens the database at a
 * path built from DownloadService.DL_PATH rather than a bare file name. The column-name constants
 * here are the ones DatabaseUtils uses to build its queries and ContentValues, so renaming a
 * column means changing both the schema string and those callers.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormevex.video.DownloadService;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for a file created under a lower
     * version; onCreate runs only when the file does not exist yet.
     */
    private static final int VERSION = 3;
    /**
     * The name includes a directory, so the file's location follows DownloadService.DL_PATH.
     */
    private static final String DB_NAME =
            DownloadService.DL_PATH + File.separator + "fanqiead3.db";

    public static final String TABLE_RECORDS = "table_records";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_PKGNAME = "pkgName";
    public static final String COLUMN_APPNAME = "appName";
    public static final String COLUMN_FILEPATH = "filePath";
    public static final String COLUMN_DOWNSTART = "downstart";
    public static final String COLUMN_DOWNSUCC = "downsucc";
    public static final String COLUMN_INSTALLSTART = "installstart";
    public static final String COLUMN_INSTALLSUCC = "installsucc";
    public static final String COLUMN_APPACTIVE = "appactive";
    public static final String COLUMN_NOTIFY = "notify";
    public static final String COLUMN_OWNER = "owner";
    public static final String COLUMN_DAYOFYEAR = "dayOfYear";

    /**
     * url is the only NOT NULL column, notify and dayOfYear are integers, and every other status
     * column is text; with AUTOINCREMENT, _id values start at 1 and are not reused.
     */
    private static final String CREATE_TABLE_RECORDS_SQL = " create table " +
            " " + TABLE_RECORDS + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_URL + " text not null, "
            + COLUMN_PKGNAME + " text, "
            + COLUMN_APPNAME + " text, "
            + COLUMN_FILEPATH + " text, "
            + COLUMN_DOWNSUCC + " text, "
            + COLUMN_DOWNSTART + " text, "
            + COLUMN_INSTALLSTART + " text, "
            + COLUMN_INSTALLSUCC + " text, "
            + COLUMN_APPACTIVE + " text, "
            + COLUMN_OWNER + " text, "
            + COLUMN_NOTIFY + " integer, "
            + COLUMN_DAYOFYEAR + " integer"
            + ");";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created.
        db.execSQL(CREATE_TABLE_RECORDS_SQL);
    }

    /**
     * Does nothing, so a file created under an older VERSION keeps its existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
