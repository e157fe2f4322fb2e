/*
 * A single-line, centred text tab that sets its text colour on select and deselect and blends
 * between its two colours by the progress percent. As its content bounds it reports the measured
 * text width and the font's height, centred in its own box and offset by its position in the
 * parent. setCrumbCount appends a count to the stored title.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * Title tab of centred text in the normal or the selected colour; while the pager scrolls the
 * colour blends between the two.
 */
public class TextTitleView extends AppCompatTextView implements MeasurableTitleView {
    /**
     * Both colours start at 0, which is transparent, until their setters run.
     */
    private int selectedColor;
    private int normalColor;
    /**
     * The title text without its count, kept at the first setCrumbCount.
     */
    private String title;

    public TextTitleView(Context context) {
        super(context, null);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    /**
     * Shows the count after the title, e.g. "作品 12".
     */
    public void setCrumbCount(int crumbCount) {
        if (title == null) {
            // Only the first call captures the text, so later calls replace the count instead of
            // adding another. Text set after that first call is overwritten by the stored title.
            title = getText().toString();
        }
        setText(title + " " + crumbCount);
    }

    @Override
    public void onItemSelected(int index, int totalCount) {
        setTextColor(selectedColor);
    }

    @Override
    public void onItemDeselected(int index, int totalCount) {
        setTextColor(normalColor);
    }

    @Override
    public void onItemSelectProgress(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor(IndicatorUtils.blendColors(enterPercent, normalColor, selectedColor));
    }

    @Override
    public void onItemDeselectProgress(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // The blend's colour order here is the reverse of onItemSelectProgress, so entering and
        // leaving run in opposite directions.
        setTextColor(IndicatorUtils.blendColors(leavePercent, selectedColor, normalColor));
    }

    /**
     * The content bounds are the centred text's bounds in the parent.
     */
    @Override
    public int getContentLeft() {
        // The text width is truncated to an int. For example, a 120 px tab at left 300 with 61.7
        // px of text gives 300 + 60 - 30 = 330.
        int contentWidth = (int) getPaint().measureText(getText().toString());
        return getLeft() + getWidth() / 2 - contentWidth / 2;
    }

    @Override
    public int getContentTop() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // Uses the font's full top-to-bottom extent rather than the glyphs' actual bounds, so the
        // height is the same for any text in this font.
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (getTop() + getHeight() / 2 - contentHeight / 2);
    }

    @Override
    public int getContentRight() {
        int contentWidth = (int) getPaint().measureText(getText().toString());
        return getLeft() + getWidth() / 2 + contentWidth / 2;
    }

    @Override
    public int getContentBottom() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        float contentHeight = metrics.bottom - metrics.top;
        return (int) (getTop() + getHeight() / 2 + contentHeight / 2);
    }
}
