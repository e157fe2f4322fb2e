/*
 * A class here, whereas Fresco's FileCache is an interface that its disk storage cache implements,
 * and its insert takes a WriterCallback that writes the entry rather than an InputStream.
 */
package com.facebook.cache.disk;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for Fresco's FileCache (its disk cache): Fresco's native image pipeline can't run on a JVM under
 * Robolectric. Keeps one file per key in the directory a DiskCacheConfig names, and drops the least recently
 * used files when the cache grows past its size limit.
 */
public class FileCache {

    private static final String CONTENT_FILE_EXTENSION = ".cnt";

    private final DiskCacheConfig mConfig;
    private final File mDirectory;

    public FileCache(DiskCacheConfig config) {
        mConfig = config;
        mDirectory = new File(config.getBaseDirectoryPath(), config.getBaseDirectoryName());
    }

    /** Returns the entry for the key, or null when the cache holds none. */
    public synchronized BinaryResource getResource(CacheKey key) {
        File file = getContentFile(key);
        if (!file.exists()) {
            return null;
        }
        // Reading an entry makes it the most recently used one.
        file.setLastModified(System.currentTimeMillis());
        return FileBinaryResource.createOrNull(file);
    }

    /** Writes the stream to the key's entry and returns it. */
    public BinaryResource insert(CacheKey key, InputStream data) throws IOException {
        mDirectory.mkdirs();
        File temp = File.createTempFile("fetch", ".tmp", mDirectory);
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = data.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        synchronized (this) {
            File file = getContentFile(key);
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("could not write cache file " + file);
            }
            trim();
            return FileBinaryResource.createOrNull(file);
        }
    }

    /**
     * Drops the oldest entries past the size limit: the full limit while the disk has room to grow to it,
     * else the low-space limit while it has room for that, else the very-low-space one.
     */
    private void trim() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        long free = mDirectory.getUsableSpace();
        long limit = free >= mConfig.getDefaultSizeLimit() - size ? mConfig.getDefaultSizeLimit()
                : free >= mConfig.getLowDiskSpaceSizeLimit() - size ? mConfig.getLowDiskSpaceSizeLimit()
                : mConfig.getMinimumSizeLimit();
        // Oldest first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > limit; i++) {
            if (files[i].getName().endsWith(CONTENT_FILE_EXTENSION)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }

    /** The entry file: the SHA-1 of the key's string, in hex. */
    private File getContentFile(CacheKey key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getUriString().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(mDirectory, name.append(CONTENT_FILE_EXTENSION).toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
