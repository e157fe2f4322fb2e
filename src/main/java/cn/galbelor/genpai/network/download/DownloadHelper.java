package cn.galbelor.genpai.network.download;

import android.app.Application;

import cn.galbelor.genpai.network.PlatformHostnameVerifier;
import cn.galbelor.genpai.network.interceptor.EncryptInterceptor;
import cn.galbelor.genpai.ui.playdetail.VideoSaver;

import com.liulishuo.filedownloader.m;
import com.liulishuo.filedownloader.r;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DownloadHelper {

    /**
     * Configures the downloader with an OkHttp-backed connection factory that carries the encrypt
     * interceptor and the platform hostname check.
     */
    public static void init(Application application) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.a(new EncryptInterceptor());
        builder.hostnameVerifier(new PlatformHostnameVerifier());
        builder.a(30L, TimeUnit.SECONDS).b(30L, TimeUnit.SECONDS);
        r.a(application).a(new OkHttpConnection.ConnectionFactory(builder)).a(new DownloaderComponent()).a();
    }

    public static void download(String url, m listener) {
        final String path = VideoSaver.getSavePath(url);
        final File file = new File(path);

        r downloadIns = r.a();
        downloadIns.a(4);
        final com.liulishuo.filedownloader.a_2 task = downloadIns.a(url);
        // The task is started only when this check on its id and URL returns false.
        if (!com.liulishuo.filedownloader.g.d_2.b(downloadIns.a(task.e(), url))) {
            task.a(file.getAbsolutePath())
                    .a((Object) url)
                    .a(listener)
                    .a(20)
                    .b(3)
                    .b(true)
                    .a(true)
                    .c();
        }
    }

    public static void cancelAll() {
        r.a().c();
    }
}
