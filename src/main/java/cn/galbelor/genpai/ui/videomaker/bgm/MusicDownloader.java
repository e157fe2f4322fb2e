/*
 * Downloads one background-music URL into a local file and reports the outcome to a
 * DownloadListener on the Android main thread. The request and file write run on the RxJava io
 * scheduler, and the result is delivered through observeOn(mainThread). The subscription field
 * doubles as the in-progress flag: it is set when download starts and cleared on success, failure
 * or cancel. The local path is built once from the URL, cached, and checked for existence to
 * decide whether a download is needed.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.net.Uri;
import android.text.TextUtils;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.background.api.DownloadApi;
import cn.galbelor.genpai.background.api.FileDownloader;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.util.CryptoUtils;

import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

public class MusicDownloader {
    public interface DownloadListener {
        void onDownloaded(MusicDownloader downloader, String localPath);

        void onDownloadFailed(MusicDownloader downloader, Throwable error);
    }

    /**
     * Source URL; it is also the only input to the local file name, so the same URL always maps to
     * the same cached file.
     */
    private final String url;
    private DownloadListener callback;
    /**
     * Non-null exactly while a request is active; isDownloading and the retry-after-failure
     * behaviour both depend on it being cleared.
     */
    private Subscription subscription;

    private String localPath;

    public MusicDownloader(String url) {
        this.url = url;
    }

    /**
     * Only checks that the file exists, so calling it creates the music directories through
     * getLocalPath.
     */
    public boolean isDownloaded() {
        return new File(getLocalPath()).exists();
    }

    /**
     * Builds the path lazily on first use and reuses it, so the directory creation in
     * buildLocalPath happens once per instance.
     */
    public String getLocalPath() {
        if (TextUtils.isEmpty(localPath)) {
            this.localPath = buildLocalPath();
        }
        return localPath;
    }

    public void setCallback(DownloadListener callback) {
        this.callback = callback;
    }

    public void download() {
        // Skips the request when the file already exists or one is running, so repeated calls
        // cannot start parallel writes to the same file.
        if (!isDownloaded() && !isDownloading()) {

            subscription = HttpEngine.getInstance()
                    .create(DownloadApi.class)
                    .download(url).subscribeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<ResponseBody, Boolean>() {
                        @Override
                        public Boolean call(ResponseBody responseBody) {
                            // Runs on the io thread chosen by subscribeOn, keeping the body read
                            // and file write off the main thread.
                            return FileDownloader.writeResponseToFile(new File(getLocalPath()), responseBody);
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) {
                                callback.onDownloadFailed(MusicDownloader.this, e);
                            }
                            // Clearing the subscription makes isDownloading false, so download
                            // can be called again to retry.
                            subscription = null;
                        }

                        @Override
                        public void onNext(Boolean ret) {
                            onResult(ret);
                        }

                        public void onResult(Boolean ret) {
                            // A false write result is converted into an IOException and routed
                            // through onError, so write failures reach onDownloadFailed and clear
                            // the subscription the same way network errors do.
                            if (ret == Boolean.FALSE) {
                                onError(new IOException("write to sdcard failed."));
                            } else {
                                if (callback != null) {
                                    callback.onDownloaded(MusicDownloader.this, getLocalPath());
                                }
                                subscription = null;
                            }
                        }
                    });


        }
    }

    public void cancel() {
        if (subscription != null) {
            // After unsubscribing, no callback fires for this request.
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public boolean isDownloading() {
        return (subscription != null);
    }

    // Layout: <video dir>music/<first two hex chars>/<url hash>-<key>.m4a
    private String buildLocalPath() {

        StringBuffer sb = new StringBuffer(PathManager.getInstance().getUgcVideoDir());
        sb.append("music" + File.separator);

        Uri uri = Uri.parse(url.trim());

        String keystr = uri.getLastPathSegment();
        // With last segment "abcdef.mp3" (10 chars) the key is "abcde"; with no path segment it
        // falls back to the first 16 characters of a digest of the whole URI.
        String key = keystr != null ? keystr.substring(0, keystr.length() / 2) : CryptoUtils.digest(uri.toString()).substring(0, 16);
        // The hash is printed as eight hex digits, so hashCode 0x1a2b3c4d gives "1a2b3c4d" and a
        // negative value such as -1 gives "ffffffff".
        String first = String.format(Locale.US, "%08x", uri.hashCode());

        sb.append(first.substring(0, 2) + File.separator);
        // Creates the two-character bucket directory before the file name is appended, so the
        // writer only has to create the file itself.
        new File(sb.toString()).mkdirs();

        String audioExt = "m4a";
        sb.append(String.format(Locale.US, "%s-%s.%s", first, key, audioExt));
        return sb.toString();
    }
}
