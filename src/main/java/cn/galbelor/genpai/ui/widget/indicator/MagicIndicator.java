/*
 * A frame that holds at most one CommonNavigator, filling it, and forwards the three pager
 * callbacks to it; the forwarders do nothing while no navigator is set.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds one navigator, filling this view, and relays the pager's scroll callbacks to it.
 */
public class MagicIndicator extends FrameLayout {
    private CommonNavigator navigator;

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The null checks let the pager report scroll events before setNavigator has been called.
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (navigator != null) {
            navigator.onPageScrollStateChanged(state);
        }
    }

    /**
     * Replaces the current navigator; the new one builds its tabs as it is added.
     */
    public void setNavigator(CommonNavigator navigator) {
        // Passing the same navigator again does nothing, so it is not removed, re-added and
        // attached a second time.
        if (this.navigator == navigator) {
            return;
        }
        this.navigator = navigator;
        // Drops the old navigator's view; passing null leaves the frame empty.
        removeAllViews();
        if (navigator != null) {
            addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            navigator.onAttachToMagicIndicator();
        }
    }
}
