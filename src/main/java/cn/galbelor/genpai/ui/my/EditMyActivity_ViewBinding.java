/*
 * Wires EditMyActivity's fields to views found in the layout and routes taps on male, female and
 * head_pic_layout to maleClick, femalClick and clickHead. The constructor fills every field and
 * keeps the three clickable views. unbind clears the fields and detaches those listeners, and it
 * can run only once per binding.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

public class EditMyActivity_ViewBinding implements Unbinder {
    private EditMyActivity target;

    /**
     * Held only so unbind can detach their listeners.
     */
    private View maleView;
    private View femaleView;
    private View headPicLayoutView;

    /**
     * Each lookup is required, so a layout lacking any of these ids fails here rather than leaving
     * a null field.
     */
    public EditMyActivity_ViewBinding(final EditMyActivity target, View source) {
        this.target = target;

        View view;
        target.headPic = Utils.findRequiredViewAsType(source, R.id.head_pic, "field 'headPic'", WebImageView.class);
        target.back = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'back'", ImageView.class);
        target.close = Utils.findRequiredViewAsType(source, R.id.toolbar_close, "field 'close'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
        target.save = Utils.findRequiredViewAsType(source, R.id.toolbar_save, "field 'save'", TextView.class);
        target.backLinear = Utils.findRequiredViewAsType(source, R.id.toolbar_back_linear, "field 'backLinear'", LinearLayout.class);
        target.nick = Utils.findRequiredViewAsType(source, R.id.nick, "field 'nick'", EditText.class);
        target.gender = Utils.findRequiredViewAsType(source, R.id.gender, "field 'gender'", TextView.class);
        target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", TextView.class);
        target.school = Utils.findRequiredViewAsType(source, R.id.school, "field 'school'", TextView.class);
        target.sign = Utils.findRequiredViewAsType(source, R.id.sign, "field 'sign'", EditText.class);

        // One lookup serves both the field and the click handler; castView checks the type.
        view = Utils.findRequiredView(source, R.id.male, "field 'male' and method 'maleClick'");
        target.male = Utils.castView(view, R.id.male, "field 'male'", TextView.class);
        maleView = view;
        // DebouncingOnClickListener drops rapid repeat taps, so a double tap runs maleClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.maleClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.female, "field 'female' and method 'femalClick'");
        target.female = Utils.castView(view, R.id.female, "field 'female'", TextView.class);
        femaleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.femalClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.head_pic_layout, "method 'clickHead'");
        headPicLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickHead();
            }
        });

    }

    @Override
    public void unbind() {
        EditMyActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of running twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.headPic = null;
        target.back = null;
        target.close = null;
        target.title = null;
        target.save = null;
        target.backLinear = null;
        target.nick = null;
        target.gender = null;
        target.birthday = null;
        target.school = null;
        target.sign = null;
        target.male = null;
        target.female = null;
        // Removing the listeners stops them from calling into the activity after unbind.
        maleView.setOnClickListener(null);
        maleView = null;
        femaleView.setOnClickListener(null);
        femaleView = null;
        headPicLayoutView.setOnClickListener(null);
        headPicLayoutView = null;
    }
}
