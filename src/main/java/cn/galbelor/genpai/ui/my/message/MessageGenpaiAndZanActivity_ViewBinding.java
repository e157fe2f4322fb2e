/*
 * Binds MessageGenpaiAndZanActivity's views and its back click from the inflated layout; unbind
 * undoes both. The constructor fills the activity's fields and keeps the click view. unbind clears
 * them once, and a second unbind throws.
 */
package cn.galbelor.genpai.ui.my.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

public class MessageGenpaiAndZanActivity_ViewBinding implements Unbinder {
  private MessageGenpaiAndZanActivity target;

  /**
   * Kept only so unbind can remove its listener.
   */
  private View toolbarBackView;

  public MessageGenpaiAndZanActivity_ViewBinding(final MessageGenpaiAndZanActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
    target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.genpaiAndZanList, "field 'list'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyStateView.class);
    // The click goes on the enclosing toolbar_back_linear, not on the back image itself.
    view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'back'");
    toolbarBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    MessageGenpaiAndZanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so a repeated call hits the check above.
    this.target = null;

    target.back = null;
    target.title = null;
    target.close = null;
    target.list = null;
    target.emptyView = null;

    toolbarBackView.setOnClickListener(null);
    toolbarBackView = null;
  }
}
