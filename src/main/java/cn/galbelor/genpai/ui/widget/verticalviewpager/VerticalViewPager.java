/*
 * Reuses ViewPager's horizontal paging for vertical movement. Every touch reaching the pager has
 * its axes swapped and rescaled, so a vertical drag looks horizontal to it. The page transformer
 * turns each page's horizontal offset into a vertical one. Scroll queries are swapped the same
 * way: canScrollVertically reports horizontal paging, and canScroll asks children about vertical
 * scrolling.
 */
package cn.galbelor.genpai.ui.widget.verticalviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that pages vertically. It hands the pager its touches with x and y swapped, and a
 * page transformer moves each page by its height instead of its width.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the horizontal slide and moves the page by its height instead
                page.setTranslationX(page.getWidth() * -position);
                // position is the page's offset in pages: at 1 the page sits one height below, and
                // at -1 one height above.
                page.setTranslationY(position * page.getHeight());
            }
        }, View.LAYER_TYPE_NONE);
        // The horizontal edge glow would show on the sides
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void scrollToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    // Swaps the touch point's axes, scaled to the other axis' length
    private MotionEvent swapXY(MotionEvent ev) {
        // Changes and returns the same event. For example, on a 1080x1920 view a touch at (540,
        // 480) becomes (270, 960).
        float width = getWidth();
        float height = getHeight();
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The event goes on to the children with its own axes
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Parents and nested scroll checks see the pager's paging ability as vertical.
        return super.canScrollHorizontally(direction);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The pager asks with swapped values: dx is the vertical move and (x, y) the swapped point
        return childCanScrollVertically(v, checkV, dx, (int) (y * (float) getWidth() / getHeight()), (int) (x * (float) getHeight() / getWidth()));
    }

    // Whether a view under (x, y), or v itself, can scroll vertically against a move of dy
    private boolean childCanScrollVertically(View v, boolean checkV, int dy, int x, int y) {
        // Checks children from the topmost (last index) down. It moves the point into each child's
        // coordinates, including this view's scroll, and stops at the first child that can scroll.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && childCanScrollVertically(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // A positive dy is a downward drag, so it needs content that can still scroll up, which is
        // the -dy direction.
        return checkV && v.canScrollVertically(-dy);
    }
}
