package com.facebook.imagepipeline.producers;

/**
 * Stand-in for Fresco's BaseNetworkFetcher: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * The base a network fetcher extends; it needs nothing after a completed fetch.
 */
public abstract class BaseNetworkFetcher<FETCH_STATE extends FetchState> implements NetworkFetcher<FETCH_STATE> {

    @Override
    public void onFetchCompletion(FETCH_STATE fetchState, int byteSize) {
    }
}
