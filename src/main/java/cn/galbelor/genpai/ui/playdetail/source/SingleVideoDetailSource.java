/*
 * Starts from one known video and, once refresh runs, grows into that video's post plus the first
 * review page, with further reviews paged in by loadMore. The video's pid picks the first request:
 * pid 0 asks post detail and any other pid asks review detail, and a reply with grade set flips to
 * the other endpoint. Unlike the id-based sources, every successful load searches the list for the
 * starting video to set position. Until refresh completes, the list holds only the starting video,
 * at position 0.
 */
package cn.galbelor.genpai.ui.playdetail.source;

import android.os.Parcel;

import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoDetailInfoJson;
import cn.galbelor.genpai.background.netjson.UgcVideoFollowListJson;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;

import rx.Subscriber;

/**
 * 只有一个视频时的数据源, 所有关联评论的视频也放置到videos里
 */
public class SingleVideoDetailSource extends PlayDetailSource {

    /**
     * Kept apart from videos because refresh clears that list but still needs this video's id and
     * pid.
     */
    private UgcVideoInfo video = null;
    private UgcVideoApi api = new UgcVideoApi();

    /**
     * Package-private; built through PlayDetailSource.createSingle. Seeding videos gives getVideos
     * one entry before any request returns.
     */
    SingleVideoDetailSource(UgcVideoInfo video) {
        this.video = video;
        this.videos.add(video);
    }


    /*
    * Parcelable
    * */
    public static final Creator<SingleVideoDetailSource> CREATOR = new Creator<SingleVideoDetailSource>() {
        @Override
        public SingleVideoDetailSource createFromParcel(Parcel in) {
            return new SingleVideoDetailSource(in);
        }

        @Override
        public SingleVideoDetailSource[] newArray(int size) {
            return new SingleVideoDetailSource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the starting video is parceled. The loaded list, offset, more and position come back
        // as that single entry until refresh runs again.
        dest.writeParcelable(this.video, flags);
    }

    public SingleVideoDetailSource(Parcel in) {
        // Rebuilds the same one-entry state that the other constructor creates.
        this.video = in.readParcelable(UgcVideoInfo.class.getClassLoader());
        this.videos.add(video);
    }

    @Override
    public void refresh() {
        loadDetail(false);
    }

    /**
     * Example: pid 0 with reverse false asks post detail and with reverse true asks review detail;
     * a nonzero pid does the opposite in each case.
     */
    private void loadDetail(boolean reverse) {

        boolean isReview = (0 == video.pid);

        if (reverse) {
            isReview = !isReview;
        }

        (isReview ? api.fetchPostDetail(video.id) : api.fetchReviewDetail(video.id)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoDetailInfoJson>() {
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

                // Only a reply without grade is used; a graded one calls loadDetail(true), which
                // asks the opposite endpoint and reports through the same listener.
                if (!json.grade) {

                    //清空已有
                    videos.clear();

                    //评论视频
                    if (json.post != null) {
                        videos.add(json.post);
                    }

                    //评论视频列表
                    if (json.reviewFirstPageList != null && json.reviewFirstPageList.size() > 0) {
                        videos.addAll(json.reviewFirstPageList);
                    }

                    // offset is sent back by loadMore as the paging cursor.
                    offset = json.offset;
                    more = json.more;

                    //查找索引, 用于认定用户当前观看的视频
                    long videoId = video.id;

                    // If the starting video is absent from the reply, position keeps its earlier
                    // value. Example: post 3 then review 8, with starting id 8, sets position 1.
                    for (int i = 0; i < videos.size() ; i++) {
                        if (videoId == videos.get(i).id) {
                            position = i;
                            break;
                        }
                    }

                    //回调: 视频列表加载完毕
                    if (listener != null) {
                        listener.onLoaded(true,  null);
                    }
                } else {
                    loadDetail(true);
                }
            }
        });
    }

    @Override
    public void loadMore() {

        // After refresh the head is the post, so its id selects the review list; before refresh
        // the head is the starting video itself.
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

                // Paging state follows the newest reply, so hasMore reflects the last page
                // fetched.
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
