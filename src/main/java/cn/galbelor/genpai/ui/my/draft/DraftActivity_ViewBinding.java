/*
 * Wires DraftActivity's views and its back click by hand. The constructor looks up each required
 * view in the source view and assigns it to the activity's fields, and unbind later clears them. A
 * missing ID throws during lookup instead of leaving a field null.
 */
package cn.galbelor.genpai.ui.my.draft;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;

public class DraftActivity_ViewBinding implements Unbinder {

    private DraftActivity target;

    private View backView;

    public DraftActivity_ViewBinding(final DraftActivity target, View source) {
        this.target = target;

        target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
        target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.draft_list,  "field 'list'", RecyclerView.class);

        // The click target is the toolbar_back_linear container, not the toolbar_back icon bound
        // above, so the whole container area triggers back().
        backView = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'back'");
        // DebouncingOnClickListener ignores further taps until the current click has been handled,
        // so one double tap runs back() once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {

        DraftActivity target = this.target;
        // A second unbind throws, since target is set to null on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.back = null;
        target.title = null;
        target.close = null;
        target.list = null;

        // Removing the listener drops the anonymous listener's reference to the activity.
        backView.setOnClickListener(null);
        backView = null;
    }
}
