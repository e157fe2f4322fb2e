/*
 * Contract for a parcelable, pageable video list: read the current list, ask whether more exists
 * up or down, and load more with success-or-error callbacks.
 */
package cn.galbelor.genpai.ui.playdetail.feed;

import android.os.Parcelable;

import cn.galbelor.genpai.background.netjson.UgcVideoInfo;

import java.util.ArrayList;

/**
 * ViewPager的页面数据源
 */
public interface VideoFeed extends Parcelable {

    ArrayList<UgcVideoInfo> getVideos();

    boolean hasUp();

    boolean hasDown();

    void loadUp(LoadUpCallback callback);

    void loadDown(LoadDownCallback callback);

    void clear();

    void release();

    interface LoadUpCallback {
        void onUpResult(boolean success, Throwable error);
    }

    interface LoadDownCallback {
        void onDownResult(boolean success, Throwable error);
    }
}
