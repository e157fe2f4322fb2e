/*
 * Color and unit helpers for the indicator widgets.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

public class IndicatorUtils {
    public static int blendColors(float fullPercent, int color1, int color2) {
        int a1 = Color.alpha(color1);
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);

        int a2 = Color.alpha(color2);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        // Each channel moves linearly from color1 toward color2, and the cast truncates toward
        // zero. For example, red from 0 to 200 at 0.5 gives 100. A fullPercent of 0 returns
        // color1, and 1 returns color2.
        int a = a1 + (int) ((a2 - a1) * fullPercent);
        int r = r1 + (int) ((r2 - r1) * fullPercent);
        int g = g1 + (int) ((g2 - g1) * fullPercent);
        int b = b1 + (int) ((b2 - b1) * fullPercent);

        return Color.argb(a, r, g, b);
    }

    public static float dpToPx(Resources r, float dp) {
        // Scales by the display density of the given Resources.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
