/*
 * Home screen built on the legacy TabActivity. Its three tabs each host a separate activity:
 * recommendations, an empty placeholder and the user page, plus a separate animated record button.
 * Custom click listeners replace the default tab switching, so the home tab can post a
 * scroll-to-top event and the user tab can require sign-in. Results from the recording screen
 * become event-bus posts to the recommendation tab. Two Back presses within 2000 ms exit.
 */
package cn.galbelor.genpai.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.ui.recommend.RecommendActivity;
import cn.galbelor.genpai.ui.videomaker.VideoMakerHelper;
import cn.galbelor.genpai.ui.videomaker.VideoRecordActivity;
import cn.galbelor.genpai.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends TabActivity {

    private long lastBackPressTime;

    private TabHost tabHost;

    private ImageView recordButton;

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes activities above
     * an existing instance in the task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The matching onAppForeground call is made from SplashActivity when its window gains
        // focus.
        AppController.getInstance().onAppBackground();

        setupStatusBar();

        setupTabs();

        // onCreate already runs on the UI thread, so runOnUiThread executes this immediately
        // rather than deferring it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoMakerHelper.init();
            }
        });
    }

    private void setupTabs() {

        tabHost = getTabHost();

        // Setup with the local activity manager is required before adding tabs whose content is an
        // Intent.
        tabHost.setup(getLocalActivityManager());

        // Tab 1 : Home
        TextView indicator0 = new TextView(this);
        indicator0.setText("首页");
        indicator0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        indicator0.setTextColor(getResources().getColorStateList(R.color.main_tab_text_color_selector));
        indicator0.setGravity(Gravity.CENTER);

        Drawable icon0 = getResources().getDrawable(R.drawable.icon_homepage_selector);
        // Compound drawables need explicit bounds. The intrinsic size is used, and the icon sits
        // above the label.
        icon0.setBounds(0, 0, icon0.getIntrinsicWidth(), icon0.getIntrinsicHeight());
        indicator0.setCompoundDrawables(null, icon0, null, null);

        // 使用 RecommendActivity
        Intent intent0 = new Intent(this, RecommendActivity.class);
        TabHost.TabSpec spec0 = tabHost.newTabSpec("recommend_tab").setIndicator(indicator0).setContent(intent0);
        tabHost.addTab(spec0);

        // Tab 2 : Empty
        TextView indicator1 = new TextView(this);
        // The middle tab has a blank indicator. It keeps indexes 0 and 2 for the home and user
        // tabs, which the listeners and onActivityResult rely on.
        Intent intent1 = new Intent(this, EmptyActivity.class);
        TabHost.TabSpec spec1 = tabHost.newTabSpec("empty_tab").setIndicator(indicator1).setContent(intent1);
        tabHost.addTab(spec1);

        // Tab 3 : My
        TextView indicator2 = new TextView(this);
        indicator2.setText("我的");
        indicator2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        indicator2.setTextColor(getResources().getColorStateList(R.color.main_tab_text_color_selector));
        indicator2.setGravity(Gravity.CENTER);

        Drawable icon2 = getResources().getDrawable(R.drawable.icon_my_selector);
        icon2.setBounds(0, 0, icon2.getIntrinsicWidth(), icon2.getIntrinsicHeight());
        indicator2.setCompoundDrawables(null, icon2, null, null);

        Intent intent2 = new Intent(this, UserActivity.class);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("my_tab").setIndicator(indicator2).setContent(intent2);
        tabHost.addTab(spec2);

        // 设置 Tab OnClick
        tabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabHost.getCurrentTab() == 0) {
                    ScrollToTopEvent evt = new ScrollToTopEvent();
                    EventBus.getDefault().post(evt);
                }
                else {
                    tabHost.setCurrentTab(0);
                }
            }
        });

        tabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user tab opens only for a non-guest with a nonzero mid. Otherwise the auth
                // screen starts and the current tab stays unchanged.
                if (!AccountManager.getInstance().isGuest() && AccountManager.getInstance().getMid() != 0) {
                    if (tabHost.getCurrentTab() != 2) {
                        tabHost.setCurrentTab(2);
                    }
                } else {
                    AuthActivity.start(MainActivity.this);
                }
            }
        });

        // 中间按钮
        recordButton = (ImageView) findViewById(R.id.btn_record);
        ((AnimationDrawable) recordButton.getDrawable()).start();
        // Guests are sent to sign-in. Everyone else starts recording with request code 100, which
        // onActivityResult matches to forward the published video.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AccountManager.getInstance().isGuest()) {
                    // 需要登录
                    AuthActivity.start(MainActivity.this);
                } else {
                    VideoRecordActivity.start(MainActivity.this, 100, "Main");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same status-bar treatment as BaseActivity.setupStatusBar, repeated here because this class
     * extends TabActivity instead.
     */
    private void setupStatusBar() {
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

    /**
     * Back is handled on key release. Only a non-repeated release is intercepted, and every other
     * key falls through to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackPress();
            result = true;
        } else
            result = super.onKeyUp(keyCode, event);
        return result;
    }

    /**
     * lastBackPressTime starts at 0, so the first press always shows the toast and records the
     * time. For example, presses at t=0 and t=1500 exit, while presses at t=0 and t=2500 show the
     * toast twice.
     */
    public void handleBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2000) {
            ToastUtils.show("再按一次返回键，退出程序");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // 退出
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with result code 2 or 3 switches to the user tab. Request code 100 is the
        // recording screen started by the record button.
        if (requestCode == 1 && (resultCode == 2 || resultCode == 3)) {
            tabHost.setCurrentTab(2);
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // 视频录制Activity成功返回，通知【RecommendActivity】
            UgcVideoInfo info = data.getParcelableExtra("key_published_video");

            // Only a result carrying a video under key_published_video is forwarded. The
            // recommendation tab learns of it through the event bus rather than a direct call.
            if (info != null) {
                // 向RecommendActivity发送通知
                RecommendActivity.VideoPublishEvent evt = new RecommendActivity.VideoPublishEvent(info);
                EventBus.getDefault().post(evt);
            }
        }
    }

    /**
     * Does nothing if called before setupTabs has assigned tabHost.
     */
    public void selectTab(int index) {
        if (tabHost != null) {
            tabHost.setCurrentTab(index);
        }
    }

    /**
     * Empty marker posted when home is tapped while already selected.
     */
    public static class ScrollToTopEvent {}
}
