/*
 * Retrofit endpoints that bind or unbind a push client ID by posting a JSON body, and fetch a
 * route as plain text.
 */
package cn.galbelor.genpai.background.api;

import cn.galbelor.genpai.background.netjson.PlaceholderJson;

import com.alibaba.fastjson.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface PushApiService {

    @POST("/bind/bind_clientid")
    Observable<PlaceholderJson> bindClientId(@retrofit2.http.Body JSONObject param);

    @POST("/bind/unbind_clientid")
    Observable<PlaceholderJson> unbindClientId(@retrofit2.http.Body JSONObject param);

    /**
     * Returns a Call, not an Observable, so the caller executes or enqueues it.
     */
    @GET("/s/route/route")
    retrofit2.Call<String> getRoute();
}
