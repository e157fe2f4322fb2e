/*
 * Tells whether the device maker reported by android.os.Build matches one fixed string, compared
 * without regard to case.
 */
package cn.galbelor.uilib.widget.swipeback;

import android.content.Context;
import android.os.Build;

public class SwipeBackUtils {

    /**
     * True on Xiaomi's MIUI devices.
     */
    public static boolean isMiui(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
