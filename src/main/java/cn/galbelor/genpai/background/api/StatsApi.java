package cn.galbelor.genpai.background.api;

import cn.galbelor.appbase.network.HttpEngine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import e.b.o;

import f.e_2;

public class StatsApi {

    private StatsService statsService;

    public StatsApi() {
        statsService = HttpEngine.getInstance().create(StatsService.class);
    }

    /**
     * Info must be JSON object text. It is parsed before the call is built, so bad input fails
     * here.
     */
    public e_2<Void> reportVideo(String info) {
        JSONObject json = JSON.parseObject(info);
        return statsService.reportVideoStats(json);
    }

    interface StatsService {
        @o(a = "/video/stat")
        e_2<Void> reportVideoStats(@e.b.a_2 JSONObject info);
    }

}
