/*
 * Shows a web page full screen, with a title chosen by an integer type. start puts the link and
 * type into the intent and initData reads them back into fields. setupStatusBar, a base-class hook
 * overridden here, then sets the title and loads the URL from those fields, so it relies on
 * initData having run first. Links tapped inside the page load in the same WebView, with
 * JavaScript enabled and cache-first loading.
 */
package cn.galbelor.genpai.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.BaseActivity;

public class WebActivity extends BaseActivity {


    @BindView(R.id.webview)
    WebView webView;
    @BindView(R.id.toolbar_back)
    ImageView back;
    @BindView(R.id.toolbar_title)
    TextView title;

    private String url;
    private int type;

    /**
     * The extra keys must match the ones read in initData.
     */
    public static void start(Context context, String link, int type) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.content_web;
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // A missing type defaults to 0, which matches no title branch and leaves the layout's
        // title.
        type = intent.getIntExtra("type",0);
        return super.initData(savedInstanceState);
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();
        updateTitle();
        // A null or empty url leaves the WebView blank with its default settings.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Cached copies are used even when expired, and the network is used only when nothing
            // is cached.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.setWebChromeClient(new WebChromeClient() );
        }
    }

    @OnClick(R.id.toolbar_back_linear)
    public void clickBack() {
        finish();
    }

    private void updateTitle() {
        // Types 1, 2 and 3 map to fixed titles; any other value leaves the title unchanged.
        if (type == 1) {
            title.setText("关于up");
        } else if (type == 3){
            title.setText("用户反馈与帮助");
        } else if (type == 2) {
            title.setText("用户协议");
        }
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }
}
