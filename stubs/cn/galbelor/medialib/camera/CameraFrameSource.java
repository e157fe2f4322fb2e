/*
 * Stand-in for the camera, written for this project: the device camera can't run on a JVM
 * (Robolectric has no camera or GL), so this source makes the frames itself. Like a camera
 * preview it runs on its own thread at 30 fps by the app's clock (SystemClock.uptimeMillis), and
 * each frame is one solid colour (the colour changes every second) in a GlesFrameSource frame,
 * which the caller queues to VideoEncoder and the encoder recycles.
 */
package cn.galbelor.medialib.camera;

import android.graphics.Bitmap;
import android.os.SystemClock;

import cn.galbelor.medialib.gles.frame.GlesFrameSource;

public class CameraFrameSource {

    public static final int FRAME_RATE = 30;

    // the colours the frames cycle through, one a second
    private static final int[] COLORS = {0xFF3F51B5, 0xFF009688, 0xFFFF9800, 0xFFE91E63};

    // how long a stopping source waits for the encoder to give a frame back
    private static final long STOP_WAIT_MS = 1000;

    /**
     * Gets each frame on the source's thread, in time order; the receiver recycles it.
     */
    public interface FrameCallback {
        void onFrame(GlesFrameSource.Frame frame);
    }

    private final GlesFrameSource frames;
    private final Bitmap picture;
    private volatile int color = COLORS[0];
    private volatile boolean stopping;
    private volatile long stopTimeMs;
    private long startTime;
    private Thread thread;

    public CameraFrameSource(int width, int height) {
        frames = new GlesFrameSource(width, height, 4);
        picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
    }

    /**
     * Starts making frames; the first is at 0 ms.
     */
    public void start(final FrameCallback callback) {
        stopping = false;
        startTime = SystemClock.uptimeMillis();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (true) {
                    long timestampMs = index * 1000L / FRAME_RATE;
                    // once stopped, the frames up to the stop time are still made
                    long elapsed = stopping ? stopTimeMs : SystemClock.uptimeMillis() - startTime;
                    if (stopping && timestampMs > stopTimeMs) {
                        break;
                    }
                    if (timestampMs > elapsed) {
                        pause(5);
                        continue;
                    }
                    GlesFrameSource.Frame frame = obtainFrame(timestampMs);
                    if (frame == null) {
                        break;
                    }
                    int next = COLORS[(int) (timestampMs / 1000) % COLORS.length];
                    if (next != color) {
                        color = next;
                        picture.eraseColor(next);
                    }
                    frame.copyFrom(picture);
                    callback.onFrame(frame);
                    index++;
                }
            }
        }, "CameraFrameSource");
        thread.start();
    }

    /**
     * Waits for a free frame while the encoder still holds them all; null when a stopping source
     * waited STOP_WAIT_MS in vain.
     */
    private GlesFrameSource.Frame obtainFrame(long timestampMs) {
        long waited = 0;
        GlesFrameSource.Frame frame = frames.obtainFrame(timestampMs);
        while (frame == null) {
            if (stopping && waited >= STOP_WAIT_MS) {
                return null;
            }
            pause(2);
            waited += 2;
            frame = frames.obtainFrame(timestampMs);
        }
        return frame;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops at the current time: makes the frames due until then and returns when the last one
     * was handed on.
     */
    public void stop() {
        if (thread == null) {
            return;
        }
        stopTimeMs = SystemClock.uptimeMillis() - startTime;
        stopping = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    // the colour the "camera" sees now, for the preview
    public int getColor() {
        return color;
    }
}
