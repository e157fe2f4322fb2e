/*
 * Moves an activity's content into a draggable layout so that a drag from the left edge can slide
 * the page away and finish the activity. onCreate must run before the content is shown, to make
 * the window clear, and onPostCreate must run after the content exists, to wrap it. The settings
 * can be changed at any time and are read by the drag callbacks. With relateEnabled on, every drag
 * position also shifts the page that SwipeBackHelper.getPrePage returns for this one, and that
 * page is put back at 0 when this one settles in place.
 */
package cn.galbelor.uilib.widget.swipeback;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The swipe-back state of one activity. Its content is moved into a layout that follows a drag
 * from the left edge and finishes the activity when the drag is flung or pulled far enough.
 */
public class SwipeBackPage {

    // How far the previous page lags behind, as a share of the width
    private static final float RELATE_OFFSET = 0.4f;

    /**
     * The activity whose decor view is rewrapped and which is finished when the page is dragged
     * fully out.
     */
    final Activity activity;
    /**
     * Null until onPostCreate, which is why moveRelated checks another page's layout before
     * touching it.
     */
    private DragLayout layout;

    /**
     * Read only when the DragLayout is built in onPostCreate, so setSensitivity has no effect
     * after that; ViewDragHelper divides its touch slop by this value.
     */
    private float sensitivity = 0.5f;
    /**
     * Read on each release, so a change applies to the next drag; with a width of 1080 px and 0.3,
     * a release at 324 px or more closes the page.
     */
    private float closePercent = 0.3f;
    private boolean enabled = true;
    /**
     * Read on every position change of this page's own drag, which then shifts the previous page.
     */
    private boolean relateEnabled;

    /**
     * Package-private: pages are made inside this package, and no layout exists until onPostCreate
     * runs.
     */
    SwipeBackPage(Activity activity) {
        this.activity = activity;
    }

    /**
     * Higher values start the drag after a shorter move (0 to 1).
     */
    public SwipeBackPage setSensitivity(float sensitivity) {
        // Only a DragLayout built after this call uses the new value.
        this.sensitivity = sensitivity;
        return this;
    }

    /**
     * The share of the width the content must be dragged past for a release to close.
     */
    public SwipeBackPage setClosePercent(float closePercent) {
        this.closePercent = closePercent;
        return this;
    }

    /**
     * Read on every touch event, so turning it off stops new drags; a settle that is already
     * running still finishes.
     */
    public SwipeBackPage setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * When on, the previous page slides in together with the drag.
     */
    public SwipeBackPage setRelateEnabled(boolean relateEnabled) {
        // Takes effect on the next position change of the drag.
        this.relateEnabled = relateEnabled;
        return this;
    }

    /**
     * Must run before the content is drawn, so that the window never shows its own background
     * behind the dragged content.
     */
    void onCreate() {
        // The window itself is clear, so what lies below shows while the content is dragged
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the decor's background cleared as well, only the content view carries a background,
        // and that background moves with the drag.
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
    }

    /**
     * Needs the content already set up in the decor, so it must run after the activity's own
     * onCreate has built its views.
     */
    void onPostCreate() {
        // The decor's child moves into the drag layout and takes the window's background
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // The theme's window background is moved onto the content so the page looks the same while
        // the window behind it is clear.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        content.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        // The content must leave the decor before DragLayout adds it, because a view can have only
        // one parent.
        decor.removeView(content);
        // The DragLayout constructor adds the content as its only child.
        layout = new DragLayout(content);
        // The drag layout now fills the decor in place of the content.
        decor.addView(layout);
    }

    // Shifts the previous page so that it lands at 0 when this one is dragged out
    private void moveRelated(float offset) {
        // Only the page that SwipeBackHelper.getPrePage returns for this one is moved, and only
        // once that page has its own layout.
        SwipeBackPage prePage = SwipeBackHelper.getPrePage(this);
        // With relate off, or with no previous page or no layout on it, nothing moves.
        if (relateEnabled && prePage != null && prePage.layout != null) {
            prePage.layout.setTranslationX(offset);
        }
    }

    /**
     * Holds the content as its only child and lets a ViewDragHelper move it horizontally; the
     * callbacks below decide when a drag starts, where it stops, and whether a release closes the
     * page.
     */
    private class DragLayout extends FrameLayout {

        private final View content;
        private final ViewDragHelper dragHelper;

        DragLayout(View content) {
            // Built with the activity as its context, so it can only exist after the activity has
            // been created.
            super(activity);
            this.content = content;
            // The content becomes the only child, and that child is the only view tryCaptureView
            // accepts.
            addView(content);
            // The sensitivity in effect at this moment is fixed for the whole life of the layout.
            dragHelper = ViewDragHelper.create(this, sensitivity, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(View child, int pointerId) {
                    // A drag starts only on the content and only when the pointer first touched
                    // the left edge; touches elsewhere leave it to the views below.
                    return child == DragLayout.this.content && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
                }

                @Override
                public int getViewHorizontalDragRange(View child) {
                    // A nonzero range lets ViewDragHelper treat horizontal moves as drags and
                    // compute settle durations over the full width.
                    return getWidth();
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx) {
                    // Keeps the content between its place (0) and fully out (width); there is no
                    // vertical clamp override, so the content keeps its top at 0.
                    return Math.max(0, Math.min(left, getWidth()));
                }

                @Override
                public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                    // Keeps the previous page 40% of the width behind this page's left edge: with
                    // a width of 1080, left 0 gives -432, left 540 gives -216, and left 1080 gives
                    // 0.
                    moveRelated((left - getWidth()) * RELATE_OFFSET);
                    // Dragged fully out: the activity closes without its own animation
                    if (left >= getWidth() && !activity.isFinishing()) {
                        // isFinishing keeps repeated position callbacks at full width from
                        // finishing the activity more than once.
                        activity.finish();
                        // Called right after finish so that the close uses no transition beyond
                        // the slide itself.
                        activity.overridePendingTransition(0, 0);
                    }
                }

                @Override
                public void onViewReleased(View releasedChild, float xvel, float yvel) {
                    // A fling to the right, or a drag past the close percent, slides it out
                    boolean close = xvel > dragHelper.getMinVelocity() || releasedChild.getLeft() >= getWidth() * closePercent;
                    // Settles the content to width, which reaches onViewPositionChanged at full
                    // width and finishes the activity, or back to 0.
                    dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                    // Starts the frames in which computeScroll drives the settle.
                    invalidate();
                }

                @Override
                public void onViewDragStateChanged(int state) {
                    // Back at rest in place: the previous page returns to its own position
                    if (state == ViewDragHelper.STATE_IDLE && DragLayout.this.content.getLeft() == 0) {
                        // Undoes the shift made during the drag, which at left 0 had placed the
                        // previous page at -0.4 of the width.
                        moveRelated(0);
                    }
                }
            });
            // Left-edge tracking must be on for isEdgeTouched in tryCaptureView to report touches
            // at that edge.
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Takes the touch stream away from the content's children only once the helper has
            // captured an edge drag.
            return enabled && dragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When disabled, touches get plain FrameLayout handling and the helper sees none of
            // them.
            if (!enabled) {
                return super.onTouchEvent(event);
            }
            dragHelper.processTouchEvent(event);
            // Claiming every event keeps the rest of the gesture coming to this layout, so the
            // helper sees the whole drag.
            return true;
        }

        @Override
        public void computeScroll() {
            // Each frame moves the settling view one step; passing true defers the helper's
            // callbacks so they do not run inside drawing.
            if (dragHelper.continueSettling(true)) {
                // Asks for the next frame for as long as the settle is still running.
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }
}
