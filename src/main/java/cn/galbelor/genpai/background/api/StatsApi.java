/*
 * Parses a JSON string and posts it as video statistics through a Retrofit service created from
 * the shared HttpEngine when the object is built.
 */
package cn.galbelor.genpai.background.api;

import cn.galbelor.appbase.network.HttpEngine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import retrofit2.http.POST;

import rx.Observable;

public class StatsApi {

    private StatsService statsService;

    public StatsApi() {
        statsService = HttpEngine.getInstance().create(StatsService.class);
    }

    public Observable<Void> reportVideo(String info) {
        // Malformed info makes parseObject throw before any request is built.
        JSONObject json = JSON.parseObject(info);
        return statsService.reportVideoStats(json);
    }

    interface StatsService {
        @POST("/video/stat")
        Observable<Void> reportVideoStats(@retrofit2.http.Body JSONObject info);
    }

}
