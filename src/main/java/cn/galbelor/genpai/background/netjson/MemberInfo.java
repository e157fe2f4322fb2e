/*
 * Holds one user's profile as decoded from server JSON by fastjson, with each public field bound
 * to a JSON key through @JSONField. It also lets the object cross Android component boundaries as
 * a Parcelable. writeToParcel and the Parcel constructor move the same 23 values in the same
 * sequence, which differs from the declaration order. Any field added or moved must therefore
 * change in both places at the same position.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class MemberInfo implements Parcelable {

    /**
     * 用户id
     */
    @JSONField(name = "id")
    public long id;

    /**
     * 是否是刚注册的新人
     */
    @JSONField(name = "isreg")
    public boolean isRegister;

    /**
     * 是否是vip用户
     */
    @JSONField(name = "vip")
    public boolean isVip;

    /**
     * 手机号码
     */
    @JSONField(name = "phone")
    public String phone;

    /**
     * 用户昵称
     */
    @JSONField(name = "name")
    public String nickName;

    /**
     * 性别
     */
    @JSONField(name = "gender")
    public int gender;

    /**
     * 头像ID
     */
    @JSONField(name = "avatar")
    public long avatarId;

    /**
     * 签名
     */
    @JSONField(name = "sign")
    public String userSign;

    /**
     * 累计数
     */
    @JSONField(name = "up")
    public int likeCount;

    /**
     * 用户等级
     */
    @JSONField(name = "trank")
    public int rank;

    /**
     * 是否是管理员
     */
    @JSONField(name = "isadm")
    public boolean isAdmin;

    /**
     * Bound to the key is_assessor; parceled as a byte straight after isAdmin.
     */
    @JSONField(name = "is_assessor")
    public boolean isAssessor;

    /**
     * 当前用户是否被点赞
     */
    @JSONField(name = "liken")
    public int liken;

    /**
     * 当前用户是否关注
     */
    @JSONField(name = "atted")
    public int followStatus;

    /**
     * 是否展示新粉丝
     */
    @JSONField(name = "newfans")
    public boolean isNewFan;

    /**
     * 关注数
     */
    @JSONField(name = "atts")
    public int followCount;

    /**
     * 粉丝数
     */
    @JSONField(name = "fans")
    public int fansCount;

    /**
     * 上榜贴子数
     */
    @JSONField(name = "rec_post_count")
    public int recPostCount;

    /**
     * 权威用户
     */
    @JSONField(name = "assessor_role")
    public int assessorRole;

    /**
     * 权威用户角色
     */
    @JSONField(name = "topic_role")
    public int topicRole;

    /**
     * 个人主页封面ID
     */
    @JSONField(name = "cover")
    public long profileCoverId;

    /***
     * 星座
     */
    @JSONField(name = "constellation")
    public String constellation;

    /**
     * 出生年月时间戳
     */
    @JSONField(name = "birth")
    public long birthTimestamp;

    private int reserved = 0;

    /**
     * Android calls this to rebuild instances from a Parcel; createFromParcel defers to the
     * protected constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    /**
     * Empty constructor, so an instance can be created first and its fields filled afterwards.
     */
    public MemberInfo() {

    }

    /**
     * Reads values back in writeToParcel's order; Parcel data carries no field names, so reading
     * one type out of place shifts every later value.
     */
    protected MemberInfo(Parcel in) {
        id = in.readLong();
        // Each boolean arrives as a single byte: the writer sends 1 or 0, and any non-zero byte
        // reads as true.
        isRegister = in.readByte() != 0;
        isVip = in.readByte() != 0;
        phone = in.readString();
        nickName = in.readString();
        gender = in.readInt();
        avatarId = in.readLong();
        userSign = in.readString();
        likeCount = in.readInt();
        rank = in.readInt();
        isAdmin = in.readByte() != 0;
        isAssessor = in.readByte() != 0;
        liken = in.readInt();
        followStatus = in.readInt();
        isNewFan = in.readByte() != 0;
        followCount = in.readInt();
        fansCount = in.readInt();
        // topicRole comes before recPostCount and assessorRole here, unlike the declaration order,
        // to match the writer.
        topicRole = in.readInt();
        recPostCount = in.readInt();
        assessorRole = in.readInt();
        profileCoverId = in.readLong();
        // birthTimestamp is read before constellation, following the writer rather than the
        // declarations.
        birthTimestamp = in.readLong();
        constellation = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeByte((byte) (isRegister ? 1 : 0));
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeString(phone);
        dest.writeString(nickName);
        dest.writeInt(gender);
        dest.writeLong(avatarId);
        dest.writeString(userSign);
        dest.writeInt(likeCount);
        dest.writeInt(rank);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isAssessor ? 1 : 0));
        dest.writeInt(liken);
        dest.writeInt(followStatus);
        dest.writeByte((byte) (isNewFan ? 1 : 0));
        dest.writeInt(followCount);
        dest.writeInt(fansCount);
        dest.writeInt(topicRole);
        dest.writeInt(recPostCount);
        dest.writeInt(assessorRole);
        dest.writeLong(profileCoverId);
        dest.writeLong(birthTimestamp);
        dest.writeString(constellation);
    }
}
