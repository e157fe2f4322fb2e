/*
 * A tab title built from an inflated layout holding one AppCompatTextView. Selection switches its
 * text and background colors between stored selected and normal values. Both progress callbacks
 * are empty, so a swipe gives no gradual blend, only the switch when selection is final. The
 * content edges that the indicator measures are the frame's own edges.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.widget.FrameLayout;

import cn.galbelor.genpai.R;

public class IndicatorTitleView extends FrameLayout implements MeasurableTitleView {
    private AppCompatTextView titleView;
    private int selectedTextColor;
    private int normalTextColor;
    private int selectedBackgroundColor;
    private int normalBackgroundColor;

    public IndicatorTitleView(Context context) {
        super(context, null);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_login_indicator_title, this);
        // If the layout has no view with this id, titleView is null and every later setter
        // silently does nothing.
        titleView = (AppCompatTextView) findViewById(R.id.title);
    }

    @Override
    public void onItemSelected(int index, int totalCount) {
        if (titleView != null) {
            titleView.setTextColor(selectedTextColor);
            titleView.setBackgroundColor(selectedBackgroundColor);
        }
    }

    @Override
    public void onItemDeselected(int index, int totalCount) {
        if (titleView != null) {
            titleView.setTextColor(normalTextColor);
            titleView.setBackgroundColor(normalBackgroundColor);
        }
    }

    @Override
    public void onItemSelectProgress(int index, int totalCount, float enterPercent, boolean leftToRight) {

    }

    @Override
    public void onItemDeselectProgress(int index, int totalCount, float leavePercent, boolean leftToRight) {

    }

    @Override
    public int getContentLeft() {
        // These are the frame's bounds within its parent, so content measurements include the
        // frame's padding.
        return getLeft();
    }

    @Override
    public int getContentTop() {
        return getTop();
    }

    @Override
    public int getContentRight() {
        return getRight();
    }

    @Override
    public int getContentBottom() {
        return getBottom();
    }

    public int getSelectedColor() {
        // This is the text color only. The background colors have no getter or setter here.
        return this.selectedTextColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedTextColor = selectedColor;
    }

    public int getNormalColor() {
        return this.normalTextColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalTextColor = normalColor;
    }

    public void setText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setCrumbCount(int crumbCount) {
    }
}
