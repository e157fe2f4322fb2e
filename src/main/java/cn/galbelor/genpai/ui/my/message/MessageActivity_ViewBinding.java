package cn.galbelor.genpai.ui.my.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.text.NotifyView;

public class MessageActivity_ViewBinding implements Unbinder {
  private MessageActivity target;

  private View genpaiView;

  private View fensiView;

  private View zanView;

  private View toolbarBackView;

  public MessageActivity_ViewBinding(final MessageActivity target, View source) {
    this.target = target;

    View view;
    target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
    target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
    target.notifyGenpai = Utils.findRequiredViewAsType(source, R.id.genpai_count, "field 'notifyGenpai'", NotifyView.class);
    target.notifyFansi = Utils.findRequiredViewAsType(source, R.id.fensi_count, "field 'notifyFansi'", NotifyView.class);
    target.notifyZan = Utils.findRequiredViewAsType(source, R.id.zan_count, "field 'notifyZan'", NotifyView.class);
    view = Utils.findRequiredView(source, R.id.genpai, "field 'genpaiLine' and method 'openGenpai'");
    target.genpaiLine = Utils.castView(view, R.id.genpai, "field 'genpaiLine'", RelativeLayout.class);
    genpaiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.openGenpai();
      }
    });
    view = Utils.findRequiredView(source, R.id.fensi, "field 'fensiLine' and method 'openFansi'");
    target.fensiLine = Utils.castView(view, R.id.fensi, "field 'fensiLine'", RelativeLayout.class);
    fensiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.openFansi();
      }
    });
    view = Utils.findRequiredView(source, R.id.zan, "field 'zanLine' and method 'openZan'");
    target.zanLine = Utils.castView(view, R.id.zan, "field 'zanLine'", RelativeLayout.class);
    zanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.openZan();
      }
    });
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
    MessageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.back = null;
    target.title = null;
    target.close = null;
    target.notifyGenpai = null;
    target.notifyFansi = null;
    target.notifyZan = null;
    target.genpaiLine = null;
    target.fensiLine = null;
    target.zanLine = null;

    genpaiView.setOnClickListener(null);
    genpaiView = null;
    fensiView.setOnClickListener(null);
    fensiView = null;
    zanView.setOnClickListener(null);
    zanView = null;
    toolbarBackView.setOnClickListener(null);
    toolbarBackView = null;
  }
}
