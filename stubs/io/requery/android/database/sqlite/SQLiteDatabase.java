/*
 * Stand-in for requery sqlite-android's SQLiteDatabase, written for this project: only the member
 * the app calls.
 */
package io.requery.android.database.sqlite;

import android.content.Context;

public final class SQLiteDatabase {

    private static Context appContext;

    private SQLiteDatabase() {
    }

    /**
     * Keeps the application's context for the database code.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }
}
