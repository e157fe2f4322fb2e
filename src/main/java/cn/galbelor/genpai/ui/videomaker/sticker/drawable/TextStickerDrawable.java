/*
 * Splits the text into lines, measures them with one TextPaint and draws them stacked at the
 * font's line spacing, each centred within the widest line; the measured block, rounded up, is the
 * sticker's intrinsic size. Colour, size and font are fixed at construction, while setText can
 * replace the text later and marks the sticker for a redraw. Subclasses reuse getTextWidth,
 * getTextHeight and drawText to place the text inside other content.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text sticker: lines of text (split at '\n') in one colour, size and font, each line centred.
 */
public class TextStickerDrawable extends StickerDrawable {

    /**
     * Holds the colour, size and font; all measuring and text drawing go through it.
     */
    protected final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private String[] lines;
    private final int textColor;
    private final float textSize;
    // a font file (under PathManager's font dir), or null for the default font
    private final String fontPath;

    public TextStickerDrawable(Context context, String text, int textColor, float textSize, String fontPath) {
        super(context);
        this.textColor = textColor;
        this.textSize = textSize;
        this.fontPath = fontPath;
        applyStyle();
        setText(text);
    }

    public TextStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
        textColor = obj.getInt("text_color");
        textSize = (float) obj.getDouble("text_size");
        // optString with a null fallback turns a missing key into null, which selects the default
        // font.
        fontPath = obj.optString("font_path", null);
        applyStyle();
        setText(obj.getString("text"));
    }

    private void applyStyle() {
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        if (fontPath != null) {
            textPaint.setTypeface(Typeface.createFromFile(fontPath));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("text", text);
        obj.put("text_color", textColor);
        obj.put("text_size", textSize);
        // Putting a null fontPath removes the key instead of storing it, which is why the JSON
        // constructor reads it with a null fallback.
        obj.put("font_path", fontPath);
        return obj;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // The limit -1 keeps trailing empty strings, so "a\n" is two lines and its height counts
        // the empty last line.
        lines = text.split("\n", -1);
        markChanged();
    }

    // width of the widest line
    protected float getTextWidth() {
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, textPaint.measureText(line));
        }
        return width;
    }

    protected float getTextHeight() {
        // Example: three lines at a font spacing of 40 px give 120 px.
        return lines.length * textPaint.getFontSpacing();
    }

    // draws the lines into (0, 0, getTextWidth(), getTextHeight())
    protected void drawText(Canvas canvas) {
        float width = getTextWidth();
        float lineHeight = textPaint.getFontSpacing();
        float baseline = -textPaint.getFontMetrics().ascent;
        for (int i = 0; i < lines.length; i++) {
            // Example: with a widest line of 300 px, a 200 px line starts at x = 50.
            float x = (width - textPaint.measureText(lines[i])) / 2;
            canvas.drawText(lines[i], x, i * lineHeight + baseline, textPaint);
        }
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        drawText(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so the content rectangle never cuts off part of a pixel of the widest line.
        return (int) Math.ceil(getTextWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(getTextHeight());
    }
}
