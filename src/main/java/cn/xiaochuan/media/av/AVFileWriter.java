/*
 * Encodes raw RGBA frames to H.264 and writes them to an mp4 file; if the system lists no AVC
 * encoder, the frames go to a Y4mFileWriter instead. The calls must come in order: initialize
 * (which creates the BufferInfo that drainEncoder uses), then the two media types, then
 * createFile, then writeSampleArray once per frame, then closeFile and finally release. Each frame
 * is converted to YUV in a single reused buffer, queued to the encoder, and any finished output is
 * moved to the muxer. The muxer gets its track from the encoder's format change and starts only
 * when the first real sample arrives.
 */
package cn.xiaochuan.media.av;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a video file: raw RGBA frames (input type TYPE_RAW_RGBA) are encoded to H.264 by
 * android.media.MediaCodec and written into an mp4 by android.media.MediaMuxer. Only the video
 * stream is written; calls come from one thread.
 */
public class AVFileWriter {

    // stream type of writeSampleArray for video samples
    public static final int STREAM_VIDEO = 2;

    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms, the wait for each dequeue call while waiting for input buffers and at the end of the
     * stream.
     */
    private static final long TIMEOUT_US = 10000;

    private VideoMediaType inputVideoType;
    private VideoMediaType outputVideoType;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * -1 until the encoder reports its output format and the track is added.
     */
    private int videoTrack = -1;
    private boolean muxerStarted;
    /**
     * Set by findEncoder and read both for the configured color format and by toYuv's layout, so
     * the two always agree.
     */
    private boolean semiPlanar;
    /**
     * One frame's YUV, reused for every frame: width*height*3/2 bytes, so 1,382,400 for 720x1280.
     */
    private byte[] yuv;
    /**
     * The end-of-stream buffer in closeFile is queued with this time.
     */
    private long lastPtsUs;
    private Y4mFileWriter plainWriter;

