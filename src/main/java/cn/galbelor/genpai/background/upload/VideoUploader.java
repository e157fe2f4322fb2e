/*
 * Single-shot uploader built on UploadCenter. upload builds the body, stores the call so cancel
 * can reach it, runs the call on the caller's thread and writes the returned uri into the item.
 * Image and media uploads differ only in the path they post to.
 */
package cn.galbelor.genpai.background.upload;

import cn.galbelor.genpai.background.netjson.upload.ImgResultJson;

import okhttp3.Call;
import okhttp3.RequestBody;

/**
 * The fallback uploader: sends the whole file again in a fresh call, with no check first. It
 * fills item.uri; any failure is final.
 */
public class VideoUploader {

    /**
     * Added to the json part when non-null, so set it before uploading.
     */
    private String token;
    private volatile ProgressListener progressListener;
    /**
     * Volatile because cancel runs on a different thread from upload; a cancel before any call
     * exists does nothing.
     */
    private volatile Call call;

    public void setToken(String token) {
        this.token = token;
    }

    // A second listener, told of progress beside the one given to each upload.
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    // Stops the call in flight.
    public void cancel() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    public void uploadImage(UploadItem item, ProgressListener listener) throws Exception {
        upload("/upload/img", item, listener);
    }

    public void uploadMedia(UploadItem item, ProgressListener listener) throws Exception {
        upload("/upload/video", item, listener);
    }

    private void upload(String path, UploadItem item, final ProgressListener listener) throws Exception {
        RequestBody body = UploadCenter.getInstance().newUploadBody(item, token, new ProgressListener() {
            @Override
            public void onProgress(long size, long max, int index) {
                // The per-upload listener is told first, then the shared one, which is read once
                // per event.
                listener.onProgress(size, max, index);
                ProgressListener other = progressListener;
                if (other != null) {
                    other.onProgress(size, max, index);
                }
            }
        });
        call = UploadCenter.getInstance().newCall(path, body);
        try {
            item.uri = UploadCenter.getInstance().execute(call, ImgResultJson.class).uri;
        } catch (Exception e) {
            // Every failure, cancellation included, becomes an UploadException with recoverable
            // left false.
            throw new UploadException(e);
        }
    }
}
