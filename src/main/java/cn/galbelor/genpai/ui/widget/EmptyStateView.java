/*
 * Builds a centred vertical column of an icon, a grey message and a hidden retry text; both
 * constructors build it through initViews. show sets the icon and message, shows the retry text
 * only for errors, and makes the whole view visible. Nothing here hides the view again, so the
 * caller does that. A tap on the retry text calls the listener given to the code constructor.
 */
package cn.galbelor.genpai.ui.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty or error state of a list: an icon, a message and, for errors, a retry button that
 * calls the listener.
 */
public class EmptyStateView extends LinearLayout {

    public interface EmptyStateRetryListener {
        void onRetry();
    }

    /**
     * Set only by the code constructor; the layout constructor leaves it null.
     */
    private EmptyStateRetryListener listener;
    private ImageView iconView;
    private TextView textView;
    private TextView retryView;

    /**
     * Built in code and added by the caller; it stays hidden until showEmpty or showError.
     */
    public EmptyStateView(Context context, EmptyStateRetryListener listener) {
        super(context);
        this.listener = listener;
        initViews();
        setVisibility(View.GONE);
    }

    /**
     * Inflated from a layout: it shows a plain empty message, and the screen shows or hides it.
     */
    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        textView.setText("暂无内容");
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp in pixels, used as the message's top gap and as the retry text's padding on every
        // side. At density 2 this is 24 px.
        int margin = (int) (12 * getResources().getDisplayMetrics().density);

        iconView = new ImageView(getContext());
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(getContext());
        textView.setTextSize(14);
        textView.setTextColor(0xFF999999);
        textView.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = margin;
        addView(textView, textParams);

        retryView = new TextView(getContext());
        retryView.setText("点击重试");
        retryView.setTextSize(14);
        retryView.setTextColor(0xFF666666);
        retryView.setPadding(margin, margin, margin, margin);
        // The retry text stays hidden until showError, so a plain empty state shows no button.
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        });
        addView(retryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void showEmpty(@DrawableRes int icon, String text) {
        show(icon, text, false);
    }

    /**
     * Shows the error with the retry button.
     */
    public void showError(@DrawableRes int icon, String text) {
        show(icon, text, true);
    }

    private void show(int icon, String text, boolean retry) {
        iconView.setImageResource(icon);
        textView.setText(text);
        // Both branches set the visibility, so calling showEmpty after an error hides the retry
        // text again.
        retryView.setVisibility(retry ? View.VISIBLE : View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the message; the icon, the retry text and the view's visibility stay as they
     * were.
     */
    public void setContentDesc(String text) {
        textView.setText(text);
    }
}
