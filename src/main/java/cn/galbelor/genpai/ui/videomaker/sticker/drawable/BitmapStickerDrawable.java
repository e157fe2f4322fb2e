/*
 * Draws a picture decoded once from its file at the content origin with the shared paint, and adds
 * only its path to the base fields, so the sticker can be rebuilt from JSON.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A still picture sticker (png, jpg, …) from a file, at the picture's size.
 */
public class BitmapStickerDrawable extends StickerDrawable {

    private final String path;
    private final Bitmap bitmap;

    public BitmapStickerDrawable(Context context, String path) {
        super(context);
        this.path = path;
        // Decoded at once; the intrinsic width and height read this bitmap, so the base matrix
        // needs it before the sticker can be placed.
        bitmap = BitmapFactory.decodeFile(path);
    }

    public BitmapStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
        path = obj.getString("path");
        bitmap = BitmapFactory.decodeFile(path);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        // Only the path is stored; the pixels are decoded again from the file when the sticker is
        // rebuilt, so the file must still exist.
        obj.put("path", path);
        return obj;
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        // The base class has already applied the sticker matrix, so drawing at (0, 0) fills the
        // content rectangle.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
