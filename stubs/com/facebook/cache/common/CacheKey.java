package com.facebook.cache.common;

/**
 * Stand-in for Fresco's CacheKey: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * The key of a disk-cache entry; the stand-in disk cache names its files after getUriString().
 */
public interface CacheKey {

    /**
     * Fresco's also declares containsUri.
     */
    String getUriString();
}
