package com.facebook.imagepipeline.producers;

import android.net.Uri;

/**
 * Stand-in for Fresco's FetchState: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * One network fetch: the URI to download. A fetcher may extend it to keep its own state.
 */
public class FetchState {

    private final Uri mUri;

    public FetchState(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
