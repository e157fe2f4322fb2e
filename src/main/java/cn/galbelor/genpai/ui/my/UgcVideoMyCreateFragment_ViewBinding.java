/*
 * Binds the layout's empty_view into UgcVideoMyCreateFragment.emptyView when constructed, and
 * clears it on unbind. A second unbind throws IllegalStateException because the target reference
 * has already been dropped.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

public class UgcVideoMyCreateFragment_ViewBinding implements Unbinder {
  private UgcVideoMyCreateFragment target;

  public UgcVideoMyCreateFragment_ViewBinding(UgcVideoMyCreateFragment target, View source) {
    this.target = target;

    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyStateView.class);
  }

  @Override
  public void unbind() {
    UgcVideoMyCreateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyView = null;
  }
}
