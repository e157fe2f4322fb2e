/*
 * Binds RegisterFragment's views. next and cc are both fields and click sources, routed through
 * debounced listeners to nextStep and openRegion. phone, verifyEdit and verifySend are plain field
 * lookups. unbind clears all five fields and the two listeners and throws if called a second time.
 */
package cn.galbelor.genpai.ui.auth;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;

public class RegisterFragment_ViewBinding implements Unbinder {
  private RegisterFragment target;

  private View nextView;

  private View ccView;

  public RegisterFragment_ViewBinding(final RegisterFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves as field and click target; the cast throws if the view with this id is not
    // a TextView.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'nextStep'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextStep();
      }
    });
    view = Utils.findRequiredView(source, R.id.cc, "field 'cc' and method 'openRegion'");
    target.cc = Utils.castView(view, R.id.cc, "field 'cc'", TextView.class);
    ccView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRegion();
      }
    });
    // These three get no listeners here; the fragment attaches its own text watchers and the span
    // on verifySend.
    target.phone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phone'", EditText.class);
    target.verifyEdit = Utils.findRequiredViewAsType(source, R.id.verify_edit, "field 'verifyEdit'", EditText.class);
    target.verifySend = Utils.findRequiredViewAsType(source, R.id.verify_send, "field 'verifySend'", TextView.class);
  }

  @Override
  public void unbind() {
    RegisterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
    target.cc = null;
    target.phone = null;
    target.verifyEdit = null;
    target.verifySend = null;

    // Only next and cc received listeners, so only their views are kept and detached.
    nextView.setOnClickListener(null);
    nextView = null;
    ccView.setOnClickListener(null);
    ccView = null;
  }
}
