/*
 * Exposes the recommendation list kept in RecoVideoCacheManager as a VideoFeed. The feed holds no
 * list of its own: getVideos reads the manager's list, loadUp appends a fetched page to it and
 * loadDown replaces it. Each outcome reaches the caller's callback on the Android main thread.
 * Because the data lives in the shared manager, parceling writes nothing and a restored feed reads
 * the same list.
 */
package cn.galbelor.genpai.ui.playdetail.feed;

import android.os.Parcel;

import cn.galbelor.genpai.network.exception.RequestException;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.background.netjson.UgcVideoRecommendListJson;
import cn.galbelor.genpai.ui.recommend.RecoVideoCacheManager;

import rx.Subscriber;

import java.util.ArrayList;

/**
 * 推荐列表Feed
 */
public class RecommendFeed implements VideoFeed {

    /**
     * A new client per instance, including instances rebuilt from a Parcel.
     */
    private UgcVideoApi api = new UgcVideoApi();

    @Override
    public ArrayList<UgcVideoInfo> getVideos() {
        return RecoVideoCacheManager.getInstance().getVideos();
    }

    /**
     * Both directions always report true, so running out of videos shows up as a failed load
     * rather than as false here.
     */
    @Override
    public boolean hasUp() {
        return true;
    }

    @Override
    public boolean hasDown() {
        return true;
    }

    @Override
    public void loadUp(final LoadUpCallback callback) {
        // Fetches the "up" page and appends it to the shared list; success is reported only when
        // the manager accepts the appended videos.
        api.fetchRecommendList("up", 0).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoRecommendListJson>() {
            @Override
            public void onCompleted() {

            }

            // Any error from the request reaches the callback unchanged, with success false.
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onUpResult(false, e);
                }
            }

            @Override
            public void onNext(UgcVideoRecommendListJson json) {

                // Expects videoList to be non-null. An empty page is reported as a failure with
                // "没有更多视频啦".
                if (json.videoList.size() > 0) {

                    //追加到缓存
                    boolean append = RecoVideoCacheManager.getInstance().appendVideos(json.videoList);

                    //通知已追加成功(已没有更多)
                    if (callback != null) {
                        // A false result from appendVideos is reported like an empty page, as a
                        // failure with the same message.
                        if (append) {
                            callback.onUpResult(true, null);
                        } else {
                            callback.onUpResult(false, new RequestException("没有更多视频啦"));
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onUpResult(false, new RequestException("没有更多视频啦"));
                    }
                }
            }
        });
    }

    @Override
    public void loadDown(final LoadDownCallback callback) {
        // Fetches the "down" page; a non-empty result replaces the cached list, so pulling down
        // refreshes the recommendations instead of extending them.
        api.fetchRecommendList("down", 0).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoRecommendListJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onDownResult(false, e);
                }
            }

            @Override
            public void onNext(UgcVideoRecommendListJson json) {

                if (json.videoList.size() > 0) {
                    //刷新到缓存
                    RecoVideoCacheManager.getInstance().replaceVideos(json.videoList);

                    //通知已追加成功
                    if (callback != null) {
                        callback.onDownResult(true, null);
                    }

                } else {
                    if (callback != null) {
                        // An empty page leaves the cached list untouched.
                        callback.onDownResult(false, new RequestException("没有更多视频啦"));
                    }
                }
            }
        });
    }

    /**
     * Both are no-ops because the list is kept by the shared manager, not by this feed.
     */
    @Override
    public void clear() {

    }

    @Override
    public void release() {

    }

    /*
     * Parcelable
     */

    public static final Creator<RecommendFeed> CREATOR = new Creator<RecommendFeed>() {
        @Override
        public RecommendFeed createFromParcel(Parcel in) {
            return new RecommendFeed(in);
        }

        @Override
        public RecommendFeed[] newArray(int size) {
            return new RecommendFeed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written: the only field is the API client, which field initialisation rebuilds in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public RecommendFeed() {

    }

    RecommendFeed(Parcel in) {

    }

    /*
     * 与推荐页面相关的监听与删除
     */

    public void requestRecommend(RecoVideoCacheManager.ResultCallback callback) {
        // Pass-throughs to the shared manager, so the recommend page and this feed act on the same
        // instance.
        RecoVideoCacheManager.getInstance().requestRecommend(callback);
    }


    /**
     * 删除当前看到的推荐对象
     */
    public void removeRecommendation(UgcVideoInfo video) {
        RecoVideoCacheManager.getInstance().removeVideo(video);
    }

}
