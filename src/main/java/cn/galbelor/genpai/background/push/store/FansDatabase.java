/*
 * Stores follower notifications in the msg_fans table of the database from UserDatabase, one row
 * per follower user and owner. Writes upsert by user and owner; reads count unread rows, list up
 * to 200 rows with unread first, and mark all rows of an owner read. With no open database each
 * method returns with nothing written, 0, an empty list or false.
 */
package cn.galbelor.genpai.background.push.store;

import android.arch.persistence.db.SupportSQLiteQueryBuilder;
import android.content.ContentValues;

import cn.galbelor.genpai.background.db.UserDatabase;
import cn.galbelor.genpai.background.push.data.model.Notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 粉丝存储类
 */

public class FansDatabase {
    private static final Logger logger = Logger.getLogger("FansDataBase");

    public static void upsertFans(Notify fans) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return;
        }
        // The lookup needs only the row id; the two long values are joined straight into the
        // selection with no bind arguments.
        String sql = SupportSQLiteQueryBuilder.builder("msg_fans").selection("user_id=" + fans.userId + " and owner=" + fans.owner, null).
                columns(new String[]{"id"}).create().getSql();
        logger.info(sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return;
        }
        try {
            // The values are built once and serve either the update or the insert; an update also
            // resets is_read to the given flag and refreshes time and member.
            ContentValues values = new ContentValues();
            values.put("user_id", fans.userId);
            values.put("owner", fans.owner);
            values.put("update_time", fans.time);
            values.put("is_read", fans.isRead ? 1 : 0);
            // The member JSON is stored as UTF-8 bytes, and listFans decodes the blob the same
            // way.
            values.put("member", fans.member.toJSONString().getBytes(Charset.forName("UTF-8")));

            // If several rows matched, only the first one is updated.
            if (cursor.moveToFirst()) {
                long _id = cursor.getLong(cursor.getColumnIndex("id"));
                db.update("msg_fans", values, "id=?", new String[]{String.valueOf(_id)});
            } else {
                db.insert("msg_fans", null, values);
            }

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Counts unread rows by selecting their ids and reading the cursor's row count; when
     * moveToFirst fails there are no rows and 0 is returned.
     */
    public static int countUnread(long owner) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return 0;
        }
        String sql = SupportSQLiteQueryBuilder.builder("msg_fans").selection("owner=" + owner + " and is_read=0", null).
                columns(new String[]{"id"}).create().getSql();
        logger.info(sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    public static List<Notify> listFans(long owner) {
        List<Notify> list;
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            list = new ArrayList<>();
        } else {
            // "is_read>0" is 0 for unread and 1 for read rows, so unread rows come first, newest
            // first within each group, capped at 200.
            String sql = SupportSQLiteQueryBuilder.builder("msg_fans").selection("owner=" + owner,
                    null).columns(new String[]{"user_id", "member", "is_read", "update_time"}).
                    orderBy("is_read>0,update_time desc").limit(String.valueOf(200)).create().getSql();
            Cursor cursor = db.rawQuery(sql, null);
            list = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
                    long update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
                    // A row counts as read only when is_read is exactly 1.
                    boolean read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("member"));
                    JSONObject json = JSON.parseObject(new String(bytes, Charset.forName("UTF-8")));
                    // The owner is not set on the listed notifications.
                    Notify fans = new Notify.NotifyBuilder().setUserId(user_id).setRead(read).
                            setMember(json).setTime(update_time).build();
                    list.add(fans);

                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
        return list;
    }

    /**
     * Marks every row of the owner read; returns true when at least one row was updated, counting
     * rows that were read already.
     */
    public static boolean markFansRead(long owner) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        return db.update("msg_fans", values, "owner=? ", new String[]{String.valueOf(owner)}) > 0;
    }

}
