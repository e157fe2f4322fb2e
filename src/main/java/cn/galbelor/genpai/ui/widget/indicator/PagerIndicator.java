/*
 * The callback contract for an indicator: three pager-style scroll callbacks plus a list of tab
 * bounds. PositionData is a plain holder for one tab's outer rectangle and content rectangle.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import java.util.List;

/**
 * The indicator layer of a CommonNavigator. It gets the pager's scroll callbacks and, after each
 * layout, the bounds of every title tab.
 */
public interface PagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * One entry per tab, in tab order.
     */
    void onPositionDataProvide(List<PositionData> dataList);

    /**
     * The bounds of one title tab and of its content, in the navigator's coordinates.
     */
    class PositionData {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int contentLeft;
        public int contentTop;
        public int contentRight;
        public int contentBottom;

        public int width() {
            return right - left;
        }

        public int horizontalCenter() {
            // Integer halving rounds down, so a 101 px tab starting at left 0 centres at 50.
            return left + width() / 2;
        }
    }
}
