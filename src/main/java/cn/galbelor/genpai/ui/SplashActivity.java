/*
 * Launch screen that plays a Lottie animation from assets, then after 2000 ms opens MainActivity
 * and closes itself. Delays go through a static Handler that holds only a weak reference, so a
 * pending message cannot keep a destroyed activity alive and is dropped once the activity is
 * collected. Each time the window gains focus, the app is also reported as foregrounded.
 */
package cn.galbelor.genpai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    private LottieAnimationView animationView;

    private Handler handler = new SplashHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A MAIN intent flagged BROUGHT_TO_FRONT means an existing task was only brought forward,
        // so the splash closes without inflating anything or scheduling the timeout.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash);

        animationView = (LottieAnimationView) findViewById(R.id.splash_anim);
        animationView.setAnimation("anim/splash/data.json");
        animationView.setImageAssetsFolder("anim/splash/images");
        animationView.playAnimation();

        // The timeout is fixed at 2000 ms, regardless of how long the animation actually runs.
        handler.sendEmptyMessageDelayed(SplashHandler.MSG_SPLASH_TIMEOUT, 2000);
    }

    private void goToMain() {
        // This guard keeps a second MainActivity start from happening if both the timeout and
        // onActivityResult arrive.
        if (!isFinishing()) {
            // 跳转到主页
            MainActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        goToMain();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sent on every focus gain, so the foreground report can repeat while the splash is shown.
        if (hasFocus) {
            handler.sendEmptyMessage(SplashHandler.MSG_DELAY_FOR_TEST);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onSplashTimeout() {
        goToMain();
    }

    static class SplashHandler extends Handler {

        static final int MSG_DELAY_FOR_TEST = 26;
        static final int MSG_SPLASH_TIMEOUT = 27;

        WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity act = activityRef.get();
            // The activity has already been collected, so the message is dropped.
            if (act == null) {
                return;
            }

            switch (msg.what) {
                case MSG_SPLASH_TIMEOUT:
                    act.onSplashTimeout();
                    break;
                case MSG_DELAY_FOR_TEST:
                    AppController.getInstance().onAppForeground();
                    break;
            }
        }
    }

}
