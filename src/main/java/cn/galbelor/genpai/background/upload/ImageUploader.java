/*
 * Uploads a file through UploadCenter after a duplicate check. check hashes the file with MD5 when
 * needed and asks /upload/check for an existing uri. upload posts the body to /upload/img or
 * /upload/video and stores the returned uri on the item. Both go through execute, which stores the
 * running call so that cancel on another thread can abort it, and which maps failures to
 * UploadException. The cancelled flag stays set until reset, so one cancel stops every later step
 * too.
 */
package cn.galbelor.genpai.background.upload;

import android.text.TextUtils;

import cn.galbelor.genpai.background.netjson.upload.AllCheckJson;
import cn.galbelor.genpai.background.netjson.upload.ImgResultJson;
import cn.galbelor.genpai.network.exception.ApiException;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.HashingSource;
import okio.Okio;

/**
 * The primary uploader: asks the server whether it already has a file (by md5), and uploads it
 * when not. Each call runs on the caller's thread and fills item.uri.
 */
public class ImageUploader {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Passed into every upload body; it is null if setToken was never called.
     */
    private String token;
    private volatile ProgressListener progressListener;
    /**
     * The call most recently passed to execute; cancel reads it from another thread, hence
     * volatile.
     */
    private volatile Call call;
    private volatile boolean cancelled;

    public void setToken(String token) {
        this.token = token;
    }

    // A second listener, told of progress beside the one given to each upload.
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void cancel() {
        // The flag is set before call is read, so a call stored after this point is still
        // cancelled by execute's check.
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    // Clears the cancel and the last call before the next step.
    public void reset() {
        cancelled = false;
        call = null;
    }

    // True when the server already has the image; item.uri is then its uri.
    public boolean checkImage(UploadItem item) throws Exception {
        return check(item, "img");
    }

    // True when the server already has the video; item.uri is then its uri.
    public boolean checkMedia(UploadItem item) throws Exception {
        return check(item, "video");
    }

    public void uploadImage(UploadItem item, ProgressListener listener) throws Exception {
        upload("/upload/img", item, listener);
    }

    public void uploadMedia(UploadItem item, ProgressListener listener) throws Exception {
        upload("/upload/video", item, listener);
    }

    private boolean check(UploadItem item, String type) throws Exception {
        if (TextUtils.isEmpty(item.md5)) {
            // The hash is kept on the item, so a later check of the same item does not read the
            // file again.
            item.md5 = fileMd5(item.path);
        }
        JSONObject body = new JSONObject();
        body.put("md5", item.md5);
        body.put("type", type);
        AllCheckJson result = execute(UploadCenter.getInstance().newCall("/upload/check",
                RequestBody.create(JSON_TYPE, body.toJSONString())), AllCheckJson.class);
        // An empty uri means the server does not have the file.
        if (TextUtils.isEmpty(result.uri)) {
            return false;
        }
        item.uri = result.uri;
        return true;
    }

    private void upload(String path, UploadItem item, final ProgressListener listener) throws Exception {
        RequestBody body = UploadCenter.getInstance().newUploadBody(item, token, new ProgressListener() {
            @Override
            public void onProgress(long size, long max, int index) {
                // Each progress event goes first to this upload's own listener, which must not be
                // null, then to the shared listener if one is set.
                listener.onProgress(size, max, index);
                ProgressListener other = progressListener;
                if (other != null) {
                    other.onProgress(size, max, index);
                }
            }
        });
        ImgResultJson result = execute(UploadCenter.getInstance().newCall(path, body), ImgResultJson.class);
        item.uri = result.uri;
    }

    /**
     * Runs call, unless cancel came first. A server refusal is final; a transport failure is
     * recoverable, so the fallback uploader may try again.
     */
    private <T> T execute(Call call, Class<T> type) throws UploadException {
        this.call = call;
        if (cancelled) {
            // A cancelled OkHttp Call fails when executed, so a cancel that came before this step
            // still stops it.
            call.cancel();
        }
        try {
            return UploadCenter.getInstance().execute(call, type);
        } catch (ApiException e) {
            throw new UploadException(e);
        } catch (IOException e) {
            throw new UploadException(e.getMessage(), true);
        }
    }

    // Lowercase hex MD5 of the file's bytes.
    private static String fileMd5(String path) throws IOException {
        HashingSource source = HashingSource.md5(Okio.source(new File(path)));
        try {
            // Every byte passes through the hashing source into a blackhole; the hash is read only
            // after the whole file has been consumed.
            Okio.buffer(source).readAll(Okio.blackhole());
        } finally {
            source.close();
        }
        return source.hash().hex();
    }
}
