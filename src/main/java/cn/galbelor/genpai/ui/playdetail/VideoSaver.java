/*
 * Runs one video download at a time for an activity and reports start, byte progress and outcome
 * to a SaveCallback. download sets saving and hands the shared FileDownloadListener to
 * DownloadHelper; the listener's hooks all go through postProgress and postResult, and a result
 * clears saving again. After release, download takes no new work and the released check drops
 * posts still queued, so the callback is not reached once the owner has let go.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.app.Activity;
import android.media.MediaScannerConnection;

import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.network.download.DownloadHelper;
import cn.galbelor.genpai.util.CryptoUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * Saves a video to the download folder (DCIM/genpai/ unless set otherwise) through DownloadHelper.
 * The downloader calls back on its own thread; the callback is always run on the UI thread.
 */
public class VideoSaver {

    private Activity activity;
    private SaveCallback callback;
    /**
     * Set in download and cleared only when a result reaches the callback, so a second download
     * call in between is ignored.
     */
    private boolean saving;
    /**
     * Once set it is never cleared; this saver does no more work after release.
     */
    private boolean released;

    public interface SaveCallback {
        void onStart();

        void onProgress(int current, int fileSize);

        void onSaveResult(boolean success, String desc);
    }

    public VideoSaver(Activity activity, SaveCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The file a url is saved to: one name per url, so saving it again overwrites the same file.
     */
    public static String getSavePath(String url) {
        String dir = PathManager.getInstance().getDownloadDir();
        return new File(dir, "genpai_" + CryptoUtils.digest(url) + ".mp4").getAbsolutePath();
    }

    /**
     * Does nothing while a save is running.
     */
    public void download(String url) {
        if (saving || released) {
            return;
        }
        // PathManager has already shown "SD卡不可用" when there is no folder.
        if (PathManager.getInstance().getDownloadDir() == null) {
            return;
        }
        saving = true;
        // Runs before the download starts, so the caller can show its progress UI before the first
        // progress report.
        callback.onStart();
        DownloadHelper.download(url, downloadListener);
    }

    /**
     * Stops a running save; no callback runs after this.
     */
    public void release() {
        released = true;
        // Pausing the listener's tasks makes the downloader call paused, whose result postResult
        // then drops because released is already set.
        FileDownloader.getImpl().pause(downloadListener);
    }

    private void postProgress(final int current, final int fileSize) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread when the post runs, because release may have happened
                // between posting and running.
                if (!released) {
                    callback.onProgress(current, fileSize);
                }
            }
        });
    }

    private void postResult(final boolean success, final String desc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    // saving is only changed here and in download, both on the UI thread.
                    saving = false;
                    callback.onSaveResult(success, desc);
                }
            }
        });
    }

    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // The total is unknown (-1) for chunked replies; no progress is shown then.
            if (totalBytes > 0) {
                postProgress(soFarBytes, totalBytes);
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // The media scanner adds the file to the gallery.
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{task.getTargetFilePath()}, null, null);
            // On success the description is the saved file's path; failures carry a short message
            // instead.
            postResult(true, task.getTargetFilePath());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Also the result of release, which is dropped there; any other pause ends the save as
            // a failure.
            postResult(false, "保存已取消");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            postResult(false, "保存失败");
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            // The downloader's warning is treated as a failed result with its own message, which
            // also clears saving.
            postResult(false, "正在保存中");
        }
    };
}
