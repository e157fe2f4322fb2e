/*
 * Binds PlayDetailActivity's six fields to views under the given root and clears them again in
 * unbind: the pager, the refresh layout, the download-progress views and the volume bar. Each
 * lookup is required and type-checked, so a layout that lacks an id or holds the wrong view type
 * fails at bind time. None of these views gets a listener here; the activity wires them itself.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.RoundProgressBar;
import cn.galbelor.genpai.ui.widget.verticalviewpager.VerticalViewPager;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyRefreshLayout;

public class PlayDetailActivity_ViewBinding implements Unbinder {
    private PlayDetailActivity target;

    public PlayDetailActivity_ViewBinding(PlayDetailActivity target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", VerticalViewPager.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipyRefreshLayout.class);
        target.rl_progress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rl_progress'", RelativeLayout.class);
        target.roundPBar = Utils.findRequiredViewAsType(source, R.id.roundPBar, "field 'roundPBar'", RoundProgressBar.class);
        target.tv_progress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tv_progress'", TextView.class);
        target.pVolumeBar = Utils.findRequiredViewAsType(source, R.id.pVolumeBar, "field 'pVolumeBar'", CustomVolumeView.class);
    }

    @Override
    public void unbind() {
        // Throws on a second call; target is nulled first so the guard works, then each bound
        // field is cleared.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        PlayDetailActivity target = this.target;
        this.target = null;

        target.mViewPager = null;
        target.swipeRefreshLayout = null;
        target.rl_progress = null;
        target.roundPBar = null;
        target.tv_progress = null;
        target.pVolumeBar = null;
    }
}
