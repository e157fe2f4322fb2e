package com.tencent.wcdb;

/**
 * Stand-in for WCDB's Cursor: WCDB's native library can't load on a JVM. Same as the android Cursor API,
 * which the stand-in SQLiteDatabase's cursors hand on to.
 */
public interface Cursor extends android.database.Cursor {
}
