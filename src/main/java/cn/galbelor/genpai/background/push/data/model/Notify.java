/*
 * Holds one push notification entry: the owning and target user ids, its time, its read flag and
 * the sender's details as a raw JSON object. It is created through the nested builder, whose
 * chained setters fill fields that build() copies into a new instance. Fields never set keep Java
 * defaults of 0, false or null.
 */
package cn.galbelor.genpai.background.push.data.model;

import com.alibaba.fastjson.JSONObject;

public class Notify {
    /**拥有者id*/
    public long userId;

    /**数据归属的用户id*/
    public long owner;

    /**消息时间*/
    public long time;

    /**消息是否已读*/
    public boolean isRead;

    /**信息发起者info*/
    public JSONObject member;


    /**
     * Only reachable from the builder, so every instance comes from build().
     */
    private Notify(NotifyBuilder builder) {
        this.userId = builder.userId;
        this.owner = builder.owner;
        this.time = builder.time;
        this.isRead = builder.isRead;
        this.member = builder.member;
    }

    public static final class NotifyBuilder {
        private long userId;
        private long owner;
        private long time;
        private boolean isRead;
        private JSONObject member;

        public NotifyBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        public NotifyBuilder setOwner(long owner) {
            this.owner = owner;
            return this;
        }

        public NotifyBuilder setTime(long time) {
            this.time = time;
            return this;
        }

        public NotifyBuilder setRead(boolean read) {
            isRead = read;
            return this;
        }

        public NotifyBuilder setMember(JSONObject member) {
            this.member = member;
            return this;
        }

        public Notify build() {
            return new Notify(this);
        }
    }

    /**
     * Lists every field for logging; member is printed through the JSONObject's own toString,
     * which renders it as JSON text.
     */
    @Override
    public String toString() {
        return "Notify{" +
                "userId=" + userId +
                ", owner=" + owner +
                ", time=" + time +
                ", isRead=" + isRead +
                ", member=" + member +
                '}';
    }
}
