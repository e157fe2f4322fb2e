/*
 * Signs POST requests that carry a text/plain or JSON body. The body is read as UTF-8 text, and
 * NetCrypto.signUrl builds a new URL from the current URL and that text, which replaces the
 * request's URL. The body is sent unchanged. Other methods, other or missing content types, empty
 * bodies and signing failures go through with the original request.
 */
package cn.galbelor.genpai.network.interceptor;

import android.text.TextUtils;

import cn.galbelor.netcrypto.NetCrypto;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * OkHttp拦截器，用于加密POST请求
 */
public class EncryptInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.method().equalsIgnoreCase("post")) {
            RequestBody body = request.body();
            MediaType mediaType = body.contentType();
            if (mediaType != null && (mediaType.toString().contains("text/plain") || mediaType.toString().contains("application/json"))) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                String contents = buffer.readUtf8();
                if (!TextUtils.isEmpty(contents)) {
                    try {
                        // Any exception from signUrl is printed, and the unsigned request
                        // proceeds.
                        String signedUrl = NetCrypto.signUrl(request.url().toString(), contents);
                        request = request.newBuilder().url(signedUrl).build();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }
        return chain.proceed(request);
    }
}
