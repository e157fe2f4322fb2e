/*
 * Measures as a normal FrameLayout first. When a positive ratio is set, it then measures again
 * with an exact size whose longer side has been cut to match the ratio, so the result never
 * exceeds the first measurement. A new ratio requests a layout so that the change takes effect.
 */
package cn.galbelor.genpai.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width-to-height ratio, fitting inside the space it is given.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    // Width over height; 0 leaves the size as measured
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthOverHeight) {
        if (aspectRatio != widthOverHeight) {
            aspectRatio = widthOverHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        // Shrinks the side that is too long for the ratio. For example, 1080x1920 with 0.5 gives 960x1920.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // When the space is wider than the ratio the width is cut; otherwise the height is cut.
        // For example, 1920x1080 with ratio 1.0 gives 1080x1080.
        if ((float) width / height > aspectRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
