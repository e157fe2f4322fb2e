/*
 * Settings screen. The layout comes from getLayoutId, and all row wiring happens in setupStatusBar
 * after the base class's own work. The rows open the message centre, or the share-host help,
 * protocol and about pages in WebActivity. The logout row clears the account and finishes with
 * result 17.
 */
package cn.galbelor.genpai.ui.my.setting;

import android.view.View;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.my.WebActivity;
import cn.galbelor.genpai.ui.my.message.MessageActivity;

/**
 * 设置: message centre, download folder, feedback, user agreement, about, and logout.
 * UserActivity starts it with request 16; logging out returns result 17, which switches
 * MainActivity to the home tab.
 */
public class SettingsActivity extends BaseActivity {

    // Pages on the share host, opened in WebActivity (its type picks the title)
    private static final String URL_FEEDBACK = ApiHelper.replaceShareHost("https://$$/help");
    /**
     * Each URL is built once when the class loads, from the share host known at that time.
     */
    private static final String URL_PROTOCOL = ApiHelper.replaceShareHost("https://$$/protocol");
    private static final String URL_ABOUT = ApiHelper.replaceShareHost("https://$$/about");

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void setupStatusBar() {
        // The rows below need the layout from getLayoutId in place, or findViewById returns null.
        super.setupStatusBar();

        // Where videos are saved: prefs key_download_path, else DCIM/genpai/
        ((TextView) findViewById(R.id.setting_download_path)).setText(PathManager.getInstance().getDownloadDir());

        findViewById(R.id.toolbar_back_linear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes, leaving the result unset, which is RESULT_CANCELED by
                // default.
                finish();
            }
        });
        findViewById(R.id.setting_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageActivity.start(SettingsActivity.this);
            }
        });
        findViewById(R.id.setting_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is WebActivity's type: 3 for feedback, 2 for protocol, 1 for
                // about.
                WebActivity.start(SettingsActivity.this, URL_FEEDBACK, 3);
            }
        });
        findViewById(R.id.setting_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(SettingsActivity.this, URL_PROTOCOL, 2);
            }
        });
        findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(SettingsActivity.this, URL_ABOUT, 1);
            }
        });
        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs at once, with no confirmation.
                logout();
            }
        });
    }

    // 退出登录
    private void logout() {
        // Clears the account; the login-state listener closes the user database.
        AccountManager.getInstance().logout();
        // 17: UserActivity switches MainActivity to the home tab
        setResult(17);
        // setResult must run before finish for UserActivity to receive 17.
        finish();
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }
}
