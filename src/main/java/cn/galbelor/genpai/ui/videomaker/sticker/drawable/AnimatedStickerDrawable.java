/*
 * Adds start and stop state so an animated sticker can preview itself in real time. start records
 * the uptime and invalidates. While running, the preview frame comes from elapsed time, and each
 * draw invalidates again, so redraws keep coming until stop.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

// sticker drawable that render an animation
public abstract class AnimatedStickerDrawable extends StickerDrawable implements Animatable {

    private boolean running;
    private long startTime;

    public AnimatedStickerDrawable(Context context) {
        super(context);
    }

    public AnimatedStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    // while running, draw(Canvas) plays the animation on the uptime clock
    @Override
    protected int getPreviewFrame() {
        // Multiplying before dividing keeps precision; if FRAME_RATE were 30, 500 ms elapsed would
        // give frame 15.
        return running ? (int) ((SystemClock.uptimeMillis() - startTime) * FRAME_RATE / 1000) : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        // No invalidation here, so the preview falls back to frame 0 only on the next draw.
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
