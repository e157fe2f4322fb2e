package com.facebook.cache.common;

/**
 * Stand-in for Fresco's SimpleCacheKey: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * A cache key made of one string (an image's source URI).
 */
public class SimpleCacheKey implements CacheKey {

    private final String mKey;

    public SimpleCacheKey(String key) {
        // Fresco rejects a null key here; this stub accepts it.
        mKey = key;
    }

    @Override
    public String getUriString() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleCacheKey && mKey.equals(((SimpleCacheKey) o).mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public String toString() {
        return mKey;
    }
}
