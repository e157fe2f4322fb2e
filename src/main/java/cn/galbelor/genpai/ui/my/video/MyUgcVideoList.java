/*
 * A UgcVideoList whose isMine() returns true, so both loads call the create-list endpoint for the
 * given mid. CREATOR rebuilds it from a Parcel through the parent's parcel constructor.
 */
package cn.galbelor.genpai.ui.my.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 我发布的短视频列表
 */
public class MyUgcVideoList extends UgcVideoList {

    public static final Parcelable.Creator<MyUgcVideoList> CREATOR = new Parcelable.Creator<MyUgcVideoList>() {
        @Override
        public MyUgcVideoList createFromParcel(Parcel source) {
            return new MyUgcVideoList(source);
        }

        @Override
        public MyUgcVideoList[] newArray(int size) {
            return new MyUgcVideoList[size];
        }
    };

    public MyUgcVideoList(long mid) {
        super(mid);
    }

    public MyUgcVideoList(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isMine() {
        return true;
    }
}
