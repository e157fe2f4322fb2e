/*
 * Draws a full translucent ring and then a white arc on the same oval. The arc's sweep is progress
 * over max of a full turn. setMax and setProgress store the value and invalidate, so the next
 * onDraw uses it. The paint and oval are reused on every draw rather than created each frame.
 */
package cn.galbelor.genpai.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress bar: a faint ring with an arc over it, from the top clockwise, for the
 * share of progress in max.
 */
public class RoundProgressBar extends View {

    private static final int RING_COLOR = 0x4DFFFFFF;
    private static final int PROGRESS_COLOR = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;

    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is centred and fits the shorter side, inside the stroke
        float radius = (Math.min(getWidth(), getHeight()) - strokeWidth) / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setColor(RING_COLOR);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(PROGRESS_COLOR);
        // -90 degrees is the top. With max 100 and progress 25 the sweep is 360 * 25 / 100 = 90
        // degrees, a quarter turn clockwise.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
