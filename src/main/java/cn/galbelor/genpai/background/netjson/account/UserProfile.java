/*
 * Carries profile values that fastjson fills from the keys atted, member_info and gotlikes, and
 * lets Android pass them between components as a Parcelable. The CREATOR field rebuilds instances
 * through the Parcel constructor, which must read fields in the order writeToParcel writes them.
 */
package cn.galbelor.genpai.background.netjson.account;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galbelor.genpai.background.netjson.MemberInfo;

import com.alibaba.fastjson.annotation.JSONField;

public class UserProfile implements Parcelable {

    @JSONField(name = "atted")
    public int atted;

    @JSONField(name = "member_info")
    public MemberInfo memberInfo;

    @JSONField(name = "gotlikes")
    public int gotLikes;

    public UserProfile() {
    }

    /**
     * Reads must follow the exact order writeToParcel writes them: atted, memberInfo, then gotLikes.
     */
    protected UserProfile(Parcel in) {
        atted = in.readInt();
        // Passing MemberInfo's class loader lets the parcel find that class's CREATOR when
        // unpacking the nested object.
        memberInfo = in.readParcelable(MemberInfo.class.getClassLoader());
        gotLikes = in.readInt();
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(atted);
        // A null memberInfo is written as a null marker and reads back as null.
        dest.writeParcelable(memberInfo, flags);
        dest.writeInt(gotLikes);
    }
}
