/*
 * Wires four views inside an UCropActivity's view tree to its reset, crop, resetRotate and
 * rotateByAngle methods through debounced click listeners, and undoes that wiring in unbind. The
 * constructor looks up each view by id, keeps it in a field and attaches a listener that calls
 * back into target. unbind may run only once and then clears target, each listener and each held
 * view.
 */
package com.yalantis.ucrop;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.b.R;

public class UCropActivity_ViewBinding implements Unbinder {
  private UCropActivity target;

  private View view2131361919;

  private View view2131361920;

  private View view2131361932;

  private View view2131361933;

  public UCropActivity_ViewBinding(UCropActivity target) {
    // Searches from the window's decor view, so the activity's content must already be set or the
    // required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  public UCropActivity_ViewBinding(final UCropActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails instead of returning null when the id is absent; the string names the
    // bound method for that error.
    view = Utils.findRequiredView(source, R.id.reset, "method 'reset'");
    view2131361919 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reset();
      }
    });
    view = Utils.findRequiredView(source, R.id.crop, "method 'crop'");
    view2131361920 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.crop();
      }
    });
    view = Utils.findRequiredView(source, R.id.wrapper_reset_rotate, "method 'resetRotate'");
    view2131361932 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetRotate();
      }
    });
    view = Utils.findRequiredView(source, R.id.wrapper_rotate_by_angle, "method 'rotateByAngle'");
    view2131361933 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rotateByAngle();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each anonymous listener captures target, so clearing them stops these views from keeping the
    // activity reachable.
    view2131361919.setOnClickListener(null);
    view2131361919 = null;
    view2131361920.setOnClickListener(null);
    view2131361920 = null;
    view2131361932.setOnClickListener(null);
    view2131361932 = null;
    view2131361933.setOnClickListener(null);
    view2131361933 = null;
  }
}
