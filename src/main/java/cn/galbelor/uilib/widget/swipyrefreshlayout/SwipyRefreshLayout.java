/*
 * Wraps one child and adds a ProgressBar over it; the touch methods turn a vertical pull at the
 * child's top or bottom end into a spinner that follows the finger. The pull is first recognised
 * either while events are being intercepted or in onTouchEvent, and it ends on release: past
 * triggerDistance the layout goes into the refreshing state and calls the listener, otherwise the
 * spinner is hidden. While refreshing, all touches pass through until setRefreshing(false) is
 * called. The wrapped child must be child 0, which onFinishInflate ensures by adding the spinner
 * after it.
 */
package cn.galbelor.uilib.widget.swipyrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Pull to refresh from the top and from the bottom. It wraps one child; pulling past the child's
 * top (or bottom) end brings in a spinner, and releasing far enough starts a refresh in that
 * direction.
 */
public class SwipyRefreshLayout extends ViewGroup {

    /**
     * Called only from a release that went far enough, with TOP or BOTTOM and never BOTH.
     */
    public interface OnSwipeRefreshListener {
        void onRefresh(SwipyDirection direction);
    }

    /**
     * Tells whether the child can still scroll, so a pull only starts at its ends.
     */
    public interface ChildCanScrollChecker {
        /**
         * When a checker is set it replaces the child's own canScrollVertically checks in both
         * directions.
         */
        boolean canChildScrollUp();

        boolean canChildScrollDown();
    }

    // The spinner follows the finger at half its speed
    private static final float DRAG_RATE = 0.5f;

    private final ProgressBar spinner;
    /**
     * A move must exceed this many pixels from the down point before startPull picks a direction.
     */
    private final int touchSlop;
    // Pull distance that starts a refresh, and where the spinner rests while refreshing
    private final int triggerDistance;

    /**
     * TOP or BOTTOM allows pulls from that edge only; BOTH allows both.
     */
    private SwipyDirection direction = SwipyDirection.TOP;
    private OnSwipeRefreshListener listener;
    private ChildCanScrollChecker checker;

