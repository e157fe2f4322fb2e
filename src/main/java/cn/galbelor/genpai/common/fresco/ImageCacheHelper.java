/*
 * Configures Fresco to fetch images through a given OkHttp client. It uses a disk cache under the
 * PathManager root directory when one exists, a shared PoolFactory, RGB_565 bitmaps and
 * downsampling. getCachedFile reads the pipeline's main file cache, so it is meant to be called
 * after initFresco. The static poolFactory is shared by initFresco and getPoolFactory.
 */
package cn.galbelor.genpai.common.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.galbelor.genpai.background.login.PathManager;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;

import okhttp3.OkHttpClient;

import org.apache.log4j.Logger;

/**
 * 图片缓存帮助类，初始化Fresco，创建磁盘缓存，和方便获取缓存文件的方法
 */

public class ImageCacheHelper {
    /**
     * Created by initFresco, or lazily by getPoolFactory. A call to initFresco replaces any
     * factory that getPoolFactory created earlier.
     */
    private static PoolFactory poolFactory;
    private static Logger logger = Logger.getLogger("Fresco");

    /**
     * 创建Fresco的磁盘缓存,保存目录取自{@link PathManager}
     *
     * @param context 上下文，用来获取缓存目录
     * @return 磁盘缓存配置，目录为空时为 null
     */
    public static DiskCacheConfig createDiskCacheConfig(Context context) {
        DiskCacheConfig config;
        // An empty root directory yields null, and initFresco then keeps Fresco's default main
        // disk cache.
        if (TextUtils.isEmpty(PathManager.getInstance().getRootDir())) {
            config = null;
        } else {
            File baseDirectoryPath = new File(PathManager.getInstance().getRootDir());
            config = DiskCacheConfig
                    .newBuilder(context)
                    .setBaseDirectoryPath(baseDirectoryPath) // Path
                    .setBaseDirectoryName("image_cache") // cache name
                    .setMaxCacheSize((long) 200 * 1024 * 1024) // max size
                    .setMaxCacheSizeOnLowDiskSpace((long) 20 * 1024 * 1024) /// low disk max size
                    .setMaxCacheSizeOnVeryLowDiskSpace((long) 10 * 1024 * 1024) // very low disk max size
                    .build();
        }
        return config;
    }

    /**
     * 初始化Fresco,用来加载显示图片
     *
     * @param client OkHttp使用的{@link OkHttpClient}
     */
    public static void initFresco(Context context, OkHttpClient client) {
        // The native pipeline library is loaded before Fresco is initialized.
        ReLinker.loadLibrary(context,"imagepipeline");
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

        Fresco.initialize(context, configBuilder.build());

        // Falls back to Fresco's default configuration if the configured initialization did not
        // register.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context);
        }
    }

    /**
     * 获得一个图片请求的磁盘缓存文件
     */
    public static File getCachedFile(ImageRequest request) {
        // Returns null when there is no key factory, when the image is not in the disk cache, or
        // on any exception, which is logged. The cast requires a file-backed resource; any other
        // type throws an exception here that the catch logs.
        DefaultCacheKeyFactory cacheKeyFactory = DefaultCacheKeyFactory.getInstance();
        if (cacheKeyFactory == null) return null;
        CacheKey cacheKey;
        File result = null;
        try {
            cacheKey = cacheKeyFactory.getEncodedCacheKey(request, false);
            BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            if (resource != null) {
                result = ((FileBinaryResource) resource).getFile();
            }
        } catch (Exception e) {
            logger.error("get cache resource error", e);
        }

        return result;
    }

    public static PoolFactory getPoolFactory() {
        // Lazily creates a default factory when initFresco has not run yet.
        if (poolFactory == null) {
            poolFactory = new PoolFactory(PoolConfig.newBuilder().build());
        }
        return poolFactory;
    }
}
