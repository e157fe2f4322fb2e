/*
 * Persists like notifications in the msg_like table of the current user database and reads them
 * back. save merges each new like into the unread row for the same moment, or inserts a new row.
 * countUnread totals likers across unread rows, listLikes returns an owner's records with unread
 * ones first, and markRead flags all of an owner's rows as read. Members are kept as a JSON array
 * of MemberInfo and parsed back with fastjson on every read. When no database is open, each method
 * does nothing and returns nothing, zero, an empty list or false.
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

import org.apache.log4j.Logger;

public class LikeDao {
    private static final Logger logger = Logger.getLogger("LikeDataBase");

    /**
     * Likes on a moment collapse into one unread row. While a row with this vid is unread, each
     * save appends one member to it and bumps update_time. After markRead has run, the next like
     * starts a new row.
     */
    public static void save(LikeRecord likeRecord) {
        SQLiteDatabase sqLiteDatabase = UserDatabase.getDatabase();
        if (sqLiteDatabase != null) {
            //查找是否存在赞记录
            String sql = SupportSQLiteQueryBuilder.builder("msg_like")
                    .selection("vid=" + likeRecord.vid + " and is_read=0", null)
                    .columns(new String[]{"id", "update_time", "members"}).create().getSql();
            logger.info(sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("update_time", likeRecord.updateTime);

                        //解析记录
                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex("members"));
                        List<MemberInfo> oldMembers = JSON.parseArray(new String(bytes, Charset.forName("UTF-8")),
                                MemberInfo.class);
                        // Only the first incoming member is appended: an empty members list throws
                        // IndexOutOfBoundsException here, and a liker already in the list is added
                        // a second time.
                        oldMembers.add(likeRecord.members.get(0));
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.addAll(oldMembers);
                        contentValues.put("members", jsonArray.toJSONString());

                        // Rewrites only update_time and members on the matched row, leaving vid,
                        // owner and read state as they were.
                        sqLiteDatabase.update("msg_like", contentValues, "id=?", new String[]{
                                String.valueOf(cursor.getInt(cursor.getColumnIndex("id")))
                        });
                    } else {
                        // No unread row exists for this vid, so a fresh row is created carrying
                        // every member of the record.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("vid", likeRecord.vid);
                        contentValues.put("is_main", likeRecord.isMain);
                        contentValues.put("img_id", likeRecord.imgId);
                        contentValues.put("owner", likeRecord.owner);
                        contentValues.put("update_time", likeRecord.updateTime);

                        //将member列表json化
                        JSONArray arr = new JSONArray();
                        arr.addAll(likeRecord.members);
                        contentValues.put("members", arr.toJSONString().getBytes(Charset.forName
                                ("UTF-8")));
                        sqLiteDatabase.insert("msg_like", null, contentValues);
                    }
                } finally {
                    // Closing in finally releases the cursor even when parsing or the write
                    // throws.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Counts likers, not rows: two unread rows holding 3 and 2 members give 5.
     */
    public static int countUnread(long owner) {
        int unread = 0;
        SQLiteDatabase sqLiteDatabase = UserDatabase.getDatabase();
        if (sqLiteDatabase != null) {
            String sql = SupportSQLiteQueryBuilder.builder("msg_like").selection("owner=" + owner +
                    " and is_read=0", null)
                    .columns(new String[]{"members"})
                    .create().getSql();
            logger.info(sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("members"));
                    unread += JSON.parseArray(new String(bytes, Charset.forName("UTF-8")), MemberInfo.class).size();
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return unread;
    }

    /**
     * Returns at most 200 records for the owner; userId and lastRid are not read back and stay 0.
     */
    public static List<LikeRecord> listLikes(long owner) {
        SQLiteDatabase db = UserDatabase.getDatabase();
        List<LikeRecord> records = null;
        if (null == db) {
            records = new ArrayList<>();
        } else {
            // is_read>0 evaluates to 0 for unread rows, so unread records sort first and each
            // group runs newest first: an unread row with update_time 100 comes before a read row
            // with update_time 500.
            String sql = SupportSQLiteQueryBuilder.builder("msg_like").selection("owner=" + owner, null)
                    .columns(new String[]{"vid", "img_id",
                            "is_main",
                            "is_read", "members",
                            "update_time"})
                    .orderBy("is_read>0,update_time desc")
                    .limit(String.valueOf(200))
                    .create().getSql();
            Cursor cursor = db.rawQuery(sql, null);
            // Sized from the row count so the list does not grow while it is being filled.
            records = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long vid = cursor.getLong(cursor.getColumnIndex("vid"));
                    long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                    // Only a stored 1 counts as read or main; any other integer maps to false.
                    boolean isReaded = cursor.getInt(cursor.getColumnIndex("is_read")) ==
                            1;
                    boolean isMain = cursor.getInt(cursor.getColumnIndex("is_main")) == 1;
                    long imgId = cursor.getLong(cursor.getColumnIndex("img_id"));

                    //解析成员列表
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("members"));
                    List<MemberInfo> members = JSON.parseArray(new String(bytes, Charset.forName("UTF-8")),
                            MemberInfo.class);

                    LikeRecord.LikeRecordBuilder likeRecordBuilder = new LikeRecord.LikeRecordBuilder();
                    records.add(likeRecordBuilder.setImgId(imgId)
                            .setMain(isMain)
                            .setVid(vid)
                            .setMembers(members)
                            .setOwner(owner)
                            .setUpdateTime(updateTime)
                            .setRead(isReaded)
                            .build());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * 置为已读
     *
     * @param owner 用户id
     * @return true为设置成功，否则为失败
     */
    public static boolean markRead(long owner) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = UserDatabase.getDatabase();
        if (sqLiteDatabase != null) {
            //将is_read设置为1，标识为已读
            ContentValues contentValues = new ContentValues();
            // Every row of the owner is set, whether already read or not, so the result is true
            // when at least one of the owner's rows matched.
            contentValues.put("is_read", 1);

            //标识数据库update操作是否更新了记录
            result = sqLiteDatabase.update("msg_like", contentValues, "owner=? ", new String[]{
                    String.valueOf(owner)
            }) > 0;
        }
        return result;
    }
}
