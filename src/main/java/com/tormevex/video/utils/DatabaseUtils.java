/*
 * Reads and writes rows of the DatabaseHelper records table through DatabaseProvider. Rows are
 * keyed by package name when one is known and by download URL otherwise. insertRecord updates the
 * matching row or inserts a new one, getRecord and getTodayRecords map rows back into Record
 * objects, and the two update methods change selected columns of the row found by package name.
 * Every method is static and synchronized on the class, so calls from different threads take turns
 * on the shared provider. When several rows match a key, each loop keeps the last row the cursor
 * returns.
 */
package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tormevex.video.Device;

import java.util.ArrayList;

public class DatabaseUtils {
    /**
     * 添加或更新之前的数据
     */
    public static synchronized long insertRecord(Context context, Record record) {
        // Stays -1 when the provider returns a null cursor, in which case neither the update nor
        // the insert runs.
        long retId = -1;

        DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
        Cursor cursor = null;
        // Package name takes priority as the match key; a record without one is matched on url
        // instead.
        if (!TextUtils.isEmpty(record.getPkgName())){
            cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                    .COLUMN_ID},
                    DatabaseHelper.COLUMN_PKGNAME + "=?", new String[]{record.getPkgName()}, null);
        }else{
            cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                            .COLUMN_ID},
                    DatabaseHelper.COLUMN_URL + "=?", new String[]{record.getUrl()}, null);

        }
        if (cursor != null) {
            int id = -1;
            // Every matching row is visited and only the last id is kept; for example, if rows 4
            // and 9 match and the cursor returns 9 last, row 9 is updated.
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            // An id of -1 means no row matched, so the else branch inserts a new one.
            if (id != -1) {
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
                // Empty package and app names are left out, so an update never overwrites a stored
                // name with empty text.
                if (!TextUtils.isEmpty(record.getPkgName()))
                    values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
                if (!TextUtils.isEmpty(record.getAppname()))
                    values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
                // Status, owner and day fields are written unconditionally, so a null from a
                // getter replaces the stored value with NULL.
                values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());
                values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
                values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
                values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
                values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
                values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
                values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
                values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
                // The id comes from the table itself and is concatenated into the where clause
                // instead of being bound as an argument.
                int count = provider.update(DatabaseHelper.TABLE_RECORDS, values,
                        DatabaseHelper.COLUMN_ID + "=" + id, null);
                SDKLog.e("DatabaseUtils:insertRecord --> update ", "id " + id + " count " + count
                        + " " + record.toString());
                // The update path returns the existing row id, not the count of changed rows.
                retId = id;
            } else {
                // Writes the same columns as the update; filePath is not set here, so it stays
                // null until updateRecord fills it.
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
                if (!TextUtils.isEmpty(record.getPkgName()))
                    values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
                if (!TextUtils.isEmpty(record.getAppname()))
                    values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
                values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());
                values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
                values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
                values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
                values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
                values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
                values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
                values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
                retId = provider.insert(DatabaseHelper.TABLE_RECORDS, values);
                SDKLog.e("DatabaseUtils:insertRecord --> insert ", "retId " + retId + " " + record
                        .toString());
            }
        }

        return retId;
    }

    /**
     * 获取当天数据
     */
    public static synchronized ArrayList<Record> getTodayRecords(Context context) {
        // Only rows whose dayOfYear equals Device.getToday() and whose owner equals this app's
        // package name are returned. The projection order fixes the indexes 0 to 11 read below, so
        // adding a column means shifting those reads.
        DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
        Cursor cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                .COLUMN_ID, DatabaseHelper.COLUMN_URL, DatabaseHelper.COLUMN_PKGNAME, DatabaseHelper
                .COLUMN_APPNAME, DatabaseHelper.COLUMN_FILEPATH, DatabaseHelper.COLUMN_DOWNSUCC,
                DatabaseHelper.COLUMN_INSTALLSUCC, DatabaseHelper.COLUMN_APPACTIVE, DatabaseHelper
                .COLUMN_NOTIFY, DatabaseHelper.COLUMN_OWNER, DatabaseHelper.COLUMN_DOWNSTART,
                DatabaseHelper.COLUMN_INSTALLSTART},
                DatabaseHelper.COLUMN_DAYOFYEAR + " =? and " + DatabaseHelper.COLUMN_OWNER + " =? "
                , new String[]{String.valueOf(Device.getToday()), context.getPackageName()},
                null);
        ArrayList<Record> recordArrayList = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            // Rows whose id reads as -1 are skipped.
            if (cursor.getLong(0) != -1) {
                SDKLog.e("getTodayRecords", "id = " + cursor.getLong(0));
                Record record = new Record();
                record.setId(cursor.getLong(0));
                record.setUrl(cursor.getString(1));
                record.setPkgName(cursor.getString(2));
                record.setAppname(cursor.getString(3));
                record.setFilePath(cursor.getString(4));
                record.setDownsucc(cursor.getString(5));
                record.setInstallsucc(cursor.getString(6));
                record.setAppactive(cursor.getString(7));
                // notify is the only field read as an integer; the other status columns are read
                // as strings.
                record.setNotify(cursor.getInt(8));
                record.setOwner(cursor.getString(9));
                record.setDownstart(cursor.getString(10));
                record.setInstallstart(cursor.getString(11));
                recordArrayList.add(record);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Returns an empty list, never null, when nothing matches.
        return recordArrayList;
    }

    /**
     * 通过包名更新下载url
     */
    public static synchronized void updateUrlRecord(Context context, Record record, String
            pkgName) {
        // A null record returns without touching the database.
        if (record == null)
            return;

        DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
        ContentValues values = new ContentValues();
        Cursor cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                        .COLUMN_ID},
                DatabaseHelper.COLUMN_PKGNAME + "=?", new String[]{pkgName}, null);
        // If no row has this package name, id stays -1, and the where clause _id=-1 matches
        // nothing because autoincrement ids start at 1.
        int id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Only the url column changes; every other column of the row is kept.
        values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
        provider.update(DatabaseHelper.TABLE_RECORDS, values, DatabaseHelper.COLUMN_ID
                + "=" + id, null);
    }

    /**
     * 通过包名更新Filepath、日期和所属包名
     */
    public static synchronized void updateRecord(Context context, Record record, String pkgName) {
        if (record == null)
            return;

        DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
        ContentValues values = new ContentValues();
        Cursor cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                        .COLUMN_ID},
                DatabaseHelper.COLUMN_PKGNAME + "=?", new String[]{pkgName}, null);
        // Same lookup as updateUrlRecord: the last matching row wins, and no match leaves id at -1
        // so the update changes nothing.
        int id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        // dayOfYear and owner are the two columns getTodayRecords filters on, so this call decides
        // whether the row appears in that list.
        values.put(DatabaseHelper.COLUMN_FILEPATH, record.getFilePath());
        values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
        values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
        provider.update(DatabaseHelper.TABLE_RECORDS, values, DatabaseHelper.COLUMN_ID
                + "=" + id, null);
    }

    /**
     * 通过获取对应包名或者对应url的数据
     */
    public static synchronized Record getRecord(Context context, String url, String pkg) {
        // Stays null when no row matches the key.
        Record record = null;
        DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
        Cursor cursor;
        // A non-empty pkg wins; url is used only when pkg is empty or null.
        if (!TextUtils.isEmpty(pkg)) {
            cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                    .COLUMN_ID, DatabaseHelper.COLUMN_URL, DatabaseHelper.COLUMN_PKGNAME,
                    DatabaseHelper.COLUMN_APPNAME, DatabaseHelper.COLUMN_FILEPATH, DatabaseHelper
                    .COLUMN_DOWNSUCC,
                    DatabaseHelper.COLUMN_INSTALLSUCC, DatabaseHelper.COLUMN_APPACTIVE,
                    DatabaseHelper.COLUMN_NOTIFY, DatabaseHelper.COLUMN_OWNER, DatabaseHelper
                    .COLUMN_DOWNSTART, DatabaseHelper.COLUMN_INSTALLSTART},
                    DatabaseHelper.COLUMN_PKGNAME + "=?", new String[]{pkg}, null);
        } else {
            cursor = provider.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper
                    .COLUMN_ID, DatabaseHelper.COLUMN_URL, DatabaseHelper.COLUMN_PKGNAME,
                    DatabaseHelper.COLUMN_APPNAME, DatabaseHelper.COLUMN_FILEPATH, DatabaseHelper
                    .COLUMN_DOWNSUCC,
                    DatabaseHelper.COLUMN_INSTALLSUCC, DatabaseHelper.COLUMN_APPACTIVE,
                    DatabaseHelper.COLUMN_NOTIFY, DatabaseHelper.COLUMN_OWNER, DatabaseHelper
                    .COLUMN_DOWNSTART, DatabaseHelper.COLUMN_INSTALLSTART},
                    DatabaseHelper.COLUMN_URL + "=?", new String[]{url}, null);

        }
        // With several matches, each row overwrites record, so the last one returned is the
        // result.
        while (cursor != null && cursor.moveToNext()) {
            if (cursor.getInt(0) != -1) {
                record = new Record();
                record.setId(cursor.getLong(0));
                record.setUrl(cursor.getString(1));
                record.setPkgName(cursor.getString(2));
                record.setAppname(cursor.getString(3));
                record.setFilePath(cursor.getString(4));
                record.setDownsucc(cursor.getString(5));
                record.setInstallsucc(cursor.getString(6));
                record.setAppactive(cursor.getString(7));
                record.setNotify(cursor.getInt(8));
                record.setOwner(cursor.getString(9));
                record.setDownstart(cursor.getString(10));
                record.setInstallstart(cursor.getString(11));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return record;
    }
}
