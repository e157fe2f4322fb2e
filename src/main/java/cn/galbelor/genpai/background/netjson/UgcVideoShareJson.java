/*
 * Wraps the share text of a short video, taken from the JSON key desc, and parcels it as one
 * nested UgcVideoShareContentJson.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 小视频分享数据
 */
public class UgcVideoShareJson implements Parcelable {

    /**
     * 分享文字、描述
     */
    @JSONField(name = "desc")
    public UgcVideoShareContentJson shareTxt;

    public static final Creator<UgcVideoShareJson> CREATOR = new Creator<UgcVideoShareJson>() {
        @Override
        public UgcVideoShareJson createFromParcel(Parcel in) {
            return new UgcVideoShareJson(in);
        }

        @Override
        public UgcVideoShareJson[] newArray(int size) {
            return new UgcVideoShareJson[size];
        }
    };

    /**
     * Private, so other classes must go through the protected Parcel constructor or CREATOR
     * instead.
     */
    private UgcVideoShareJson() {
    }

    protected UgcVideoShareJson(Parcel in) {
        // A null shareTxt survives the round trip, because writeParcelable records null and
        // readParcelable returns it.
        shareTxt = in.readParcelable(UgcVideoShareContentJson.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(shareTxt, flags);
    }
}
