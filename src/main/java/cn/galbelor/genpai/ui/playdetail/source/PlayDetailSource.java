/*
 * Base for the play-detail data sources: holds the ordered video list, the index of the watched
 * video, the paging cursor and more-flag, and the callback subclasses report to. Subclasses fill
 * videos in refresh and extend it in loadMore, and the static factories choose the subclass.
 */
package cn.galbelor.genpai.ui.playdetail.source;

import android.os.Parcelable;

import cn.galbelor.genpai.background.netjson.UgcVideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放详情页面的数据源
 */
public abstract class PlayDetailSource implements Parcelable {

    protected ArrayList<UgcVideoInfo> videos = new ArrayList<>();
    protected int position = 0;

    public interface DetailCallback {
        void onLoaded(boolean success, Throwable error);

        void onLoadedMore(boolean success, Throwable error);
    }

    protected DetailCallback listener;
    protected boolean loading = false;

    public abstract void refresh();

    public abstract void loadMore();

    public void setListener(DetailCallback listener) {
        this.listener = listener;
    }

    /**
     * Inserts right after the head entry, so the list needs at least one video or ArrayList.add
     * throws.
     */
    public void insertVideo(UgcVideoInfo video) {
        videos.add(1, video);
    }

    /**
     * 移除一个视频(如果确实有此视频)
     *
     * @param video
     * @return 返回当前需要激活的位置, 没有变化 -1
     */
    public int removeVideo(UgcVideoInfo video) {

        // Example: with four videos, removing index 1 returns 1 and removing index 3 returns 2;
        // with one video, or a video not in the list, the result is -1.
        int next = -1;
        if (videos.size() > 1) {

            next = videos.indexOf(video);

            //最后一个, 则向前
            if (next == videos.size() - 1) {
                next--;
            }
        }

        videos.remove(video);
        return next;
    }

    public ArrayList<UgcVideoInfo> getVideos() {
        return videos;
    }

    protected String offset;
    protected int more;

    /**
     * The flag counts as more only when it equals exactly 1.
     */
    public boolean hasMore() {
        return 1 == more;
    }

    public int getPosition() {
        return position;
    }

    public void clear() {
        videos.clear();
    }

    /**
     * Drops each incoming video whose id already appears in the list, comparing ids, not objects.
     * Two entries sharing an id inside list itself are both kept, since only the existing list is
     * searched.
     */
    protected void appendVideos(List<UgcVideoInfo> list) {

        ArrayList<UgcVideoInfo> videosToAppend = new ArrayList<>();

        for (UgcVideoInfo v1 : list) {

            boolean exist = false;

            for (UgcVideoInfo v2 : this.videos) {
                if (v1.id == v2.id) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                videosToAppend.add(v1);
            }
        }

        if (videosToAppend.size() > 0) {
            this.videos.addAll(videosToAppend);
        }
    }

    public static PlayDetailSource createSingle(UgcVideoInfo video) {
        return new SingleVideoDetailSource(video);
    }

    /**
     * reverse true builds IdVideoDetailSource and false builds ReverseVideoDetailSource.
     */
    public static PlayDetailSource create(long postId, boolean reverse) {
        return reverse ? new IdVideoDetailSource(postId) : new ReverseVideoDetailSource(postId);
    }

}
