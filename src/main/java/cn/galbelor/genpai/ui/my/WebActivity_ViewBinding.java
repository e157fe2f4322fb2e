/*
 * ButterKnife binding for WebActivity that assigns the web view, back icon and title fields from
 * the layout and sends debounced clicks on the back row to clickBack. unbind clears those fields,
 * detaches the listener and throws if called a second time.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;

public class WebActivity_ViewBinding implements Unbinder {
    private WebActivity target;

    /**
     * Kept so unbind can detach its listener; this is the back row container, not the back icon
     * field.
     */
    private View backClickView;

    public WebActivity_ViewBinding(WebActivity target, View source) {
        this.target = target;

        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
        target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
        // The click goes to the toolbar_back_linear container, so taps anywhere on the row finish
        // the activity.
        View view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'clickBack'");
        backClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        WebActivity target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webView = null;
        target.back = null;
        target.title = null;

        backClickView.setOnClickListener(null);
        backClickView = null;
    }
}
