/*
 * Describes one saved draft as DraftStore's scan finds it: the two ids that name its folder, the
 * path of its cover image, and the last-modified time of its data file, which sets the list order.
 * As a Parcelable it can travel in an Intent or Bundle. The parcel constructor reads long, long,
 * string, long in the same order that writeToParcel writes them, and the two must stay in step.
 */
package cn.galbelor.genpai.ui.videomaker.draft;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoDraft implements Parcelable{
    public final long draftId;
    public final long videoId;
    public final String coverPath;
    public final long modifiedTime;

    public VideoDraft(long draftId, long videoId, String coverPath, long modifiedTime) {
        this.draftId = draftId;
        this.videoId = videoId;
        this.coverPath = coverPath;
        this.modifiedTime = modifiedTime;
    }

    protected VideoDraft(Parcel in) {
        draftId = in.readLong();
        videoId = in.readLong();
        coverPath = in.readString();
        modifiedTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(draftId);
        dest.writeLong(videoId);
        dest.writeString(coverPath);
        dest.writeLong(modifiedTime);
    }

    public static final Creator<VideoDraft> CREATOR = new Creator<VideoDraft>() {
        @Override
        public VideoDraft createFromParcel(Parcel in) {
            return new VideoDraft(in);
        }

        @Override
        public VideoDraft[] newArray(int size) {
            return new VideoDraft[size];
        }
    };
}
