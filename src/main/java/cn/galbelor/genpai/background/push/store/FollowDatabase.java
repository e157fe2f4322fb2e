/*
 * Stores mention and feed notifications in msg_follow, one unread row per vid, whose members
 * column holds a JSON array of the senders. upsertFollow appends a new sender to the unread row
 * for the same vid or inserts a new row; reads count unread senders across rows, list up to 200
 * records with unread first, and mark all rows of an owner read. With no open database each method
 * returns with nothing written, 0, an empty list or false.
 */
package cn.galbelor.genpai.background.push.store;

import android.arch.persistence.db.SupportSQLiteQueryBuilder;
import android.content.ContentValues;

import cn.galbelor.genpai.background.db.UserDatabase;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.data.model.LikeRecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * msg_follow 消息存储类
 */

public class FollowDatabase {
    public static void upsertFollow(LikeRecord like) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return;
        }
        // The match uses only vid and the unread state, so once a row is read a new notice for
        // that vid starts a fresh row.
        String sql = SupportSQLiteQueryBuilder.builder("msg_follow").selection("vid=" + like.vid + " and is_read=0", null).
                columns(new String[]{"id", "last_rid", "update_time", "members"}).create().getSql();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                // Example: stored members [A] and a new notice from B give [A, B]; a sender who
                // sends again is appended again.
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("members"));
                sql = new String(blob, Charset.forName("UTF-8"));
                List<MemberInfo> members = JSON.parseArray(sql, MemberInfo.class);
                // Only the first member of the incoming record is merged, which is the one sender
                // each NotifyHandler record carries.
                members.add(like.members.get(0));
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(members);
                values.put("members", jsonArray.toJSONString());
                // update_time and last_rid take the newest notice's values, while vid, img_id and
                // owner keep those from the insert.
                values.put("update_time", like.updateTime);
                values.put("last_rid", like.lastRid);
                int _id = cursor.getInt(cursor.getColumnIndex("id"));
                db.update("msg_follow", values, "id=?", new String[]{String.valueOf(_id)});
            } else {
                ContentValues values = new ContentValues();
                values.put("vid", like.vid);
                values.put("last_rid", like.lastRid);
                values.put("img_id", like.imgId);
                values.put("owner", like.owner);
                values.put("update_time", like.updateTime);
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(like.members);
                values.put("members", jsonArray.toJSONString().getBytes(Charset.forName("UTF-8")));
                db.insert("msg_follow", null, values);
            }

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Sums the senders of every unread row instead of counting rows: rows holding [A, B] and [C]
     * give 3.
     */
    public static int countUnreadMembers(long owner) {
        int count = 0;
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return count;
        }
        String sql = SupportSQLiteQueryBuilder.builder("msg_follow").selection("owner=" + owner + " and is_read=0", null).
                columns(new String[]{"members"}).create().getSql();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("members"));
                sql = new String(blob, Charset.forName("UTF-8"));
                List<MemberInfo> members = JSON.parseArray(sql, MemberInfo.class);
                count += members.size();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    public static List<LikeRecord> listFollows(long owner) {
        List<LikeRecord> list;
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            list = new ArrayList<>();
        } else {
            // Unread rows sort before read ones, newest first within each group, and at most 200
            // are returned.
            String sql = SupportSQLiteQueryBuilder.builder("msg_follow").selection("owner=" + owner,
                    null).columns(new String[]{"vid", "last_rid", "img_id", "is_read", "members", "update_time"}).
                    orderBy("is_read>0,update_time desc").limit(String.valueOf(200)).create().getSql();
            Cursor cursor = db.rawQuery(sql, null);
            list = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long vid = cursor.getLong(cursor.getColumnIndex("vid"));
                    long lastRId = cursor.getLong(cursor.getColumnIndex("last_rid"));
                    long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                    boolean read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
                    long img_id = cursor.getLong(cursor.getColumnIndex("img_id"));
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("members"));
                    sql = new String(blob, Charset.forName("UTF-8"));
                    List<MemberInfo> members = JSON.parseArray(sql, MemberInfo.class);
                    // The owner comes from the argument and setMain is not called on listed
                    // records.
                    LikeRecord like = new LikeRecord.LikeRecordBuilder().
                            setImgId(img_id).setLastRid(lastRId).setVid(vid).
                            setMembers(members).setOwner(owner).setUpdateTime(updateTime).setRead(read).build();
                    list.add(like);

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
     * Marks every row of the owner read and returns true when any row was updated; after this a
     * new notice for the same vid inserts a new row, since upsertFollow merges only into unread
     * rows.
     */
    public static boolean markFollowsRead(long owner) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        return db.update("msg_follow", values, "owner=? ", new String[]{String.valueOf(owner)}) > 0;
    }

}
