/*
 * Composites a list of sticker drawables into one reusable frame bitmap for each video frame.
 * fromJson reads the view size, the video aspect ratio and the drawables (through
 * StickerSerializer) and builds the layer. renderFrame redraws only when some drawable reports a
 * change for the frame index, or when the bitmap has never been drawn. Otherwise it returns the
 * same StickerBitmap untouched. Because one StickerBitmap is shared across calls, a returned
 * object's pixels change on the next redraw.
 */
package cn.galbelor.genpai.ui.videomaker.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import cn.galbelor.genpai.ui.videomaker.sticker.drawable.StickerDrawable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerLayer {

    /**
     * Filled with addAll in the constructor, so later changes to the caller's list don't alter
     * which drawables this layer draws.
     */
    private ArrayList<StickerDrawable> drawables = new ArrayList<>();

    /**
     * Sized from the view dimensions and the aspect ratio, so its bitmap can differ from the view
     * size, which is why drawing is recentred.
     */
    private final StickerBitmap frameBitmap;
    private final int viewWidth;
    private final int viewHeight;

    public StickerLayer(int viewWidth, int viewHeight, float aspectRatio, ArrayList<StickerDrawable> drawables) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        frameBitmap = new StickerBitmap(viewWidth, viewHeight, aspectRatio);
        this.drawables.addAll(drawables);
    }

    // parse a StickerLayer
    public static StickerLayer fromJson(Context context, JSONObject obj) {
        // Returns null if any of the three numeric keys is missing or not a number, so callers
        // must check the result.
        try {
            int viewWidth = obj.getInt("view_width");
            int viewHeight = obj.getInt("view_height");
            float videoAspect = (float) obj.getDouble("video_aspect_ratio");
            ArrayList<StickerDrawable> drawables = StickerSerializer.parseDrawables(context, obj);
            return new StickerLayer(viewWidth, viewHeight, videoAspect, drawables);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public StickerBitmap renderFrame(int frameIndex) {
        boolean needUpdate = false;

        // One drawable needing a redraw is enough, because the whole canvas is cleared and every
        // drawable is painted again.
        for (StickerDrawable drawable : drawables) {
            if (drawable.shouldRedraw(frameIndex)) {
                needUpdate = true;
                break;
            }
        }
        if (frameBitmap.getLastUpdated() == 0L) {// render this frame at first time
            needUpdate = true;
        }
        if (!needUpdate) return frameBitmap;

        Bitmap bitmap = frameBitmap.getBitmap();

        Canvas c = new Canvas(bitmap);
        // SRC mode with a transparent colour replaces every pixel, wiping the previous frame;
        // without it, old sticker positions would remain.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // move origin to center
        c.translate((bitmap.getWidth() - viewWidth) / 2, (bitmap.getHeight() - viewHeight) / 2);

        // Drawables paint in list order, later ones on top, inside the centred view area, for
        // example a 1080x1920 bitmap with a 720x1280 view shifts by (180, 320).
        for (StickerDrawable s : drawables) {
            s.drawFrame(c, frameIndex);
        }

        frameBitmap.markUpdated();

        return frameBitmap;
    }
}
