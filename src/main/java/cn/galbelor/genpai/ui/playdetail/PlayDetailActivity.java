/*
 * Full-screen vertical video pager with two data modes, chosen in initData. Mode 1 pages through a
 * VideoFeed passed in the intent; mode 2 shows the item built from a PlayDetailSource for one id.
 * setupStatusBar builds a VideoPagerAdapter for the mode. Only in feed mode does it wire page
 * changes, pull-to-refresh at both ends and preloading of the next page, so currentIndex,
 * topLoading and moreLoading matter only there. Volume keys drive the on-screen CustomVolumeView,
 * downloads go through VideoSaver with a progress overlay, and on finish feed mode returns the
 * current index and feed to the caller.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.playdetail.feed.VideoFeed;
import cn.galbelor.genpai.ui.playdetail.source.PlayDetailSource;
import cn.galbelor.genpai.ui.widget.RoundProgressBar;
import cn.galbelor.genpai.ui.widget.verticalviewpager.VerticalViewPager;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyDirection;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class PlayDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = PlayDetailActivity.class.getSimpleName();

    /**
     * Registered in onResume and unregistered in onPause; its listener is set in setupStatusBar.
     */
    NetworkConnectivityReceiver networkReceiver = new NetworkConnectivityReceiver();
    @BindView(R.id.viewPager)
    VerticalViewPager mViewPager;

    @BindView(R.id.swipeRefreshLayout)
    SwipyRefreshLayout swipeRefreshLayout;

    @BindView(R.id.rl_progress)
    RelativeLayout rl_progress;

    @BindView(R.id.roundPBar)
    RoundProgressBar roundPBar;

    @BindView(R.id.tv_progress)
    TextView tv_progress;

    @BindView(R.id.pVolumeBar)
    CustomVolumeView pVolumeBar;
    /**
     * Created in setupStatusBar and released in onDestroy.
     */
    private VideoSaver videoSaver;

    private final Logger logger = Logger.getLogger(PlayDetailActivity.class.getSimpleName());
    private VideoFeed videoListQuery;
    /**
     * Feed-mode position: starts from the intent extra, follows onPageSelected and is returned by
     * setResultData.
     */
    private int currentIndex;

    private String fromSource;

    /**
     * Guards against overlapping loads. topLoading covers pulls at the top; moreLoading covers the
     * next page, from either a bottom pull or a preload. Each is reset in its load callback.
     */
    private boolean topLoading;

    private boolean moreLoading;

    private VideoPagerAdapter pagerAdapter;

    /**
     * Read once when the activity object is built, from the app-wide autoplay block. Later changes
     * go through setAutoPlayEnabled; the network listener changes only the app-wide flag, not this
     * field.
     */
    private boolean autoPlayEnabled = !AppController.getInstance().isAutoPlayBlocked();
    /**
     * Stays -1 until the first network callback; ImageUtils codes: 0 none, 1 Wi-Fi, 2 mobile.
     */
    private int networkType = -1;

    /**
     * 1 for feed mode, 2 for single-item mode; 0 until initData runs.
     */
    private int sourceMode;

    private PlayDetailSource dataSource;

    /**
     * True while the first-run guide animation is on screen; cleared when the guide is tapped.
     */
    private boolean guideShown;

    /**
     * Opens the pager for a result, so requestCode comes back to the caller's onActivityResult
     * with the extras from setResultData. The feed is cleared before it goes into the intent, and
     * initData calls release() on the unparceled copy.
     */
    public static void startForResult(Activity activity, VideoFeed videoFeed, int currentIndex, int requestCode, String fromSource) {
        Intent intent = new Intent(activity, PlayDetailActivity.class);

        videoFeed.clear();
        intent.putExtra("key_video_list_query", videoFeed);
        intent.putExtra("vertical_index", currentIndex);
        intent.putExtra("key_from", fromSource);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Single-item mode by id; startDetailWithFlag differs only in passing true to
     * PlayDetailSource.create.
     */
    public static void startDetail(Context context, long pid, String fromSource) {
        Intent intent = new Intent(context, PlayDetailActivity.class);
        intent.putExtra("data_source", PlayDetailSource.create(pid, false));
        intent.putExtra("key_from", fromSource);
        context.startActivity(intent);
    }

    public static void startDetailWithFlag(Context context, long pid, String fromSource) {
        Intent intent = new Intent(context, PlayDetailActivity.class);
        intent.putExtra("data_source", PlayDetailSource.create(pid, true));
        intent.putExtra("key_from", fromSource);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these come before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // Preloads the next page when the feed opens on its last item and has more below. This
        // runs only if initData set sourceMode during super.onCreate; otherwise sourceMode is
        // still 0 and the check is skipped.
        if (sourceMode == 1 && isLastItem() && videoListQuery.hasDown()) {
            loadMoreVideos();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_play_detail;
    }

    /**
     * Returns false to reject the launch when the feed arrives with no videos; any intent without
     * a feed is treated as single-item mode.
     */
    @Override
    protected boolean initData(Bundle bundle) {
        Intent intent = getIntent();
        videoListQuery = intent.getParcelableExtra("key_video_list_query");

        if (videoListQuery != null) {
            videoListQuery.release();

            if (videoListQuery.getVideos().isEmpty()) {
                ToastUtils.showText("数据出错了");
                return false;
            }

            sourceMode = 1;
            // Defaults to the first page when the extra is absent.
            currentIndex = intent.getIntExtra("vertical_index", 0);
        } else {
            sourceMode = 2;
            dataSource = intent.getParcelableExtra("data_source");
        }

        fromSource = intent.getStringExtra("key_from");

        return true;
    }

    @Override
    protected void setupStatusBar() {
        networkReceiver.setListener(networkListener);
        if (sourceMode == 1) {
            // Feed mode hands the adapter the feed's own video list; later loads swap it through
            // replaceVideos.
            pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), videoListQuery.getVideos(), fromSource);
            mViewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), dataSource);
            mViewPager.setAdapter(pagerAdapter);
        }

        if (sourceMode == 1) {//feeds模式支持详情页切换
            mViewPager.setOnPageChangeListener(this);

            // Index 0 is already the pager's starting position, so only other indexes are set.
            if (currentIndex != 0) {
                mViewPager.setCurrentItem(currentIndex);
            }

            // Pull directions follow the feed: both ends, top only, bottom only, or none when
            // neither hasUp nor hasDown.
            if (!videoListQuery.hasUp() && !videoListQuery.hasDown()) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                if (videoListQuery.hasUp() && videoListQuery.hasDown()) {
                    swipeRefreshLayout.setDirection(SwipyDirection.BOTH);
                } else if (videoListQuery.hasUp()) {
                    swipeRefreshLayout.setDirection(SwipyDirection.TOP);
                } else {
                    swipeRefreshLayout.setDirection(SwipyDirection.BOTTOM);
                }
            }

            swipeRefreshLayout.setChildCanScrollChecker(new SwipyRefreshLayout.ChildCanScrollChecker() {
                @Override
                public boolean canChildScrollUp() {
                    // The pager rests on a page when scrollY is a multiple of its height. For
                    // example, height 1920 and scrollY 0 at item 0 means it sits on the first
                    // page, so the pull goes to the refresh layout unless that page's fragment
                    // reports a swipe in progress.
                    boolean canScroll = !(mViewPager.getCurrentItem() == 0 && (mViewPager.getScrollY() % mViewPager.getHeight() == 0));

                    if (!canScroll) {
                        canScroll = ((HorizontalWrapperFragment) pagerAdapter.getCachedFragment(0)).isSwiping();
                    }

                    return canScroll;
                }

                @Override
                public boolean canChildScrollDown() {
                    // Same test at the last index; there the current page's fragment, which is the
                    // last one, decides.
                    boolean canScroll = !(mViewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && (mViewPager.getScrollY() % mViewPager.getHeight() == 0));

                    if (!canScroll) {
                        canScroll = ((HorizontalWrapperFragment) pagerAdapter.getCachedFragment(mViewPager.getCurrentItem())).isSwiping();
                    }

                    return canScroll;
                }
            });

            swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnSwipeRefreshListener() {
                @Override
                public void onRefresh(SwipyDirection direction) {
                    // A top pull calls loadTopVideos, which asks the feed for loadDown; a bottom
                    // pull calls loadMoreVideos, which asks for loadUp.
                    if (direction == SwipyDirection.TOP) {
                        loadTopVideos();
                    } else if (direction == SwipyDirection.BOTTOM) {
                        loadMoreVideos();
                    }
                }
            });
        }
        videoSaver = new VideoSaver(this, new VideoSaver.SaveCallback() {
            @Override
            public void onSaveResult(boolean isSuccess, String descr) {
                rl_progress.setVisibility(View.GONE);
                if (isSuccess) {
                    showCenterToast("已为你保存到本地");
                } else {
                    ToastUtils.showText(descr);
                }
            }

            @Override
            public void onProgress(int current, int fileSize) {
                // Multiplying by 100f makes this float math, so byte counts too large for int once
                // multiplied by 100 still work; 512 of 2048 gives 25.
                int curPos = (int) ((current * 100f) / fileSize);
                roundPBar.setMax(100);
                roundPBar.setProgress(curPos);
                tv_progress.setText("下载中" + curPos + "%");

            }

            @Override
            public void onStart() {
                rl_progress.setVisibility(View.VISIBLE);
            }
        });
        // Runs after the adapter exists, since it reads the page count.
        showGuideIfNeeded();
    }

    public boolean isAutoPlayEnabled() {
        return autoPlayEnabled;
    }

    public void setAutoPlayEnabled(boolean autoPlayEnabled) {
        this.autoPlayEnabled = autoPlayEnabled;
    }

    /**
     * False before the first network callback, while networkType is still -1.
     */
    public boolean isNetworkMobile() {
        return networkType == 2;
    }

    private void showGuideIfNeeded() {
        // Only a pager with more than one page gets the swipe guide.
        if (pagerAdapter.getCount() > 1) {
            SharedPreferences preferences = AppController.getPreferences();
            if (preferences.getBoolean("key_vertical_video_play_guide", true)) {
                // The flag defaults to true and is cleared before the guide plays, so the guide
                // appears at most once for as long as these preferences are kept, even if the
                // activity closes mid-animation.
                preferences.edit().putBoolean("key_vertical_video_play_guide", false).apply();

                guideShown = true;

                final LottieAnimationView guideView = (LottieAnimationView) findViewById(R.id.guide_anim);
                guideView.setVisibility(View.VISIBLE);
                guideView.setAnimation("anim/vertical_video_play_guide/data.json");
                guideView.setImageAssetsFolder("anim/vertical_video_play_guide/images");
                guideView.playAnimation();
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        guideShown = false;
                        guideView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    public boolean isGuideShown() {
        return guideShown;
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    private boolean isLastItem() {
        // Compares with the feed's list, so it is only meaningful in feed mode, where
        // videoListQuery is set.
        return mViewPager.getCurrentItem() == videoListQuery.getVideos().size() - 1;
    }


    private void loadTopVideos() {
        if (!topLoading) {
            topLoading = true;

            // On success the adapter gets the feed's whole updated list; on failure the error is
            // shown. The spinner stops either way.
            videoListQuery.loadDown(new VideoFeed.LoadDownCallback() {
                @Override
                public void onDownResult(boolean isSuccess, Throwable error) {
                    topLoading = false;
                    swipeRefreshLayout.setRefreshing(false);

                    if (isSuccess) {
                        ArrayList<UgcVideoInfo> videoInfos = videoListQuery.getVideos();
                        pagerAdapter.replaceVideos(videoInfos);
                    } else {
                        ToastUtils.showError(error);
                    }
                }
            });
        }
    }

    private void loadMoreVideos() {
        if (!moreLoading) {
            moreLoading = true;

            videoListQuery.loadUp(new VideoFeed.LoadUpCallback() {
                @Override
                public void onUpResult(boolean isSuccess, Throwable error) {
                    moreLoading = false;

                    // Whether the spinner was on tells a user's bottom pull apart from a silent
                    // preload from onPageSelected or onCreate. Only a pull moves to the next item
                    // on success or shows an error on failure.
                    boolean refreshing = swipeRefreshLayout.isRefreshing();
                    swipeRefreshLayout.setRefreshing(false);

                    if (isSuccess) {
                        ArrayList<UgcVideoInfo> videoInfos = videoListQuery.getVideos();
                        pagerAdapter.replaceVideos(videoInfos);

                        if (refreshing) {
                            mViewPager.scrollToItem(mViewPager.getCurrentItem() + 1, true);
                        }
                    } else if (refreshing) {
                        ToastUtils.showError(error);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered against the application object and undone in onPause, so network callbacks
        // arrive only while the activity is in front.
        networkReceiver.register(AppController.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        networkReceiver.unregister(AppController.getInstance());
    }

    @Override
    public void finish() {
        // The result has to be set before super.finish for the caller to receive it.
        setResultData();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoSaver is only created in setupStatusBar, so it can be null here.
        if (videoSaver != null) {
            videoSaver.release();
        }
    }

    public void setResultData() {
        // Single-item mode sets no result.
        if (sourceMode == 1) {
            Intent intent = new Intent();
            intent.putExtra("result_index", currentIndex);
            intent.putExtra("key_result_video_list", videoListQuery);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoListQuery != null) {
            // Clears the feed after the superclass has saved state, matching the clear() done
            // before launching.
            videoListQuery.clear();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Recorded before posting, so PageSelectedEvent handlers calling getCurrentIndex see the
        // new position.
        currentIndex = position;

        EventBus.getDefault().post(new PageSelectedEvent(position));

        // Reaching the last page starts a silent preload when the feed has more.
        if (isLastItem() && videoListQuery.hasDown()) {
            loadMoreVideos();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    NetworkConnectivityReceiver.NetworkChangeListener networkListener = new NetworkConnectivityReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connectivity, int networkType) {
            // Stored first so isNetworkMobile reflects the latest type; on Wi-Fi (code 1) the
            // app-wide autoplay block is lifted.
            PlayDetailActivity.this.networkType = networkType;

            if (PlayDetailActivity.this.networkType == 1) {
                AppController.getInstance().setAutoPlayBlocked(false);
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key up for a volume key only schedules the bar's hide; the step was already applied on
        // key down.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            pVolumeBar.show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled on key up and consumed here.
            onBackPressed();
        } else {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed so the default handling does not change the volume as well. Each key down moves
        // one step, so a held key keeps stepping as it repeats.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            pVolumeBar.adjustVolume(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful result for request code 1004 that carries a published video,
        // which is added to the fragment of the page on screen.
        if (requestCode == 1004 && resultCode == RESULT_OK) {
            UgcVideoInfo videoInfo = data.getParcelableExtra("key_published_video");
            if (videoInfo != null) {
                HorizontalWrapperFragment fragment = (HorizontalWrapperFragment) pagerAdapter.getCachedFragment(mViewPager.getCurrentItem());
                fragment.addVideo(videoInfo);
            }
        }
    }

    /**
     * Posted on the default EventBus with the newly selected page index.
     */
    public static class PageSelectedEvent {
        public int position;

        public PageSelectedEvent(int position) {
            this.position = position;
        }
    }

    /**
     * Builds a centered short toast from the view_center_toast layout; used for the save-success
     * message.
     */
    public void showCenterToast(String mToastStr) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.view_center_toast, null);
        TextView tvToast = (TextView) layout.findViewById(R.id.tvToast);
        tvToast.setText(mToastStr);
        Toast mToast = new Toast(getApplicationContext());

        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(layout);
        mToast.show();
    }

    /**
     * Progress and the result arrive through the callback set in setupStatusBar, which shows and
     * hides the overlay.
     */
    public void downloadVideo(String url) {
        videoSaver.download(url);
    }
}
