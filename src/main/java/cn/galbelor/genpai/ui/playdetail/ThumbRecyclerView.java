/*
 * A RecyclerView for the thumbnail strip that can refuse touches, reports its size to a listener
 * and fixes a zero layout width after a delay. While touch is disabled, every event is swallowed
 * and each finger lift is reported as a disabled click. onSizeChanged tells the listener whether
 * this is the first measured size. onMeasure schedules a reset to wrap-content width and
 * match-parent height whenever the layout width is 0.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ThumbRecyclerView extends RecyclerView {

    /**
     * Bound to the looper of the thread that creates the view, so the layout reset runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * False by default, so the view refuses touch until setTouchEnabled(true) is called.
     */
    private boolean touchEnabled;
    private OnSizeChangedListener sizeChangedListener;
    private OnDisabledClickListener disabledClickListener;
    /**
     * Cleared only after a listener has been told, so the first report to a listener set late
     * still says firstMeasured.
     */
    private boolean firstSizeChange = true;

    private Runnable resetLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            getLayoutParams().height = LayoutParams.MATCH_PARENT;
            requestLayout();
        }
    };

    public interface OnSizeChangedListener {
        void onSizeMeasured(boolean firstMeasured, int w, int h);
    }

    public interface OnDisabledClickListener {
        void onDisabledClick();
    }

    public ThumbRecyclerView(Context context) {
        super(context);
    }

    public ThumbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeMeasured(firstSizeChange, w, h);
            firstSizeChange = false;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (getLayoutParams().width == 0) {
            // Removing before posting keeps one reset pending, so a run of measures pushes it back
            // to 300 ms after the last one.
            handler.removeCallbacks(resetLayoutRunnable);
            handler.postDelayed(resetLayoutRunnable, 300);
        }
    }

    public void setOnClickWhenDisabledListener(OnDisabledClickListener disabledClickListener) {
        this.disabledClickListener = disabledClickListener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            // Only ACTION_UP fires the callback, so one tap gives one disabled click; returning
            // true consumes the whole gesture, so children receive none of it.
            if (ev.getAction() == MotionEvent.ACTION_UP && null != disabledClickListener) {
                disabledClickListener.onDisabledClick();
            }
            return true;
        }
    }
}
