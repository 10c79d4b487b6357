package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Process-wide singleton over one DatabaseHelper. Every call, reads included, goes through
 * getWritableDatabase.
 */
public class DatabaseProvider {
    private static DatabaseProvider sInstance;
    private final DatabaseHelper mHelper;

    private DatabaseProvider(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    public static synchronized DatabaseProvider getDBProvider(Context context) {
        if (sInstance == null) {
            // Keeps the application context so the singleton never holds an Activity. Falls back
            // to the given context if that is null.
            Context appContext = context.getApplicationContext();
            sInstance = new DatabaseProvider(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String orderBy) {
        // No GROUP BY or HAVING. The caller owns the returned Cursor and must close it.
        return mHelper.getWritableDatabase().query(table, columns, selection, selectionArgs,
                null, null, orderBy);
    }

    public long insert(String table, ContentValues values) {
        return mHelper.getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
