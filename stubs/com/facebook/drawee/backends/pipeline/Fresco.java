package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.util.Log;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

/**
 * Stand-in for Fresco's entry point: Fresco's native library, memory chunks and decoder can't run on a JVM
 * under Robolectric. Sets up the stand-in pipeline that SimpleDraweeView loads through.
 */
public class Fresco {

    private static final String TAG = "Fresco";

    private static volatile boolean sIsInitialized = false;

    private Fresco() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** Without a config, Fresco's defaults: the cache dir, no network fetcher of the app's own. */
    public static void initialize(Context context, ImagePipelineConfig imagePipelineConfig) {
        if (sIsInitialized) {
            Log.w(TAG, "Fresco has already been initialized! Re-initializing.");
        }
        sIsInitialized = true;
        // This only sets up the pipeline factory, while Fresco's initialize also loads its native
        // code and initializes Drawee.
        ImagePipelineFactory.initialize(imagePipelineConfig != null
                ? imagePipelineConfig : ImagePipelineConfig.newBuilder(context).build());
    }

    public static boolean hasBeenInitialized() {
        return sIsInitialized;
    }
}
