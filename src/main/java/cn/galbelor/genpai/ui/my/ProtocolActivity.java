/*
 * Shows the activity_protocol layout and binds its WebView into webView; beyond choosing the
 * layout, it adds nothing to the base activity.
 */
package cn.galbelor.genpai.ui.my;

import android.os.Bundle;
import android.webkit.WebView;

import butterknife.BindView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.BaseActivity;

/**
 * 用户协议
 */
public class ProtocolActivity extends BaseActivity {
    /**
     * Package-private so the binding class can assign it.
     */
    @BindView(R.id.webview)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_protocol;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();
    }
}
