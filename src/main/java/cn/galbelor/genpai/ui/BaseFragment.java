/*
 * Base fragment that, once its view exists, binds views, runs initViews and then initData, and
 * registers on the event bus. It undoes the binding and the registration when the view is
 * destroyed, so both follow the view's lifetime rather than the fragment's.
 */
package cn.galbelor.genpai.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment {

    private Unbinder unbinder;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unbinder = ButterKnife.bind(this, view);

        initViews();

        initData();

        // Registration comes after initData, so events posted during setup are not delivered to
        // this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * No-op handler so that subclasses without handlers of their own can still register.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void emptyEvent(BusEvent evt) {

    }

    public void initViews() {
        // do nothing by default. sub class may override
    }

    public void initData() {
        // do nothing by default. sub class may override
    }

    /**
     * This class never calls it; a subclass must invoke it itself.
     */
    public void initListeners() {
        // do nothing by default. sub class may override
    }

}
