/*
 * Connects FansiActivity's fields and back click to the views in its layout. The constructor looks
 * up each required view in the source view, and unbind clears the fields and the click listener.
 * The toolbar_back icon is both a bound field and the click target, so one lookup serves both.
 */
package cn.galbelor.genpai.ui.my.fans;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

public class FansiActivity_ViewBinding implements Unbinder {

    private FansiActivity target;

    private View backView;

    public FansiActivity_ViewBinding(final FansiActivity target, View source) {
        this.target = target;

        View view;
        // Looked up once and then cast, since the same view fills the back field and carries the
        // click listener; a missing ID or a wrong view type throws instead of leaving the field
        // null.
        view = Utils.findRequiredView(source, R.id.toolbar_back, "field 'back' and method 'back'");
        target.back = Utils.castView(view, R.id.toolbar_back, "field 'back'", ImageView.class);
        backView = view;
        // DebouncingOnClickListener ignores further taps until the current click has been handled,
        // so one double tap calls back() once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
        target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.fansi_list, "field 'list'", RecyclerView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyStateView.class);
    }

    @Override
    public void unbind() {

        FansiActivity target = this.target;
        // Unbinding twice throws, since target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.back = null;
        target.title = null;
        target.close = null;
        target.list = null;
        target.emptyView = null;

        backView.setOnClickListener(null);
        backView = null;
    }
}
