/*
 * Keeps one static DisplayMetrics reference, set by init from the application context. Pixel
 * conversion and screen width are read from it, falling back to the system's metrics before init
 * has run.
 */
package cn.galbelor.genpai.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp to pixel conversion and the screen width, from display metrics cached at start-up.
 */
public class DensityUtil {

    private static DisplayMetrics displayMetrics;

    private DensityUtil() {
    }

    /**
     * Caches the application's display metrics.
     */
    public static void init(Context context) {
        // Reads the metrics through the application context, so the cached reference does not hold
        // an activity.
        displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }

    /**
     * The cached metrics, or the system's before init.
     */
    private static DisplayMetrics metrics() {
        return displayMetrics != null ? displayMetrics : Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to pixels, rounded to the nearest pixel.
     */
    public static int dp2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values; 10 dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dp * metrics().density + 0.5f);
    }

    /**
     * Same as dp2px.
     */
    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }
}
