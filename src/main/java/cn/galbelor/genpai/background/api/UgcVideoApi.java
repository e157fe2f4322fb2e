/*
 * Client for the short-video endpoints. Each public method packs its arguments into a fastjson
 * JSONObject, passes it to the matching POST method of UgcVideoService, and returns that call's
 * Observable unchanged. The service is created when a UgcVideoApi is constructed, so
 * HttpEngine.getInstance() must be non-null at that point or construction fails. Optional fields
 * are left out of the body when empty, null or zero, so the server receives them as absent rather
 * than blank. Only the two user-list calls attach the account token.
 */
package cn.galbelor.genpai.background.api;

import android.text.TextUtils;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.netjson.PlaceholderJson;
import cn.galbelor.genpai.background.netjson.UgcPostJson;
import cn.galbelor.genpai.background.netjson.UgcTypefaceJson;
import cn.galbelor.genpai.background.netjson.UgcVideoDetailInfoJson;
import cn.galbelor.genpai.background.netjson.UgcVideoFollowListJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicHomeJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicSearchJson;
import cn.galbelor.genpai.background.netjson.UgcVideoRecommendListJson;
import cn.galbelor.genpai.background.netjson.UgcVideoShareJson;
import cn.galbelor.genpai.background.netjson.UserUgcVideoListJson;
import cn.galbelor.genpai.ui.videomaker.sticker.entity.StickerTrace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import retrofit2.http.POST;

import rx.Observable;

import java.util.List;

public class UgcVideoApi {
    /**
     * Field initializer runs on every construction, so each UgcVideoApi instance asks HttpEngine
     * for its own service object.
     */
    private UgcVideoService ugcVideoService =
            HttpEngine.getInstance().create(UgcVideoService.class);

    //小视频相关接口
    interface UgcVideoService {
        //获取小视频推荐列表
        @POST("/ugcvideo/index")
        Observable<UgcVideoRecommendListJson> getRecommendList(@retrofit2.http.Body JSONObject postJson);

        //小视频详情
        @POST("/ugcvideo/post/detail")
        Observable<UgcVideoDetailInfoJson> getPostDetail(@retrofit2.http.Body JSONObject postJson);

        //回复详情
        @POST("/ugcvideo/review/detail")
        Observable<UgcVideoDetailInfoJson> getReviewDetail(@retrofit2.http.Body JSONObject postJson);

        //获取小视频回复列表
        @POST("/ugcvideo/review/list")
        Observable<UgcVideoFollowListJson> getReviewList(@retrofit2.http.Body JSONObject postJson);

        //点赞
        @POST("/ugcvideo/post/like")
        Observable<PlaceholderJson> likeMain(@retrofit2.http.Body JSONObject postJson);

        //点赞回复
        @POST("/ugcvideo/review/like")
        Observable<PlaceholderJson> likeReview(@retrofit2.http.Body JSONObject postJson);

        //取消赞
        @POST("/ugcvideo/post/cancel_like")
        Observable<PlaceholderJson> cancelLikeMain(@retrofit2.http.Body JSONObject postJson);

        //取消回复的赞
        @POST("/ugcvideo/review/cancel_like")
        Observable<PlaceholderJson> cancelLikeReview(@retrofit2.http.Body JSONObject postJson);

        //获取字体
        @POST("/ugcvideo/font/getfonturlbyfid")
        Observable<UgcTypefaceJson> getTypeface(@retrofit2.http.Body JSONObject postJson);

        //小视频背景音乐
        //推荐
        @POST("/ugcvideo/music/list4hot")
        Observable<UgcVideoMusicHomeJson> getMusicHomeList();

        //通过背景音乐分类编号获取列表
        @POST("/ugcvideo/music/list4cate")
        Observable<UgcVideoMusicHomeJson> getMusicCategoryList(@retrofit2.http.Body JSONObject postJson);

        //搜索
        @POST("/ugcvideo/music/search")
        Observable<UgcVideoMusicSearchJson> getMusicSearchList(@retrofit2.http.Body JSONObject postJson);

        //收藏或不收藏
        @POST("/ugcvideo/music/favor")
        Observable<PlaceholderJson> ugcFavorMusic(@retrofit2.http.Body JSONObject postJson);

        //个人中心我发布的和我点赞的接口
        //我发布的
        @POST("/ugcvideo/user/creates")
        Observable<UserUgcVideoListJson> getUserCreateList(@retrofit2.http.Body JSONObject postJson);

        //我点赞的
        @POST("/ugcvideo/user/likes")
        Observable<UserUgcVideoListJson> getUserCreateLike(@retrofit2.http.Body JSONObject postJson);

        //发布小视频
        @POST("/ugcvideo/post/create")
        Observable<UgcPostJson> publishVideo(@retrofit2.http.Body JSONObject postJson);

