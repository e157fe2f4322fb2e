/*
 * Stores the application context on the first initialize and creates the app's database directory;
 * getContext returns null until then.
 */
package cn.galbelor.database;

import android.content.Context;

import java.io.File;

/**
 * One-time database set-up: keeps the application context and makes the folder the app's databases are created in.
 */
public class DatabaseHelper {

    private static Context appContext;

    /**
     * Runs once; later calls change nothing.
     */
    public static synchronized void initialize(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        // Any name works here, because only the parent of the returned path, the databases
        // directory, is used.
        File dir = appContext.getDatabasePath("databases").getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public static Context getContext() {
        return appContext;
    }
}
