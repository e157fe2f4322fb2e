/*
 * of wraps one activity, and setTintEnabled writes either the tint or a transparent colour
 * straight to that activity's window each time it is called.
 */
package cn.galbelor.uilib.widget.statusbar;

import android.app.Activity;
import android.graphics.Color;

/**
 * Colours the status bar of an activity whose bar is translucent (API 21 and up).
 */
public class StatusBarHelper {

    // A dark veil that keeps the white status icons readable over light content
    private static final int TINT_COLOR = 0x99000000;

    private final Activity activity;

    private StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public static StatusBarHelper of(Activity activity) {
        return new StatusBarHelper(activity);
    }

    /**
     * On, the bar gets the tint; off, it is clear again.
     */
    public void setTintEnabled(boolean enabled) {
        // Nothing is stored, so the last call decides the colour.
        activity.getWindow().setStatusBarColor(enabled ? TINT_COLOR : Color.TRANSPARENT);
    }
}
