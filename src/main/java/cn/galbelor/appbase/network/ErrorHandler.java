package cn.galbelor.appbase.network;

import okhttp3.Response;

/**
 * Global hook for failed requests of the HttpEngine services.
 */
public interface ErrorHandler {

    // A transport failure, or a reply the ResultHandler rejected.
    void onException(Throwable e);

    // A reply with a non-2xx HTTP status.
    void onError(Response response);
}
