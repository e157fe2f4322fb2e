/*
 * Assigns the required webview view to ProtocolActivity.webView on construction. unbind clears it,
 * and throws IllegalStateException if the binding was already cleared.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;

public class ProtocolActivity_ViewBinding implements Unbinder {
    private ProtocolActivity target;

    public ProtocolActivity_ViewBinding(ProtocolActivity target, View source) {
        this.target = target;

        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    }

    @Override
    public void unbind() {
        ProtocolActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webView = null;
    }
}
