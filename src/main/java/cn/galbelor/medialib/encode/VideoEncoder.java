/*
 * Writes RGBA frames into an H.264 file on a dedicated HandlerThread. start creates the thread and
 * handler, and openFile sets up the writer. queueFrame posts frames to the thread, and
 * finishEncoding waits for frames already queued, then closes the file and returns duration and
 * frame count. release stops the thread. start must come before queueFrame and finishEncoding, and
 * openFile before the first frame is written.
 */
package cn.galbelor.medialib.encode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.xiaochuan.media.av.AVFileWriter;
import cn.xiaochuan.media.av.VideoMediaType;
import cn.galbelor.medialib.model.EncodeConfig;
import cn.galbelor.medialib.model.EncodeResult;
import cn.galbelor.medialib.gles.frame.GlesFrameSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoEncoder {

    private final EncodeConfig config;
    private HandlerThread handlerThread;
    private Handler handler;
    private AVFileWriter fileWriter;
    /**
     * Counts only frames actually written and is reported in EncodeResult.
     */
    private int frameCount;

    /**
     * Both timestamps are in microseconds; the gap between them estimates one frame interval for
     * the duration.
     */
    private long previousTimestamp;
    private long currentTimestamp;

    public VideoEncoder(EncodeConfig config) {
        this.config = config;
    }

    public void start() {
        handlerThread = new HandlerThread("FFmpegEncodeThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 100: a frame queued for writing
                if (message.what == 100) {
                    // arg1 carries the timestamp the frame had when it was queued, which
                    // writeFrame checks again.
                    writeFrame(message.arg1, (GlesFrameSource.Frame) message.obj);
                }
                return true;
            }
        });
    }

    public EncodeConfig getConfig() {
        return config;
    }

    public void openFile(String filepath) {
        fileWriter = new AVFileWriter();
        fileWriter.initialize();
        VideoMediaType input = new VideoMediaType();
        input.setWidth(config.width);
        input.setHeight(config.height);
        // Both types use 30 fps regardless of config, and the output has the same size as the
        // input.
        input.setFrameRate(30);
        input.setType(VideoMediaType.TYPE_RAW_RGBA);

        VideoMediaType output = new VideoMediaType();
        output.setWidth(config.width);
        output.setHeight(config.height);
        output.setFrameRate(30);
        output.setType(VideoMediaType.TYPE_H264);

        fileWriter.setInputVideoMediaType(input);
        fileWriter.setOutputVideoMediaType(output);
        fileWriter.createFile(filepath);

        // Seeded one and two 30 fps intervals before zero, so with no frames written the duration
        // is (2*-33333 + 66666)/1000 = 0.
        previousTimestamp = -66666;
        currentTimestamp = -33333;
        frameCount = 0;
    }

    private void writeFrame(int queuedTimestampMs, GlesFrameSource.Frame frame) {
        // Unavailable frames are neither written nor recycled.
        if (frame.isAvailable()) {
            // A frame whose timestamp differs from the queued one is not written, but it is still
            // recycled.
            if (queuedTimestampMs == frame.getTimestampMs()) {
                byte[] data = frame.getData();
                previousTimestamp = currentTimestamp;
                // Converts to microseconds for the writer, for example 1000 ms to 1000000.
                currentTimestamp = TimeUnit.MILLISECONDS.toMicros(frame.getTimestampMs());
                fileWriter.writeSampleArray(AVFileWriter.STREAM_VIDEO, currentTimestamp, 0L, data, data.length);
                ++frameCount;
            }
            frame.recycle();
        }
    }

    public void queueFrame(GlesFrameSource.Frame frame) {
        // The long timestamp is cast to int for arg1, which writeFrame then compares with the
        // frame's current timestamp.
        Message msg = handler.obtainMessage(100, (int) frame.getTimestampMs(), 0, frame);
        handler.sendMessage(msg);
    }

    public EncodeResult finishEncoding() {
        // The runnable runs after every message already queued, so awaiting the latch means
        // earlier frames are written before the file closes.
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        fileWriter.closeFile();
        fileWriter.release();
        fileWriter = null;

        // duration in ms: last timestamp plus one frame interval
        return new EncodeResult((int) ((2 * currentTimestamp - previousTimestamp) / 1000), frameCount);
    }

    public void release() {
        // Pending frames that were never written are discarded before the looper quits.
        handler.removeCallbacksAndMessages(null);
        handlerThread.getLooper().quit();
    }
}
