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
public class OkHttpConnection implements com.liulishuo.filedownloader.connection.FileDownloadConnection {
    private Request request;
    private Response response;
    final OkHttpClient client;
    private final Request.Builder requestBuilder;
    private boolean isHeadRequest;

    OkHttpConnection(Request.Builder builder, OkHttpClient client) {
        this.requestBuilder = builder;
        this.client = client;
    }

    public OkHttpConnection(String url, OkHttpClient client) {
        this(new Request.Builder().url(url), client);
    }

    // Passes a header on to the request builder.
    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public boolean dispatchAddResumeOffset(String name, long value) {
        // Always returns false and records nothing.
        return false;
    }

    // Body stream of the executed response.
    @Override
    public InputStream getInputStream() throws IOException {
        if (response == null)
            throw new IllegalStateException("Please invoke #execute first!");

        return response.body().byteStream();
    }

    // Headers of the request as built so far.
    @Override
    public Map<String, List<String>> getRequestHeaderFields() {
        return requestBuilder.build().headers().toMultimap();
    }

    // Headers of the response, or null before execution.
    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        return response == null ? null : response.headers().toMultimap();
    }

    // Single response header, or null before execution.
    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    // HEAD (FileDownloader's trial connection) sets the flag; without it the request is a GET.
    @Override
    public boolean setRequestMethod(String method) {
        isHeadRequest = "HEAD".equals(method);
        return true;
    }

    // Builds the request in one of two ways depending on the flag, then executes it.
    @Override
    public void execute() throws IOException {
        if (isHeadRequest) {
            request = requestBuilder.head().build();
        } else {
            request = requestBuilder.get().build();
        }

        // The response is kept for the getters above until ending() clears both fields.
        response = client.newCall(request).execute();
    }

    // Status code of the executed response.
    @Override
    public int getResponseCode() throws IOException {
        if (response == null)
            throw new IllegalStateException("Please invoke #execute first!");

        return response.code();
    }

    @Override
    public void ending() {
        // Closes the response, so its connection goes back to the pool. After this, the getters
        // that check response throw again, and the header getters return null.
        if (response != null) {
            response.close();
        }
        request = null;
        response = null;
    }

    /**
     * Builds the OkHttp client lazily on the first connection and shares it across all connections
     * it creates.
     */
    public static class ConnectionFactory implements com.liulishuo.filedownloader.util.FileDownloadHelper.ConnectionCreator {
        private OkHttpClient client;
        private OkHttpClient.Builder clientBuilder;

        public ConnectionFactory() {
        }

        public ConnectionFactory(OkHttpClient.Builder clientBuilder) {
            this.clientBuilder = clientBuilder;
        }

        @Override
        public com.liulishuo.filedownloader.connection.FileDownloadConnection create(String url) throws IOException {
            // Checked again inside the lock so that concurrent first calls create only one client.
            if (client == null) {
                synchronized (ConnectionFactory.class) {
                    if (client == null) {
                        // Without a builder a default OkHttpClient is used; the builder is dropped
                        // once consumed.
                        this.client = clientBuilder != null ? clientBuilder.build() : new OkHttpClient();
                        clientBuilder = null;
                    }
                }
            }
            return new OkHttpConnection(url, client);
        }
    }
}
