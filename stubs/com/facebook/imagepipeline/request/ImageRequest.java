package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Stand-in for Fresco's ImageRequest: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * A request for the image at one source URI.
 */
public class ImageRequest {

    private final Uri mSourceUri;

    private ImageRequest(Uri sourceUri) {
        mSourceUri = sourceUri;
    }

    public static ImageRequest fromUri(Uri uri) {
        return uri == null ? null : new ImageRequest(uri);
    }

    public static ImageRequest fromUri(String uriString) {
        return uriString == null || uriString.length() == 0 ? null : fromUri(Uri.parse(uriString));
    }

    public Uri getSourceUri() {
        return mSourceUri;
    }
}
