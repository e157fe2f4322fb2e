/*
 * Loads a post and the first page of its reviews for one video id, then pages further reviews in.
 * refresh first asks the post-detail endpoint; if the reply has grade set, it asks the
 * review-detail endpoint instead, and only that second path records which entry is the given
 * video. Results and errors reach the DetailCallback from setListener on the main thread. loadMore
 * needs a prior successful refresh because it pages from the head entry with the saved offset.
 */
package cn.galbelor.genpai.ui.playdetail.source;

import android.os.Parcel;

import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoDetailInfoJson;
import cn.galbelor.genpai.background.netjson.UgcVideoFollowListJson;

import rx.Subscriber;

/**
 * 通过ID获取视频数据
 */
public class IdVideoDetailSource extends PlayDetailSource {

    private UgcVideoApi api = new UgcVideoApi();
    /**
     * The only value parceled; the list, cursor and position are rebuilt by refresh.
     */
    private long videoId;


    /**
     * 逆序版本构造, 优先发帖列表
     */
    IdVideoDetailSource(long videoId) {
        // Package-private; PlayDetailSource.create builds this type when reverse is true.
        this.videoId = videoId;
    }


    /*
     * Parcelable
     */

    public static final Creator<IdVideoDetailSource> CREATOR = new Creator<IdVideoDetailSource>() {
        @Override
        public IdVideoDetailSource[] newArray(int size) {
            return new IdVideoDetailSource[size];
        }

        @Override
        public IdVideoDetailSource createFromParcel(Parcel source) {
            return new IdVideoDetailSource(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(videoId);
    }

    public IdVideoDetailSource(Parcel in) {
        this.videoId = in.readLong();
    }

    @Override
    public void refresh() {
        loadDetail(false);
    }

    /**
     * reverse false fetches post detail and true fetches review detail; a graded reply starts
     * loadDetail(true), so onLoaded fires only from a reply without grade.
     */
    private void loadDetail(final boolean reverse) {

        (reverse ? api.fetchReviewDetail(videoId) : api.fetchPostDetail(videoId)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoDetailInfoJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onLoaded(false, e);
                }
            }

            @Override
            public void onNext(UgcVideoDetailInfoJson json) {

                if (json.grade) {
                    loadDetail(true);
                } else {

                    //清空已有
                    videos.clear();

                    //评论视频
                    if (json.post != null) {
                        // The list was cleared just above, so a refresh replaces it rather than
                        // adding a second copy; the post, when present, becomes the head that
                        // loadMore pages from.
                        videos.add(json.post);
                    }

                    //评论视频列表
                    if (json.reviewFirstPageList != null && json.reviewFirstPageList.size() > 0) {
                        videos.addAll(json.reviewFirstPageList);
                    }

                    // offset becomes the paging cursor for loadMore.
                    offset = json.offset;
                    more = json.more;

                    //查找索引, 用于认定用户当前观看的视频
                    if (reverse) {
                        // Outside the reverse path position keeps its last value, 0 on a new
                        // source. Example: a reply of post 10 then reviews 11 and 12 with videoId
                        // 12 sets position 2.
                        for (int i = 0; i < videos.size() ; i++) {
                            if (videoId == videos.get(i).id) {
                                position = i;
                                break;
                            }
                        }
                    }

                    //回调: 视频列表加载完毕
                    if (listener != null) {
                        listener.onLoaded(true,  null);
                    }
                }
            }
        });
    }

    @Override
    public void loadMore() {

        // The head entry's id serves as the post id; videos must not be empty here, or get(0)
        // throws.
        long postId = videos.get(0).id;

        api.fetchReviewList(postId, offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoFollowListJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onLoadedMore(false, e);
                }
            }

            @Override
            public void onNext(UgcVideoFollowListJson json) {

                //去除已经有的项目, 追加到本地列表中
                appendVideos(json.ugcVideoList);

                // The cursor and flag from this page replace the old ones, so hasMore and the next
                // loadMore follow the latest reply.
                offset = json.offset;
                more = json.more;

                //完成回调
                if (listener != null) {
                    listener.onLoadedMore(true, null);
                }
            }
        });

    }
}
