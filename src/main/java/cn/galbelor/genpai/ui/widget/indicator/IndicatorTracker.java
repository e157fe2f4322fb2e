/*
 * Turns pager scroll callbacks into per-tab select and deselect events, with progress fractions,
 * for a TrackListener. setCurrentPosition fires the hard selected and deselected events. In mode
 * 0, onPageScrolled snaps every tab to its final state. In the other mode it reports fractional
 * progress for the two pages being crossed. offsets holds the last leave fraction reported per
 * index, where 1 means fully left, and deselectedFlags marks tabs that already got
 * onItemDeselected. Both let repeated callbacks be skipped, and setItemCount clears both.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class IndicatorTracker {
    private int itemCount;
    private int currentPosition;
    private int lastPosition;
    private int mode;
    private float lastOffset;
    private boolean forceUpdate;
    private SparseBooleanArray deselectedFlags = new SparseBooleanArray();
    private SparseArray<Float> offsets = new SparseArray();
    private IndicatorTracker.TrackListener listener;

    public IndicatorTracker() {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This is the scroll position as a float. For example, page 2 with offset 0.25 gives 2.25.
        // Comparing it with lastOffset gives the direction, and an equal value counts as left to
        // right.
        float current = position + positionOffset;
        boolean leftToRight = this.lastOffset <= current;
        if (this.mode == 0) {
            // In mode 0, each non-current tab is deselected once and pushed to a leave fraction of
            // 1.0. The current tab gets a full enter and is reselected on every scroll callback.
            for(int i = 0; i < this.itemCount; ++i) {
                if (i != this.currentPosition) {
                    if (!this.deselectedFlags.get(i)) {
                        this.deselectItem(i);
                    }

                    if (this.offsets.get(i, 0.0F) != 1.0F) {
                        this.notifyDeselectProgress(i, 1.0F, false, true);
                    }
                }
            }

            this.notifySelectProgress(this.currentPosition, 1.0F, false, true);
            this.selectItem(this.currentPosition);
        } else {
            // No movement since the last call, so there is nothing to report.
            if (current == this.lastOffset) {
                return;
            }

            // the page next to the scrolled one; the previous page once a left-to-right scroll has settled
            int adjacent = position + 1;
            boolean isDeselect = true;
            if (positionOffset == 0.0F && leftToRight) {
                adjacent = position - 1;
                isDeselect = false;
            }

            // Tabs other than the two in play are forced fully out, unless they are already
            // recorded at 1.0.
            for(int i = 0; i < this.itemCount; ++i) {
                if (i != position && i != adjacent && this.offsets.get(i, 0.0F) != 1.0F) {
                    this.notifyDeselectProgress(i, 1.0F, leftToRight, true);
                }
            }

            if (isDeselect) {
                if (leftToRight) {
                    // For example, position 1 with offset 0.3 going right gives page 1 leaving at
                    // 0.3 and page 2 entering at 0.3.
                    this.notifyDeselectProgress(position, positionOffset, true, false);
                    this.notifySelectProgress(adjacent, positionOffset, true, false);
                } else {
                    // For example, position 1 with offset 0.7 going left gives page 2 leaving at
                    // 0.3 and page 1 entering at 0.3.
                    this.notifyDeselectProgress(adjacent, 1.0F - positionOffset, false, false);
                    this.notifySelectProgress(position, 1.0F - positionOffset, false, false);
                }
            } else {
                // A settled left-to-right scroll has an offset of 0, so the previous page gets
                // leave 1.0 and the current page gets enter 1.0.
                this.notifyDeselectProgress(adjacent, 1.0F - positionOffset, true, false);
                this.notifySelectProgress(position, 1.0F - positionOffset, true, false);
            }
        }

        this.lastOffset = current;
    }

    private void notifySelectProgress(int index, float enterPercent, boolean leftToRight, boolean force) {
        // Reports only for the current tab, in mode 1, or when forced by the flag or the argument.
        if (this.forceUpdate || index == this.currentPosition || this.mode == 1 || force) {
            if (this.listener != null) {
                this.listener.onItemSelectProgress(index, this.itemCount, enterPercent, leftToRight);
            }

            // Stores the complement, so a fully entered tab records 0 and is no longer treated as
            // fully left.
            this.offsets.put(index, 1.0F - enterPercent);
        }
    }

    private void notifyDeselectProgress(int index, float leavePercent, boolean leftToRight, boolean force) {
        // Besides forced cases, the current tab's direct neighbours pass only while they are not
        // yet recorded as fully left.
        if (this.forceUpdate || index == this.lastPosition || this.mode == 1 || (index == this.currentPosition - 1 || index == this.currentPosition + 1) && this.offsets.get(index, 0.0F) != 1.0F || force) {
            if (this.listener != null) {
                this.listener.onItemDeselectProgress(index, this.itemCount, leavePercent, leftToRight);
            }

            this.offsets.put(index, leavePercent);
        }
    }

    private void selectItem(int index) {
        if (this.listener != null) {
            this.listener.onItemSelected(index, this.itemCount);
        }

        this.deselectedFlags.put(index, false);
    }

    private void deselectItem(int index) {
        if (this.listener != null) {
            this.listener.onItemDeselected(index, this.itemCount);
        }

        this.deselectedFlags.put(index, true);
    }

    public void setCurrentPosition(int position) {
        // The previous position is kept so that notifyDeselectProgress still reports for the tab
        // being left.
        this.lastPosition = this.currentPosition;
        this.currentPosition = position;
        // The new tab is selected even if it already was. Other tabs are deselected only if not
        // already flagged.
        this.selectItem(this.currentPosition);

        for(int i = 0; i < this.itemCount; ++i) {
            if (i != this.currentPosition && !this.deselectedFlags.get(i)) {
                this.deselectItem(i);
            }
        }

    }

    public void setListener(IndicatorTracker.TrackListener listener) {
        this.listener = listener;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        // Both records are indexed by position, so they are reset whenever the count changes.
        this.deselectedFlags.clear();
        this.offsets.clear();
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    public int getMode() {
        return this.mode;
    }

    public interface TrackListener {
        void onItemSelected(int index, int totalCount);

        void onItemSelectProgress(int index, int totalCount, float enterPercent, boolean leftToRight);

        void onItemDeselected(int index, int totalCount);

        void onItemDeselectProgress(int index, int totalCount, float leavePercent, boolean leftToRight);
    }
}
