package cn.galbelor.genpai.common.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.galbelor.genpai.background.login.PathManager;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;

import java.io.File;

import okhttp3.OkHttpClient;

import org.apache.log4j.Logger;

/**
 * 图片缓存帮助类，初始化Fresco，创建磁盘缓存，和方便获取缓存文件的方法
 */

public class ImageCacheHelper {
    private static PoolFactory poolFactory;
    private static Logger logger = Logger.getLogger("Fresco");

    /**
     * 创建Fresco的磁盘缓存,保存目录取自{@link PathManager}
     *
     * @param context 上下文，用来获取缓存目录
     * @return 磁盘缓存配置，目录为空时为 null
     */
    public static DiskCacheConfig createDiskCacheConfig(Context context) {
        DiskCacheConfig c;
        if (TextUtils.isEmpty(PathManager.getInstance().getRootDir())) {
            c = null;
        } else {
            File baseDirectoryPath = new File(PathManager.getInstance().getRootDir());
            c = DiskCacheConfig
                    .newBuilder(context)
                    .setBaseDirectoryPath(baseDirectoryPath) // Path
                    .setBaseDirectoryName("image_cache") // cache name
                    .setMaxCacheSize((long) 200 * 1024 * 1024) // max size
                    .setMaxCacheSizeOnLowDiskSpace((long) 20 * 1024 * 1024) /// low disk max size
                    .setMaxCacheSizeOnVeryLowDiskSpace((long) 10 * 1024 * 1024) // very low disk max size
                    .build();
        }
        return c;
    }

    /**
     * 初始化Fresco,用来加载显示图片
     *
     * @param client OkHttp使用的{@link OkHttpClient}
     */
    public static void initFresco(Context context, OkHttpClient client) {
        com.getkeepsafe.relinker.ReLinker.loadLibrary(context,"imagepipeline");
        DiskCacheConfig diskCacheConfig = createDiskCacheConfig(context);
        ImagePipelineConfig.Builder configBuilder = ImagePipelineConfig.newBuilder(context)
                .setNetworkFetcher(new OkHttpFetcher(client));

        if (null != diskCacheConfig) {
            configBuilder = configBuilder.setMainDiskCacheConfig(diskCacheConfig);
        }

        poolFactory = new PoolFactory(PoolConfig.newBuilder().build());
        // config
        configBuilder
                .setPoolFactory(poolFactory)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setDownsampleEnabled(true);

        com.facebook.drawee.backends.pipeline.Fresco.initialize(context, configBuilder.build());

        if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.initialize(context);
        }
    }

    /**
     * 获得一个图片请求的磁盘缓存文件
     */
    public static File getCachedFile(com.facebook.imagepipeline.request.ImageRequest requestBuilder) {
        DefaultCacheKeyFactory imagePipeline = DefaultCacheKeyFactory.getInstance();
        if (imagePipeline == null) return null;
        CacheKey cacheKey;
        File result = null;
        try {
            cacheKey = imagePipeline.getEncodedCacheKey(requestBuilder, false);
            com.facebook.binaryresource.BinaryResource resource = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            if (resource != null) {
                result = ((com.facebook.binaryresource.FileBinaryResource) resource).getFile();
            }
        } catch (Exception e) {
            logger.error("get cache resource error", e);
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
