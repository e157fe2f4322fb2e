/*
 * Static helpers that hide or show the soft keyboard, build a content address for a camera output
 * file and tell whether the running process is the app's main one. prepare only calls
 * hideSoftInput. The keyboard helpers fetch InputMethodManager from the given context on each
 * call, and they skip the call when the service is missing.
 */
package cn.galbelor.genpai.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.util.List;

/**
 * Keyboard, process and camera helpers used around the photo picker and search screens.
 */
public class ImagePickHelper {

    private ImagePickHelper() {
    }

    /**
     * Readies the screen for the photo action sheet: the soft keyboard is hidden so it does not cover the sheet.
     */
    public static void prepare(Activity activity) {
        hideSoftInput(activity);
    }

    /**
     * The address the camera app writes its picture to: the file, under the app's pic/ folder,
     * through the app's FileProvider (a file:// address may not leave the app).
     */
    public static Uri cameraOutputUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider", so a provider with exactly that
        // authority must be declared for the package; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * True when this process is the app's main process (its name is the package name).
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            // The running process is found by matching its pid. A process named "a.b:push" in
            // package "a.b" would answer false, because the names differ.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        // With no process list the app runs as its single, main process.
        return true;
    }

    /**
     * Hides the soft keyboard from the activity's focused view (or its window).
     */
    public static void hideSoftInput(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, so the call still names
        // this activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field and shows the soft keyboard for it.
     */
    public static void showSoftInput(EditText editText, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method manager opens the keyboard only for
        // the view that has focus.
        editText.requestFocus();
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
