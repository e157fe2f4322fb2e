package com.facebook.imagepipeline.core;

import com.facebook.cache.disk.FileCache;

/**
 * Stand-in for Fresco's ImagePipelineFactory: Fresco's native image pipeline can't run on a JVM under
 * Robolectric. Holds the config Fresco was initialized with and the disk cache it names.
 */
public class ImagePipelineFactory {

    private static ImagePipelineFactory sInstance = null;

    private final ImagePipelineConfig mConfig;
    private FileCache mMainFileCache;

    private ImagePipelineFactory(ImagePipelineConfig config) {
        mConfig = config;
    }

    /** Throws when Fresco has not been initialized, as Fresco does. */
    public static synchronized ImagePipelineFactory getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("ImagePipelineFactory was not initialized!");
        }
        return sInstance;
    }

    public static synchronized void initialize(ImagePipelineConfig imagePipelineConfig) {
        sInstance = new ImagePipelineFactory(imagePipelineConfig);
    }

    public ImagePipelineConfig getConfig() {
        return mConfig;
    }

    public synchronized FileCache getMainFileCache() {
        if (mMainFileCache == null) {
            mMainFileCache = new FileCache(mConfig.getMainDiskCacheConfig());
        }
        return mMainFileCache;
    }
}
