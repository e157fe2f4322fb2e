/*
 * Shows short toasts from any thread with AppController.getInstance() as context. show(String)
 * drops empty text, shows at once on the main thread, and otherwise posts to a lazily made
 * main-looper Handler. show(Throwable) picks the text to show and hands it to show(String).
 */
package cn.galbelor.genpai.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.network.exception.ApiException;
import cn.galbelor.genpai.network.exception.NetworkException;
import cn.galbelor.genpai.network.exception.RequestException;

/**
 * Short toasts on the main thread, with the application as context.
 */
public class ToastUtils {

    /**
     * Shown when an error is of another type or carries no message.
     */
    private static final String GENERIC_ERROR = "操作失败，请稍后重试";

    private static Handler mainHandler;

    private ToastUtils() {
    }

    /**
     * Shows the text; calls from other threads are posted to the main thread.
     */
    public static void show(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppController.getInstance(), text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mainHandler == null) {
            // The Handler is bound to the main looper, so its posts run on the main thread however
            // many background threads call in.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppController.getInstance(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as show(String).
     */
    public static void showText(String text) {
        show(text);
    }

    /**
     * Server, network and request errors show their own message; any other error shows a generic text.
     */
    public static void show(Throwable error) {
        String text = null;
        if (error instanceof ApiException || error instanceof NetworkException || error instanceof RequestException) {
            // Only these three exception types expose their message; a null error fails every
            // instanceof check and also gets GENERIC_ERROR.
            text = error.getMessage();
        }
        show(TextUtils.isEmpty(text) ? GENERIC_ERROR : text);
    }

    /**
     * Same as show(Throwable).
     */
    public static void showError(Throwable error) {
        show(error);
    }
}
