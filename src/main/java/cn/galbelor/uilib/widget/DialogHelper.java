/*
 * Builds one AlertDialog in the constructor, with two TextViews as its custom title and body;
 * setters change the texts, the button labels and the listeners kept in fields. show attaches both
 * buttons with their current labels. Every click goes through buttonListener, which calls the
 * dialog-wide listener first and then the matching per-button listener.
 */
package cn.galbelor.uilib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

/**
 * A confirm dialog with a title, a message and two buttons: the left one is the negative
 * button, the right one the positive button.
 */
public class DialogHelper {

    private final AlertDialog dialog;
    private final TextView titleView;
    private final TextView contentView;

    private String leftText = "取消";
    private String rightText = "确定";
    private OnBtnClickL leftListener;
    private OnBtnClickL rightListener;
    private DialogInterface.OnClickListener clickListener;

    public DialogHelper(Context context) {
        // Twenty density-independent pixels in device pixels, e.g. 60 at density 3.0; the message
        // also gets bottom padding, the title none.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        titleView = new TextView(context);
        titleView.setPadding(padding, padding, padding, 0);
        titleView.setTextSize(18);
        contentView = new TextView(context);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setTextSize(15);
        // The dialog is created once, so every later setter call changes the same window.
        dialog = new AlertDialog.Builder(context).setCustomTitle(titleView).setView(contentView).create();
    }

    /**
     * A dialog whose listener gets BUTTON_POSITIVE for the right button and BUTTON_NEGATIVE for
     * the left one.
     */
    public static DialogHelper create(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        DialogHelper helper = new DialogHelper(context);
        helper.setTitleText(title);
        helper.setContentText(message);
        // This listener receives every button click, alongside any listeners set through
        // setButtonListeners.
        helper.clickListener = listener;
        return helper;
    }

    public static DialogHelper createConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        return create(context, title, message, listener);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setContentText(String content) {
        contentView.setText(content);
    }

    public void setLeftButtonText(String text) {
        leftText = text;
    }

    public void setRightButtonText(String text) {
        rightText = text;
    }

    public void setNegativeButton(String text) {
        setLeftButtonText(text);
    }

    public void setPositiveButton(String text) {
        setRightButtonText(text);
    }

    /**
     * Style 1 centres the title and the message; any other style aligns them to the start.
     */
    public void setStyle(int style) {
        // Example: setStyle(1) centres both texts, while setStyle(0) puts them at the start,
        // vertically centred.
        int gravity = style == 1 ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setGravity(gravity);
        contentView.setGravity(gravity);
    }

    public void setButtonListeners(OnBtnClickL left, OnBtnClickL right) {
        leftListener = left;
        rightListener = right;
    }

    public void show() {
        // The buttons take their texts now, so the setters may be called in any order before
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, leftText, buttonListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rightText, buttonListener);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    // Hands a button click to the dialog listener and to that button's own listener
    private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (clickListener != null) {
                clickListener.onClick(dialogInterface, which);
            }
            // Any value other than BUTTON_NEGATIVE, including BUTTON_POSITIVE, goes to the
            // right-button listener.
            OnBtnClickL listener = which == DialogInterface.BUTTON_NEGATIVE ? leftListener : rightListener;
            if (listener != null) {
                // AlertDialog closes itself after a button click, so neither listener needs to
                // call dismiss.
                listener.onBtnClick();
            }
        }
    };
}
