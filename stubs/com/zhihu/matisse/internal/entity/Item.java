/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * One media item: its content Uri, MIME type and file path.
 */
package com.zhihu.matisse.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zhihu.matisse.MimeType;

public class Item implements Parcelable {

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public final Uri uri;
    public final String mimeType;
    public final String path;

    public Item(Uri uri, String mimeType, String path) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.path = path;
    }

    private Item(Parcel source) {
        uri = source.readParcelable(Uri.class.getClassLoader());
        mimeType = source.readString();
        path = source.readString();
    }

    public Uri getContentUri() {
        return uri;
    }

    public boolean isGif() {
        return MimeType.GIF.mMimeTypeName.equals(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, 0);
        dest.writeString(mimeType);
        dest.writeString(path);
    }
}