    public void initialize() {
        // Must run before the first frame, because drainEncoder fills this object.
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public void setInputVideoMediaType(VideoMediaType type) {
        inputVideoType = type;
    }

    public void setOutputVideoMediaType(VideoMediaType type) {
        outputVideoType = type;
    }

    /**
     * Opens the mp4 file and starts an H.264 encoder for the output size and frame rate.
     */
    public void createFile(String path) {
        // The output type's size sets the encoder, the bit rate and the size of yuv.
        int width = outputVideoType.getWidth();
        int height = outputVideoType.getHeight();
        int frameRate = outputVideoType.getFrameRate();
        // findEncoder also sets semiPlanar, and the second call below repeats the same scan.
        if (findEncoder() == null) {
            try {
                plainWriter = new Y4mFileWriter(path, width, height, frameRate);
            } catch (IOException e) {
                throw new RuntimeException("can't create " + path, e);
            }
            return;
        }
        try {
            // Both the muxer and the encoder must exist before configure; a failure to create
            // either becomes an unchecked exception.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            String codecName = findEncoder();
            encoder = codecName != null ? MediaCodec.createByCodecName(codecName) : MediaCodec.createEncoderByType(MIME_AVC);
        } catch (IOException e) {
            throw new RuntimeException("can't create " + path, e);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, semiPlanar
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // about 0.125 bits a pixel: 3.5 Mbit/s for 720x1280 at 30 fps
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // The encoder must be configured before start; after start its input buffers can be
        // dequeued.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        yuv = new byte[width * height * 3 / 2];
        // Resetting these lets the same writer make another file after closeFile.
        videoTrack = -1;
        muxerStarted = false;
        lastPtsUs = 0;
    }

    /**
     * Picks the first AVC encoder the system lists and its YUV layout: semi-planar (NV12) unless
     * it takes planar (I420) only. Returns null when none is listed; semi-planar is used then.
     */
    private String findEncoder() {
        // The default, which stays in place when no AVC encoder is found.
        semiPlanar = true;
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Only the first encoder that lists AVC is considered; later ones are never
                // checked.
                if (type.equalsIgnoreCase(MIME_AVC)) {
                    boolean planar = false;
                    for (int color : info.getCapabilitiesForType(type).colorFormats) {
                        if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            return info.getName();
                        }
                        // Semi-planar is returned as soon as it is listed; planar is only
                        // remembered here, in case semi-planar never appears.
                        planar |= color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    }
                    // Traced: formats [Planar, other] leave semiPlanar false; a list with neither
                    // format keeps it true.
                    semiPlanar = !planar;
                    return info.getName();
                }
            }
        }
        return null;
    }

    /**
     * Writes one sample of a stream. For STREAM_VIDEO the data is one raw RGBA frame, encoded at
     * ptsUs; the muxer times the samples itself, so dtsUs is not used.
     */
    public void writeSampleArray(int streamType, long ptsUs, long dtsUs, byte[] data, int length) {
        // Other stream types are ignored.
        if (streamType != STREAM_VIDEO) {
            return;
        }
        if (plainWriter != null) {
            try {
                plainWriter.writeFrame(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // Converts the frame into yuv, which is copied into the codec's input buffer next.
        toYuv(data);
        int index = dequeueInput();
        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        // The whole yuv buffer is queued every time, so the data's length does not matter here.
        encoder.queueInputBuffer(index, 0, yuv.length, ptsUs, 0);
        lastPtsUs = ptsUs;
        // Non-blocking: it takes only the output that is ready now, so frames keep flowing.
        drainEncoder(false);
    }

    // waits for a free input buffer, moving encoded output on while there is none
    private int dequeueInput() {
        // Waits up to 10 ms at a time; draining output in between frees the encoder to return
        // input buffers, otherwise the loop could wait forever.
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        while (index < 0) {
            drainEncoder(false);
            index = encoder.dequeueInputBuffer(TIMEOUT_US);
        }
        return index;
    }

    /**
     * Moves encoded samples from the encoder into the muxer. The muxer starts with the first
     * sample, so a file with no frames is never started. With endOfStream it waits for the
     * encoder's last sample.
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            // Without endOfStream it does not wait, so an empty queue ends the loop at once; with
            // endOfStream each try waits 10 ms and the loop runs until the EOS flag.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes before the first sample, so the track exists when muxer.start is called
                // below.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                // codec config (SPS/PPS) is already in the track's format
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Treated as empty, so the muxer never gets this buffer.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        // The muxer is started lazily because it must have its track before start,
                        // and the track only appears with the format change.
                        muxer.start();
                        muxerStarted = true;
                    }
                    output.position(bufferInfo.offset);
                    // Limits the buffer to this sample's bytes before the muxer reads it.
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrack, output, bufferInfo);
                }
                // Every output buffer goes back to the encoder, including empty ones, or the
                // encoder would run out.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Converts an RGBA frame to YUV 4:2:0 (BT.601, video range) in yuv: the Y plane, then U and V
     * interleaved (semi-planar) or as two planes (planar). Each 2x2 block takes the colour of its
     * top-left pixel.
     */
    private void toYuv(byte[] rgba) {
        // The loops walk the input type's size, while yuv was sized from the output type.
        int width = inputVideoType.getWidth();
        int height = inputVideoType.getHeight();
        int frameSize = width * height;
        int uIndex = frameSize;
        // Semi-planar: U at frameSize and V right after it, both stepping by 2. Planar: V's plane
        // starts a quarter frame after U's. For 4x2, frameSize is 8 and planar V starts at 10.
        int vIndex = semiPlanar ? frameSize + 1 : frameSize + frameSize / 4;
        int chromaStep = semiPlanar ? 2 : 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Four bytes a pixel; the alpha byte at i+3 is not read.
                int i = (y * width + x) * 4;
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                // Integer BT.601 with rounding: white (255,255,255) gives 235 and black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only pixels with even x and even y write chroma, one sample per 2x2 block, so
                // the width and height are taken as even.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // For grey pixels the weights add up to 0, so U and V are both 128.
                    yuv[uIndex] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    uIndex += chromaStep;
                    vIndex += chromaStep;
                }
            }
        }
    }

    /**
     * Ends the stream, writes the encoder's last samples and finishes the mp4.
     */
    public void closeFile() {
        // The Y4m path has no encoder or muxer, so it only closes the file.
        if (plainWriter != null) {
            try {
                plainWriter.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            plainWriter = null;
            return;
        }
        int index = dequeueInput();
        // An empty buffer flagged as end of stream tells the encoder to emit everything it still
        // holds.
        encoder.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Blocks until the encoder's last sample is in the muxer.
        drainEncoder(true);
        encoder.stop();
        // MediaMuxer.stop throws if the muxer was never started, which happens when no sample was
        // written.
        if (muxerStarted) {
            muxer.stop();
        }
        // The encoder is stopped but kept; release() frees it.
        muxer.release();
        muxer = null;
    }

    /**
     * Frees the encoder after closeFile.
     */
    public void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