        //发布回复
        @POST("/ugcvideo/review/create")
        Observable<UgcPostJson> publishReviewVideo(@retrofit2.http.Body JSONObject postJson);

        //分享文案
        @POST("/ugcvideo/post/share")
        Observable<UgcVideoShareJson> getPostShareTxt(@retrofit2.http.Body JSONObject postJson);

        //回复分享文案
        @POST("/ugcvideo/review/share")
        Observable<UgcVideoShareJson> getReviewShareTxt(@retrofit2.http.Body JSONObject postJson);

        //删除接口
        @POST("/ugcvideo/post/delete")
        Observable<PlaceholderJson> deleteMainVideo(@retrofit2.http.Body JSONObject postJson);

        //删除接口
        @POST("/ugcvideo/review/delete")
        Observable<PlaceholderJson> deleteReviewVideo(@retrofit2.http.Body JSONObject postJson);
    }

    /**
     * direction is left out when null or empty and auto when 0. For example, (null, 0) sends {},
     * while ("down", 2) sends {"direction":"down","auto":2}.
     */
    public Observable<UgcVideoRecommendListJson> fetchRecommendList(String direction, int auto) {
        JSONObject jo = new JSONObject();
        if (!TextUtils.isEmpty(direction)) {
            jo.put("direction", direction);
        }
        if (auto != 0) {
            jo.put("auto", auto);
        }
        return ugcVideoService.getRecommendList(jo);
    }

    /**
     * The token is read from AccountManager on each call, so a login change is picked up by the
     * next request. Unlike most paging calls here, offset is always sent, even when it is 0.
     */
    public Observable<UserUgcVideoListJson> fetchUserCreateList(long uid, int offset) {
        JSONObject jo = new JSONObject();
        jo.put("token", AccountManager.getInstance().getToken());
        jo.put("uid", uid);
        jo.put("offset", offset);
        return ugcVideoService.getUserCreateList(jo);
    }

    /**
     * Builds the same body as fetchUserCreateList; only the endpoint differs.
     */
    public Observable<UserUgcVideoListJson> fetchUserLikeList(long uid, int offset) {
        JSONObject jo = new JSONObject();
        jo.put("token", AccountManager.getInstance().getToken());
        jo.put("uid", uid);
        jo.put("offset", offset);
        return ugcVideoService.getUserCreateLike(jo);
    }

