/*
 * Carries two final ints fixed in the constructor: the written video's length in milliseconds and
 * its frame count.
 */
package cn.galbelor.medialib.model;

/**
 * What VideoEncoder.finishEncoding wrote: the video's length and its number of frames.
 */
public class EncodeResult {
    public final int durationMs;
    public final int frameCount;

    public EncodeResult(int durationMs, int frameCount) {
        this.durationMs = durationMs;
        this.frameCount = frameCount;
    }
}
