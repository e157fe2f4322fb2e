/*
 * A ViewPager that, when it fits system windows on API 21 and up, records the window insets it
 * receives and applies them to its children while measuring. Children that fit system windows get
 * the insets dispatched to them. Other children with margin layout params get the four inset sizes
 * written into their margins. Non-null insets are consumed, so they are not passed on past this
 * view.
 */
package cn.galbelor.genpai.ui.widget.tbviewpager;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

public class WindowInsetViewPager extends ViewPager {
    public WindowInsetViewPager(Context context) {
        this(context, null);
    }

    public WindowInsetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only on API 21 and up, and only when ViewCompat.getFitsSystemWindows holds for this view. The flags let
        // content lay out behind the system bars.
        if ((Build.VERSION.SDK_INT >= 21) && (ViewCompat.getFitsSystemWindows(this))) {
            setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // The insets are stored and a layout is requested, so the next onMeasure
                    // applies them to the children.
                    WindowInsetViewPager.this.lastInsets = insets;
                    WindowInsetViewPager.this.requestLayout();
                    if (Build.VERSION.SDK_INT >= 20) {
                        // Consuming marks the system window insets as used, so they do not
                        // propagate further.
                        return insets.consumeSystemWindowInsets();
                    }
                    return insets;
                }
            });
        }
    }

    /**
     * Null until the first insets arrive, and onMeasure does nothing with children until then.
     */
    private WindowInsetsCompat lastInsets;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This runs after super.onMeasure, only while insets are held and ViewCompat.getFitsSystemWindows holds for
        // this view. GONE children are skipped.
        if ((this.lastInsets != null) && (ViewCompat.getFitsSystemWindows(this))) {
            int i = 0;
            int childCnt = getChildCount();
            while (i < childCnt) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    WindowInsetsCompat insetsCompat = this.lastInsets;
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        if (Build.VERSION.SDK_INT >= 20) {
                            // Each fitting child gets the same full set of insets and handles them
                            // itself.
                            ViewCompat.dispatchApplyWindowInsets(child, insetsCompat);
                        }
                    } else if ((child.getLayoutParams() instanceof MarginLayoutParams)) {
                        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) child.getLayoutParams();
                        if (Build.VERSION.SDK_INT >= 20) {
                            // All four margins are overwritten with the inset values, which
                            // replaces any margins the child's layout params held before.
                            marginLayoutParams.leftMargin = insetsCompat.getSystemWindowInsetLeft();
                            marginLayoutParams.topMargin = insetsCompat.getSystemWindowInsetTop();
                            marginLayoutParams.rightMargin = insetsCompat.getSystemWindowInsetRight();
                            marginLayoutParams.bottomMargin = insetsCompat.getSystemWindowInsetBottom();
                        }
                    }
                }
                i++;
            }
        }
    }
}
