package com.facebook.cache.disk;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Fresco's DiskCacheConfig: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * Where the stand-in FileCache keeps its files and how large it may grow; defaults as in Fresco.
 */
public class DiskCacheConfig {

    private final File mBaseDirectoryPath;
    private final String mBaseDirectoryName;
    private final long mDefaultSizeLimit;
    private final long mLowDiskSpaceSizeLimit;
    private final long mMinimumSizeLimit;

    private DiskCacheConfig(Builder builder) {
        // The default directory is read from the context as the config is built; Fresco hands out
        // a supplier (getBaseDirectoryPathSupplier) that reads it only when asked, and rejects a
        // build with neither context nor path instead of failing on null.
        mBaseDirectoryPath = builder.mBaseDirectoryPath != null
                ? builder.mBaseDirectoryPath : builder.mContext.getApplicationContext().getCacheDir();
        mBaseDirectoryName = builder.mBaseDirectoryName;
        mDefaultSizeLimit = builder.mMaxCacheSize;
        mLowDiskSpaceSizeLimit = builder.mMaxCacheSizeOnLowDiskSpace;
        mMinimumSizeLimit = builder.mMaxCacheSizeOnVeryLowDiskSpace;
    }

    public File getBaseDirectoryPath() {
        return mBaseDirectoryPath;
    }

    public String getBaseDirectoryName() {
        return mBaseDirectoryName;
    }

    public long getDefaultSizeLimit() {
        return mDefaultSizeLimit;
    }

    public long getLowDiskSpaceSizeLimit() {
        return mLowDiskSpaceSizeLimit;
    }

    public long getMinimumSizeLimit() {
        return mMinimumSizeLimit;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private File mBaseDirectoryPath;
        private String mBaseDirectoryName = "image_cache";
        private long mMaxCacheSize = 40 * 1024 * 1024;
        private long mMaxCacheSizeOnLowDiskSpace = 10 * 1024 * 1024;
        private long mMaxCacheSizeOnVeryLowDiskSpace = 2 * 1024 * 1024;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setBaseDirectoryPath(File baseDirectoryPath) {
            mBaseDirectoryPath = baseDirectoryPath;
            return this;
        }

        public Builder setBaseDirectoryName(String baseDirectoryName) {
            mBaseDirectoryName = baseDirectoryName;
            return this;
        }

        public Builder setMaxCacheSize(long maxCacheSize) {
            mMaxCacheSize = maxCacheSize;
            return this;
        }

        public Builder setMaxCacheSizeOnLowDiskSpace(long maxCacheSizeOnLowDiskSpace) {
            mMaxCacheSizeOnLowDiskSpace = maxCacheSizeOnLowDiskSpace;
            return this;
        }

        public Builder setMaxCacheSizeOnVeryLowDiskSpace(long maxCacheSizeOnVeryLowDiskSpace) {
            mMaxCacheSizeOnVeryLowDiskSpace = maxCacheSizeOnVeryLowDiskSpace;
            return this;
        }

        public DiskCacheConfig build() {
            return new DiskCacheConfig(this);
        }
    }
}
