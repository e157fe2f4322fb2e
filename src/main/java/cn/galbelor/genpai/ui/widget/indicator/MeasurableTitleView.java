/*
 * Extends PagerTitleView with four int getters, one for each edge of the tab's content rectangle.
 */
package cn.galbelor.genpai.ui.widget.indicator;

/**
 * A title tab that reports the bounds of its content (for example its text) in the navigator's
 * coordinates, so an indicator can fit the content rather than the whole tab.
 */
public interface MeasurableTitleView extends PagerTitleView {
    int getContentLeft();

    int getContentTop();

    int getContentRight();

    int getContentBottom();
}
