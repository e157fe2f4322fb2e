/*
 * The callback contract for one tab: separate select and deselect events, plus progress events
 * that carry a percent and the scroll direction while the pager moves between tabs.
 */
package cn.galbelor.genpai.ui.widget.indicator;

/**
 * One title tab of a CommonNavigator. The navigator passes on the tracker's select, deselect and
 * progress callbacks for the tab's index.
 */
public interface PagerTitleView {
    void onItemSelected(int index, int totalCount);

    void onItemDeselected(int index, int totalCount);

    /**
     * enterPercent runs from 0 (not selected) to 1 (fully selected).
     */
    void onItemSelectProgress(int index, int totalCount, float enterPercent, boolean leftToRight);

    /**
     * leavePercent runs from 0 (still selected) to 1 (fully left).
     */
    void onItemDeselectProgress(int index, int totalCount, float leavePercent, boolean leftToRight);
}
