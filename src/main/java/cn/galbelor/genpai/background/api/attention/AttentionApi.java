/*
 * Builds JSON bodies for the follow-list and follow/unfollow endpoints and returns
 * AttentionService's Observables without subscribing. Lists are paged by offset. The "my" variants
 * identify the caller by the AccountManager token read at call time, while the user variants send
 * only the target mid.
 */
package cn.galbelor.genpai.background.api.attention;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.netjson.MemberListJson;

import com.alibaba.fastjson.JSONObject;

import rx.Observable;

public class AttentionApi {
    private AttentionService attentionService;
    public AttentionApi() {
        // Obtained through HttpEngine's createExtra, not the create used for AccountService.
        attentionService = HttpEngine.getInstance().createExtra(AttentionService.class);
    }


    /**
     * offset is sent as given, with no bounds check.
     */
    public Observable<MemberListJson> getMyAttentionUsers(int offset) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", AccountManager.getInstance().getToken());
        jsonObject.put("offset", offset);
        return attentionService.getMyAttentionUsers(jsonObject);
    }

    public Observable<MemberListJson> getUserAttentionUsers(int offset, long mid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("offset", offset);
        jsonObject.put("mid", mid);
        return attentionService.getUserAttentionUsers(jsonObject);
    }


    public Observable<MemberListJson> getUserFansUsers(int offset, long mid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("offset", offset);
        jsonObject.put("mid", mid);
        return attentionService.getUserFansUsers(jsonObject);
    }

    public Observable<MemberListJson> getMyFansUsers(int offset) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", AccountManager.getInstance().getToken());
        jsonObject.put("offset", offset);
        return attentionService.getMyFansUsers(jsonObject);
    }

    /**
     * Follow and unfollow send only the target uid; no token is added here.
     */
    public Observable<String> addAttention(long uid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", uid);
        return attentionService.attentionAdd(jsonObject);
    }

    public Observable<String> cancelAttention(long uid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", uid);
        return attentionService.attentionCancle(jsonObject);
    }
}
