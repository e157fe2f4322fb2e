/*
 * Result handler for the network layer: onResult turns a reply body into the requested type, and
 * onFailure wraps transport errors as NetworkException.
 */
package cn.galbelor.genpai.network;

import cn.galbelor.appbase.network.ResultHandler;
import cn.galbelor.genpai.network.exception.ApiException;
import cn.galbelor.genpai.network.exception.NetworkException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Unwraps the server envelope {"ret":1,"data":{...}}; any other ret becomes an ApiException.
 */
public class ApiResultHandler implements ResultHandler {

    /**
     * Envelope code of a successful reply.
     */
    private final int successCode = 1;

    @Override
    public Object onResult(String body, Type type) throws IOException {
        JSONObject envelope = JSON.parseObject(body);
        // A reply without the envelope (the sign-in service's token) is handed on as it is.
        if (!envelope.containsKey("ret")) {
            // Here a String result gets the raw body, and any other type is parsed from the whole
            // reply.
            return type == String.class ? body : JSON.parseObject(body, type);
        }
        int ret = envelope.getIntValue("ret");
        if (ret != successCode) {
            // E.g. {"ret":0,"msg":"x"} gives an ApiException with code 0, message x and the whole
            // envelope as an org.json object.
            throw new ApiException(ret, envelope.getString("msg"), new org.json.JSONObject(envelope));
        }
        // A missing payload counts as an empty object.
        Object data = envelope.get("data");
        String payload = data != null ? JSON.toJSONString(data) : "{}";
        // String results get the payload's JSON text; other types are parsed from it.
        if (type == String.class) {
            return payload;
        }
        // The payload is serialized back to text and parsed again, so type alone drives the
        // conversion.
        return JSON.parseObject(payload, type);
    }

    @Override
    public IOException onFailure(IOException e) {
        NetworkException error = new NetworkException(e.getMessage());
        // initCause keeps the original exception as the cause; its message is copied as well.
        error.initCause(e);
        return error;
    }
}
