/*
 * Minimal view holder: the constructor asks the subclass to inflate a root view and then passes
 * that view to initView.
 */
package cn.galbelor.genpai.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseView {

    private final Context context;

    private final View rootView;

    /**
     * Both abstract methods run inside this constructor, before any subclass field initializers or
     * constructor body have run.
     */
    protected BaseView(Context context) {
        this.context = context;
        this.rootView = createView(LayoutInflater.from(context));
        initView(this.rootView);
    }

    protected Context getContext() {
        return context;
    }

    public View getRootView() {
        return rootView;
    }

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void initView(View rootView);

}
