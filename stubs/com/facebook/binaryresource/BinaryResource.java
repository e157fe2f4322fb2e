package com.facebook.binaryresource;

/**
 * Stand-in for Fresco's BinaryResource: Fresco's native image pipeline can't run on a JVM under Robolectric.
 * A resource held by the stand-in disk cache; FileBinaryResource is the only kind.
 */
public interface BinaryResource {
}
