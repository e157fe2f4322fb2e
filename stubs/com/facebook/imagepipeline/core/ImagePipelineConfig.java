package com.facebook.imagepipeline.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.producers.NetworkFetcher;

/**
 * Stand-in for Fresco's ImagePipelineConfig: Fresco's native image pipeline can't run on a JVM under
 * Robolectric. What the stand-in pipeline uses: the network fetcher, the disk cache and how to decode.
 */
public class ImagePipelineConfig {

    private final NetworkFetcher mNetworkFetcher;
    private final DiskCacheConfig mMainDiskCacheConfig;
    private final Bitmap.Config mBitmapConfig;
    private final boolean mDownsampleEnabled;

    private ImagePipelineConfig(Builder builder) {
        mNetworkFetcher = builder.mNetworkFetcher;
        mMainDiskCacheConfig = builder.mMainDiskCacheConfig != null
                ? builder.mMainDiskCacheConfig : DiskCacheConfig.newBuilder(builder.mContext).build();
        mBitmapConfig = builder.mBitmapConfig;
        mDownsampleEnabled = builder.mDownsampleEnabled;
    }

    /** The fetcher for http(s) images, or null to read them with java.net.URL. */
    public NetworkFetcher getNetworkFetcher() {
        return mNetworkFetcher;
    }

    public DiskCacheConfig getMainDiskCacheConfig() {
        return mMainDiskCacheConfig;
    }

    public Bitmap.Config getBitmapConfig() {
        return mBitmapConfig;
    }

    public boolean isDownsampleEnabled() {
        return mDownsampleEnabled;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private NetworkFetcher mNetworkFetcher;
        private DiskCacheConfig mMainDiskCacheConfig;
        private Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
        private boolean mDownsampleEnabled = false;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setNetworkFetcher(NetworkFetcher networkFetcher) {
            mNetworkFetcher = networkFetcher;
            return this;
        }

        public Builder setMainDiskCacheConfig(DiskCacheConfig mainDiskCacheConfig) {
            mMainDiskCacheConfig = mainDiskCacheConfig;
            return this;
        }

        /** Taken and not used: the stand-in decodes with BitmapFactory and keeps no pools. */
        public Builder setPoolFactory(PoolFactory poolFactory) {
            return this;
        }

        public Builder setBitmapsConfig(Bitmap.Config config) {
            mBitmapConfig = config;
            return this;
        }

        public Builder setDownsampleEnabled(boolean downsampleEnabled) {
            mDownsampleEnabled = downsampleEnabled;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
