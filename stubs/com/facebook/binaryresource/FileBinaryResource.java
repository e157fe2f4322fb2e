package com.facebook.binaryresource;

import java.io.File;

/**
 * Stand-in for Fresco's FileBinaryResource: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * A disk-cache entry backed by a file.
 */
public class FileBinaryResource implements BinaryResource {

    /**
     * Unlike Fresco's, this stub has no equals, openStream, read or size.
     */
    private final File mFile;

    private FileBinaryResource(File file) {
        mFile = file;
    }

    public static FileBinaryResource createOrNull(File file) {
        return file != null ? new FileBinaryResource(file) : null;
    }

    public File getFile() {
        return mFile;
    }
}
