package com.facebook.imagepipeline.memory;

/**
 * Stand-in for Fresco's PoolFactory: Fresco's native memory chunks can't be had on a JVM under Robolectric.
 * The stand-in decodes with BitmapFactory and keeps no pools, so the factory makes none.
 */
public class PoolFactory {

    public PoolFactory(PoolConfig config) {
    }
}
