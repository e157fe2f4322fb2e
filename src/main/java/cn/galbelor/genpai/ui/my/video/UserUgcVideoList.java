/*
 * A UgcVideoList whose isMine() returns false, so both loads call the like-list endpoint for the
 * given mid. CREATOR rebuilds it from a Parcel through the parent's parcel constructor, with the
 * same fields the parent writes.
 */
package cn.galbelor.genpai.ui.my.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户喜欢的短视频列表
 */
public class UserUgcVideoList extends UgcVideoList {

    public static final Parcelable.Creator<UserUgcVideoList> CREATOR = new Parcelable.Creator<UserUgcVideoList>() {
        @Override
        public UserUgcVideoList createFromParcel(Parcel source) {
            return new UserUgcVideoList(source);
        }

        @Override
        public UserUgcVideoList[] newArray(int size) {
            return new UserUgcVideoList[size];
        }
    };

    public UserUgcVideoList(long mid) {
        super(mid);
    }

    public UserUgcVideoList(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isMine() {
        return false;
    }
}
