/*
 * Keeps one in-memory list of recommended videos and fills it from UgcVideoApi. requestRecommend
 * replaces the list with the newest page, requestMore appends the next page, and both report
 * through ResultCallback on the main thread. Entries are matched by id when videos are appended,
 * put first or removed. Callers never hold the list itself: getVideos hands out a fresh copy, so a
 * screen sees a change only when it asks again.
 */
package cn.galbelor.genpai.ui.recommend;

import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.background.netjson.UgcVideoRecommendListJson;
import cn.galbelor.genpai.network.exception.RequestException;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one recommend list shared by the home tab and every RecommendFeed. All calls are made
 * on the UI thread.
 */
public class RecoVideoCacheManager {

    /**
     * Made on the first getInstance call and returned to every later caller.
     */
    private static RecoVideoCacheManager instance;

    /**
     * The shared list itself. It only leaves this class as getVideos copies, so every change goes
     * through the methods here.
     */
    private final ArrayList<UgcVideoInfo> videos = new ArrayList<>();

    private UgcVideoApi api;

    /**
     * success is true with a null error, or false with the reason ("没有更多视频啦" for an empty
     * page).
     */
    public interface ResultCallback {
        void onResult(boolean success, Throwable error);
    }

    private RecoVideoCacheManager() {

    }

    public static RecoVideoCacheManager getInstance() {
        if (instance == null) {
            instance = new RecoVideoCacheManager();
        }
        return instance;
    }

    /**
     * A copy, so a caller may refill its own list from it while this one changes.
     */
    public ArrayList<UgcVideoInfo> getVideos() {
        return new ArrayList<>(videos);
    }

    /**
     * Appends the videos whose id is not in the list yet; false when none was new.
     */
    public boolean appendVideos(List<UgcVideoInfo> list) {
        // indexOf also sees videos added earlier in this same loop, so an id that appears twice in
        // a page is added once. For example, list [1,2] with page [2,3,3] gives [1,2,3] and true,
        // and page [1,2] gives false with no change.
        boolean appended = false;
        for (UgcVideoInfo video : list) {
            if (indexOf(video.id) < 0) {
                videos.add(video);
                appended = true;
            }
        }
        return appended;
    }

    /**
     * Unlike appendVideos, the page is taken as it is, with no id check. The refresh path in
     * request only calls this with a non-empty page, so a refresh never empties the list.
     */
    public void replaceVideos(List<UgcVideoInfo> list) {
        videos.clear();
        videos.addAll(list);
    }

    /**
     * Puts the video first, taking it out of its old place if it is already listed.
     */
    public void prependVideo(UgcVideoInfo video) {
        // List [4,7,9] with video 9 gives [9,4,7], and with video 5 gives [5,4,7,9]. The passed
        // object takes the place of the old one, so its fields win.
        int index = indexOf(video.id);
        if (index >= 0) {
            videos.remove(index);
        }
        videos.add(0, video);
    }

    /**
     * Takes the video out of the list, if it is listed.
     */
    public void removeVideo(UgcVideoInfo video) {
        // Matches by id, not by object identity, so any object with the same id takes the entry
        // out.
        int index = indexOf(video.id);
        if (index >= 0) {
            videos.remove(index);
        }
    }

    /**
     * Fetches the newest page ("down"), which replaces the list.
     */
    public void requestRecommend(ResultCallback callback) {
        request("down", callback);
    }

    /**
     * Fetches the next page ("up"), which is appended to the list.
     */
    public void requestMore(ResultCallback callback) {
        request("up", callback);
    }

    private void request(final String direction, final ResultCallback callback) {
        // Created on the first request, when HttpEngine is ready.
        if (api == null) {
            api = new UgcVideoApi();
        }
        // Both directions ask for page 0; only the direction string differs. The call runs on the
        // io scheduler and delivers on the main thread, which keeps every change to videos on the
        // UI thread.
        api.fetchRecommendList(direction, 0)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UgcVideoRecommendListJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error leaves the list untouched and only reaches the caller,
                        // if there is one.
                        if (callback != null) {
                            callback.onResult(false, e);
                        }
                    }

                    @Override
                    public void onNext(UgcVideoRecommendListJson json) {
                        // An empty page, or a page with nothing new, leaves the list as it was.
                        boolean changed = false;
                        // A null or empty page counts as no change in either direction.
                        if (json.videoList != null && json.videoList.size() > 0) {
                            if ("down".equals(direction)) {
                                replaceVideos(json.videoList);
                                changed = true;
                            } else {
                                changed = appendVideos(json.videoList);
                            }
                        }
                        // An empty refresh and a next page whose ids are all listed already both
                        // reach the caller as a failure carrying a RequestException.
                        if (callback != null) {
                            if (changed) {
                                callback.onResult(true, null);
                            } else {
                                callback.onResult(false, new RequestException("没有更多视频啦"));
                            }
                        }
                    }
                });
    }

    /**
     * Linear search by id that returns -1 when the id is absent. appendVideos calls it once per
     * incoming video, so a large page costs a scan of the list for each video.
     */
    private int indexOf(long id) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
}
