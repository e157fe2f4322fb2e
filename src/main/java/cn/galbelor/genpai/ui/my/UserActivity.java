/*
 * Shows a user profile page, either for the signed-in account (no "mid" extra, or one of zero or
 * less) or for another user whose id arrives in the launch intent. initData picks targetMid and
 * isSelf. setupStatusBar builds the two-tab pager and indicator and binds an empty MemberInfo so
 * the header has content at once. refreshData then fetches the profile, and each network answer
 * goes through bindMemberInfo, which rebuilds the UserHeadDetail header and calls refreshHeader to
 * sync the toolbar texts. Scroll events from StickyNavLayout fade the toolbar name, icon and
 * follow button in once the page passes SCROLL_THRESHOLD.
 */
package cn.galbelor.genpai.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.attention.AttentionManager;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.account.UserProfile;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.StringUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.my.draft.DraftActivity;
import cn.galbelor.genpai.ui.my.setting.SettingsActivity;
import cn.galbelor.genpai.ui.widget.StickyNavLayout;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.indicator.CommonNavigator;
import cn.galbelor.genpai.ui.widget.indicator.IndicatorAdapter;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;
import cn.galbelor.uilib.widget.statusbar.StatusBarHelper;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserActivity extends BaseActivity implements ViewPager.OnPageChangeListener, StickyNavLayout.OnStickyScrollListener, StickyNavLayout.OnStickyStateListener {

    private static final String TAG = UserActivity.class.getSimpleName();
    /**
     * Order must match ProfilePagerAdapter positions: index 0 is the created-works tab and index 1
     * the liked tab.
     */
    private static final String[] TAB_TITLES = {"作品", "喜欢"};
    /**
     * 66dp converted to pixels once, when the class loads; onScroll starts fading the toolbar in
     * at this offset.
     */
    private static int SCROLL_THRESHOLD = DensityUtil.dp2px(66.0F);

    /**
     * A mid of zero or less makes initData treat the page as the signed-in user's own profile.
     */
    public static void start(Context context, long mid) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("mid", mid);
        context.startActivity(intent);
    }

    @BindView(R.id.stickyNavLayout)
    StickyNavLayout stickyNavLayout;
    @BindView(R.id.id_stickynavlayout_viewpager)
    public ViewPager viewPager;
    private ProfilePagerAdapter pagerAdapter;
    @BindView(R.id.id_stickynavlayout_indicator)
    public MagicIndicator indicator;

    @BindView(R.id.id_stickynavlayout_topview)
    public FrameLayout mTopContainer;

    @BindView(R.id.toolbar_back)
    ImageView back;
    @BindView(R.id.toolbar_icon)
    WebImageView icon;
    @BindView(R.id.toolbar_title)
    TextView title;
    @BindView(R.id.toolbar_guanzhu)
    TextView guanzhu;
    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.toolbar_liner)
    LinearLayout toolbar;
    @BindView(R.id.toolbar_title_middle)
    TextView titleMiddle;
    @BindView(R.id.member_avatar_other)
    WebImageView memberOtherAvatar;
    @BindView(R.id.scroll_view)
    View scrollView;
    private IndicatorAdapter tabBinder;

    private String avatarUrl;
    private UserHeadDetail headDetail;
    private MemberInfo memberInfo;

    /**
     * Raw id from the intent: 0 for the own page. onActivityResult and onEvent reset it to 0,
     * which changes the account-id comparisons in refreshHeader, updateGuanzhuAlpha and onKeyUp.
     */
    private long mid;
    //目标用户mid
    private long targetMid;
    // 用于判断是否需要刷新
    private long lastLoadTime = 0;
    /**
     * Starts true and is set to false only in initData, when the intent carries a positive mid.
     */
    private boolean isSelf = true;
    // 是否已经关注作者（针对其他用户）
    private int attentionStatus = 0;
    private boolean profileLoaded = false;

    // 获赞数
    private int likeCount;

    private boolean topReached;
    private boolean bottomReached;
    private int navbarHeight;
    private int toolbarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state makes the pager build new fragments through getItem.
        // FragmentPagerAdapter skips getItem for fragments it finds restored in the
        // FragmentManager, so without this createFragment and likeFragment would stay null.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);
        // force is true, so the own profile loads whatever lastLoadTime holds; this relies on
        // initData having set isSelf and targetMid.
        refreshData(true, true);// 刷新数据
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mid = intent.getLongExtra("mid", 0);
        }

        // Only a positive id means another user; 0, a missing extra or a negative value all fall
        // back to the account's own mid.
        if (mid > 0) {
            targetMid = mid;
            isSelf = false;
        } else {
            targetMid = AccountManager.getInstance().getMid();
        }

        // Gives the first bind in setupStatusBar non-null data before any network answer arrives.
        memberInfo = new MemberInfo();

        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myprofile;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        navbarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.defaultToolBarHeight);

        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), targetMid);
        pagerAdapter.setMid(targetMid);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        //初始化指示器
        indicator.setBackgroundResource(R.drawable.round_indicator_bg);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);
        tabBinder = new IndicatorAdapter(TAB_TITLES);
        commonNavigator.setAdapter(tabBinder);
        indicator.setNavigator(commonNavigator);
        // Sets toolbar visibility for own or other page first; the bind that follows fills in the
        // texts through refreshHeader.
        updateToolbar();
        bindMemberInfo(memberInfo, isSelf, attentionStatus);
    }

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

        // The status bar tint stays on only while the first tab (position 0) is selected.
        if (isStatusBarTranslucent()) {
            StatusBarHelper.of(this).setTintEnabled(position == 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @OnClick(R.id.setting)
    public void openSettingsActivity() {
        // Request code 16 pairs with the branch in onActivityResult that expects result 17.
        startActivityForResult(new Intent(this, SettingsActivity.class), 16);
    }

    @OnClick(R.id.toolbar_guanzhu)
    public void startAttention() {
        // Chooses by the button's current text: only an exact "关注" after trimming follows; any
        // other text, including "已关注", unfollows.
        if (guanzhu.getText().toString().trim().equals("关注")) {
            followUser();
        } else {
            unfollowUser();
        }
    }

    // 关注
    private void followUser() {
        AttentionManager.getInstance().addAttention(targetMid, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {
                // The toast is shown before the destroyed check, so it appears even when the page
                // is gone.
                ToastUtils.show("关注成功");
                // An answer that comes after the page is gone finds its views unbound.
                if (isDestroyed()) {
                    return;
                }
                guanzhu.setText("已关注");
                // headDetail is set by the bindMemberInfo call in setupStatusBar, so it already
                // exists when the button can be tapped.
                headDetail.setGuanzhuText("已关注");
            }

            @Override
            public void onFailure(Throwable err) {
                ToastUtils.show(err);
            }
        });
    }

    // 取消关注
    private void unfollowUser() {
        AttentionManager.getInstance().cancelAttention(targetMid, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.show("取消关注成功");
                if (isDestroyed()) {
                    return;
                }
                guanzhu.setText("关注");
                headDetail.setGuanzhuText("关注");
            }

            @Override
            public void onFailure(Throwable err) {
                ToastUtils.show(err);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Links the tab indicator to the pager each time the page comes back to the front.
        this.tabBinder.setViewPager(viewPager);
        stickyNavLayout.addListener((StickyNavLayout.OnStickyStateListener) this);
        stickyNavLayout.addListener((StickyNavLayout.OnStickyScrollListener) this);

        // Only the own page reloads on resume, and force bypasses the 10-second throttle.
        if (isSelf) {
            refreshData(true, true);
        }
    }

    /**
     * 加载数据
     *
     * @param loadProfile 是否加载个人资料
     * @param force       是否强制刷新
     */
    private void refreshData(boolean loadProfile, boolean force) {
        //如果是浏览自己的页面
        if (isSelf) {
            // The cached account member is taken first so the throttled branch can bind it without
            // a request.
            memberInfo = AccountManager.getInstance().getMemberInfo();
            // Throttle example: with the last load at t=0 ms, a non-forced call at t=7000 only
            // rebinds the cache, while one at t=12000 fetches again. The loadProfile flag is not
            // read on this path.
            if ((System.currentTimeMillis() - lastLoadTime >= 10 * 1000) || force) {
                lastLoadTime = System.currentTimeMillis();
                loadProfile();
            } else {
                bindMemberInfo(memberInfo, isSelf, attentionStatus);
            }
            isSelf = true;
        } else {
            // For another user a call with loadProfile false does nothing, so the reset paths in
            // onActivityResult and onEvent only clear mid here.
            if (loadProfile) {
                loadProfileById(targetMid);
            }
        }
    }

    /**
     * 加载个人资料
     */
    private void loadProfile() {
        AccountManager.getInstance().fetchSelfProfile(new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String json) {
                // likeCount goes into its field before the bind because bindMemberInfo reads the
                // field, not a parameter. attentionStatus is not updated on the own-profile path
                // and stays 0.
                UserProfile data = JSON.toJavaObject((JSON) JSON.parse(json), UserProfile.class);
                memberInfo = data.memberInfo;
                likeCount = data.gotLikes;

                bindMemberInfo(memberInfo, isSelf, attentionStatus);
            }

            @Override
            public void onError(Throwable err) {
                // On failure the last known member stays on screen; only a null (for example from
                // the account cache) is swapped for an empty object before rebinding.
                if (memberInfo == null) {
                    memberInfo = new MemberInfo();
                }

                bindMemberInfo(memberInfo, isSelf, attentionStatus);
            }
        });
    }

    /**
     * 加载个人资料(浏览他人主页)
     *
     * @param mid 根据mid加载个人资料
     */
    private void loadProfileById(long mid) {
        AccountManager.getInstance().fetchUserProfile(mid, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String json) {
                Log.i(TAG, json);

                UserProfile data = JSON.toJavaObject((JSON) JSON.parse(json), UserProfile.class);
                memberInfo = data.memberInfo;
                // atted is stored as attentionStatus and passed into the header as the follow
                // state.
                attentionStatus = data.atted;
                likeCount = data.gotLikes;

                bindMemberInfo(memberInfo, isSelf, attentionStatus);
            }

            @Override
            public void onError(Throwable err) {
                if (memberInfo == null) {
                    memberInfo = new MemberInfo();
                }

                bindMemberInfo(memberInfo, isSelf, attentionStatus);
            }
        });
    }

    // 更新标题栏
    private void updateToolbar() {
        if (isSelf) {
            toolbar.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
            setting.setVisibility(View.VISIBLE);
            title.setVisibility(View.INVISIBLE);
            titleMiddle.setVisibility(View.INVISIBLE);
            // The own-page middle title comes from the account's cached member, not from the
            // latest fetch.
            titleMiddle.setText(StringUtils.formatName(AccountManager.getInstance().getMemberInfo().nickName));
        } else {
            titleMiddle.setVisibility(View.INVISIBLE);


            // Other users get a back button and lose the settings icon (GONE); the title, icon and
            // follow button stay hidden until onScroll reveals them.
            showBackToolbar(isSelf);
        }
    }

    // 显示返回上一页按钮
    private void showBackToolbar(boolean isSelf) {

        toolbar.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        icon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        guanzhu.setVisibility(View.INVISIBLE);
        setting.setVisibility(View.GONE);
    }

    // 更新顶部个人资料部分
    private void refreshHeader() {
        // The follow button is only ever switched to "已关注" here; a header reporting no attention
        // leaves the current text.
        if (headDetail != null) {
            if (headDetail.getIsAttention()) {
                guanzhu.setText("已关注");
            }
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            icon.setImageURI(avatarUrl);
        }

        if (memberInfo != null) {
            title.setText(StringUtils.formatName(memberInfo.nickName));
        }

        // The middle title is also filled when the viewed mid equals the account's own id, i.e.
        // when the own profile was opened through start with an id.
        if ((isSelf || (AccountManager.getInstance().getMid() == mid)) && memberInfo != null) {
            titleMiddle.setText(StringUtils.formatName(memberInfo.nickName));
        }
    }

    /**
     * Own page: only the centered name shows. Other user: the back button and name show while the
     * toolbar icon stays hidden.
     */
    private void setTitleMiddleVisible(boolean isSelf) {
        if (isSelf) {
            titleMiddle.setVisibility(View.VISIBLE);
            return;
        }
        titleMiddle.setVisibility(View.INVISIBLE);
        back.setVisibility(View.VISIBLE);
        icon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
    }

    /**
     * Below the threshold everything hides, except that on another user's page the middle title is
     * left as it is.
     */
    private void hideTitleViews(boolean isSelf) {
        if (isSelf) {
            titleMiddle.setVisibility(View.INVISIBLE);
        }
        icon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        guanzhu.setVisibility(View.INVISIBLE);
    }

    // 后退按钮事件
    @OnClick(R.id.toolbar_back_linear)
    public void clickBack() {
        // 直接finish掉这个activity
        finish();
    }

    // 个人信息详情
    private void bindMemberInfo(MemberInfo info, boolean isself, int attentionState) {
        // An answer that comes after the page is gone finds its views unbound.
        if (isDestroyed()) {
            return;
        }

        // A null from a failed or empty parse becomes an empty member, so the header always gets
        // data.
        if (info == null) {
            info = new MemberInfo();
        }

        // The header view is created once and reused by every later bind.
        if (headDetail == null) {
            headDetail = new UserHeadDetail(this);
        }

        // Screen positions and sizes of the toolbar icon and the header avatar go to recordOrigin.
        // Before the first layout pass these are all 0. The icon is always left INVISIBLE
        // afterwards.
        int[] xyFrom = new int[2];
        icon.setVisibility(View.VISIBLE);
        icon.getLocationOnScreen(xyFrom);
        icon.setVisibility(View.INVISIBLE);

        int[] xyTo = new int[2];
        memberOtherAvatar.getLocationOnScreen(xyTo);

        headDetail.setData(info, isself, attentionState, likeCount);
        headDetail.setMemberOtherAvatar(memberOtherAvatar);
        headDetail.recordOrigin(xyFrom, icon.getWidth(), icon.getHeight(), xyTo, memberOtherAvatar.getWidth(), memberOtherAvatar.getHeight());
        // The same headDetail instance is re-added each time, so it must be detached first; adding
        // a view that still has a parent throws IllegalStateException.
        mTopContainer.removeAllViews();
        mTopContainer.addView(headDetail, 0);

        // refreshHeader reads the memberInfo field, not the info argument, so a null argument that
        // was replaced here still leaves the field as it was.
        refreshHeader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result pairs 1/2 and 4/3 reset mid and force a refresh. On the own page this reloads the
        // profile; for another user it only clears mid.
        if (requestCode == 1 && resultCode == 2) {
            mid = 0;
            refreshData(false, true);
        }
        else if (requestCode == 4 && resultCode == 3) {
            mid = 0;
            refreshData(false, true);
        }
        else if (requestCode == 16 && resultCode == 17) {
            ((MainActivity) getParent()).selectTab(0);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {

        } else if (requestCode == DraftActivity.requestCode) {
            // After the draft screen, both tab fragments re-run initListeners; index 0 maps to the
            // create tab and 1 to the like tab, and a tab whose fragment getItem has not yet built
            // is skipped.
            if (pagerAdapter != null) {
                for (int idx = 0; idx < pagerAdapter.getCount(); idx++) {
                    BaseFragment shown = idx == 0 ? pagerAdapter.createFragment : pagerAdapter.likeFragment;
                    if (shown != null) shown.initListeners();
                }
            }
        }
    }

    public void setGuanzhuText(String text) {
        guanzhu.setText(text);
    }

    /**
     * tabBinder exists only after setupStatusBar, so this must not be called earlier.
     */
    public void setTabBadge(String tab, int count) {
        tabBinder.setCrumbCount(tab, count);
    }

    /**
     * Returns the raw intent id, 0 for the own page or after a reset, not targetMid.
     */
    public long getMid() {
        return mid;
    }

    @Override
    public void onScroll(int currentY, boolean isTop) {
        if (headDetail != null) {
            // The header gets every scroll value first, including those below the threshold.
            headDetail.progressListener.onProgress(currentY, isTop);
        }

        if (currentY >= SCROLL_THRESHOLD) {
            float alpha = ((float) (currentY - SCROLL_THRESHOLD)) / 100;
            toolbar.setVisibility(View.VISIBLE);
            setTitleMiddleVisible(isSelf);

            title.setAlpha(alpha);
            icon.setAlpha(alpha);
            titleMiddle.setAlpha(alpha);

            //如果是别人中心,处理关注部分
            updateGuanzhuAlpha(alpha);
        } else {
            hideTitleViews(isSelf);
        }
    }

    private void updateGuanzhuAlpha(float alpha) {
        // Three cases: the viewed id is the account's own, so no follow button; another user, so
        // it fades in; otherwise (own page with mid 0) it stays hidden.
        if (AccountManager.getInstance().getMid() == mid) {
            //如果是自己
            guanzhu.setVisibility(View.INVISIBLE);
        } else if (!isSelf) {
            guanzhu.setVisibility(View.VISIBLE);
            guanzhu.setAlpha(alpha);
        } else {
            guanzhu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the two tab fragments it creates so that setMid and onActivityResult can reach them
     * later.
     */
    class ProfilePagerAdapter extends FragmentPagerAdapter {
        private long mid;

        UgcVideoMyCreateFragment createFragment;
        UgcVideoMyLikeFragment likeFragment;

        public ProfilePagerAdapter(FragmentManager fm, long mid) {
            super(fm);
            this.mid = mid;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (0 == position) {
                // getItem runs only when the FragmentManager has no fragment for the position, so
                // the field always points to the fragment it built.
                fragment = createFragment = new UgcVideoMyCreateFragment();
                createFragment.setUserId(mid);
            } else if (1 == position) {
                fragment = likeFragment = new UgcVideoMyLikeFragment();
                likeFragment.setUserId(mid);
            } else {
                // getCount returns 2, so the pager never asks for this position.
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            //作品Tab,喜欢Tab
            return 2;
        }

        /**
         * Updates the id for fragments built later and pushes it into any already built.
         */
        public void setMid(long mid) {
            this.mid = mid;
            if (createFragment != null)
                createFragment.setUserId(this.mid);
            if (likeFragment != null)
                likeFragment.setUserId(this.mid);
        }
    }

    @Override
    protected void onDestroy() {
        // The layout is released and detached from this activity before the base class tears down.
        stickyNavLayout.release();
        stickyNavLayout.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onBottomReached() {
        bottomReached = true;
    }

    @Override
    public void onTopReached() {
        topReached = true;
    }

    @Override
    public void onScrollMove(int moveY) {
        // Logs every move step.
        Log.i("moveY", moveY + "");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the own page opened without an id, key-up events never reach the base handling and
        // are reported as not handled.
        if (isSelf && mid == 0) {
            return false;
        }


        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        // Another user's page always uses a translucent status bar; the own page follows the base
        // class.
        return isSelf ? super.shouldUseTranslucentStatusBar() : true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthActivity.AuthResultEvent event) {

        // After sign-in, a reset and forced refresh reloads the own profile; for another user it
        // only clears mid.
        mid = 0;
        refreshData(false, true);
        Log.i(TAG, "receive DraftChangeEvent event in ugcCreate");
    }
}
