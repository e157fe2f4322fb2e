/*
 * Draws a template picture and then the inherited text lines on top of it, placed through
 * textArea's fractions and scaled down when too large. The template's pixel size is the sticker's
 * intrinsic size. The JSON form adds template_path and the four fractions under text_area to the
 * text fields written by the parent class.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text on a template picture (a bubble or a frame): the picture sets the sticker's size and the
 * text is centred in the template's text area, shrunk to fit it.
 */
public class TemplatedTextStickerDrawable extends TextStickerDrawable {

    // the template picture file
    private final String templatePath;
    private final Bitmap template;
    // where the text goes, as fractions (0..1) of the template's width and height
    private final RectF textArea;

    public TemplatedTextStickerDrawable(Context context, String text, int textColor, float textSize, String fontPath,
                                        String templatePath, RectF textArea) {
        super(context, text, textColor, textSize, fontPath);
        this.templatePath = templatePath;
        // Copied, so later changes to the caller's RectF don't move the text.
        this.textArea = new RectF(textArea);
        template = BitmapFactory.decodeFile(templatePath);
    }

    public TemplatedTextStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
        templatePath = obj.getString("template_path");
        JSONArray area = obj.getJSONArray("text_area");
        // The order is left, top, right, bottom, matching toJson.
        textArea = new RectF((float) area.getDouble(0), (float) area.getDouble(1),
                (float) area.getDouble(2), (float) area.getDouble(3));
        template = BitmapFactory.decodeFile(templatePath);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("template_path", templatePath);
        JSONArray area = new JSONArray();
        area.put(textArea.left);
        area.put(textArea.top);
        area.put(textArea.right);
        area.put(textArea.bottom);
        obj.put("text_area", area);
        return obj;
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        canvas.drawBitmap(template, 0, 0, paint);
        // The fractions become template pixels here. Example: an area 0.8 wide on a 500 px
        // template is 400 px; 600 px of text gives fit = min(1, 400 / 600, …) ≈ 0.67.
        float areaWidth = textArea.width() * template.getWidth();
        float areaHeight = textArea.height() * template.getHeight();
        float textWidth = getTextWidth();
        float textHeight = getTextHeight();
        // shrink only: text that fits keeps its size
        float fit = Math.min(1f, Math.min(areaWidth / textWidth, areaHeight / textHeight));
        canvas.save();
        // Read the transforms bottom-up: the text block's centre moves to the origin, is scaled by
        // fit, then moved to the area's centre, so shrinking keeps the text centred in the area.
        canvas.translate(textArea.centerX() * template.getWidth(), textArea.centerY() * template.getHeight());
        canvas.scale(fit, fit);
        canvas.translate(-textWidth / 2, -textHeight / 2);
        drawText(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return template.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return template.getHeight();
    }
}
