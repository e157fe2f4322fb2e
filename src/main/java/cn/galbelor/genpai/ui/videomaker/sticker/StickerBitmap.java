/*
 * Allocates the ARGB_8888 bitmap that sticker layers draw into, sized from the view and the
 * video's aspect ratio, and keeps a nanoTime stamp that markUpdated refreshes after each render.
 */
package cn.galbelor.genpai.ui.videomaker.sticker;

import android.graphics.Bitmap;

/**
 * The bitmap a StickerLayer renders into: the whole video frame at the view's scale. The view
 * shows the video centre-cropped, so the bitmap is the smallest rectangle of the video's aspect
 * ratio (width / height) that covers the view, and may be larger than the view.
 */
public class StickerBitmap {

    private final Bitmap bitmap;
    private long lastUpdated;

    public StickerBitmap(int viewWidth, int viewHeight, float videoAspectRatio) {
        int width = viewWidth;
        int height = viewHeight;
        // Example: a 1080x1920 view with a 16:9 video (ratio 1.78): 1080 < 1920 × 1.78, so the
        // bitmap is round(3413.3) = 3413 wide and 1920 high.
        if (viewWidth < viewHeight * videoAspectRatio) {
            // wider video: as high as the view, wider than it
            width = Math.round(viewHeight * videoAspectRatio);
        } else {
            // taller video: as wide as the view, higher than it
            height = Math.round(viewWidth / videoAspectRatio);
        }
        // ARGB_8888 keeps the transparent areas around the stickers.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    // System.nanoTime of the last render; 0 until the first one
    public long getLastUpdated() {
        return lastUpdated;
    }

    public void markUpdated() {
        // nanoTime is monotonic, so stamps compare correctly even when the wall clock changes.
        lastUpdated = System.nanoTime();
    }
}