    /**
     * The body carries only the post id; the same response type is used for review details.
     */
    public Observable<UgcVideoDetailInfoJson> fetchPostDetail(long pid) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        return ugcVideoService.getPostDetail(jo);
    }

    /**
     * Review counterpart of fetchPostDetail, keyed by rid instead of pid.
     */
    public Observable<UgcVideoDetailInfoJson> fetchReviewDetail(long rid) {
        JSONObject jo = new JSONObject();
        jo.put("rid", rid);
        return ugcVideoService.getReviewDetail(jo);
    }

    /**
     * offset here is a string and is left out when null or empty. For example, (7, "") sends
     * {"pid":7} and (7, "abc") adds "offset":"abc".
     */
    public Observable<UgcVideoFollowListJson> fetchReviewList(long pid, String offset) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        if (!TextUtils.isEmpty(offset)) {
            jo.put("offset", offset);
        }
        return ugcVideoService.getReviewList(jo);
    }

    /**
     * type is always sent as 1, and from only when non-empty. The cancel call sends the identical
     * body, so type alone does not tell like from cancel.
     */
    public Observable<PlaceholderJson> likePost(long pid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        jo.put("type", 1);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.likeMain(jo);
    }

    /**
     * Review counterpart of likePost, keyed by rid.
     */
    public Observable<PlaceholderJson> likeReview(long rid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("rid", rid);
        jo.put("type", 1);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.likeReview(jo);
    }

    /**
     * Same body as likeReview; only the endpoint makes this a cancel.
     */
    public Observable<PlaceholderJson> cancelLikeReview(long rid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("rid", rid);
        jo.put("type", 1);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.cancelLikeReview(jo);
    }

    /**
     * Builds the same body as likePost; only the cancel_like endpoint makes this an undo.
     */
    public Observable<PlaceholderJson> cancelLikePost(long pid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        jo.put("type", 1);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.cancelLikeMain(jo);
    }

    /**
     * fid is sent as given; the typeface response comes back as UgcTypefaceJson.
     */
    public Observable<UgcTypefaceJson> fetchTypeface(int fid) {
        JSONObject jo = new JSONObject();
        jo.put("fid", fid);
        return ugcVideoService.getTypeface(jo);
    }

    /**
     * favor is passed through unchanged; this class does not restrict its values, so the caller
     * decides between favoring and unfavoring.
     */
    public Observable<PlaceholderJson> favorMusic(long id, int favor) {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("favor", favor);
        return ugcVideoService.ugcFavorMusic(jo);
    }

    /**
     * title is always put, while offset 0 is dropped. For example, ("abc", 0) sends
     * {"title":"abc"} and ("abc", 20) adds "offset":20.
     */
    public Observable<UgcVideoMusicSearchJson> searchMusic(String title, long offset) {
        JSONObject jo = new JSONObject();
        jo.put("title", title);
        if (0L != offset) {
            jo.put("offset", offset);
        }
        return ugcVideoService.getMusicSearchList(jo);
    }

    /**
     * Unlike searchMusic, offset is always sent here, including 0.
     */
    public Observable<UgcVideoMusicHomeJson> fetchMusicCategoryList(long cateid, long offset) {
        JSONObject jo = new JSONObject();
        jo.put("offset", offset);
        jo.put("cateid", cateid);
        return ugcVideoService.getMusicCategoryList(jo);
    }

    /**
     * The hot-list endpoint takes no body, so no JSONObject is built.
     */
    public Observable<UgcVideoMusicHomeJson> fetchMusicHomeList() {
        return ugcVideoService.getMusicHomeList();
    }

    /**
     * localid, video, img and texts are put unconditionally, even when null, while music and
     * emojis are added only when non-null. How the nested objects appear on the wire depends on
     * fastjson serializing these types.
     */
    public Observable<UgcPostJson> publishVideo(long localid,
                                          PostUgcVideo.UGCVideoInfo video,
                                          PostUgcVideo.UgcImageInfo img,
                                          UgcVideoMusicJson music,
                                          PostUgcVideo.UgcTextInfo[] texts,
                                          List<StickerTrace> emojis) {
        JSONObject jo = new JSONObject();
        jo.put("localid", localid);//本地标记
        jo.put("video", video);//视频信息
        jo.put("img", img);//封面图片信息
        if(null != music) {
            jo.put("music", music);
        }
        jo.put("texts", texts);//文字数组
        if (null != emojis) {
            // Copies the sticker list into a new JSONArray, so the body holds its own list rather
            // than the caller's.
            JSONArray ja = new JSONArray();
            ja.addAll(emojis);
            jo.put("emojis", ja);
        }
        return ugcVideoService.publishVideo(jo);
    }

    /**
     * Same body as publishVideo plus pid, the post being replied to. Unlike the other calls, from
     * is never omitted here.
     */
    public Observable<UgcPostJson> publishReviewVideo(long localid,
                                                long pid,
                                                PostUgcVideo.UGCVideoInfo video,
                                                PostUgcVideo.UgcImageInfo img,
                                                UgcVideoMusicJson music,
                                                PostUgcVideo.UgcTextInfo[] texts,
                                                List<StickerTrace> emojis,
                                                String from) {
        // Builds the same fields as publishVideo, with the same null handling, before the
        // reply-specific pid and from are added.
        JSONObject jo = new JSONObject();
        jo.put("localid", localid);//本地标记
        jo.put("video", video);//视频信息
        jo.put("img", img);//封面图片信息

        if(null != music) {
            jo.put("music", music);
        }

        jo.put("texts", texts);//文字数组
        if (null != emojis) {
            JSONArray ja = new JSONArray();
            ja.addAll(emojis);
            jo.put("emojis", ja);
        }

        jo.put("pid", pid);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        } else {
            // For example, from == null or "" ends up as "from":"other", while "feed" is sent as
            // "feed".
            jo.put("from", "other");
        }

        return ugcVideoService.publishReviewVideo(jo);
    }

    /**
     * Share text for a post; from is optional, as in the like calls.
     */
    public Observable<UgcVideoShareJson> fetchPostShareText(long pid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.getPostShareTxt(jo);
    }

    /**
     * Review counterpart of fetchPostShareText, keyed by rid.
     */
    public Observable<UgcVideoShareJson> fetchReviewShareText(long rid, String from) {
        JSONObject jo = new JSONObject();
        jo.put("rid", rid);
        if (!TextUtils.isEmpty(from)) {
            jo.put("from", from);
        }
        return ugcVideoService.getReviewShareTxt(jo);
    }

    /**
     * The body holds only the post id, with no token field, unlike the user-list calls.
     */
    public Observable<PlaceholderJson> deletePost(long pid) {
        JSONObject jo = new JSONObject();
        jo.put("pid", pid);
        return ugcVideoService.deleteMainVideo(jo);
    }

    /**
     * Review counterpart of deletePost, keyed by rid.
     */
    public Observable<PlaceholderJson> deleteReview(long rid) {
        JSONObject jo = new JSONObject();
        jo.put("rid", rid);
        return ugcVideoService.deleteReviewVideo(jo);
    }

}
