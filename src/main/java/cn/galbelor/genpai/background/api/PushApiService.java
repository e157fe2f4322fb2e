package cn.galbelor.genpai.background.api;

import cn.galbelor.genpai.background.netjson.ResultJson;

import com.alibaba.fastjson.JSONObject;

import e.b.f_2;
import e.b.o;

import f.e_2;

public interface PushApiService {

    @o(a = "/bind/bind_clientid")
    e_2<ResultJson> bindClientId(@e.b.a_2 JSONObject param);

    @o(a = "/bind/unbind_clientid")
    e_2<ResultJson> unbindClientId(@e.b.a_2 JSONObject param);

    /**
     * Unlike the bind calls, this returns a different wrapper holding a raw String.
     */
    @f_2(a = "/s/route/route")
    e.b_2<String> getRoute();
}
