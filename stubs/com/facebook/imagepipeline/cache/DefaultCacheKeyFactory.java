package com.facebook.imagepipeline.cache;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Stand-in for Fresco's DefaultCacheKeyFactory: Fresco's native image pipeline can't run on a JVM under
 * Robolectric. Keys a request's disk-cache entry by its source URI, as Fresco does; SimpleDraweeView's loads
 * use the same key.
 */
public class DefaultCacheKeyFactory {

    private static DefaultCacheKeyFactory sInstance = null;

    protected DefaultCacheKeyFactory() {
    }

    public static synchronized DefaultCacheKeyFactory getInstance() {
        if (sInstance == null) {
            sInstance = new DefaultCacheKeyFactory();
        }
        return sInstance;
    }

    public CacheKey getEncodedCacheKey(ImageRequest request, Object callerContext) {
        return new SimpleCacheKey(request.getSourceUri().toString());
    }
}
