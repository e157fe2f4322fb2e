package cn.galbelor.genpai.network.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * OkHttp used for FileDownloader
 */
public class OkHttpConnection implements com.liulishuo.filedownloader.a.b_2 {
    private Request request;
    private Response response;
    final OkHttpClient client;
    private final Request.Builder requestBuilder;

    OkHttpConnection(Request.Builder builder, OkHttpClient client) {
        this.requestBuilder = builder;
        this.client = client;
    }

    public OkHttpConnection(String url, OkHttpClient client) {
        this(new Request.Builder().a(url), client);
    }

    // Passes a header on to the request builder.
    @Override
    public void a(String name, String value) {
        requestBuilder.b(name, value);
    }

    @Override
    public boolean a(String name, long value) {
        // Always returns false and records nothing.
        return false;
    }

    // Body stream of the executed response.
    @Override
    public InputStream a() throws IOException {
        if (response == null)
            throw new IllegalStateException("Please invoke #execute first!");

        return response.g().byteStream();
    }

    // Headers of the request as built so far.
    @Override
    public Map<String, List<String>> b() {
        return requestBuilder.d().c().c();
    }

    // Headers of the response, or null before execution.
    @Override
    public Map<String, List<String>> c() {
        return response == null ? null : response.f().c();
    }

    // Single response header, or null before execution.
    @Override
    public String a(String name) {
        return response == null ? null : response.a(name);
    }

    // Builds the request in one of two ways depending on the flag, then executes it.
    @Override
    public void a(boolean isTryCandidateUrls) throws IOException {
        if (isTryCandidateUrls) {
            request = requestBuilder.b().d();
        } else {
            request = requestBuilder.a().d();
        }

        // The response is kept for the getters above until e() clears both fields.
        response = client.newCall(request).b();
    }

    // Status code of the executed response.
    @Override
    public int d() throws IOException {
        if (response == null)
            throw new IllegalStateException("Please invoke #execute first!");

        return response.b();
    }

    @Override
    public void e() {
        // After this, the getters that check response throw again, and the header getters return
        // null.
        request = null;
        response = null;
    }

    /**
     * Builds the OkHttp client lazily on the first connection and shares it across all connections
     * it creates.
     */
    public static class ConnectionFactory implements com.liulishuo.filedownloader.i.c_2.b_2 {
        private OkHttpClient client;
        private OkHttpClient.Builder clientBuilder;

        public ConnectionFactory() {
        }

        public ConnectionFactory(OkHttpClient.Builder clientBuilder) {
            this.clientBuilder = clientBuilder;
        }

        @Override
        public com.liulishuo.filedownloader.a.b_2 a(String url) throws IOException {
            // Checked again inside the lock so that concurrent first calls create only one client.
            if (client == null) {
                synchronized (ConnectionFactory.class) {
                    if (client == null) {
                        // Without a builder a default OkHttpClient is used; the builder is dropped
                        // once consumed.
                        this.client = clientBuilder != null ? clientBuilder.a() : new OkHttpClient();
                        clientBuilder = null;
                    }
                }
            }
            return new OkHttpConnection(url, client);
        }
    }
}
