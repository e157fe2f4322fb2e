/*
 * Hosts the sign-in screen: a two-page ViewPager with a register page and a login page, a tab
 * indicator kept in step with the pager, and social login buttons, of which only WeChat starts a
 * login. Every successful path ends in finishWithSuccess or finishWithRelay. Both set the activity
 * result, post an AuthResultEvent with the current account id on the default EventBus, and finish.
 * The fragments reach these methods by casting their host activity. SocialLoginManager reaches
 * them through the callbacks this class implements.
 */
package cn.galbelor.genpai.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.social.share.ShareContext;
import cn.galbelor.genpai.background.social.share.SocialLoginManager;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.widget.indicator.CommonNavigator;
import cn.galbelor.genpai.ui.widget.indicator.IndicatorAdapter;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;
import cn.galbelor.genpai.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class AuthActivity extends BaseActivity implements SocialLoginManager.DismissCallback, SocialLoginManager.LoginListener {

    /**
     * Tab labels in page order; their length also fixes the pager's page count, so a new title
     * needs a matching branch in AuthPagerAdapter.getItem.
     */
    private static final String[] titles = new String[]{"注册", "登录"};

    @BindView(R.id.indicator)
    public MagicIndicator indicator;
    @BindView(R.id.viewpager)
    public ViewPager viewPager;

    private IndicatorAdapter tabAdapter;
    private AuthPagerAdapter pagerAdapter;

    public AuthActivity() {
    }

    public static void start(MainActivity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    public static void start(FragmentActivity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        activity.startActivityForResult(intent, 4);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth;
    }

    @Override
    protected void initViews() {
        super.initViews();

        pagerAdapter = new AuthPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Forwards pager scrolling and selection to the indicator so the tab highlight follows
        // swipes; the null checks cover the indicator field having been cleared.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicator != null) {
                    indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicator != null) {
                    indicator.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CommonNavigator commonNavigator = new CommonNavigator(this);
        tabAdapter = new IndicatorAdapter(titles);
        tabAdapter.setStyle(1);
        commonNavigator.setAdapter(tabAdapter);
        indicator.setNavigator(commonNavigator);

    }

    @Override
    public void onDismiss() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Links tab clicks to the pager on every resume; this relies on initViews having already
        // created tabAdapter.
        tabAdapter.setViewPager(viewPager);

    }

    /**
     * Only a successful social login closes the screen; on failure the code and error name are
     * dropped and the user stays here.
     */
    @Override
    public void onResult(boolean success, int code, String errorName) {
        if (success) {
            finishWithSuccess();
        }
    }

    @Override
    public void onRegistered() {
        finishWithSuccess();
    }

    /**
     * QQ and Weibo only show a toast naming WeChat as the sole supported login; nothing is
     * started.
     */
    @OnClick
    public void qqLogin() {
        ToastUtils.show("当前只支持微信登录");
    }

    @OnClick
    public void wechatLogin() {
        SocialLoginManager.getInstance().login(this, ShareContext.SharePlatform.kWeiXin, this, this);
    }

    @OnClick
    public void weiboLogin() {
        ToastUtils.show("当前只支持微信登录");
    }

    @OnClick
    public void close() {
        finish();
    }

    /**
     * Result 2 marks a direct success and finishWithRelay sets 3; both share the same
     * event-and-finish tail.
     */
    public void finishWithSuccess() {
        setResult(2);
        postResultAndFinish();
    }

    public void finishWithRelay() {
        setResult(3);
        postResultAndFinish();
    }

    private void postResultAndFinish() {
        // Callers set the result before this runs because a result set after finish may not reach
        // the launching activity.
        AuthResultEvent result = new AuthResultEvent();
        result.userId = AccountManager.getInstance().getMid();
        EventBus.getDefault().post(result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child started with request code 1 that returns 2, the value finishWithSuccess sets,
        // makes this screen finish too, with 3 instead; other results are ignored.
        if (requestCode == 1 &&
                resultCode == 2) {
            finishWithRelay();
        }
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    /**
     * Position 0 gives RegisterFragment, 1 gives LoginFragment, any other null;
     * FragmentPagerAdapter keeps created pages in the FragmentManager, so each is normally built
     * once.
     */
    class AuthPagerAdapter extends FragmentPagerAdapter {

        public AuthPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fg = null;

            if (0 == position) {
                fg = new RegisterFragment();
            } else if (1 == position) {
                fg = new LoginFragment();
            }

            return fg;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    public static class AuthResultEvent {
        public long userId;
    }
}
