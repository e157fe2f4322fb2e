/*
 * Describes a server-side video: its ID, play URL, priority, logo URL and duration, bound to JSON
 * keys by fastjson and passed through Parcels. Values are written and read in one fixed order
 * (long, string, int, string, long), so both methods must change together.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 服务端视频信息
 */

public class ServerVideoJson implements Parcelable{

    /**
     * 视频ID
     */
    @JSONField(name = "id")
    public long id;

    /**
     *  视频播放地址
     */
    @JSONField(name = "urlsrc")
    public String url;

    @JSONField(name = "priority")
    public int priority;

    /**
     * Bound to urlsrc_logo, and kept separate from the plain play URL in url.
     */
    @JSONField(name = "urlsrc_logo")
    public String logoUrl;

    /**
     * 视频时长
     */
    @JSONField(name = "dur")
    public long duration;

    public static final Creator<ServerVideoJson> CREATOR = new Creator<ServerVideoJson>() {
        @Override
        public ServerVideoJson createFromParcel(Parcel in) {
            return new ServerVideoJson(in);
        }

        @Override
        public ServerVideoJson[] newArray(int size) {
            return new ServerVideoJson[size];
        }
    };

    public ServerVideoJson() {

    }

    public ServerVideoJson(Parcel in) {
        id = in.readLong();
        url = in.readString();
        priority = in.readInt();
        logoUrl = in.readString();
        // duration is read as a long to match writeLong in writeToParcel; reading it as an int
        // would give a wrong value.
        duration = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeInt(priority);
        dest.writeString(logoUrl);
        dest.writeLong(duration);
    }
}
