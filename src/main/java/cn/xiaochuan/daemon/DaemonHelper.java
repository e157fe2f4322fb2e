/*
 * Starts a service at once and registers a repeating alarm that starts it again every interval, so
 * the service comes back even if it has been stopped. Both entry points go through the same static
 * application context, so the three-argument startDaemon must run first; after that, the
 * one-argument form can start services on its own.
 */
package cn.xiaochuan.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps a service alive: starts it now and has AlarmManager start it again every interval. A start
 * of a running service only reaches its onStartCommand.
 */
public class DaemonHelper {

    /** The application context of the first startDaemon(Context, ...) call. */
    private static Context appContext;

    /**
     * Starts the service and re-starts it every intervalMs milliseconds (inexact repeating alarm).
     */
    public static void startDaemon(Context context, Class<? extends Service> serviceClass, int intervalMs) {
        // The application context is stored instead of the caller's, so the static field does not
        // keep an activity alive.
        appContext = context.getApplicationContext();
        // The first start happens now; the alarm's first start comes one interval later.
        startDaemon(serviceClass);

        Intent intent = new Intent(appContext, serviceClass);
        // The same intent, request code 0 and FLAG_UPDATE_CURRENT give back the same
        // PendingIntent, so calling again replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time while the device sleeps and wakes it when the alarm
        // fires; with intervalMs 60000 the first repeat comes a minute from now.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMs, intervalMs, pendingIntent);
    }

    /**
     * Starts the service with the context stored by startDaemon(Context, ...).
     */
    public static void startDaemon(Class<? extends Service> serviceClass) {
        // Uses the stored context, so calling this before startDaemon(Context, ...) has no context
        // to start from.
        try {
            appContext.startService(new Intent(appContext, serviceClass));
        } catch (IllegalStateException e) {
            // Android 8+ refuses starts while the app is in the background; the alarm tries again.
        }
    }
}
