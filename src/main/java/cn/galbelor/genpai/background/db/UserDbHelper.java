/*
 * Opens and creates a per-user WCDB database at schema version 4. It is encrypted with a key
 * derived from the app package name and the database file name. On first creation it builds three
 * message tables in one transaction. On creation and on every upgrade it then saves the RepairKit
 * master backup next to the database file.
 */
package cn.galbelor.genpai.background.db;

import android.content.Context;
import android.util.Log;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;
import com.tencent.wcdb.repair.RepairKit;

import java.nio.charset.Charset;

public class UserDbHelper extends SQLiteOpenHelper {

    /**
     * Kept so that the RepairKit backups in onCreate and onUpgrade are written with the same key
     * that opens the database.
     */
    private byte[] key;

    static final SQLiteCipherSpec cipherSpec = new SQLiteCipherSpec();

    public UserDbHelper(Context context, byte[] key, String databaseName) {
        // Because version 4 is passed here, opening a file recorded at a lower version runs
        // onUpgrade.
        super(context, databaseName, key, cipherSpec, null, 4, null);
        this.key = key;
    }

    public UserDbHelper(Context context, String databaseName) {
        this(context, buildKeyBytes(context, databaseName), databaseName);
    }

    /**
     * Joins package name, underscore and file name, then encodes the result with the platform
     * default charset. For package p and file user_42.db, the key is the bytes of p_user_42.db, so
     * the same name always yields the same key.
     */
    public static byte[] buildKeyBytes(Context context, String databaseName) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getPackageName())
                .append("_")
                .append(databaseName);
        return sb.toString().getBytes(Charset.defaultCharset());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three CREATE statements share one transaction. If any of them throws,
        // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS msg_like (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "vid integer(64)," +
                    "last_rid integer(64)," +
                    "is_main integer(1) default(0)," +
                    "is_read integer(1) default(0)," +
                    "img_id integer(64)," +
                    "owner integer(64)," +
                    "update_time integer(64)," +
                    "members blob" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS msg_follow (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "vid integer(64)," +
                    "last_rid integer(64)," +
                    "is_main integer(1) default(1)," +
                    "is_read integer(1) default(0)," +
                    "img_id integer(64)," +
                    "owner integer(64)," +
                    "update_time integer(64)," +
                    "members blob" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS msg_fans (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "user_id integer(64)," +
                    "owner integer(64)," +
                    "is_read integer(1)," +
                    "member blob," +
                    "update_time integer(64)" +
                    ");");
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        // The backup is written only after the transaction has ended, to the database path plus
        // -mbak; for example, user_42.db gets user_42.db-mbak.
        RepairKit.MasterInfo.save(db, db.getPath() + "-mbak", key);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("UserDBHelper", String.format("Upgrading database from version %d to version %d.", oldVersion, newVersion));

        // RepairKit is useful to update your backup information.
        RepairKit.MasterInfo.save(db, db.getPath() + "-mbak", key);
    }
}
