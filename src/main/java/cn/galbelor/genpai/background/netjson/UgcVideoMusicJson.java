/*
 * Describes one background track, parsed by fastjson from keys such as title and singers and
 * passed between components as a Parcel. Unlike UgcVideoInfo, every field survives the Parcel
 * round trip. The constructor reads the fields in the order writeToParcel writes them.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * @desp 背景音乐数据
 */
public class UgcVideoMusicJson implements Parcelable {

    /**
     * 音乐ID
     */
    @JSONField(name = "id")
    public long id;

    /**
     * 音乐下载地址
     */
    @JSONField(name = "url")
    public String url;

    /**
     * 音乐名
     */
    @JSONField(name = "title")
    public String musicName;

    /**
     * 音乐封面图
     */
    @JSONField(name = "img")
    public ServerImgJson img;

    /**
     * 歌手
     */
    @JSONField(name = "singers")
    public ArrayList<String> singers;

    /**
     * 时长, 秒
     */
    @JSONField(name = "dur")
    public double dur;

    /**
     * 是否收藏, 1 为已收藏
     */
    @JSONField(name = "favor")
    public int favor;

    public static final Creator<UgcVideoMusicJson> CREATOR = new Creator<UgcVideoMusicJson>() {
        @Override
        public UgcVideoMusicJson createFromParcel(Parcel in) {
            return new UgcVideoMusicJson(in);
        }

        @Override
        public UgcVideoMusicJson[] newArray(int size) {
            return new UgcVideoMusicJson[size];
        }
    };

    /**
     * No-arg constructor for JSON parsing.
     */
    public UgcVideoMusicJson() {

    }

    /**
     * Reads in the order writeToParcel writes; both sides must change together.
     */
    protected UgcVideoMusicJson(Parcel in) {
        id = in.readLong();
        // readString gives back null for a null written by writeString, so a missing url or title
        // stays null.
        url = in.readString();
        musicName = in.readString();
        img = in.readParcelable(ServerImgJson.class.getClassLoader());
        // A null list written earlier reads back as null.
        singers = in.createStringArrayList();
        // dur is a double, so a fractional length such as 12.5 seconds is kept exactly.
        dur = in.readDouble();
        favor = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(musicName);
        dest.writeParcelable(img, flags);
        // writeStringList marks a null list with a count of -1, which createStringArrayList turns
        // back into null.
        dest.writeStringList(singers);
        dest.writeDouble(dur);
        dest.writeInt(favor);
    }
}
