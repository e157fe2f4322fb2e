/*
 * Describes a server-side image by ID and pixel size, decoded by fastjson and passed between
 * Android components as a Parcelable. The Parcel constructor reads id, width and height in the
 * same order that writeToParcel writes them.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 服务端图片信息
 */

public class ServerImgJson implements Parcelable {

    /**
     * 图片ID
     */
    @JSONField(name = "id")
    public long id;

    /**
     * 图片宽
     */
    @JSONField(name = "w")
    public int width;

    /**
     * 图片高
     */
    @JSONField(name = "h")
    public int height;

    public static final Creator<ServerImgJson> CREATOR = new Creator<ServerImgJson>() {
        @Override
        public ServerImgJson createFromParcel(Parcel in) {
            return new ServerImgJson(in);
        }

        @Override
        public ServerImgJson[] newArray(int size) {
            return new ServerImgJson[size];
        }
    };

    public ServerImgJson() {

    }

    /**
     * Public, so callers can build one directly from a Parcel positioned at its data as well as
     * through CREATOR.
     */
    public ServerImgJson(Parcel in) {
        id = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
