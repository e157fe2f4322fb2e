/*
 * Binds the views of HorizontalWrapperFragment's layout to its fields and routes their clicks to
 * its handler methods, in the ButterKnife binder pattern. The constructor looks up each id under
 * the given root view and checks it against the field's type. For clickable views it keeps a
 * second reference in this binder, so unbind can later detach the listener. Every lookup is
 * required, so a layout missing any of these ids fails while binding rather than leaving a null
 * field. unbind reverses it all once: it nulls each fragment field it set, removes the nine click
 * listeners and refuses a second call.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

import com.airbnb.lottie.LottieAnimationView;

public class HorizontalWrapperFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; null marks the binding as already released.
     */
    private HorizontalWrapperFragment target;

    /**
     * source is the root searched for every id; the fragment's fields and handlers are reached
     * directly, so they cannot be private.
     */
    public HorizontalWrapperFragment_ViewBinding(final HorizontalWrapperFragment target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
        // Bound as a plain View, so no type is checked; findRequiredView still throws when the id
        // is absent.
        target.mThumbContainer = Utils.findRequiredView(source, R.id.thumb_container, "field 'mThumbContainer'");
        target.mThumbRecyclerView = Utils.findRequiredViewAsType(source, R.id.thumbRecyclerView, "field 'mThumbRecyclerView'", ThumbRecyclerView.class);
        View view;
        // The description names both the field and the handler, so a missing-view error says what
        // needed the view.
        view = Utils.findRequiredView(source, R.id.vPublish, "field 'vPublish' and method 'clickPublish'");
        target.vPublish = view;
        // Kept apart from target.vPublish so unbind can still reach the view to remove its
        // listener after the fragment fields are nulled.
        this.publishView = view;
        // DebouncingOnClickListener drops further clicks until the main thread has processed the
        // current one, so a quick double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPublish(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivBack, "field 'ivBack' and method 'clickBack'");
        target.ivBack = view;
        this.backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.wivAvatar, "field 'wivAvatar' and method 'clickMember'");
        // castView checks the view already found against WebImageView, so the field and the
        // listener refer to the same view.
        target.wivAvatar = Utils.castView(view, R.id.wivAvatar, "field 'wivAvatar'", WebImageView.class);
        this.avatarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickMember(p0);
            }
        });
        // Name and avatar both call clickMember, so either tap has the same effect.
        view = Utils.findRequiredView(source, R.id.tvMemberName, "field 'tvMemberName' and method 'clickMember'");
        target.tvMemberName = Utils.castView(view, R.id.tvMemberName, "field 'tvMemberName'", TextView.class);
        this.memberNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickMember(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvLike, "field 'tvLike' and method 'clickLike'");
        target.tvLike = Utils.castView(view, R.id.tvLike, "field 'tvLike'", TextView.class);
        this.likeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickLike(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvShare, "field 'tvShare' and method 'clickShare'");
        target.tvShare = Utils.castView(view, R.id.tvShare, "field 'tvShare'", TextView.class);
        this.shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam casts the clicked view to TextView because clickShare takes a TextView
                // rather than a View; a mismatch throws with both method names in the message.
                target.clickShare(Utils.castParam(p0, "doClick", 0, "clickShare", 0, TextView.class));
            }
        });
        // These views are required but get no listener, so they need no binder field for unbind.
        target.tvMusicName = Utils.findRequiredViewAsType(source, R.id.tvMusicName, "field 'tvMusicName'", TextView.class);
        target.ivMusicFlag = Utils.findRequiredViewAsType(source, R.id.ivMusicFlag, "field 'ivMusicFlag'", ImageView.class);
        target.lottieLikeAnim = Utils.findRequiredViewAsType(source, R.id.lottieLikeAnim, "field 'lottieLikeAnim'", LottieAnimationView.class);
        view = Utils.findRequiredView(source, R.id.recyclerBottomView, "field 'recyclerBottomView' and method 'clickRecyclerBottomView'");
        target.recyclerBottomView = view;
        this.recyclerBottomView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRecyclerBottomView(p0);
            }
        });
        target.memberWrapperView = Utils.findRequiredView(source, R.id.memberWrapperView, "field 'memberWrapperView'");
        view = Utils.findRequiredView(source, R.id.vFollow, "field 'vFollow' and method 'clickFollow'");
        target.vFollow = view;
        this.followView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickFollow(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.musicContainer, "field 'musicContainer' and method 'clickMusic'");
        target.musicContainer = view;
        this.musicContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickMusic(p0);
            }
        });
        target.tvErrorTip = Utils.findRequiredViewAsType(source, R.id.tvErrorTip, "field 'tvErrorTip'", TextView.class);
    }

    @Override
    public void unbind() {
        // A second unbind throws instead of silently doing nothing.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        HorizontalWrapperFragment target = this.target;
        // target is cleared before the rest of the work, so the guard above trips on any later
        // call.
        this.target = null;

        // Nulls each fragment field the constructor set, so the fragment keeps no reference to the
        // old view hierarchy.
        target.mViewPager = null;
        target.mThumbContainer = null;
        target.mThumbRecyclerView = null;
        target.vPublish = null;
        target.ivBack = null;
        target.wivAvatar = null;
        target.tvMemberName = null;
        target.tvLike = null;
        target.tvShare = null;
        target.tvMusicName = null;
        target.ivMusicFlag = null;
        target.lottieLikeAnim = null;
        target.recyclerBottomView = null;
        target.memberWrapperView = null;
        target.vFollow = null;
        target.musicContainer = null;
        target.tvErrorTip = null;

        // Listeners are detached through the binder's own references because the fragment's fields
        // were just nulled; each reference is then dropped.
        this.publishView.setOnClickListener(null);
        this.publishView = null;
        this.backView.setOnClickListener(null);
        this.backView = null;
        this.avatarView.setOnClickListener(null);
        this.avatarView = null;
        this.memberNameView.setOnClickListener(null);
        this.memberNameView = null;
        this.likeView.setOnClickListener(null);
        this.likeView = null;
        this.shareView.setOnClickListener(null);
        this.shareView = null;
        this.recyclerBottomView.setOnClickListener(null);
        this.recyclerBottomView = null;
        this.followView.setOnClickListener(null);
        this.followView = null;
        this.musicContainerView.setOnClickListener(null);
        this.musicContainerView = null;
    }

    /**
     * Each of these holds one clickable view only for unbind: set in the constructor, nulled after
     * its listener is removed.
     */
    private View publishView;

    private View backView;

    private View avatarView;

    private View memberNameView;

    private View likeView;

    private View shareView;

    private View recyclerBottomView;

    private View followView;

    private View musicContainerView;
}
