/*
 * After the image draws, onDraw writes the content description over it in bold white 12 sp text,
 * centred in the area inside the padding. When there is no description, only the image is drawn.
 */
package cn.galbelor.genpai.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button whose picture is a plain placeholder shape: its word (the content description)
 * is written in white across the middle of the picture, so the button can be read.
 */
public class WordImageView extends ImageView {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(0xFFFFFFFF);
        wordPaint.setTypeface(Typeface.DEFAULT_BOLD);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            float x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
            // Subtracting the mean of ascent (negative) and descent moves the baseline so that the
            // text's vertical middle sits on the centre. With ascent -30 and descent 8, the
            // baseline lands 11 px below the centre.
            float y = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f - (wordPaint.ascent() + wordPaint.descent()) / 2f;
            canvas.drawText(word.toString(), x, y, wordPaint);
        }
    }
}
