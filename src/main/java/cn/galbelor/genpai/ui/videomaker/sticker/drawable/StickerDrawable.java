/*
 * Base of all stickers: it holds the placement (centre, scale, rotation), turns it into one
 * matrix, writes it to JSON and tracks whether a redraw is due. drawFrame applies the matrix,
 * calls the subclass's drawContent for a video frame and clears the changed flag, which the
 * setters set again through markChanged. Subclasses supply the content size and drawing, extend
 * toJson and the JSON constructor with their own keys, and override shouldRedraw and
 * getPreviewFrame when animated. Drawing, hit tests and bounds all use the same transform from
 * getStickerMatrix.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker laid over the video: content of getIntrinsicWidth() x getIntrinsicHeight() pixels,
 * scaled and rotated about its centre, which sits at (centerX, centerY) in view pixels.
 * Subclasses draw the content of a given video frame.
 */
public abstract class StickerDrawable extends Drawable {

    // frame rate of the video the stickers are drawn on (VideoEncoder writes 30 fps)
    public static final int FRAME_RATE = 30;

    protected final Context context;
    /**
     * Shared with subclasses for drawing content; setAlpha and setColorFilter act on it.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private float centerX;
    private float centerY;
    /**
     * At 1, content pixels map one to one onto view pixels.
     */
    private float scale = 1f;
    // degrees, clockwise
    private float rotation;
    // set when the sticker changed since it was last drawn
    private boolean changed = true;
    /**
     * Reused by getStickerMatrix, which overwrites it on every call, so a returned reference is
     * only valid until the next call.
     */
    private final Matrix matrix = new Matrix();

    public StickerDrawable(Context context) {
        this.context = context;
    }

    public StickerDrawable(Context context, JSONObject obj) throws JSONException {
        this.context = context;
        // All four keys are required; getDouble throws JSONException when one is missing.
        centerX = (float) obj.getDouble("center_x");
        centerY = (float) obj.getDouble("center_y");
        scale = (float) obj.getDouble("scale");
        rotation = (float) obj.getDouble("rotation");
    }

    // subclasses add their content to this object
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("center_x", centerX);
        obj.put("center_y", centerY);
        obj.put("scale", scale);
        obj.put("rotation", rotation);
        return obj;
    }

    public boolean isAnimated() {
        return false;
    }

    /**
     * Whether frameIndex looks different from what was drawn last; here only when the sticker
     * changed. Animated subclasses also compare their frames.
     */
    public boolean shouldRedraw(int frameIndex) {
        return changed;
    }

    /**
     * Draws the sticker as it shows in the given video frame, in view coordinates.
     */
    public void drawFrame(Canvas canvas, int frameIndex) {
        // restoreToCount keeps the sticker matrix from reaching whatever the caller draws next,
        // even if drawContent leaves extra saves behind.
        int saveCount = canvas.save();
        canvas.concat(getStickerMatrix());
        drawContent(canvas, frameIndex);
        canvas.restoreToCount(saveCount);
        // Cleared only after drawing, so shouldRedraw stays false until a setter or markChanged
        // runs.
        changed = false;
    }

    // draws the content into (0, 0, getIntrinsicWidth(), getIntrinsicHeight())
    protected abstract void drawContent(Canvas canvas, int frameIndex);

    // the frame draw(Canvas) shows; animated subclasses follow their clock
    protected int getPreviewFrame() {
        return 0;
    }

    // a subclass's content changed: redraw it
    protected void markChanged() {
        changed = true;
        // invalidateSelf asks the Drawable's callback, if one is set, to draw it again.
        invalidateSelf();
    }

    // maps content pixels to view pixels
    private Matrix getStickerMatrix() {
        // The order matters: moving the content centre to the origin first makes scale and
        // rotation pivot on the centre. Example: 200x100 content, scale 2, rotation 90, centre
        // (500, 400): content point (200, 50) becomes (100, 0), then (200, 0), then (0, 200), then
        // (500, 600).
        matrix.setTranslate(-getIntrinsicWidth() / 2f, -getIntrinsicHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(centerX, centerY);
        return matrix;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        markChanged();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        markChanged();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
        markChanged();
    }

    // whether the view point (x, y) falls on the sticker
    public boolean contains(float x, float y) {
        // The touch point is mapped back into content pixels and tested against the unrotated
        // rectangle, so only points on the rotated sticker count, not the empty corners of its
        // bounding box.
        Matrix inverse = new Matrix();
        getStickerMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getIntrinsicWidth() && point[1] >= 0 && point[1] <= getIntrinsicHeight();
    }

    // the view rectangle that holds the scaled and rotated sticker
    public void getStickerBounds(RectF out) {
        out.set(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        // mapRect returns the axis-aligned box of the transformed corners, so a rotated sticker's
        // bounds are larger than its scaled size.
        getStickerMatrix().mapRect(out);
    }

    // draws the sticker at its place on a view's canvas
    @Override
    public void draw(Canvas canvas) {
        // Goes through drawFrame, so a preview draw also clears the changed flag.
        drawFrame(canvas, getPreviewFrame());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Stickers have transparent parts and a settable alpha, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
