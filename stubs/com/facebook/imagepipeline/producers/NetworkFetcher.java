package com.facebook.imagepipeline.producers;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Fresco's NetworkFetcher: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * Downloads an image for the pipeline, which writes the response into the disk cache. A fetch may answer on
 * any thread, at once or later, with exactly one of the callback's methods.
 */
public interface NetworkFetcher<FETCH_STATE extends FetchState> {

    interface Callback {

        /** Hands on the response body; the pipeline reads it to the end before returning. */
        void onResponse(InputStream response, int responseLength) throws IOException;

        void onFailure(Throwable throwable);

        void onCancellation();
    }

    /**
     * Fresco's createFetchState takes the consumer and producer context, not a URI.
     */
    FETCH_STATE createFetchState(Uri uri);

    void fetch(FETCH_STATE fetchState, Callback callback);

    /** Called once the response is in the disk cache. */
    void onFetchCompletion(FETCH_STATE fetchState, int byteSize);
}
