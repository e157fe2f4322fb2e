/*
 * Shared base for fragment-hosting screens. onCreate runs a fixed sequence: event-bus
 * registration, optional layout inflation, view binding, the subclass's initData gate, initViews,
 * status-bar setup, and then optional swipe-back. The immersiveEnabled flag set in onCreate
 * decides whether the swipe-back hooks in onPostCreate and onDestroy run, which keeps all three
 * paired. Subclasses supply getLayoutId and may override initData, initViews, setupStatusBar and
 * shouldUseTranslucentStatusBar. Resume and pause are reported to the analytics agent.
 */
package cn.galbelor.genpai.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.galbelor.uilib.widget.swipeback.SwipeBackHelper;
import cn.galbelor.uilib.widget.swipeback.SwipeBackUtils;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends FragmentActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    private Unbinder unbinder;

    private boolean immersiveEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Below Jelly Bean, hardware acceleration is switched off for this window before
        // super.onCreate and before any content is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        super.onCreate(savedInstanceState);

        // Registration and binding both happen before initData. A subclass that aborts creation is
        // therefore still registered and bound, and onDestroy can undo both without null checks.
        EventBus.getDefault().register(this);

        // A layout id of 0 skips inflation, and ButterKnife then binds against whatever content
        // already exists.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }

        unbinder = ButterKnife.bind(this);

        // Returning false aborts creation. initViews, status-bar setup and swipe-back are all
        // skipped, and immersiveEnabled stays false.
        if (!initData(savedInstanceState)) {
            finish();
            return;
        }

        initViews();

        setupStatusBar();

        // Swipe-back is set up only when the subclass opts in on Lollipop or newer. On MIUI the
        // linked movement of the underlying page is turned off.
        if (isStatusBarTranslucent()) {
            immersiveEnabled = true;
            boolean isMiui = SwipeBackUtils.isMiui(this);
            SwipeBackHelper.onCreate(this);
            SwipeBackHelper.getPage(this).setSensitivity(0.95F).setClosePercent(1.0F).setEnabled(true).setRelateEnabled(!isMiui);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (immersiveEnabled) {
            SwipeBackHelper.onPostCreate(this);
        }
    }

    /**
     * True only when the subclass opts in and the device is API 21 or higher. Being final,
     * subclasses cannot drop the version check.
     */
    public final boolean isStatusBarTranslucent() {
        return shouldUseTranslucentStatusBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean shouldUseTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Swipe-back is torn down before super.onDestroy, and only if onCreate got far enough to
        // enable it.
        if (immersiveEnabled) {
            SwipeBackHelper.onDestroy(this);
        }

        super.onDestroy();

        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected abstract int getLayoutId();

    protected boolean initData(Bundle savedInstanceState) {
        return true;
    }

    protected void initViews() {
        // do nothing
    }

    /**
     * On Lollipop and newer, this makes the status bar transparent and lays content out beneath
     * it. On KitKat it sets the translucent-status flag instead, and older versions are left
     * unchanged. It runs for every subclass, whatever shouldUseTranslucentStatusBar returns.
     */
    protected void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //透明状态栏
                Window window = getWindow();
                View decorView = window.getDecorView();

                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void emptyEvent(BusEvent evt) {

    }

}
