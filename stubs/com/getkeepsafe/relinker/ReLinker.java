package com.getkeepsafe.relinker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ReLinker: its loader can't find the native library on a JVM. The library asked for
 * (Fresco's imagepipeline) is not needed by the Fresco stand-in, so the request is only noted.
 */
public class ReLinker {

    public static void loadLibrary(Context context, String library) {
        // This only logs, while ReLinker itself loads the named native library.
        Log.i("ReLinker", "not loading native library " + library);
    }
}
