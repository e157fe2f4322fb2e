/*
 * Wraps a plain Dialog whose content is built in code as a horizontal row of a ProgressBar and a
 * TextView. The create overloads differ only in the message, and show returns the instance so
 * creating and showing can be chained.
 */
package cn.galbelor.uilib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinner and an optional message, shown while a request runs.
 */
public class LoadingDialog {

    private final Dialog dialog;

    private LoadingDialog(Activity activity, String message) {
        dialog = new Dialog(activity);
        // The title feature must be requested before setContentView below, which is why this call
        // comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside leave the dialog open; the back key can still cancel it because
        // cancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);

        // Spinner with the message beside it; the message row is left out when there is none
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));

        TextView messageView = new TextView(activity);
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        // A null message hides the TextView so its left padding leaves no gap; an empty string
        // still keeps it visible.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        layout.addView(messageView);

        dialog.setContentView(layout);
    }

    public static LoadingDialog create(Activity activity) {
        return new LoadingDialog(activity, null);
    }

    public static LoadingDialog create(Activity activity, String message) {
        return new LoadingDialog(activity, message);
    }

    /**
     * Creates the dialog and shows it at once.
     */
    public static LoadingDialog showLoading(Activity activity) {
        return create(activity).show();
    }

    public LoadingDialog show() {
        dialog.show();
        return this;
    }

    public void showLoading() {
        show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void hideLoading() {
        dismiss();
    }
}
