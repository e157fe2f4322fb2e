/*
 * Connects PlayFragment's view fields to views in the inflated layout by id, and clears them
 * again. The constructor fills each field with a required lookup that fails on a missing id or a
 * wrong type. unbind nulls the same fields, so the fragment holds no views after it.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.AspectRatioFrameLayout;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

import com.airbnb.lottie.LottieAnimationView;

public class PlayFragment_ViewBinding implements Unbinder {
    private PlayFragment target;

    /**
     * Each description string names its field so a failed lookup says which one; vPause uses the
     * untyped lookup because it is a plain View.
     */
    public PlayFragment_ViewBinding(PlayFragment target, View source) {
        this.target = target;

        target.mThumbView = Utils.findRequiredViewAsType(source, R.id.wivThumb, "field 'mThumbView'", WebImageView.class);
        target.textureViewWrapper = Utils.findRequiredViewAsType(source, R.id.textureViewWrapper, "field 'textureViewWrapper'", AspectRatioFrameLayout.class);
        target.textureView = Utils.findRequiredViewAsType(source, R.id.textureView, "field 'textureView'", TextureView.class);
        target.ivLoading = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'ivLoading'", ImageView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", FrameLayout.class);
        target.lottieDoubleTap = Utils.findRequiredViewAsType(source, R.id.lottieDoubleTap, "field 'lottieDoubleTap'", LottieAnimationView.class);
        target.vPause = Utils.findRequiredView(source, R.id.vPauseCover, "field 'vPause'");

    }

    @Override
    public void unbind() {
        PlayFragment target = this.target;
        // The first unbind clears target, so a second call throws.
        if (null == target) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mThumbView = null;
        target.textureViewWrapper = null;
        target.textureView = null;
        target.ivLoading = null;
        target.rootView = null;
        target.lottieDoubleTap = null;
        target.vPause = null;
    }
}
