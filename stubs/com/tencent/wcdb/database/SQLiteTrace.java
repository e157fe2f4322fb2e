package com.tencent.wcdb.database;

import java.util.List;

/**
 * Stand-in for WCDB's SQLiteTrace: WCDB's native library can't load on a JVM. The callbacks a trace
 * receives about a database's statements, connections and corruption.
 */
public interface SQLiteTrace {

    void onSQLExecuted(SQLiteDatabase db, String sql, int type, long time);

    void onConnectionObtained(SQLiteDatabase db, String sql, long waitTime, boolean isPrimary);

    void onConnectionPoolBusy(SQLiteDatabase db, String sql, List<String> requests, String message);

    void onDatabaseCorrupted(SQLiteDatabase db);
}
