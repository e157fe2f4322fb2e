/*
 * Binds RegisterNickActivity's views to its fields and routes their clicks to its handler methods,
 * then undoes all of it in unbind. The constructor finds each required view in source, casts it
 * into the matching field, and keeps its own reference to each clickable view so that unbind can
 * remove the listeners. Every click goes through butterknife's DebouncingOnClickListener, which
 * drops rapid repeated clicks.
 */
package cn.galbelor.genpai.ui.auth;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;

public class RegisterNickActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private RegisterNickActivity target;

    private View viewHeadPic;
    private View viewMale;
    private View viewFemale;
    private View viewOk;
    private View viewClose;
    private View viewHeadPicLayout;
    private View viewToolbarBack;

    public RegisterNickActivity_ViewBinding(final RegisterNickActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the layout, and the description string
        // appears in that error message.
        view = Utils.findRequiredView(source, R.id.head_pic, "field 'headPic' and method 'setHead'");
        target.headPic = Utils.castView(view, R.id.head_pic, "field 'headPic'", ImageView.class);
        viewHeadPic = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setHead();
            }
        });
        // nick and pwd have no click handler, so each is found and cast in one step and no view
        // reference is kept.
        target.nick = Utils.findRequiredViewAsType(source, R.id.nick, "field 'nick'", EditText.class);
        view = Utils.findRequiredView(source, R.id.male, "field 'male' and method 'maleClick'");
        target.male = Utils.castView(view, R.id.male, "field 'male'", TextView.class);
        viewMale = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.maleClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.female, "field 'female' and method 'femalClick'");
        target.female = Utils.castView(view, R.id.female, "field 'female'", TextView.class);
        viewFemale = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.femalClick();
            }
        });
        target.pwd = Utils.findRequiredViewAsType(source, R.id.pwd, "field 'pwd'", EditText.class);
        view = Utils.findRequiredView(source, R.id.ok, "field 'ok' and method 'submit'");
        target.ok = Utils.castView(view, R.id.ok, "field 'ok'", TextView.class);
        viewOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.submit();
            }
        });
        view = Utils.findRequiredView(source, R.id.close, "field 'close' and method 'clickClose'");
        target.close = Utils.castView(view, R.id.close, "field 'close'", ImageView.class);

        viewClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickClose();
            }
        });

        // head_pic_layout and toolbar_back_linear have click handlers but no field on the
        // activity, so only the view reference is stored.
        view = Utils.findRequiredView(source, R.id.head_pic_layout, "method 'setHeadPic'");
        viewHeadPicLayout = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setHeadPic();
            }
        });
        view = Utils.findRequiredView(source, R.id.toolbar_back_linear, "method 'close'");
        viewToolbarBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });

    }

    @Override
    public void unbind() {
        RegisterNickActivity target = this.target;
        // Unbinding twice throws instead of clearing already-null references.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields stops the activity from holding views after unbinding.
        target.headPic = null;
        target.nick = null;
        target.male = null;
        target.female = null;
        target.pwd = null;
        target.ok = null;
        target.close = null;

        // Removing the listeners drops the anonymous listeners, which capture target, so the views
        // no longer reference the activity.
        viewHeadPic.setOnClickListener(null);
        viewHeadPic = null;
        viewMale.setOnClickListener(null);
        viewMale = null;
        viewFemale.setOnClickListener(null);
        viewFemale = null;
        viewOk.setOnClickListener(null);
        viewOk = null;
        viewClose.setOnClickListener(null);
        viewClose = null;
        viewHeadPicLayout.setOnClickListener(null);
        viewHeadPicLayout = null;
        viewToolbarBack.setOnClickListener(null);
        viewToolbarBack = null;

    }
}
