/*
 * Pages one user's short videos as a VideoFeed. loadDown reloads from offset 0 and replaces the
 * items, and loadUp appends the next page from the saved offset. isMine() in each subclass picks
 * the create-list or the like-list endpoint. Requests run on the io scheduler and deliver on the
 * main thread, so the list and cursor fields change only there. A Parcel carries only userId,
 * more, offset and cacheId; the items themselves go to RecommendCache under cacheId in clear() and
 * come back in release().
 */
package cn.galbelor.genpai.ui.my.video;

import android.os.Parcel;

import cn.galbelor.genpai.network.exception.RequestException;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.background.netjson.UserUgcVideoListJson;
import cn.galbelor.genpai.ui.playdetail.feed.RecommendCache;
import cn.galbelor.genpai.ui.playdetail.feed.VideoFeed;

import rx.Subscriber;

import java.util.ArrayList;

/**
 * UGC视频列表(用于、个人主页-喜欢列表，我的发布列表)
 */
public abstract class UgcVideoList implements VideoFeed {

    private UgcVideoApi api = new UgcVideoApi();

    private long userId;

    /**
     * hasDown tests for exactly 1, so any other value from the server reads as no further pages.
     */
    private int more = 0;
    private int offset = 0;
    private int total;

    private ArrayList<UgcVideoInfo> videoList = new ArrayList<>();

    /**
     * Taken from System.nanoTime() at construction and written to the Parcel, so a restored copy
     * looks up the same RecommendCache entry.
     */
    private long cacheId;

    public UgcVideoList(long userId) {
        this.cacheId = System.nanoTime();
        this.userId = userId;
    }

    /**
     * Reads in the order writeToParcel writes: long, int, int, long. total and videoList are not
     * carried, so total starts at 0 and the list stays empty until release().
     */
    protected UgcVideoList(Parcel parcel) {
        this.userId = parcel.readLong();
        this.more = parcel.readInt();
        this.offset = parcel.readInt();
        this.cacheId = parcel.readLong();
    }

    @Override
    public ArrayList<UgcVideoInfo> getVideos() {
        // Returns a copy, so callers cannot change the feed's own list.
        ArrayList<UgcVideoInfo> list = new ArrayList<>();
        if (videoList.size() > 0) {
            list.addAll(videoList);
        }
        return list;
    }

    @Override
    public boolean hasUp() {
        return false;
    }

    @Override
    public boolean hasDown() {
        return more == 1;
    }

    /**
     * Fetches the page at the current offset. A non-empty page is appended and advances more and
     * offset, while total changes only when the response gives a nonzero value, so a page
     * reporting 0 keeps the earlier count.
     */
    @Override
    public void loadUp(final LoadUpCallback callback) {
        (isMine() ? api.fetchUserCreateList(userId, offset) : api.fetchUserLikeList(userId, offset))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<UserUgcVideoListJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onUpResult(false, e);
                        }
                    }

                    @Override
                    public void onNext(UserUgcVideoListJson userVideoInfoListJson) {
                        handleResult(userVideoInfoListJson);
                    }

                    public void handleResult(UserUgcVideoListJson userVideoInfoListJson) {
                        if (userVideoInfoListJson.videoList.size() > 0) {
                            videoList.addAll(userVideoInfoListJson.videoList);
                            more = userVideoInfoListJson.more;
                            offset = userVideoInfoListJson.offset;
                            if (userVideoInfoListJson.total != 0) {
                                total = userVideoInfoListJson.total;
                            }
                            if (callback != null) {
                                callback.onUpResult(true, null);
                            }
                        } else {
                            // An empty page zeroes more, total and offset only when a callback was
                            // passed; without one, the state is left as it was.
                            if (callback != null) {
                                more = 0;
                                total = 0;
                                offset = 0;
                                callback.onUpResult(false, new RequestException("获取的数据列表为空"));
                            }
                        }
                    }
                });
    }

    /**
     * Reloads from offset 0. The list is replaced only when the first page has items; on error the
     * old items stay, and so does the offset that follows them.
     */
    @Override
    public void loadDown(final LoadDownCallback callback) {

        // Kept in a final local so the subscriber can use it; for example offset 30 is stored, 0
        // is requested, and onError puts 30 back.
        final int shownOffset = offset;
        offset = 0;

        (isMine() ? api.fetchUserCreateList(userId, 0) : api.fetchUserLikeList(userId, 0))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<UserUgcVideoListJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        offset = shownOffset;
                        if (callback != null) {
                            callback.onDownResult(false, e);
                        }
                    }

                    @Override
                    public void onNext(UserUgcVideoListJson userVideoInfoListJson) {
                        handleResult(userVideoInfoListJson);
                    }

                    public void handleResult(UserUgcVideoListJson userVideoInfoListJson) {
                        // For example, a first page of 10 items clears the old list and leaves
                        // exactly those 10, with the cursor fields taken from the response.
                        if (userVideoInfoListJson.videoList.size() > 0) {
                            videoList.clear();
                            videoList.addAll(userVideoInfoListJson.videoList);
                            more = userVideoInfoListJson.more;
                            offset = userVideoInfoListJson.offset;
                            total = userVideoInfoListJson.total;
                            if (callback != null) {
                                callback.onDownResult(true, null);
                            }
                        } else {
                            // An empty first page clears the items and zeroes the cursor only when
                            // a callback was passed.
                            if (callback != null) {
                                videoList.clear();
                                more = 0;
                                total = 0;
                                offset = 0;
                                callback.onDownResult(false, new RequestException("获取列表为空"));
                            }
                        }
                    }
                });
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void clear() {
        // Stores a copy of the items under cacheId and leaves videoList itself in place.
        RecommendCache.getInstance().put(cacheId, new ArrayList<>(videoList));
    }

    @Override
    public void release() {
        // Takes the items back under cacheId; a null result is replaced with an empty list, so
        // getVideos and the loads never see null.
        videoList = RecommendCache.getInstance().take(cacheId);
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeLong(this.userId);
        dest.writeInt(this.more);
        dest.writeInt(this.offset);
        dest.writeLong(this.cacheId);
    }

    protected abstract boolean isMine();
}
