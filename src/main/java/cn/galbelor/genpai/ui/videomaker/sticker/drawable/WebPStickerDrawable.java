/*
 * Reads the whole file, walks its RIFF chunks and renders every animation frame ahead of time into
 * its own full-size bitmap, so playback only picks a bitmap. load composes the ANMF frames onto
 * one working canvas sized by VP8X, copies the canvas after each frame and records cumulative end
 * times. frameAt maps a video frame index to one of those bitmaps by looping over the total
 * duration. shouldRedraw and drawContent share drawnFrame, so video frames that show the same
 * picture are not drawn again.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An animated WebP sticker from a file, played in a loop. Its frames (ANMF chunks) are decoded one
 * by one with BitmapFactory and composed on the canvas the way the WebP container says (offset,
 * blending, disposal), one full picture a frame. A WebP without frames shows as a still.
 */
public class WebPStickerDrawable extends AnimatedStickerDrawable {

    private final String path;
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    // the time (ms from the start) each frame ends at
    private final ArrayList<Integer> frameEnds = new ArrayList<>();
    // the whole loop in ms; 0 for a still
    private int duration;
    // the frame drawn last; -1 before the first draw
    private int drawnFrame = -1;

    public WebPStickerDrawable(Context context, String path) throws IOException {
        super(context);
        this.path = path;
        load();
    }

    public WebPStickerDrawable(Context context, JSONObject obj) throws JSONException, IOException {
        super(context, obj);
        path = obj.getString("path");
        load();
    }

    /**
     * Walks the RIFF chunks: VP8X gives the canvas size, each ANMF one frame.
     */
    private void load() throws IOException {
        // Any IOException from reading propagates out of both constructors.
        byte[] data = FileUtils.readFileToByteArray(new File(path));
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Bitmap canvasBitmap = null;
        Canvas canvas = null;
        // chunks follow "RIFF", the size and "WEBP"
        int pos = 12;
        while (pos + 8 <= data.length) {
            String fourcc = new String(data, pos, 4, "US-ASCII");
            // Chunk sizes are little-endian, hence the buffer's byte order; the absolute getInt
            // leaves the buffer's position alone.
            int size = buffer.getInt(pos + 4);
            int payload = pos + 8;
            if ("VP8X".equals(fourcc)) {
                // The canvas width and height are stored minus one as 24-bit values after 4 bytes
                // of flags, hence the +4, +7 and +1.
                canvasBitmap = Bitmap.createBitmap(uint24(data, payload + 4) + 1, uint24(data, payload + 7) + 1,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);
            } else if ("ANMF".equals(fourcc)) {
                addFrame(canvas, canvasBitmap, data, payload, size);
            }
            // chunks are padded to an even size
            pos = payload + size + (size & 1);
        }
        // Without ANMF chunks the whole file decodes as one still with end time 0; duration stays
        // 0, so frameAt always picks it.
        if (frames.isEmpty()) {
            frames.add(BitmapFactory.decodeByteArray(data, 0, data.length));
            frameEnds.add(0);
        }
    }

    /**
     * Draws one ANMF frame onto the canvas and keeps a copy of the result. The payload starts with
     * x / 2, y / 2, width - 1, height - 1 and the duration (24 bits each), then a flags byte
     * (bit 1: don't blend, bit 0: clear to transparent afterwards), then the frame's chunks.
     */
    private void addFrame(Canvas canvas, Bitmap canvasBitmap, byte[] data, int payload, int size) {
        // Offsets are stored halved, so frames always start at even pixels.
        int x = uint24(data, payload) * 2;
        int y = uint24(data, payload + 3) * 2;
        int width = uint24(data, payload + 6) + 1;
        int height = uint24(data, payload + 9) + 1;
        int frameDuration = uint24(data, payload + 12);
        // The byte after the five 24-bit fields (5 × 3 = 15).
        int flags = data[payload + 15];
        // The frame's sub-chunks alone are not a file BitmapFactory can decode, so they are
        // wrapped with a header that carries the frame's own size; 16 is the length of the fields
        // before them.
        byte[] still = toStillWebP(data, payload + 16, size - 16, width, height);
        Bitmap image = BitmapFactory.decodeByteArray(still, 0, still.length);
        Paint blend = null;
        if ((flags & 2) != 0) {
            // no blending: the frame replaces what is under it
            blend = new Paint();
            blend.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        // Drawn at the frame's offset onto the accumulated canvas, so with blending on, its
        // transparent pixels let the earlier frames show through.
        canvas.drawBitmap(image, x, y, blend);
        // Only the composed copy is kept, so the decoded frame's memory is released at once.
        image.recycle();
        // An immutable copy for each frame, because the working canvas keeps changing for later
        // frames.
        frames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
        duration += frameDuration;
        // Example: durations 100, 100 and 200 give ends 100, 200 and 400 and a duration of 400.
        frameEnds.add(duration);
        // Disposal runs after the copy, so this frame shows in full and only later frames start
        // from the cleared rectangle.
        if ((flags & 1) != 0) {
            canvas.save();
            canvas.clipRect(x, y, x + width, y + height);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.restore();
        }
    }

    /**
     * Wraps a frame's chunks (ALPH and VP8, or VP8L) as a still WebP file: the RIFF header and a
     * VP8X chunk with the alpha flag and the frame's size.
     */
    private static byte[] toStillWebP(byte[] data, int offset, int length, int width, int height) {
        // 8 bytes for "RIFF" and its size, 4 for "WEBP", 18 for the VP8X chunk (8 header and 10
        // payload), then the frame's chunks.
        ByteBuffer out = ByteBuffer.allocate(8 + 4 + 18 + length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after its first 8 bytes.
        out.putInt(4 + 18 + length);
        out.put(new byte[]{'W', 'E', 'B', 'P', 'V', 'P', '8', 'X'});
        out.putInt(10);
        out.put(new byte[]{0x10, 0, 0, 0});
        putUint24(out, width - 1);
        putUint24(out, height - 1);
        out.put(data, offset, length);
        return out.array();
    }

    private static int uint24(byte[] data, int offset) {
        // Little-endian, byte 0 the lowest. Example: bytes 0x2b, 0x01, 0x00 give 299.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16;
    }

    private static void putUint24(ByteBuffer out, int value) {
        // Each cast keeps the low 8 bits of the shifted value.
        out.put((byte) value);
        out.put((byte) (value >> 8));
        out.put((byte) (value >> 16));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("path", path);
        return obj;
    }

    // the frame a video frame shows; the animation loops
    private int frameAt(int frameIndex) {
        // A still has duration 0; returning early keeps the modulo below from dividing by zero.
        if (duration == 0) {
            return 0;
        }
        // Example with ends 100, 200 and 400: video frame 10 is 10 × 1000 / 30 = 333 ms, and ends
        // 100 and 200 are ≤ 333, so frame 2 is chosen.
        int time = (int) ((long) frameIndex * 1000 / FRAME_RATE % duration);
        int i = 0;
        // time is below duration, which is the last end, so the loop stops at the last frame at
        // the latest.
        while (frameEnds.get(i) <= time) {
            i++;
        }
        return i;
    }

    @Override
    public boolean shouldRedraw(int frameIndex) {
        return super.shouldRedraw(frameIndex) || frameAt(frameIndex) != drawnFrame;
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        drawnFrame = frameAt(frameIndex);
        canvas.drawBitmap(frames.get(drawnFrame), 0, 0, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Every composed frame has the canvas size, so the first one stands for all.
        return frames.get(0).getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.get(0).getHeight();
    }
}
