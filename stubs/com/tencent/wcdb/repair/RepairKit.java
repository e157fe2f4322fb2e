package com.tencent.wcdb.repair;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for WCDB's RepairKit: WCDB's native library can't load on a JVM. Only the master-info backup the
 * callers save: the schema rows of sqlite_master, read through the stand-in SQLiteDatabase.
 */
public class RepairKit {

    public static class MasterInfo {

        /**
         * Writes the database's schema (type, name, tbl_name, sql of each sqlite_master row) to a file.
         * android's SQLite has no cipher, so the backup is written without the key, as the database is.
         */
        public static boolean save(SQLiteDatabase db, String path, byte[] key) {
            Cursor cursor = db.rawQuery("SELECT type, name, tbl_name, sql FROM sqlite_master", null);
            try {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
                try {
                    out.writeInt(cursor.getCount());
                    while (cursor.moveToNext()) {
                        for (int i = 0; i < 4; i++) {
                            String value = cursor.getString(i);
                            out.writeUTF(value == null ? "" : value);
                        }
                    }
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                cursor.close();
            }
        }
    }
}
