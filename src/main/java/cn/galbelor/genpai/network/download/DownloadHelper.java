/*
 * Sets up FileDownloader at application start so that its connections go through an OkHttp client.
 * That client has the encrypt interceptor, the platform hostname check and 30-second timeouts.
 * Downloads are then saved to a path that VideoSaver derives from the URL. download and cancelAll
 * rely on the setup that init commits.
 */
package cn.galbelor.genpai.network.download;

import android.app.Application;

import cn.galbelor.genpai.network.PlatformHostnameVerifier;
import cn.galbelor.genpai.network.interceptor.EncryptInterceptor;
import cn.galbelor.genpai.ui.playdetail.VideoSaver;

import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DownloadHelper {

    public static void init(Application application) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new EncryptInterceptor());
        builder.hostnameVerifier(new PlatformHostnameVerifier());
        builder.connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS);
        // The builder is passed on unbuilt; the connection factory builds the client once, when it
        // creates its first connection.
        FileDownloader.setupOnApplicationOnCreate(application).connectionCreator(new OkHttpConnection.ConnectionFactory(builder)).connectionCountAdapter(new DownloaderComponent()).commit();
    }

    public static void download(String url, FileDownloadListener listener) {
        final String path = VideoSaver.getSavePath(url);
        final File file = new File(path);

        FileDownloader downloadIns = FileDownloader.getImpl();
        // Set again on every call, capping parallel network threads at four.
        downloadIns.setMaxNetworkThreadCount(4);
        final com.liulishuo.filedownloader.BaseDownloadTask task = downloadIns.create(url);
        // If a task with this id and URL is already running, it is left alone and not restarted.
        // Otherwise the file is downloaded again from scratch, with up to three retries, about 20
        // progress callbacks and callbacks delivered synchronously.
        if (!com.liulishuo.filedownloader.model.FileDownloadStatus.isIng(downloadIns.getStatus(task.getId(), url))) {
            task.setPath(file.getAbsolutePath())
                    .setTag(url)
                    .setListener(listener)
                    .setCallbackProgressTimes(20)
                    .setAutoRetryTimes(3)
                    .setSyncCallback(true)
                    .setForceReDownload(true)
                    .start();
        }
    }

    public static void cancelAll() {
        // Pauses the tasks rather than deleting them.
        FileDownloader.getImpl().pauseAll();
    }
}
