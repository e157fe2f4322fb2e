/*
 * Base for touch gesture detectors. onTouchEvent masks the action code and passes it to
 * handleStartEvent until a subclass sets inProgress, and to handleInProgressEvent after that,
 * always reporting the event as consumed. Subclasses keep prevEvent as the baseline and call
 * updateStateByEvent on each event to store a copy of it, the time since the baseline and both
 * pressures. resetState recycles both copies and clears inProgress.
 */
package cn.galbelor.genpai.ui.videomaker.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {
    protected final Context context;
    protected boolean inProgress;

    protected MotionEvent prevEvent;
    protected MotionEvent currEvent;

    protected float currPressure;
    protected float prevPressure;
    protected long timeDelta;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        if (!inProgress) {
            handleStartEvent(actionCode, event);
        } else {
            handleInProgressEvent(actionCode, event);
        }
        return true;
    }

    protected  abstract  void  handleStartEvent(int actionCode, MotionEvent event);


    protected abstract void handleInProgressEvent(int actionCode , MotionEvent event);


    protected void updateStateByEvent(MotionEvent curr){
        final  MotionEvent prev = prevEvent;

        if(currEvent !=null){
            currEvent.recycle();
            currEvent = null;
        }
        // A copy is kept because the incoming event is not owned here. The older copy is recycled
        // first.
        currEvent = MotionEvent.obtain(curr);
        // Requires prevEvent to be set, so subclasses obtain it before the first update.
        timeDelta = curr.getEventTime() - prev.getEventTime();
        int i = curr.getActionIndex();
        currPressure = curr.getPressure(i);
        int j = prev.getActionIndex();
        prevPressure = prev.getPressure(j);


    }

    protected void resetState(){
        if(prevEvent !=null){
            prevEvent.recycle();
            prevEvent = null;
        }

        if(currEvent!=null){
            currEvent.recycle();
            currEvent = null;
        }

        inProgress = false;
    }

    public boolean isInProgress(){
        return  inProgress;
    }
}
