package cn.galbelor.genpai.background.push.store;

import android.a.c.a.e_2;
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

import org.apache.a.k;

/**
 * 粉丝存储类
 */

public class FansDatabase {
    private static final k logger = k.a("FansDataBase");

    /**
     * Nothing is written when the database or the cursor is unavailable.
     */
    public static void upsertFans(Notify fans) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return;
        }
        // Ids are inserted into the where clause as numbers. Update-or-insert keeps one row per
        // user_id and owner pair.
        String sql = e_2.a("msg_fans").a("user_id=" + fans.userId + " and owner=" + fans.owner, null).
                a(new String[]{"id"}).a().a();
        logger.c(sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", fans.userId);
            values.put("owner", fans.owner);
            values.put("update_time", fans.time);
            values.put("is_read", fans.isRead ? 1 : 0);
            // The member JSON is stored as UTF-8 bytes, and listFans decodes it with the same
            // charset.
            values.put("member", fans.member.toJSONString().getBytes(Charset.forName("UTF-8")));

            // An existing row is overwritten, including is_read, so a repeated follow shows as
            // unread again.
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
     * Returns the number of unread rows for the owner, or 0 when there is no database, no cursor
     * or no rows.
     */
    public static int countUnread(long owner) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return 0;
        }
        String sql = e_2.a("msg_fans").a("owner=" + owner + " and is_read=0", null).
                a(new String[]{"id"}).a().a();
        logger.c(sql);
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
            // The ordering expression puts unread rows (is_read>0 false) before read ones, newest
            // first, and returns at most 200 rows.
            String sql = e_2.a("msg_fans").a("owner=" + owner,
                    null).a(new String[]{"user_id", "member", "is_read", "update_time"}).
                    b("is_read>0,update_time desc").c(String.valueOf(200)).a().a();
            Cursor cursor = db.rawQuery(sql, null);
            list = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
                    long update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
                    // Only is_read equal to 1 counts as read.
                    boolean read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("member"));
                    JSONObject json = JSON.parseObject(new String(bytes, Charset.forName("UTF-8")));
                    Notify fans = new Notify.NotifyBuilder().userId(user_id).isRead(read).
                            member(json).time(update_time).build();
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
     * Marks every fan row of the owner as read. Returns false when no row changed or there is no
     * database.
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
