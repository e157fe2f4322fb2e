/*
 * Carries one video item, both from fastjson replies and between Android components as a Parcel.
 * CREATOR rebuilds it through the Parcel constructor, which must read the fields exactly as
 * writeToParcel writes them. The nested image, video and member objects use their own Parcelable
 * code, while music is reduced to a presence byte and its title.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 小视频数据: a post (pid 0) or a follow-shot review of post pid, also passed as a Parcel.
 */
public class UgcVideoInfo implements Parcelable {

    /**
     * 帖子或跟拍ID
     */
    @JSONField(name = "id")
    public long id;

    /**
     * 所跟拍的帖子ID, 0 为帖子本身
     */
    @JSONField(name = "pid")
    public long pid;

    /**
     * 封面图
     */
    @JSONField(name = "img")
    public ServerImgJson img;

    /**
     * 视频信息
     */
    @JSONField(name = "video")
    public ServerVideoJson videoInfo;

    /**
     * 播放数
     */
    @JSONField(name = "plays")
    public int plays;

    /**
     * 点赞数
     */
    @JSONField(name = "likes")
    public int likeCount;

    /**
     * 当前用户是否点赞, 1 为已点赞
     */
    @JSONField(name = "liked")
    public int liked;

    /**
     * 作者
     */
    @JSONField(name = "member")
    public MemberInfo member;

    /**
     * 背景音乐, 没有音乐时为 null
     */
    @JSONField(name = "music")
    public MusicJson music;

    /**
     * 创建时间, unix 秒
     */
    @JSONField(name = "ct")
    public long createTime;

    /**
     * 分享数
     */
    @JSONField(name = "share")
    public int shareCount;

    /**
     * Android looks up a Parcelable's creator by this name, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<UgcVideoInfo> CREATOR = new Creator<UgcVideoInfo>() {
        @Override
        public UgcVideoInfo createFromParcel(Parcel in) {
            return new UgcVideoInfo(in);
        }

        @Override
        public UgcVideoInfo[] newArray(int size) {
            // The array's slots all start out null.
            return new UgcVideoInfo[size];
        }
    };

    /**
     * No-arg constructor for JSON parsing and for the empty draft tile.
     */
    public UgcVideoInfo() {

    }

    /**
     * Reads in the order writeToParcel writes; both sides must change together.
     */
    protected UgcVideoInfo(Parcel in) {
        id = in.readLong();
        pid = in.readLong();
        // A null written by writeParcelable reads back as null, so a missing image, video or
        // member survives the round trip.
        img = in.readParcelable(ServerImgJson.class.getClassLoader());
        videoInfo = in.readParcelable(ServerVideoJson.class.getClassLoader());
        plays = in.readInt();
        likeCount = in.readInt();
        liked = in.readInt();
        member = in.readParcelable(MemberInfo.class.getClassLoader());
        // MusicJson is not Parcelable: a flag byte, then its title.
        if (in.readByte() != 0) {
            music = new MusicJson();
            // Only the title is carried. Every other MusicJson field is at its default after a
            // round trip.
            music.musicName = in.readString();
        }
        createTime = in.readLong();
        shareCount = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0, since the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(pid);
        dest.writeParcelable(img, flags);
        dest.writeParcelable(videoInfo, flags);
        dest.writeInt(plays);
        dest.writeInt(likeCount);
        dest.writeInt(liked);
        dest.writeParcelable(member, flags);
        // Example: with music null, the byte 0 is written and no string follows, so the reader
        // goes straight on to createTime.
        dest.writeByte((byte) (music != null ? 1 : 0));
        if (music != null) {
            dest.writeString(music.musicName);
        }
        dest.writeLong(createTime);
        dest.writeInt(shareCount);
    }
}
