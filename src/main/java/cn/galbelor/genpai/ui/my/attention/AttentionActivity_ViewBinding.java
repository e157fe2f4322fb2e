/*
 * Connects AttentionActivity's bound fields and its back() handler to the views under a given
 * root. The constructor looks up every view by id, fails when one is missing or of the wrong type,
 * and routes clicks on the toolbar back container to target.back(). unbind() reverses this and may
 * run only once.
 */
package cn.galbelor.genpai.ui.my.attention;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

public class AttentionActivity_ViewBinding implements Unbinder {
  private AttentionActivity target;

  private View toolbarBackLinear;

  public AttentionActivity_ViewBinding(final AttentionActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
    target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.attention_list, "field 'list'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyStateView.class);
    view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'back'");
    toolbarBackLinear = view;
    // The debouncing listener ignores a second click arriving right after the first, so back() is
    // not called twice from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    AttentionActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.back = null;
    target.title = null;
    target.close = null;
    target.list = null;
    target.emptyView = null;

    // Removing the listener stops the view from holding a reference to the activity after
    // unbinding.
    toolbarBackLinear.setOnClickListener(null);
    toolbarBackLinear = null;
  }
}
