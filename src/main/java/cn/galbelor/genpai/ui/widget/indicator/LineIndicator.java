/*
 * Keeps a horizontal span, lineLeft to lineRight, and paints it as a bar along the bottom edge.
 * Each onPageScrolled call sets the span by interpolating between two tabs' bounds and blends the
 * colour from a per-tab list. Tab bounds come from onPositionDataProvide, and a tab without an
 * entry is treated as an equal slice of the view's width. mode picks whether leftOf and rightOf
 * use the whole tab, its content or a fixed width. setItemCount must be given a positive count
 * before scrolling moves anything.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A line along the bottom edge under the current title; during a scroll it slides and its colour
 * blends toward the next title.
 */
public class LineIndicator extends View implements PagerIndicator {
    /**
     * The line spans the whole tab.
     */
    public static final int MODE_MATCH_EDGE = 0;
    /**
     * The line spans the tab's content.
     */
    public static final int MODE_WRAP_CONTENT = 1;
    /**
     * The line is lineWidth wide, centred on the tab.
     */
    public static final int MODE_EXACTLY = 2;

    private int mode = MODE_MATCH_EDGE;
    /**
     * How many pixels each end of the line fades out over; 0 draws solid ends.
     */
    private int fadeEffect;
    /**
     * Zero or below makes onPageScrolled return early, which also keeps getPositionData from
     * dividing by zero.
     */
    private int itemCount;
    private List<Integer> colors = new ArrayList<>();
    private float lineWidth;
    private float lineHeight;
    /**
     * Taken off each end of the line.
     */
    private float extraPadding;
    private List<PositionData> positionDataList = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both ends start at 0, so onDraw paints nothing until the first onPageScrolled sets a span.
     */
    private float lineLeft;
    private float lineRight;
    private int color;

    public LineIndicator(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        lineWidth = IndicatorUtils.dpToPx(context.getResources(), 10);
        lineHeight = IndicatorUtils.dpToPx(context.getResources(), 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty or inverted span draws nothing. That happens when extraPadding is more than
        // half the tab's width, or when lineHeight is not positive.
        if (lineRight <= lineLeft || lineHeight <= 0) {
            return;
        }
        paint.setColor(color);
        if (fadeEffect > 0) {
            // Transparent at both ends, full colour from fadeEffect pixels in.
            float fade = Math.min(0.5F, fadeEffect / (lineRight - lineLeft));
            int clear = color & 0x00FFFFFF;
            paint.setShader(new LinearGradient(lineLeft, 0, lineRight, 0,
                    new int[]{clear, color, color, clear}, new float[]{0, fade, 1 - fade, 1}, Shader.TileMode.CLAMP));
        } else {
            // The Paint is reused, so a gradient left from an earlier draw must be cleared.
            paint.setShader(null);
        }
        canvas.drawRect(lineLeft, getHeight() - lineHeight, lineRight, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (itemCount <= 0) {
            return;
        }
        // Both indices are clamped to the last tab, so on the last page current and next are the
        // same and the line stays put.
        int current = Math.min(itemCount - 1, position);
        int next = Math.min(itemCount - 1, position + 1);
        PositionData currentData = getPositionData(current);
        PositionData nextData = getPositionData(next);

        // The line moves from the current tab's place toward the next one's by the offset.
        float currentLeft = leftOf(currentData);
        float currentRight = rightOf(currentData);
        // Linear interpolation: with current left 0, next left 200 and offset 0.25, lineLeft is
        // 50.
        lineLeft = currentLeft + (leftOf(nextData) - currentLeft) * positionOffset;
        lineRight = currentRight + (rightOf(nextData) - currentRight) * positionOffset;

        if (!colors.isEmpty()) {
            // Colour indices wrap with modulo; with three colours, tab 4 uses colors.get(1).
            int currentColor = colors.get(current % colors.size());
            int nextColor = colors.get(next % colors.size());
            color = IndicatorUtils.blendColors(positionOffset, currentColor, nextColor);
        }
        invalidate();
    }

    /**
     * The line follows onPageScrolled alone, so a selection moves nothing by itself.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        // The list is kept as given and read by index, so tabs past its end fall back to equal
        // slots.
        positionDataList = dataList;
    }

    // A tab's bounds; without bounds for it, one equal slot of this view's width.
    private PositionData getPositionData(int index) {
        if (index < positionDataList.size()) {
            return positionDataList.get(index);
        }
        PositionData data = new PositionData();
        // Integer division: a 1000 px view with 3 tabs gives 333 px slots and leaves the last
        // pixel unused. The content bounds are set to the whole slot.
        int slot = getWidth() / itemCount;
        data.left = index * slot;
        data.right = data.left + slot;
        data.top = 0;
        data.bottom = getHeight();
        data.contentLeft = data.left;
        data.contentRight = data.right;
        data.contentTop = data.top;
        data.contentBottom = data.bottom;
        return data;
    }

    private float leftOf(PositionData data) {
        if (mode == MODE_EXACTLY) {
            // Centres a lineWidth bar on the tab, and extraPadding shrinks it further. For
            // example, width 30 with padding 5 leaves a 20 px line.
            return data.horizontalCenter() - lineWidth / 2 + extraPadding;
        } else if (mode == MODE_WRAP_CONTENT) {
            return data.contentLeft + extraPadding;
        }
        return data.left + extraPadding;
    }

    private float rightOf(PositionData data) {
        if (mode == MODE_EXACTLY) {
            return data.horizontalCenter() + lineWidth / 2 - extraPadding;
        } else if (mode == MODE_WRAP_CONTENT) {
            return data.contentRight - extraPadding;
        }
        return data.right - extraPadding;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFadeEffect(int fadeEffect) {
        this.fadeEffect = fadeEffect;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * One colour per tab, repeating when there are fewer colours than tabs.
     */
    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
        if (!this.colors.isEmpty()) {
            color = this.colors.get(0);
        }
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setExtraPadding(float extraPadding) {
        this.extraPadding = extraPadding;
    }
}
