/*
 * Scrolls itself vertically by up to the header's height and hands drags back and forth with the
 * current page's inner list. onInterceptTouchEvent takes over a move past the touch slop only when
 * canDrag allows it. onTouchEvent then scrolls by the finger's move and, on release, flings
 * through the OverScroller, which computeScroll advances. Every scroll passes through the
 * overridden scrollTo, which clamps the position and notifies both listener lists. The three
 * children are looked up by id after inflation, so the layout must contain them.
 */
package cn.galbelor.genpai.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import java.util.ArrayList;

import cn.galbelor.genpai.R;

/**
 * A header, a tab bar and a ViewPager, top to bottom. Dragging up scrolls the header away until
 * the tab bar sticks at the top, and the pager then fills the rest; dragging down brings the
 * header back once the current page's list is at its top.
 */
public class StickyNavLayout extends LinearLayout {

    public interface OnStickyScrollListener {
        /**
         * currentY is how far the header has scrolled; isTop is true when it is fully shown.
         */
        void onScroll(int currentY, boolean isTop);

        /**
         * moveY is the finger's move in one step of a drag, positive downwards.
         */
        void onScrollMove(int moveY);
    }

    public interface OnStickyStateListener {
        /**
         * The header is fully shown again.
         */
        void onTopReached();

        /**
         * The header has scrolled fully away and the tab bar sticks at the top.
         */
        void onBottomReached();
    }

    /**
     * Both lists refuse duplicates through addListener and are walked on every change of scroll
     * position.
     */
    private final ArrayList<OnStickyScrollListener> scrollListeners = new ArrayList<>();
    private final ArrayList<OnStickyStateListener> stateListeners = new ArrayList<>();

    private View topView;
    private View indicator;
    private ViewPager viewPager;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first touch event and recycled by release, so it covers one gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * Y of the last point the drag has consumed. In onTouchEvent it advances by the whole pixels
     * scrolled, so any fraction carries into the next move.
     */
    private float lastY;
    private boolean dragging;

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = findViewById(R.id.id_stickynavlayout_topview);
        indicator = findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
    }

    public void addListener(OnStickyStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void addListener(OnStickyScrollListener listener) {
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    /**
     * Removes the listener from both kinds it may be registered as.
     */
    public void removeListener(Object listener) {
        stateListeners.remove(listener);
        scrollListeners.remove(listener);
    }

    /**
     * Stops a running fling and drops the drag state.
     */
    public void release() {
        scroller.abortAnimation();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        dragging = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The header keeps its full height and the pager fills what is left under the tab bar,
        // so the children are taller than the layout by the header's height
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the header take its full natural height even though the layout itself
        // is only as tall as it was given.
        topView.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A 1920 px layout with a 120 px tab bar gives the pager exactly 1800 px. Once the header
        // has scrolled away, the tab bar and the pager together fill the layout.
        viewPager.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight() - indicator.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    // How far the layout scrolls: the header's height
    private int getMaxScroll() {
        return topView.getMeasuredHeight();
    }

    // True when the list in the current page is at its top, or there is none
    private boolean isInnerAtTop() {
        // The pager's scrollX is the left edge of what is on screen, so the page whose bounds
        // contain it is the current one.
        int scrollX = viewPager.getScrollX();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page.getLeft() <= scrollX && scrollX < page.getRight()) {
                View inner = page.findViewById(R.id.id_stickynavlayout_innerscrollview);
                // canScrollVertically(-1) is true while the list can still scroll toward its
                // start, so false means it is at its top.
                return inner == null || !inner.canScrollVertically(-1);
            }
        }
        return true;
    }

    // Up hides the header while it shows; down brings it back once the inner list is at its top
    private boolean canDrag(float dy) {
        // A negative dy is a finger moving up. For example, at scrollY 0 with a 300 px header, an
        // upward move can drag and a downward move cannot.
        return dy < 0 ? getScrollY() < getMaxScroll() : getScrollY() > 0 && isInnerAtTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                // The gesture is taken only once the move passes the slop and the layout can move
                // that way; otherwise the child keeps the events.
                if (Math.abs(dy) > touchSlop && canDrag(dy)) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child, which receives
        // ACTION_CANCEL.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int move = (int) (ev.getY() - lastY);
                if (!dragging && Math.abs(move) > touchSlop) {
                    dragging = true;
                }
                if (dragging && move != 0) {
                    // A finger moving down by 20 px scrolls by -20, bringing the header back;
                    // scrollTo clamps the result.
                    scrollBy(0, -move);
                    lastY += move;
                    for (OnStickyScrollListener listener : scrollListeners) {
                        // Listeners get the raw finger move even when the clamp leaves the scroll
                        // position unchanged.
                        listener.onScrollMove(move);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag ends in a fling within the header's range
                if (dragging) {
                    // Velocity is in pixels per second, capped at the system maximum. It is
                    // negated because a finger moving up has a negative velocity but must raise
                    // scrollY.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // A minimum of 0 and a maximum of the header's height keep the fling inside
                    // the same range that scrollTo allows.
                    scroller.fling(0, getScrollY(), 0, (int) -velocityTracker.getYVelocity(), 0, 0, 0, getMaxScroll());
                    postInvalidateOnAnimation();
                }
                release();
                break;
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Kept between 0 (header shown) and the header's height (tab bar at the top)
        y = Math.max(0, Math.min(y, getMaxScroll()));
        // An unchanged position returns early, so listeners hear only real moves and the edge
        // callbacks do not repeat while the layout is held at an edge.
        if (y == getScrollY()) {
            return;
        }
        super.scrollTo(x, y);
        for (OnStickyScrollListener listener : scrollListeners) {
            listener.onScroll(y, y == 0);
        }
        for (OnStickyStateListener listener : stateListeners) {
            // State listeners hear only landings on 0 or on the full header height; positions in
            // between notify none of them.
            if (y == 0) {
                listener.onTopReached();
            } else if (y == getMaxScroll()) {
                listener.onBottomReached();
            }
        }
    }
}
