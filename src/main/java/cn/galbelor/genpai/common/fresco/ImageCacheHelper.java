package cn.galbelor.genpai.common.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.galbelor.genpai.background.login.PathManager;

import com.facebook.b.a.d_2;
import com.facebook.b.b.c_2;
import com.facebook.imagepipeline.c.j;
import com.facebook.imagepipeline.e.h;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;

import java.io.File;

import okhttp3.x;

import org.apache.a.k;

/**
 * 图片缓存帮助类，初始化Fresco，创建磁盘缓存，和方便获取缓存文件的方法
 */

public class ImageCacheHelper {
    private static PoolFactory poolFactory;
    private static k logger = k.a("Fresco");

    /**
     * 创建Fresco的磁盘缓存,保存目录取自{@link PathManager}
     *
     * @param context 上下文，用来获取缓存目录
     * @return 磁盘缓存配置，目录为空时为 null
     */
    public static c_2 createDiskCacheConfig(Context context) {
        c_2 c;
        if (TextUtils.isEmpty(PathManager.getInstance().getRootDir())) {
            c = null;
        } else {
            File baseDirectoryPath = new File(PathManager.getInstance().getRootDir());
            c = c_2
                    .a(context)
                    .a(baseDirectoryPath) // Path
                    .a("image_cache") // cache name
                    .a((long) 200 * 1024 * 1024) // max size
                    .b((long) 20 * 1024 * 1024) /// low disk max size
                    .c((long) 10 * 1024 * 1024) // very low disk max size
                    .a();
        }
        return c;
    }

    /**
     * 初始化Fresco,用来加载显示图片
     *
     * @param client OkHttp使用的{@link x}
     */
    public static void initFresco(Context context, x client) {
        com.b.a.c_2.a(context,"imagepipeline");
        c_2 diskCacheConfig = createDiskCacheConfig(context);
        h.a_2 configBuilder = h.a(context)
                .a(new OkHttpFetcher(client));

        if (null != diskCacheConfig) {
            configBuilder = configBuilder.a(diskCacheConfig);
        }

        poolFactory = new PoolFactory(PoolConfig.newBuilder().build());
        // config
        configBuilder
                .a(poolFactory)
                .a(Bitmap.Config.RGB_565)
                .a(true);

        com.facebook.drawee.a.a.c_2.a(context, configBuilder.a());

        if (!com.facebook.drawee.a.a.c_2.b()) {
            com.facebook.drawee.a.a.c_2.a(context);
        }
    }

    /**
     * 获得一个图片请求的磁盘缓存文件
     */
    public static File getCachedFile(com.facebook.imagepipeline.l.a_2 requestBuilder) {
        j imagePipeline = j.a();
        if (imagePipeline == null) return null;
        d_2 cacheKey;
        File result = null;
        try {
            cacheKey = imagePipeline.c(requestBuilder, false);
            com.facebook.a.a_2 resource = com.facebook.imagepipeline.e.j.a().h().a(cacheKey);
            if (resource != null) {
                result = ((com.facebook.a.b_2) resource).c();
            }
        } catch (Exception e) {
            logger.b("get cache resource error", e);
        }

        return result;
    }

    public static PoolFactory getPoolFactory() {
        if (poolFactory == null) {
            poolFactory = new PoolFactory(PoolConfig.newBuilder().build());
        }
        return poolFactory;
    }
}
