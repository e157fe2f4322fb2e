package com.tencent.wcdb.database;

/**
 * Stand-in for WCDB's SQLiteCipherSpec: WCDB's native library can't load on a JVM, and android.database.sqlite,
 * which the stand-ins hand on to, has no cipher. Kept so the callers can pass one; the default spec.
 */
public class SQLiteCipherSpec {

    public SQLiteCipherSpec() {
    }
}
