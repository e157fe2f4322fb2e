package com.facebook.imagepipeline.memory;

/**
 * Stand-in for Fresco's PoolConfig: Fresco's native memory chunks can't be had on a JVM under Robolectric.
 * The stand-in decodes with BitmapFactory and keeps no pools, so the config holds nothing.
 */
public class PoolConfig {

    private PoolConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public PoolConfig build() {
            return new PoolConfig();
        }
    }
}
