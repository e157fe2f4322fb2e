/*
 * Synchronous upload transport over one OkHttp client. init stores the host, the client and the
 * two handlers in a singleton. newUploadBody builds a multipart request, newCall turns it into a
 * POST, and execute runs it on the calling thread. Every failure passes through the result
 * handler's onFailure or onResult and is reported to the error handler before it is thrown, so
 * callers only see the wrapped exception. cancelAll stops calls made on the shared client.
 */
package cn.galbelor.genpai.background.upload;

import cn.galbelor.appbase.network.ErrorHandler;
import cn.galbelor.appbase.network.ResultHandler;
import cn.galbelor.genpai.b.image.ApiHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The upload engine beside HttpEngine: synchronous calls to the upload host, whose replies the
 * same result handler unwraps and whose failures reach the same error handler.
 */
public class UploadCenter {

    /**
     * Volatile so a thread other than the one that ran init sees the instance; each init replaces
     * it.
     */
    private static volatile UploadCenter instance;

    private final String baseUrl;
    private final OkHttpClient client;
    private final ResultHandler resultHandler;
    private final ErrorHandler errorHandler;

    private UploadCenter(String baseUrl, OkHttpClient client, ResultHandler resultHandler, ErrorHandler errorHandler) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.resultHandler = resultHandler;
        this.errorHandler = errorHandler;
    }

    public static void init(String baseUrl, OkHttpClient client, ResultHandler resultHandler, ErrorHandler errorHandler) {
        instance = new UploadCenter(baseUrl, client, resultHandler, errorHandler);
    }

    // Null until init has run.
    public static UploadCenter getInstance() {
        return instance;
    }

    // A POST of body to path on the upload host; run it with execute, stop it with Call.cancel.
    public Call newCall(String path, RequestBody body) {
        // baseUrl and path are joined as plain strings with no separator added, e.g. the host
        // followed by "/upload/img".
        return client.newCall(new Request.Builder().url(baseUrl + path).post(body).build());
    }

    // Runs call on this thread and returns the reply's payload as type.
    public <T> T execute(Call call, Class<T> type) throws IOException {
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            IOException error = resultHandler.onFailure(e);
            errorHandler.onException(error);
            throw error;
        }
        try {
            // A non-2xx reply goes to onError only: this throw sits outside the inner catch, so
            // onException is not called for it as well.
            if (!response.isSuccessful()) {
                errorHandler.onError(response);
                throw resultHandler.onFailure(new IOException("HTTP " + response.code()));
            }
            try {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    throw resultHandler.onFailure(e);
                }
                // onResult unwraps the envelope; if the handler returns another type, cast fails
                // with a ClassCastException, which the catch below reports.
                return type.cast(resultHandler.onResult(text, type));
            } catch (IOException | RuntimeException e) {
                errorHandler.onException(e);
                throw e;
            }
        } finally {
            // Runs on every path, including the throws above, so the response is released whether
            // the call succeeds or fails.
            response.close();
        }
    }

    /**
     * The multipart body of an upload: part "json" holds the common params (with token when one
     * is given), part "file" the item's file, whose bytes sent are reported to listener.
     */
    public RequestBody newUploadBody(UploadItem item, String token, final ProgressListener listener) {
        // Parsed afresh from the common-params string, so adding the token changes only this body.
        JSONObject json = JSON.parseObject(ApiHelper.getCommonParamsString());
        if (token != null) {
            json.put("token", token);
        }
        final File file = new File(item.path);
        // A null mime type leaves the file part without a Content-Type.
        final MediaType type = item.mimeType != null ? MediaType.parse(item.mimeType) : null;
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                // Read from disk at call time; a missing file gives 0 here and then fails when
                // writeTo opens it.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = Okio.source(file);
                try {
                    // Each writeTo opens the file again and counts from zero, and index is always
                    // 0 because one body carries one file. With reads of 8192 bytes, a 20000-byte
                    // file reports 8192, 16384, then 20000 of 20000.
                    long max = file.length();
                    long size = 0;
                    long read;
                    // Sends the file a segment at a time and reports each one.
                    while ((read = source.read(sink.buffer(), 8192)) != -1) {
                        sink.emitCompleteSegments();
                        size += read;
                        listener.onProgress(size, max, 0);
                    }
                } finally {
                    source.close();
                }
            }
        };
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", json.toJSONString())
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
    }

    // Stops every upload call that is queued or running.
    public void cancelAll() {
        // The dispatcher belongs to the client given to init, so calls made on that client
        // elsewhere stop too.
        client.dispatcher().cancelAll();
    }
}
