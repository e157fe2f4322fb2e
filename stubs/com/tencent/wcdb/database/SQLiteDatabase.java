package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import com.tencent.wcdb.Cursor;

/**
 * Stand-in for WCDB's SQLiteDatabase: WCDB's native library can't load on a JVM; hands on to
 * android.database.sqlite.SQLiteDatabase.
 */
public final class SQLiteDatabase {

    /**
     * The wrapped android database stores the data as plain SQLite with no cipher applied, unlike
     * WCDB, which encrypts a database opened with a password.
     */
    final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Runs a query; each bind argument is bound by its type (null, number, byte[] or text).
     */
    public Cursor rawQuery(String sql, final Object[] bindArgs) {
        android.database.Cursor cursor = mDb.rawQueryWithFactory(
                new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                    @Override
                    public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
                            SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                        for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
                            Object arg = bindArgs[i];
                            if (arg == null) {
                                query.bindNull(i + 1);
                            } else if (arg instanceof Double || arg instanceof Float) {
                                query.bindDouble(i + 1, ((Number) arg).doubleValue());
                            } else if (arg instanceof Number) {
                                query.bindLong(i + 1, ((Number) arg).longValue());
                            } else if (arg instanceof Boolean) {
                                query.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
                            } else if (arg instanceof byte[]) {
                                query.bindBlob(i + 1, (byte[]) arg);
                            } else {
                                query.bindString(i + 1, arg.toString());
                            }
                        }
                        return new SQLiteCursor(driver, editTable, query);
                    }
                }, sql, null, null);
        return cursor == null ? null : new WcdbCursor(cursor);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void close() {
        mDb.close();
    }

    /** An android cursor seen through WCDB's Cursor type. */
    private static final class WcdbCursor extends CursorWrapper implements Cursor {
        WcdbCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
