/*
 * Maps each video frame index to a time in the looping GIF, redraws only when that time or the
 * sticker's placement changes, and draws the Movie at that time or the still fallback. Both
 * constructors run load, so a sticker rebuilt from JSON decodes the same file again. drawnTime is
 * shared by shouldRedraw and drawContent to skip frames that would look the same.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An animated GIF sticker from a file, played in a loop with android.graphics.Movie. When Movie
 * can't decode the file, its first picture (BitmapFactory) shows as a still.
 */
public class GifStickerDrawable extends AnimatedStickerDrawable {

    private final String path;
    private Movie movie;
    private Bitmap still;
    // the GIF time (ms) drawn last; -1 before the first draw
    private int drawnTime = -1;

    public GifStickerDrawable(Context context, String path) {
        super(context);
        this.path = path;
        load();
    }

    public GifStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
        path = obj.getString("path");
        load();
    }

    private void load() {
        movie = Movie.decodeFile(path);
        if (movie == null) {
            still = BitmapFactory.decodeFile(path);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("path", path);
        return obj;
    }

    // the GIF time a video frame shows; the GIF loops
    private int timeAt(int frameIndex) {
        // A still or zero-length movie always maps to time 0, which also keeps the modulo below
        // from dividing by zero.
        if (movie == null || movie.duration() == 0) {
            return 0;
        }
        // Example: frame 75 at 30 fps is 2500 ms; with a 1200 ms GIF that is 2500 % 1200 = 100 ms.
        // The long cast keeps frameIndex × 1000 from overflowing int.
        return (int) ((long) frameIndex * 1000 / FRAME_RATE % movie.duration());
    }

    @Override
    public boolean shouldRedraw(int frameIndex) {
        // Consecutive video frames that map to the same GIF time skip the redraw.
        return super.shouldRedraw(frameIndex) || timeAt(frameIndex) != drawnTime;
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        // Recorded before drawing so that shouldRedraw compares against the time now on screen.
        drawnTime = timeAt(frameIndex);
        if (movie != null) {
            movie.setTime(drawnTime);
            movie.draw(canvas, 0, 0, paint);
        } else {
            canvas.drawBitmap(still, 0, 0, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Sizes come from whichever source load kept, the movie or the still.
        return movie != null ? movie.width() : still.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : still.getHeight();
    }
}
