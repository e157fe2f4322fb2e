/*
 * A ViewPager whose swiping can be switched off at runtime. It also catches
 * IllegalArgumentException and ArrayIndexOutOfBoundsException thrown by the parent's touch
 * handling and reports that event as unhandled. Both the enable and disable calls send a synthetic
 * cancel so that any drag in progress ends cleanly.
 */
package cn.galbelor.genpai.ui.widget.tbviewpager;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TBViewPager extends WindowInsetViewPager {
    private boolean pagingEnabled = true;
    private boolean interceptLocked = false;

    public TBViewPager(Context context) {
        super(context);
    }

    public TBViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void enablePaging() {
        pagingEnabled = true;
        // The flag is set first, so the cancel reaches the parent's handling.
        dispatchCancelEvent();
    }

    public void disablePaging() {
        // The cancel is sent while paging is still on, so the parent sees it before touches are
        // blocked.
        dispatchCancelEvent();
        pagingEnabled = false;
    }

    // Cancels any touch gesture currently in progress
    private void dispatchCancelEvent() {
        long now = SystemClock.uptimeMillis();
        // Only the action matters here. The coordinates and meta state are zero.
        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
        dispatchTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        // Disabled paging or a caught exception both return false, leaving the event for other
        // views.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            try {
                int action = ev.getAction();
                // The first move of each gesture is never intercepted, which gives children one
                // move event before the pager may take the drag.
                if (action == MotionEvent.ACTION_DOWN) {
                    // A down event resets the lock, so each gesture skips exactly one move event.
                    interceptLocked = false;
                } else if (action == MotionEvent.ACTION_MOVE && !interceptLocked) {
                    interceptLocked = true;
                    return false;
                }
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


}
