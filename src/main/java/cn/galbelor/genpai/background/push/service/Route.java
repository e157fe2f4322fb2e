/*
 * Parses a route JSON string into the push server's address and heartbeat interval, which
 * RouteCallback.onRoute then hands to its listener.
 */
package cn.galbelor.genpai.background.push.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

class Route {
    long heartbeat;
    String ip;
    int port;

    Route(String json) throws NumberFormatException {
        JSONObject obj = JSON.parseObject(json);
        // heart is given in seconds and defaults to 180 when missing or empty; it is stored in
        // milliseconds, so "60" becomes 60000 and the default becomes 180000.
        int heartbeat = 0;
        String heart = obj.getString("heart");
        if (TextUtils.isEmpty(heart)) {
            heartbeat = 180;
        } else {
            heartbeat = Integer.parseInt(heart);
        }
        this.heartbeat = TimeUnit.SECONDS.toMillis(heartbeat);
        ip = obj.getString("ip");
        port = obj.getIntValue("port");
        // A missing or non-numeric port, or a non-numeric heart, makes parseInt throw
        // NumberFormatException, which the constructor passes to its caller.
        port = Integer.parseInt(obj.getString("port"));
    }

    @Override
    public String toString() {
        return "Route{" +
                "heartbeat=" + heartbeat +
                ", ip=" + ip +
                ", port=" + port +
                '}';
    }
}
