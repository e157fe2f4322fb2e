/*
 * Stand-in for the platform's H.264 encoder and mp4 muxer (android.media.MediaCodec and
 * MediaMuxer), written for this project. Under Robolectric neither can run: its MediaCodec is a
 * pass-through fake with 512-byte buffers (a 360x640 frame overflows it) and its MediaMuxer writes
 * the samples' raw bytes with no container. So where the system lists no H.264 encoder, the frames
 * are written by this, the plainest format a video player reads: YUV4MPEG2 (uncompressed 4:2:0
 * frames after a one-line header, a fixed frame rate). The file keeps the name the app gives it.
 */
package cn.xiaochuan.media.av;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Y4mFileWriter {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final int width;
    private final int height;
    private final byte[] yuv;
    private OutputStream out;

    public Y4mFileWriter(String path, int width, int height, int frameRate) throws IOException {
        this.width = width;
        this.height = height;
        yuv = new byte[width * height * 3 / 2];
        out = new BufferedOutputStream(new FileOutputStream(path), 1 << 16);
        String header = "YUV4MPEG2 W" + width + " H" + height + " F" + frameRate + ":1 Ip A1:1 C420jpeg\n";
        out.write(header.getBytes(ASCII));
    }

    /**
     * Writes one RGBA frame (width * height * 4 bytes, rows top down) as a planar 4:2:0 frame:
     * BT.601 video range, each 2x2 block taking the colour of its top-left pixel.
     */
    public void writeFrame(byte[] rgba) throws IOException {
        int frameSize = width * height;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        out.write("FRAME\n".getBytes(ASCII));
        out.write(yuv);
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
