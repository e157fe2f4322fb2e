/*
 * Runs on every request through the client it is added to. It copies the request and adds headers
 * before passing it down the chain.
 */
package cn.galbelor.genpai.network.interceptor;

import cn.galbelor.genpai.b.image.ApiHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp拦截器，把公共参数作为请求头发送
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // Each common parameter goes out as a header of the same name, its value URL-encoded.
        JSONObject params = ApiHelper.createCommonParams();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // header replaces any same-named header already set. Encoding keeps non-ASCII values
            // out, since OkHttp rejects them in header values.
            builder.header(key, URLEncoder.encode(params.optString(key), "UTF-8"));
        }
        return chain.proceed(builder.build());
    }
}
