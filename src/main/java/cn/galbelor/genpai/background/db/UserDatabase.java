/*
 * Holds one process-wide encrypted database handle for the signed-in user. Opening for a user
 * first closes any previous handle, so at most one user's file is open at a time. Callers read the
 * handle through the synchronized getter, which returns null before the first open or after a
 * close.
 */
package cn.galbelor.genpai.background.db;

import cn.galbelor.genpai.AppController;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteTrace;

import java.util.List;

import org.apache.log4j.Logger;

public class UserDatabase {

    private static final Logger logger = Logger.getLogger("UserDatabase");

    private volatile static SQLiteDatabase database;

    public static synchronized void openForUser(long id) {
        closeDatabase();

        // Each user id gets its own file; for example, id 42 opens user_42.db. The helper derives
        // the cipher key from that file name.
        UserDbHelper helper = new UserDbHelper(AppController.getInstance(), "user_" + String.valueOf(id) + ".db");

        // Enable Write-Ahead Logging.
        helper.setWriteAheadLoggingEnabled(true);

        database = helper.getWritableDatabase();

    }

    private static SQLiteTrace trace = new SQLiteTrace() {
        @Override
        public void onSQLExecuted(SQLiteDatabase db, String sql, int sqlTimeMillis, long timeStampMillis) {
        }

        @Override
        public void onConnectionObtained(SQLiteDatabase db, String tid, long waitMillis, boolean waitingForScheduling) {

        }

        @Override
        public void onConnectionPoolBusy(SQLiteDatabase db, String action, List<String> threads, String holdingTid) {
        }

        @Override
        public void onDatabaseCorrupted(SQLiteDatabase db) {

        }
    };

    public static synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            // Clearing the field makes later getDatabase calls return null instead of a closed
            // handle.
            database = null;
        }
    }
}
