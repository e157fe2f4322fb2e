/*
 * Owns the tab views and the indicator, both made by the adapter, and forwards the pager's three
 * callbacks to an IndicatorTracker and to the indicator. The tracker reports, through the
 * TrackListener methods here, which tabs are entering or leaving selection and by how much, and
 * these calls are passed on to the tab views. init rebuilds every child from scratch. onLayout
 * then records each tab's bounds in positionDataList, hands them to the indicator and, while the
 * pager is idle, replays the current position. Nothing is built until onAttachToMagicIndicator
 * runs; after that, adapter changes rebuild at once.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigator placed into a MagicIndicator: the adapter's title tabs in one row with the
 * adapter's indicator layer beneath them. In adjust mode the tabs share the width by weight;
 * otherwise they keep their own width and the row scrolls sideways to follow the pager.
 */
public class CommonNavigator extends FrameLayout implements IndicatorTracker.TrackListener {
    private HorizontalScrollView scrollView;
    private LinearLayout titleContainer;
    private FrameLayout indicatorContainer;
    private PagerIndicator indicator;
    private CommonNavigatorAdapter adapter;
    /**
     * Holds the item count and the current position. Its callbacks reach this class because the
     * constructor sets it as their listener.
     */
    private IndicatorTracker tracker = new IndicatorTracker();
    private boolean adjustMode;
    /**
     * The pager's latest scroll state. onLayout snaps to the current position only while the pager
     * is idle, so a layout during a swipe does not jump the tabs.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * One entry per tab view in tab order, refilled on every layout.
     */
    private List<PagerIndicator.PositionData> positionDataList = new ArrayList<>();

