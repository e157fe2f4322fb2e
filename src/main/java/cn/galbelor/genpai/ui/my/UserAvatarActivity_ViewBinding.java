/*
 * Binds UserAvatarActivity's avatar view from a root view and clears it again in unbind.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

public class UserAvatarActivity_ViewBinding implements Unbinder {
    private UserAvatarActivity target;

    public UserAvatarActivity_ViewBinding(UserAvatarActivity target, View source) {
        this.target = target;

        target.avatar = Utils.findRequiredViewAsType(source, R.id.niv_profile, "field 'avatar'", WebImageView.class);
    }

    @Override
    public void unbind() {
        UserAvatarActivity target = this.target;
        // Unbinding twice throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.avatar = null;
    }
}
