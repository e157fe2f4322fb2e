/*
 * Carries one stored like notification for a moment: who liked it, which image it concerns,
 * whether it is the main item, when it last changed and whether it has been read. Instances are
 * created only through the nested builder. Its setters each return the builder so calls can be
 * chained, and build() then copies every field into a new record. The record's fields stay public
 * and mutable afterwards.
 */
package cn.galbelor.genpai.background.push.data.model;

import cn.galbelor.genpai.background.netjson.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class LikeRecord {

    /** 赞瞬间id */
    public long vid;

    /**拥有者id*/
    public long userId;

    /** 最后一条评论id */
    public long lastRid;

    /**数据归属的用户id*/
    public long owner;

    public boolean isMain;

    /** 图片的id */
    public long imgId;

    /**赞更新时间*/
    public long updateTime;

    /**消息是否已读*/
    public boolean isRead;

    /**
     * Likers for this record; LikeDao stores this list as a JSON array in the members column and
     * counts its entries as unread likes.
     */
    public List<MemberInfo> members;

    /**
     * Private, so the builder is the only way to create a record; the members list reference is
     * taken as is, so records built from one builder share the same list.
     */
    private LikeRecord(LikeRecordBuilder builder) {
        this.vid = builder.vid;
        this.owner = builder.owner;
        this.updateTime = builder.updateTime;
        this.isRead = builder.isRead;
        this.isMain = builder.isMain;
        this.imgId = builder.imgId;
        this.members = builder.members;
        this.userId = builder.userId;
        this.lastRid = builder.lastRid;
    }

    public static final class LikeRecordBuilder {
        private long vid;
        private long userId;
        private long lastRid;
        private boolean isMain;
        private long imgId;
        private long owner;
        private long updateTime;
        private boolean isRead;
        /**
         * Starts empty so a record built without setMembers still has a usable list; setMembers
         * replaces it with whatever is passed, including null.
         */
        private List<MemberInfo> members = new ArrayList<>();

        public LikeRecordBuilder setVid(long vid) {
            this.vid = vid;
            return this;
        }

        public LikeRecordBuilder setMain(boolean main) {
            isMain = main;
            return this;
        }

        public LikeRecordBuilder setOwner(long owner) {
            this.owner = owner;
            return this;
        }

        public LikeRecordBuilder setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public LikeRecordBuilder setImgId(long imgId) {
            this.imgId = imgId;
            return this;
        }

        public LikeRecordBuilder setRead(boolean read) {
            this.isRead = read;
            return this;
        }

        public LikeRecordBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        public LikeRecordBuilder setLastRid(long lastRid) {
            this.lastRid = lastRid;
            return this;
        }

        public LikeRecordBuilder setMembers(List<MemberInfo> members) {
            this.members = members;
            return this;
        }

        public LikeRecord build() {
            return new LikeRecord(this);
        }
    }
}