    // Rebuilds the tabs and the indicator when the adapter's data changes, once attached.
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The count updates even before attaching, so the tracker already holds it when init
            // first runs.
            tracker.setItemCount(adapter.getCount());
            if (titleContainer != null) {
                init();
            }
        }
    };

    public CommonNavigator(Context context) {
        super(context);
        tracker.setListener(this);
    }

    /**
     * Takes effect on the next build, so call it before setAdapter.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        // Setting the same adapter again does nothing, so the same observer is not registered on
        // it twice.
        if (this.adapter == adapter) {
            return;
        }
        if (this.adapter != null) {
            // Unregistering the old adapter's observer stops that adapter's later changes from
            // rebuilding this navigator.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            tracker.setItemCount(adapter.getCount());
        } else {
            tracker.setItemCount(0);
        }
        // Once attached, the tabs are rebuilt at once; otherwise on attaching.
        if (titleContainer != null) {
            init();
        }
    }

    /**
     * Called by MagicIndicator once this navigator is its child: builds the tabs.
     */
    void onAttachToMagicIndicator() {
        init();
    }

    /**
     * Builds the row of tabs and the indicator layer beneath them from the adapter.
     */
    private void init() {
        removeAllViews();
        // Reset so that adjust mode leaves scrollView null, which tells onPageScrolled not to
        // follow the pager.
        scrollView = null;

        FrameLayout content = new FrameLayout(getContext());
        if (adjustMode) {
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            // fillViewport stretches the content to at least the visible width when the tabs are
            // narrower than the row.
            scrollView.setFillViewport(true);
            scrollView.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // The indicator layer goes in first so it is drawn beneath the titles.
        indicatorContainer = new FrameLayout(getContext());
        content.addView(indicatorContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleContainer = new LinearLayout(getContext());
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(titleContainer, new LayoutParams(adjustMode ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // The old indicator and positions are dropped; with no adapter, both containers stay
        // empty.
        indicator = null;
        positionDataList.clear();
        if (adapter == null) {
            return;
        }
        // Uses the tracker's count, taken from adapter.getCount, so the tabs match the indices the
        // tracker reports selection for.
        for (int i = 0; i < tracker.getItemCount(); i++) {
            PagerTitleView item = adapter.createItem(getContext(), i);
            // Items that are not Views are not added.
            if (item instanceof View) {
                LinearLayout.LayoutParams lp;
                if (adjustMode) {
                    lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    // A width of 0 with a weight shares the row by weight. Weights 1, 1 and 2 on a
                    // 400 px row give 100, 100 and 200 px.
                    lp.weight = adapter.getWeight(i);
                } else {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                titleContainer.addView((View) item, lp);
            }
        }
        indicator = adapter.createIndicator(getContext());
        if (indicator instanceof View) {
            indicatorContainer.addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Before init has run there are no tabs to measure.
        if (adapter == null || titleContainer == null) {
            return;
        }
        // Positions are read from the children after super.onLayout has placed them, so they match
        // the current layout.
        preparePositionData();
        if (indicator != null) {
            indicator.onPositionDataProvide(positionDataList);
        }
        // At rest, the tabs, the line and the scroll are brought to the current position.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            onPageSelected(tracker.getCurrentPosition());
            // Offset 0 puts the indicator and the row's scroll exactly on the current tab.
            onPageScrolled(tracker.getCurrentPosition(), 0.0F, 0);
        }
    }

    /**
     * Records each tab's bounds, and its content bounds where the tab can measure them.
     */
    private void preparePositionData() {
        positionDataList.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View v = titleContainer.getChildAt(i);
            PagerIndicator.PositionData data = new PagerIndicator.PositionData();
            data.left = v.getLeft();
            data.top = v.getTop();
            data.right = v.getRight();
            data.bottom = v.getBottom();
            // A tab that can report its content bounds gives a narrower content box for the
            // indicator to use; other tabs use their full bounds.
            if (v instanceof MeasurableTitleView) {
                MeasurableTitleView view = (MeasurableTitleView) v;
                data.contentLeft = view.getContentLeft();
                data.contentTop = view.getContentTop();
                data.contentRight = view.getContentRight();
                data.contentBottom = view.getContentBottom();
            } else {
                data.contentLeft = data.left;
                data.contentTop = data.top;
                data.contentRight = data.right;
                data.contentBottom = data.bottom;
            }
            positionDataList.add(data);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (adapter == null) {
            return;
        }
        tracker.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        // A scrolling row keeps the point between the two tabs in motion at its middle.
        if (scrollView != null && !positionDataList.isEmpty()) {
            // Clamped so that the last tab's next is itself: with 3 tabs, position 2 uses entries
            // 2 and 2.
            int current = Math.min(positionDataList.size() - 1, position);
            int next = Math.min(positionDataList.size() - 1, position + 1);
            float currentCenter = positionDataList.get(current).horizontalCenter();
            float nextCenter = positionDataList.get(next).horizontalCenter();
            // Interpolates between the two centres. Centres 100 and 300 at offset 0.25 give 150,
            // and a 400 px wide navigator then asks the row to scroll to 150 - 200 = -50, which
            // the scroll view keeps at 0.
            float center = currentCenter + (nextCenter - currentCenter) * positionOffset;
            scrollView.scrollTo((int) (center - getWidth() * 0.5F), 0);
        }
    }

    public void onPageSelected(int position) {
        if (adapter == null) {
            return;
        }
        // The tracker works out which tabs to select and deselect and calls back into the four
        // methods below.
        tracker.setCurrentPosition(position);
        if (indicator != null) {
            indicator.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (adapter == null) {
            return;
        }
        scrollState = state;
        if (indicator != null) {
            indicator.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onItemSelected(int index, int totalCount) {
        PagerTitleView item = getItem(index);
        if (item != null) {
            item.onItemSelected(index, totalCount);
        }
    }

    @Override
    public void onItemSelectProgress(int index, int totalCount, float enterPercent, boolean leftToRight) {
        PagerTitleView item = getItem(index);
        if (item != null) {
            item.onItemSelectProgress(index, totalCount, enterPercent, leftToRight);
        }
    }

    @Override
    public void onItemDeselected(int index, int totalCount) {
        PagerTitleView item = getItem(index);
        if (item != null) {
            item.onItemDeselected(index, totalCount);
        }
    }

    @Override
    public void onItemDeselectProgress(int index, int totalCount, float leavePercent, boolean leftToRight) {
        PagerTitleView item = getItem(index);
        if (item != null) {
            item.onItemDeselectProgress(index, totalCount, leavePercent, leftToRight);
        }
    }

    // The tab at index, or null before the tabs are built.
    private PagerTitleView getItem(int index) {
        if (titleContainer == null) {
            return null;
        }
        // getChildAt returns null for an index out of range, and the instanceof test turns that
        // into a null result.
        View v = titleContainer.getChildAt(index);
        return v instanceof PagerTitleView ? (PagerTitleView) v : null;
    }
}
