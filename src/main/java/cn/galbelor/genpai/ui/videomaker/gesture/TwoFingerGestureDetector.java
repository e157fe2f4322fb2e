/*
 * Adds, on top of the base state, the vector from pointer 0 to pointer 1 for both the baseline and
 * the current event, which RotateGestureDetector turns into an angle. The edge slop is read from
 * ViewConfiguration at construction. isSloppyGesture returns false here, so no gesture counts as
 * sloppy unless a subclass overrides it.
 */
package cn.galbelor.genpai.ui.videomaker.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

    private final float edgeSlop;
    private float prevFingerDiameter;
    private float currFingerDiameter;

    protected float prevDeltaX;
    protected float prevDeltaY;
    protected float currDeltaX;
    protected float currDeltaY;


    public TwoFingerGestureDetector(Context context) {
        super(context);
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);
        final MotionEvent prev = prevEvent;
        try {
            prevFingerDiameter = -1;
            currFingerDiameter = -1;
            // Pointer indices 0 and 1 are assumed. When an event has fewer than two pointers, getX
            // throws, and the deltas not yet reached keep their earlier values.
            float px0 = prev.getX(0);
            float py0 = prev.getY(0);
            float px1 = prev.getX(1);
            float py1 = prev.getY(1);
            prevDeltaX = px1 - px0;
            prevDeltaY = py1 - py0;
            float cx0 = curr.getX(0);
            float cy0 = curr.getY(0);
            float cx1 = curr.getX(1);
            float cy1 = curr.getY(1);
            currDeltaX = cx1 - cx0;
            currDeltaY = cy1 - cy0;
        } catch (IllegalArgumentException e) {
            // one of the events has fewer than two pointers
        }
    }

    protected boolean isSloppyGesture(MotionEvent curr) {
        return false;
    }

    @Override
    protected abstract void handleStartEvent(int actionCode, MotionEvent event);

    @Override
    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);
}
