/*
 * ButterKnife binding for UserHeadDetail. The constructor finds each annotated view in the source
 * layout, casts it to its field's type, assigns it, and attaches debounced click listeners to the
 * edit button and the member avatar. The two avatar handlers share one listener, which runs
 * openMessage and then clickMemberAvatar. unbind clears every field and listener and drops the
 * target, so a second call throws. otherAvatar is not bound here; UserHeadDetail receives it
 * through a setter.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.text.NotifyView;

public class UserHeadDetail_ViewBinding implements Unbinder {
    private UserHeadDetail target;

    /**
     * Views that got listeners are kept so unbind can detach them.
     */
    private View editView;
    private View memberAvatarView;

    public UserHeadDetail_ViewBinding(UserHeadDetail target, View source) {
        this.target = target;

        View view;
        // Throws with this description, naming the field and method that need the view, if the id
        // is absent from the layout.
        view = Utils.findRequiredView(source, R.id.edit, "field 'edit' and method 'editClick'");
        target.edit = Utils.castView(view, R.id.edit, "field 'edit'", Button.class);
        editView = view;
        // The debouncing listener drops repeat taps that arrive before it re-enables itself, so a
        // fast double tap runs editClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editClick();
            }
        });
        target.nick = Utils.findRequiredViewAsType(source, R.id.nick, "field 'nick'", TextView.class);
        target.gender = Utils.findRequiredViewAsType(source, R.id.gender, "field 'gender'", TextView.class);
        target.xingzuo = Utils.findRequiredViewAsType(source, R.id.xingzuo, "field 'xingzuo'", TextView.class);
        target.fensi = Utils.findRequiredViewAsType(source, R.id.fensi, "field 'fensi'", TextView.class);
        target.guanzhu = Utils.findRequiredViewAsType(source, R.id.guanzhu, "field 'guanzhu'", TextView.class);
        target.zan = Utils.findRequiredViewAsType(source, R.id.zan, "field 'zan'", TextView.class);
        target.sign = Utils.findRequiredViewAsType(source, R.id.sign, "field 'sign'", TextView.class);
        target.notifyFansiView = Utils.findRequiredViewAsType(source, R.id.notify_fensi, "field 'notifyFansiView'", NotifyView.class);
        target.notifyAttentionView = Utils.findRequiredViewAsType(source, R.id.notify_guanzhu, "field 'notifyAttentionView'", NotifyView.class);
        target.notifyZanView = Utils.findRequiredViewAsType(source, R.id.notify_zan, "field 'notifyZanView'", NotifyView.class);
        target.fensiLiner = Utils.findRequiredViewAsType(source, R.id.fensi_liner, "field 'fensiLiner'", LinearLayout.class);
        target.guanzhuLiner = Utils.findRequiredViewAsType(source, R.id.guanzhu_liner, "field 'guanzhuLiner'", LinearLayout.class);
        target.zanLiner = Utils.findRequiredViewAsType(source, R.id.zan_liner, "field 'zanLiner'", LinearLayout.class);
        // One lookup serves the field and both handlers because they share the same id.
        view = Utils.findRequiredView(source, R.id.member_avatar, "field 'memberAvatar', method 'openMessage', and method 'clickMemberAvatar'");
        target.memberAvatar = Utils.castView(view, R.id.member_avatar, "field 'memberAvatar'", WebImageView.class);
        memberAvatarView = view;
        // Order matters: openMessage runs before clickMemberAvatar on every tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.openMessage();
                target.clickMemberAvatar();
            }
        });
    }

    @Override
    public void unbind() {
        UserHeadDetail target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so a repeated unbind fails the check above instead of touching
        // released views.
        this.target = null;

        target.edit = null;
        target.nick = null;
        target.gender = null;
        target.xingzuo = null;
        target.fensi = null;
        target.guanzhu = null;
        target.zan = null;
        target.sign = null;
        target.notifyFansiView = null;
        target.notifyAttentionView = null;
        target.notifyZanView = null;
        target.fensiLiner = null;
        target.guanzhuLiner = null;
        target.zanLiner = null;
        target.memberAvatar = null;

        // The listeners capture the target, so detaching them stops the views from calling into a
        // header whose fields are now null.
        editView.setOnClickListener(null);
        editView = null;
        memberAvatarView.setOnClickListener(null);
        memberAvatarView = null;
    }
}
