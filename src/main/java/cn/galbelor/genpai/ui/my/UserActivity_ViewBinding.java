/*
 * Binds UserActivity's views from a root view in the Butter Knife style. The constructor looks up
 * each id in source with the required-view helpers, which throw when a view is missing or has the
 * wrong type, and writes the result into the activity's package-visible fields. It also attaches
 * three debounced click handlers: the follow button, the settings icon and the back container.
 * unbind reverses everything once: it nulls each field, removes the click listeners and drops the
 * target, so a second call throws.
 */
package cn.galbelor.genpai.ui.my;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.StickyNavLayout;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;

public class UserActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null here marks the bindings as already cleared.
     */
    private UserActivity target;

    /**
     * These three views are kept only so unbind can remove their click listeners.
     */
    private View guanzhuView;
    private View settingView;
    private View backLinearView;

    public UserActivity_ViewBinding(final UserActivity activity, View source) {
        target = activity;

        activity.stickyNavLayout  =Utils.findRequiredViewAsType(source, R.id.stickyNavLayout, "field 'stickyNavLayout'", StickyNavLayout.class);
        activity.viewPager        = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_viewpager, "field 'viewPager'", ViewPager.class);
        activity.indicator        = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_indicator, "field 'indicator'", MagicIndicator.class);
        activity.mTopContainer    = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_topview, "field 'mTopContainer'", FrameLayout.class);
        activity.back             = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
        activity.icon             = Utils.findRequiredViewAsType(source, R.id.toolbar_icon, "field 'icon'", WebImageView.class);
        activity.title            = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);

        // The follow button is looked up once and serves both as the guanzhu field and as the
        // click source for startAttention.
        View view = Utils.findRequiredView(source, R.id.toolbar_guanzhu, "field 'guanzhu' and method 'startAttention'");
        activity.guanzhu = Utils.castView(view, R.id.toolbar_guanzhu, "field 'guanzhu'", TextView.class);
        guanzhuView = view;
        // Debounced clicks forward to startAttention, which follows or unfollows depending on the
        // button's current text.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.startAttention();
            }
        });

        view = Utils.findRequiredView(source, R.id.setting, "field 'setting' and method 'openSettingsActivity'");
        activity.setting = Utils.castView(view, R.id.setting, "field 'setting'", ImageView.class);
        settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.openSettingsActivity();
            }
        });

        activity.toolbar          = Utils.findRequiredViewAsType(source, R.id.toolbar_liner, "field 'toolbar'", LinearLayout.class);
        activity.titleMiddle      = Utils.findRequiredViewAsType(source, R.id.toolbar_title_middle, "field 'titleMiddle'", TextView.class);
        activity.memberOtherAvatar =Utils.findRequiredViewAsType(source, R.id.member_avatar_other, "field 'memberOtherAvatar'", WebImageView.class);
        // Bound as a plain View, since no narrower type is asked for.
        activity.scrollView       = Utils.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");

        // The back container has no field; it is looked up only to route clicks to clickBack.
        view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'clickBack'");
        backLinearView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        UserActivity activity = target;
        // A second unbind call fails here instead of clearing the fields twice.
        if (activity == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        activity.stickyNavLayout = null;
        activity.viewPager = null;
        activity.indicator = null;
        activity.mTopContainer = null;
        activity.back = null;
        activity.icon = null;
        activity.title = null;
        activity.guanzhu = null;
        activity.setting = null;
        activity.toolbar = null;
        activity.titleMiddle = null;
        activity.memberOtherAvatar = null;
        activity.scrollView = null;

        // Removing the listeners stops the views from holding the anonymous handlers, which
        // capture the activity.
        guanzhuView.setOnClickListener(null);
        guanzhuView = null;
        settingView.setOnClickListener(null);
        settingView = null;
        backLinearView.setOnClickListener(null);
        backLinearView = null;
    }
}
