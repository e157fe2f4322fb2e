package cn.galbelor.appbase.network;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Turns the replies of the HttpEngine services into their results.
 */
public interface ResultHandler {

    // Returns the result of the given type for a reply body; throws when the reply reports a failure.
    Object onResult(String body, Type type) throws IOException;

    // Returns the exception a caller receives for a transport failure.
    IOException onFailure(IOException e);
}
