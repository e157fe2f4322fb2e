/*
 * Retrofit interface for follow lists and for follow/unfollow, each a POST with a fastjson
 * JSONObject body. These paths have no leading slash, so Retrofit appends them to the base URL's
 * path.
 */
package cn.galbelor.genpai.background.api.attention;

import cn.galbelor.genpai.background.netjson.MemberListJson;

import com.alibaba.fastjson.JSONObject;

import retrofit2.http.POST;

import rx.Observable;

public interface AttentionService {

    @POST("ugc/attention/my_atts")  // 获取我关注用户列表接口
    Observable<MemberListJson> getMyAttentionUsers(@retrofit2.http.Body JSONObject param);


    @POST("ugc/attention/user_atts") // 获取他人关注列表接口
    Observable<MemberListJson> getUserAttentionUsers(@retrofit2.http.Body JSONObject param);


    @POST("ugc/attention/user_fans") // 获取他人鬼粉列表
    Observable<MemberListJson> getUserFansUsers(@retrofit2.http.Body JSONObject param);


    @POST("ugc/attention/my_fans") // 获取我的鬼粉列表接口
    Observable<MemberListJson> getMyFansUsers(@retrofit2.http.Body JSONObject param);


    /**
     * Add and cancel reply with a String rather than a parsed model, and AttentionManager ignores
     * its content.
     */
    @POST("ugc/attention/add") // 关注
    Observable<String> attentionAdd(@retrofit2.http.Body JSONObject param);

    @POST("ugc/attention/cancel") // 取消关注
    Observable<String> attentionCancle(@retrofit2.http.Body JSONObject param);
}
