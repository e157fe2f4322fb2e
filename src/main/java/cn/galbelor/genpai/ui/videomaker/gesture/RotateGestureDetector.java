/*
 * Detects a two-finger rotation and reports it to a listener. A second finger going down stores
 * the baseline and asks onRotateBegin whether to track. While tracking, each move calls onRotate,
 * and when it returns true the baseline moves to that event, so getRotationDegrees gives the angle
 * since the last accepted step. A lifted finger or a cancel ends with onRotateEnd and a reset.
 * Since the inherited isSloppyGesture returns false, onRotateBegin is called on the second
 * finger's down.
 */
package cn.galbelor.genpai.ui.videomaker.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {
    private final OnRotateGestureListener listener;
    private boolean sloppy;

    public interface OnRotateGestureListener{
        public boolean onRotateBegin(RotateGestureDetector detector);

        public boolean onRotate(RotateGestureDetector detector);

        public void onRotateEnd(RotateGestureDetector detector);

    }

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleStartEvent(int actionCode, MotionEvent event) {
        switch (actionCode){
            case MotionEvent.ACTION_POINTER_DOWN:
                resetState();
                prevEvent = MotionEvent.obtain(event);
                timeDelta =0;
                updateStateByEvent(event);
                sloppy = isSloppyGesture(event);
                if(!sloppy){
                    // The listener's answer becomes inProgress, and false keeps the detector in
                    // start mode.
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if(!sloppy){

                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture judged sloppy at pointer down is checked again on each move and begins
                // once it no longer is.
                if(sloppy){
                    sloppy = isSloppyGesture(event);
                    if(!sloppy){
                        inProgress = listener.onRotateBegin(this);
                    }
                }
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode){
            case MotionEvent.ACTION_POINTER_UP:
                updateStateByEvent(event);
                if(!sloppy){
                    listener.onRotateEnd(this);
                }
                resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                // Moves whose pressure dropped to 0.67 of the baseline's or less are ignored and
                // the baseline stays. For example, 0.9 falling to 0.5 gives about 0.56, so the
                // move is skipped.
                if(currPressure/prevPressure>0.67f){
                    if(listener.onRotate(this)){
                        prevEvent.recycle();
                        prevEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if(!sloppy){
                    listener.onRotateEnd(this);
                }
                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        sloppy = false;
    }

    public float getRotationDegrees(){
        // The angle of the baseline finger-to-finger vector minus that of the current vector, in
        // degrees. A vector of (1,0) turning to (0,1) gives 0 - 90 = -90. Each atan2 lies in (-π,
        // π], so the result lies in (-360, 360) and is not wrapped to ±180.
        return (float) ((Math.atan2(prevDeltaY,prevDeltaX)-Math.atan2(currDeltaY,currDeltaX)) *180/Math.PI);
    }

}
