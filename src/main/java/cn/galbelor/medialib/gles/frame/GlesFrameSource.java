/*
 * Manages a fixed pool of frame buffers. obtainFrame hands out a free one, readFrame fills it from
 * the current GL framebuffer, Frame.copyFrom can fill it from a Bitmap instead, and Frame.recycle
 * returns it through release. The free list is touched only inside synchronized methods, while the
 * direct pixelBuffer belongs to readFrame and the GL thread. A frame's byte array is reused by the
 * next taker, so a consumer must be done with getData before calling recycle.
 */
package cn.galbelor.medialib.gles.frame;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads rendered frames into a small pool of RGBA buffers (width * height * 4 bytes, rows top
 * down) for the encoder. A frame goes back to the pool when it is recycled; while every frame is
 * queued, no new frame can be taken.
 */
public class GlesFrameSource {

    private final int width;
    private final int height;
    private final ArrayList<Frame> freeFrames = new ArrayList<>();
    private ByteBuffer pixelBuffer;

    public GlesFrameSource(int width, int height, int poolSize) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < poolSize; i++) {
            // All buffers are allocated here and the pool never grows, so poolSize caps how many
            // frames can wait at once.
            freeFrames.add(new Frame(this, new byte[width * height * 4]));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Takes a free frame for the given time, or null when every frame is still in use. It holds
     * no picture (isAvailable is false) until it is filled.
     */
    public synchronized Frame obtainFrame(long timestampMs) {
        if (freeFrames.isEmpty()) {
            return null;
        }
        // Taking from the end avoids shifting the list and reuses the buffer returned last.
        Frame frame = freeFrames.remove(freeFrames.size() - 1);
        frame.timestampMs = timestampMs;
        frame.available = false;
        return frame;
    }

    /**
     * Reads the current GL framebuffer (on the GL thread) into a free frame; null when none is
     * free.
     */
    public Frame readFrame(long timestampMs) {
        Frame frame = obtainFrame(timestampMs);
        if (frame == null) {
            return null;
        }
        if (pixelBuffer == null) {
            // The direct buffer is made on first use and kept, so each read reuses the same native
            // memory.
            pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        }
        pixelBuffer.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        // GL rows run bottom up; the frame keeps them top down
        int rowBytes = width * 4;
        for (int row = 0; row < height; row++) {
            // With height 4, frame row 0 is copied from GL row 3 at offset 3 * rowBytes, and frame
            // row 3 from GL row 0.
            pixelBuffer.position((height - 1 - row) * rowBytes);
            pixelBuffer.get(frame.data, row * rowBytes, rowBytes);
        }
        frame.available = true;
        return frame;
    }

    private synchronized void release(Frame frame) {
        // Clearing available here means a pooled frame never reports a picture until it is filled
        // again.
        frame.available = false;
        freeFrames.add(frame);
    }

    /**
     * One pooled frame buffer: RGBA bytes and the time the frame shows at.
     */
    public static class Frame {
        private final GlesFrameSource source;
        private final byte[] data;
        private long timestampMs;
        private boolean available;

        private Frame(GlesFrameSource source, byte[] data) {
            this.source = source;
            this.data = data;
        }

        // true while the frame holds a picture that was not recycled yet
        public boolean isAvailable() {
            return available;
        }

        public long getTimestampMs() {
            return timestampMs;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Fills the frame from a bitmap of the source's size (any config getPixels reads).
         */
        public void copyFrom(Bitmap bitmap) {
            int width = source.width;
            int[] row = new int[width];
            int i = 0;
            for (int y = 0; y < source.height; y++) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int color = row[x];
                    // getPixels returns packed ARGB ints, so the bytes are reordered to R, G, B, A
                    // to match the glReadPixels layout; 0x80FF0000 becomes FF, 00, 00, 80.
                    data[i++] = (byte) (color >> 16);
                    data[i++] = (byte) (color >> 8);
                    data[i++] = (byte) color;
                    data[i++] = (byte) (color >>> 24);
                }
            }
            available = true;
        }

        // gives the frame back to its pool
        public void recycle() {
            source.release(this);
        }
    }
}
