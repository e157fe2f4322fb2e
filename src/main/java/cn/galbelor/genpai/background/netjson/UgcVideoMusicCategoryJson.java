/*
 * Describes one music category by ID, name, cover image and track count, decoded by fastjson and
 * moved through Parcels. The cover is a nested ServerImgJson written with writeParcelable. It
 * therefore carries its own class name and is rebuilt through that class's CREATOR.
 */
package cn.galbelor.genpai.background.netjson;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class UgcVideoMusicCategoryJson implements Parcelable{

    /**
     * 音乐分类ID
     */
    @JSONField(name = "id")
    public long id;

    /**
     * 分类名
     */
    @JSONField(name = "title")
    public String categoryName;

    /**
     * 分类封面图
     */
    @JSONField(name = "img")
    public ServerImgJson img;

    /**
     * 音乐数量
     */
    @JSONField(name = "music_num")
    public int musicNumber;

    public static final Creator<UgcVideoMusicCategoryJson> CREATOR = new Creator<UgcVideoMusicCategoryJson>() {
        @Override
        public UgcVideoMusicCategoryJson createFromParcel(Parcel in) {
            return new UgcVideoMusicCategoryJson(in);
        }

        @Override
        public UgcVideoMusicCategoryJson[] newArray(int size) {
            return new UgcVideoMusicCategoryJson[size];
        }
    };

    public UgcVideoMusicCategoryJson() {

    }

    protected UgcVideoMusicCategoryJson(Parcel in) {
        id = in.readLong();
        categoryName = in.readString();
        // The ServerImgJson class loader lets readParcelable find the nested type's CREATOR; a
        // null img written by the writer comes back as null.
        img = in.readParcelable(ServerImgJson.class.getClassLoader());
        // musicNumber follows the nested image, so the image's own fields must be fully consumed
        // before this value is read.
        musicNumber = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(categoryName);
        dest.writeParcelable(img, flags);
        dest.writeInt(musicNumber);
    }
}