    /**
     * While true, both touch methods return false, so no new pull can start.
     */
    private boolean refreshing;
    // The edge of the pull in progress, or null
    private SwipyDirection pullDirection;
    /**
     * The edge the spinner rests at while refreshing.
     */
    private SwipyDirection refreshDirection = SwipyDirection.TOP;
    /**
     * The down point's y, from which both the start of a pull and its distance are measured.
     */
    private float initialY;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled to the screen's density by the platform.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp in pixels: with a density of 2 this is 128 px, which at the drag rate means 256 px
        // of finger movement.
        triggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        // The spinner has its own size and is placed only through its translation.
        spinner = new ProgressBar(context);
        // Hidden until a pull or setRefreshing shows it.
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        // Lets the inflated child become child 0 before the spinner is added.
        super.onFinishInflate();
        // Added after the wrapped child, so the spinner draws over it
        addView(spinner);
    }

    public void setDirection(SwipyDirection direction) {
        this.direction = direction;
    }

    public void setOnRefreshListener(OnSwipeRefreshListener listener) {
        this.listener = listener;
    }

    public void setChildCanScrollChecker(ChildCanScrollChecker checker) {
        this.checker = checker;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows or hides the spinner; it does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        // Setting true blocks touches until false is set again.
        this.refreshing = refreshing;
        if (refreshing) {
            // BOTH has no single edge, so the spinner shows at the top then.
            refreshDirection = direction == SwipyDirection.BOTTOM ? SwipyDirection.BOTTOM : SwipyDirection.TOP;
            // Puts the spinner straight at its resting place, the full trigger distance in.
            moveSpinner(refreshDirection, triggerDistance);
        } else {
            // Only hides the spinner; its translation is left as it was until the next
            // moveSpinner.
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    // The wrapped child: the one from the layout, before the spinner
    private View getTarget() {
        return getChildAt(0);
    }

    private boolean canChildScrollUp() {
        // With no checker, the child decides through canScrollVertically, where -1 asks about
        // scrolling up.
        return checker != null ? checker.canChildScrollUp() : getTarget().canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        return checker != null ? checker.canChildScrollDown() : getTarget().canScrollVertically(1);
    }

    // The edge a move of dy starts a pull from, or null when it starts none
    private SwipyDirection startPull(float dy) {
        // A downward move (positive dy) past the slop, with pulls from the top allowed and the
        // child already at its top, starts a TOP pull; with a slop of 8, dy 10 gives TOP and dy 5
        // gives nothing.
        if (dy > touchSlop && direction != SwipyDirection.BOTTOM && !canChildScrollUp()) {
            return SwipyDirection.TOP;
        }
        // An upward move past the slop, with pulls from the bottom allowed and the child unable to
        // scroll further down, starts a BOTTOM pull; for example dy -10 with a slop of 8.
        if (dy < -touchSlop && direction != SwipyDirection.TOP && !canChildScrollDown()) {
            return SwipyDirection.BOTTOM;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, every event goes to the child.
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // Each gesture starts clean, so a pull from the last gesture cannot carry over.
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                pullDirection = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Checked again on every move; once it returns an edge the events go to
                // onTouchEvent, which keeps that edge for the rest of the gesture.
                pullDirection = startPull(ev.getY() - initialY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullDirection = null;
                break;
        }
        // Taking the stream here sends the rest of the gesture to onTouchEvent and a cancel to the
        // child.
        return pullDirection != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets the touch fall through to views behind this layout.
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                pullDirection = null;
                // Claiming the down event makes the moves come here when no child took the
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullDirection == null) {
                    // The direction is fixed by the first move that starts a pull, so later moves
                    // only change the distance.
                    pullDirection = startPull(ev.getY() - initialY);
                }
                if (pullDirection != null) {
                    // Before a pull has started, moves leave the spinner alone.
                    moveSpinner(pullDirection, pullDistance(ev));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Released far enough: refresh in the direction of the pull
                if (pullDirection != null && pullDistance(ev) >= triggerDistance) {
                    // Example with a density of 2: a 300 px downward pull gives 150, which is at
                    // least 128, so the refresh starts; a 200 px pull gives 100 and the spinner is
                    // hidden instead.
                    refreshing = true;
                    refreshDirection = pullDirection;
                    moveSpinner(refreshDirection, triggerDistance);
                    if (listener != null) {
                        listener.onRefresh(refreshDirection);
                    }
                } else {
                    // A release short of the trigger, or with no pull, only hides the spinner.
                    spinner.setVisibility(View.INVISIBLE);
                }
                pullDirection = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never refreshes, however far it was pulled.
                spinner.setVisibility(View.INVISIBLE);
                pullDirection = null;
                return true;
        }
        return true;
    }

    // How far the current pull has gone, after the drag rate
    private float pullDistance(MotionEvent ev) {
        float dy = ev.getY() - initialY;
        // The move is measured in the pull's direction, so moving back past the down point gives 0
        // and not a negative distance; for example a BOTTOM pull with dy -300 gives 150.
        return Math.max(0, (pullDirection == SwipyDirection.TOP ? dy : -dy) * DRAG_RATE);
    }

    // Slides the spinner in from the given edge by distance, at most the trigger distance
    private void moveSpinner(SwipyDirection edge, float distance) {
        // Past the trigger the spinner stops moving, even though the distance keeps growing.
        float offset = Math.min(distance, triggerDistance);
        if (edge == SwipyDirection.TOP) {
            // The spinner is laid out at y 0, so with offset 0 it sits just above the top edge,
            // and at offset 128 its bottom is 128 px down.
            spinner.setTranslationY(offset - spinner.getMeasuredHeight());
        } else {
            // With a height of 1000 and an offset of 128, the spinner's top sits at 872, coming up
            // from below the bottom edge.
            spinner.setTranslationY(getHeight() - offset);
        }
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the size its parent offers, or the minimum when that size is
        // unspecified.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The child fills the layout; the spinner keeps its own size
        View target = getTarget();
        target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // UNSPECIFIED lets the ProgressBar take its natural size, which moveSpinner needs as its
        // measured height.
        spinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        // The child is placed inside the padding at the size onMeasure forced on it.
        target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        // The spinner sits at the top, centred; moveSpinner places it with its translation
        int left = (getMeasuredWidth() - spinner.getMeasuredWidth()) / 2;
        // The spinner ignores padding and stays in this place; all of its movement comes from its
        // translation.
        spinner.layout(left, 0, left + spinner.getMeasuredWidth(), spinner.getMeasuredHeight());
    }
}
