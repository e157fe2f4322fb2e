/*
 * Connects AuthActivity's layout to its fields and click handlers. The constructor looks up the
 * indicator and pager and attaches debounced click listeners that call qqLogin, wechatLogin,
 * weiboLogin and close. It keeps the clicked views so unbind can later detach the listeners and
 * clear the activity's fields, after which this binder cannot be used again.
 */
package cn.galbelor.genpai.ui.auth;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;

public class AuthActivity_ViewBinding implements Unbinder {
  private AuthActivity target;

  private View qqView;

  private View wechatView;

  private View weiboView;

  private View backView;

  public AuthActivity_ViewBinding(final AuthActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout or, for typed lookups, the
    // view has another class; the quoted text names the member in that error.
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", MagicIndicator.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.qq, "method 'qqLogin'");
    qqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.qqLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.wechat, "method 'wechatLogin'");
    wechatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.wechatLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.weibo, "method 'weiboLogin'");
    weiboView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.weiboLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'close'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    // A second unbind is refused because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.indicator = null;
    target.viewPager = null;

    // Removing the listeners drops the anonymous classes' references to the activity.
    qqView.setOnClickListener(null);
    qqView = null;
    wechatView.setOnClickListener(null);
    wechatView = null;
    weiboView.setOnClickListener(null);
    weiboView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
