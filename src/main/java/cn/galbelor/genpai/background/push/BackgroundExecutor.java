/*
 * Lazily creates one shared background-priority HandlerThread and hands it out, so callers can
 * queue, delay and cancel Runnables that all run one after another on that single thread. The
 * thread is started inside its constructor before the Handler is built, because getLooper needs a
 * running thread to return its Looper.
 */
package cn.galbelor.genpai.background.push;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public final class BackgroundExecutor {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built thread to
     * every caller.
     */
    private static volatile BackgroundThread instance = null;

    public static BackgroundThread getInstance() {
        if (instance == null) {
            synchronized (BackgroundThread.class) {
                if (instance == null)
                    instance = new BackgroundThread("Background", Process.THREAD_PRIORITY_BACKGROUND);
            }
        }
        return instance;
    }

    public static class BackgroundThread extends HandlerThread {

        final private Handler handler;

        private BackgroundThread(String name, int priority) {
            super(name, priority);
            start();
            handler = new Handler(getLooper());
        }

        public void post(Runnable runnable) {
            handler.post(runnable);
        }

        public void postDelayed(Runnable runnable,long delayMillis){
            handler.postDelayed(runnable,delayMillis);
        }

        public void removeCallbacks(Runnable runnable){
            handler.removeCallbacks(runnable);

        }
    }
}
