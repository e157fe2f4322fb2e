/*
 * Callback through which upload code reports the bytes sent so far.
 */
package cn.galbelor.genpai.background.upload;

/**
 * Upload progress: size bytes of max sent, for the item at index.
 */
public interface ProgressListener {
    void onProgress(long size, long max, int index);
}
