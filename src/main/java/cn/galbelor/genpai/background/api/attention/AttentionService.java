package cn.galbelor.genpai.background.api.attention;

import cn.galbelor.genpai.background.netjson.MemberListJson;

import com.alibaba.fastjson.JSONObject;

import e.b.o;

import f.e_2;

/**
 * Paths here have no leading slash, unlike AccountService. AttentionApi builds this service with
 * HttpEngine.createExtra.
 */
public interface AttentionService {

    @o(a = "ugc/attention/my_atts")  // 获取我关注用户列表接口
    e_2<MemberListJson> getMyAttentionUsers(@e.b.a_2 JSONObject param);


    @o(a = "ugc/attention/user_atts") // 获取他人关注列表接口
    e_2<MemberListJson> getUserAttentionUsers(@e.b.a_2 JSONObject param);


    @o(a = "ugc/attention/user_fans") // 获取他人鬼粉列表
    e_2<MemberListJson> getUserFansUsers(@e.b.a_2 JSONObject param);


    @o(a = "ugc/attention/my_fans") // 获取我的鬼粉列表接口
    e_2<MemberListJson> getMyFansUsers(@e.b.a_2 JSONObject param);


    /**
     * Add and cancel reply with a raw String.
     */
    @o(a = "ugc/attention/add") // 关注
    e_2<String> attentionAdd(@e.b.a_2 JSONObject param);

    @o(a = "ugc/attention/cancel") // 取消关注
    e_2<String> attentionCancle(@e.b.a_2 JSONObject param);
}
