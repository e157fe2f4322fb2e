/*
 * Holds the title and subtitle text used when sharing a short video, bound to the JSON keys title
 * and sub_title. It is carried through Parcels as two strings, written and read in that order.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 小视频分享信息内容
 */

public class UgcVideoShareContentJson implements Parcelable {

    /**
     * 分享内容标题
     */
    @JSONField(name = "title")
    public String title;

    /**
     * 分享内容描述
     */
    @JSONField(name = "sub_title")
    public String desp;

    /**
     * UgcVideoShareJson's readParcelable finds this CREATOR to rebuild its nested share text.
     */
    public static final Creator<UgcVideoShareContentJson> CREATOR = new Creator<UgcVideoShareContentJson>() {
        @Override
        public UgcVideoShareContentJson createFromParcel(Parcel in) {
            return new UgcVideoShareContentJson(in);
        }

        @Override
        public UgcVideoShareContentJson[] newArray(int size) {
            return new UgcVideoShareContentJson[size];
        }
    };

    public UgcVideoShareContentJson() {

    }

    protected UgcVideoShareContentJson(Parcel in) {
        title = in.readString();
        desp = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(desp);
    }
}
