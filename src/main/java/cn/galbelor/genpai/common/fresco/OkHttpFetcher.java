/*
 * Fresco network fetcher. fetch builds a GET for the state's URI and enqueues it on the client.
 * The OkHttp callback then either hands the body stream to Fresco's callback or routes the error
 * through fail. Each fetch state carries only its URI.
 */
package cn.galbelor.genpai.common.fresco;

import android.net.Uri;

import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fresco的网络图片下载器, 用OkHttp下载
 */
public class OkHttpFetcher extends BaseNetworkFetcher<FetchState> {

    private final OkHttpClient client;

    public OkHttpFetcher(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public FetchState createFetchState(Uri uri) {
        return new FetchState(uri);
    }

    /**
     * GETs the URI on OkHttp's threads and answers the callback exactly once.
     */
    @Override
    public void fetch(FetchState fetchState, final NetworkFetcher.Callback callback) {
        // The Uri string is used as it is; a URL OkHttp cannot parse throws here, on the caller's
        // thread.
        Request request = new Request.Builder()
                .url(fetchState.getUri().toString())
                .get()
                .build();
        // enqueue returns at once; both callbacks below run on the client's dispatcher threads.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply counts as a failure; the finally block still closes the
                        // body.
                        fail(call, new IOException("Unexpected HTTP code " + response), callback);
                        return;
                    }
                    // An unknown length (-1) is passed on as 0.
                    long length = Math.max(body.contentLength(), 0);
                    try {
                        // Fresco must read the whole stream inside onResponse, because the body is
                        // closed as soon as it returns.
                        callback.onResponse(body.byteStream(), (int) length);
                    } catch (IOException e) {
                        // The callback has already answered for this fetch; nothing more to report.
                    }
                } finally {
                    body.close();
                }
            }
        });
    }

    /**
     * A cancelled call reports a cancellation, any other error a failure.
     */
    private static void fail(Call call, Exception e, NetworkFetcher.Callback callback) {
        // Checked first, because a cancelled enqueued call also arrives as an IOException in
        // onFailure.
        if (call.isCanceled()) {
            callback.onCancellation();
        } else {
            callback.onFailure(e);
        }
    }
}
