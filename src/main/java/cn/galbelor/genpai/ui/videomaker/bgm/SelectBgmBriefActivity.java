/*
 * Lets the user pick background music for a video, returning the chosen track to the caller. On
 * startup it fetches the music home data, keeps the categories whose id is not -1, and only then
 * builds a two-page pager of recommended list and favorites, with a tab indicator and a search
 * panel overlaid on the content. Preview taps go through playBgm, which downloads the track with
 * MusicDownloader if needed and loops it in a BgmPlayer. Play and download state goes to the
 * search panel while it is visible, and otherwise is posted as a MusicPlayState event. The shared
 * playingId is -1 when no track is marked, and tapping the marked track again stops it.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.core.media.BgmPlayer;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicCategoryJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicHomeJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.CachingFragmentPagerAdapter;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.ui.widget.indicator.CommonNavigator;
import cn.galbelor.genpai.ui.widget.indicator.IndicatorAdapter;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;
import cn.galbelor.genpai.util.FileUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.LoadingDialog;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SelectBgmBriefActivity extends BaseActivity {
    /**
     * Page 0 is the recommended list, built from the fields filled in by loadMusicHome, and page 1
     * is favorites. The adapter is created only after those fields are set, so getItem never sees
     * them unloaded.
     */
    class BgmPagerAdapter extends CachingFragmentPagerAdapter {

        public BgmPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Hands the list fragment the loaded categories, the previous selection, the
                // category the server loaded and its first page with paging state.
                return BgmListFragment.newInstance(categoryList, selectedBgm, currentCid, musicList, hasMore, offset);
            } else if (position == 1) {
                return BgmFavoriteFragment.newInstance();
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * The previous selection travels as "key_bgm_info" and is read back in initData. A null
     * bgmInfo is left out, so selectedBgm stays null.
     */
    public static void start(Activity context, int requestCode, UgcVideoMusicJson bgmInfo) {
        Intent intent = new Intent(context, SelectBgmBriefActivity.class);
        if (bgmInfo != null) {
            intent.putExtra("key_bgm_info", bgmInfo);
        }
        context.startActivityForResult(intent, requestCode);
    }

    private ArrayList<UgcVideoMusicCategoryJson> categoryList = new ArrayList<>();
    private long currentCid; //加载的分类id
    private ArrayList<UgcVideoMusicJson> musicList; //初始音乐列表
    /**
     * True when the server's more field equals 1. offset is the paging position handed on to the
     * list fragment.
     */
    private boolean hasMore;
    private long offset;

    private UgcVideoMusicJson selectedBgm = null; //之前选中的background

    private ViewPager viewPager;
    private BgmPagerAdapter pagerAdapter;
    private View closeButton;
    private View contentView;
    private MagicIndicator tabIndicator;

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        selectedBgm = getIntent().getParcelableExtra("key_bgm_info");
        // Clears favorite state kept from an earlier instance. onDestroy clears it again.
        MusicFavorCache.favorMap.clear();
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_brief_select_bgm;
    }

    /**
     * 初始化view
     */
    @Override
    protected void initViews() {
        super.initViews();
        contentView = findViewById(R.id.contentView);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabIndicator = (MagicIndicator) findViewById(R.id.tab_indicator);

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);

        // The title order must match the pager positions: "推荐" is page 0 (list) and "收藏" is page 1
        // (favorites).
        final IndicatorAdapter indicatorAdapter = new IndicatorAdapter(new String[]{"推荐", "收藏"});
        indicatorAdapter.setViewPager(viewPager);

        commonNavigator.setAdapter(indicatorAdapter);

        tabIndicator.setNavigator(commonNavigator);

        closeButton = findViewById(R.id.vClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBgmBriefActivity.this.finish();
            }
        });

        // Before the search panel opens, the preview is stopped and the playing mark is cleared,
        // so no list item stays marked. The content underneath is hidden until onHidden.
        findViewById(R.id.vSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除播放状态
                stopPreview();
                playingId = -1;
                setBgmState(playingId, false);
                bgmSearchPanel.show();
                contentView.setVisibility(View.INVISIBLE);
            }
        });

        emptyView = new EmptyStateView(this, new EmptyStateView.EmptyStateRetryListener() {
            @Override
            public void onRetry() {
                loadMusicHome();
            }
        });
        FrameLayout rootView = (FrameLayout) findViewById(R.id.rootView);
        // Inserted at index 1, so it sits above the first child, and the search panel added later
        // covers it.
        rootView.addView(emptyView, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        bgmSearchPanel = new MusicSearchPanel(this);
        bgmSearchPanel.setListener(new MusicSearchPanel.MusicSelectListener() {
            @Override
            public void onShown() {
                stopPreview();
            }

            @Override
            public void onHidden() {
                contentView.setVisibility(View.VISIBLE);
                // Refreshes the current page so changes made while searching show up.
                refreshCurrentFragment();
            }

            @Override
            public void onMusicPlay(String url, long musicId) {
                playBgm(url, musicId);
            }

            @Override
            public void onMusicSelected(UgcVideoMusicJson bgmMusic) {
                selectBgm(bgmMusic);
            }
        });
        rootView.addView(bgmSearchPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();
        // The page listener and the first load are started from this hook.
        setupPageListener();
        loadMusicHome();
    }

    /**
     * 设置页面监听
     */
    private void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                tabIndicator.onPageSelected(position);
                // Each tab switch refreshes the newly shown page.
                refreshCurrentFragment();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 加载音乐列表
     */
    private void loadMusicHome() {
        // The dialog is hidden in both onError and onNext, because onCompleted does nothing.
        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this);
        new UgcVideoApi().fetchMusicHomeList().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoMusicHomeJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showError(e);
                loadingDialog.hideLoading();
                emptyView.showError(R.drawable.img_exception_network_error_in_musicselect, "列表加载失败");
            }

            @Override
            public void onNext(UgcVideoMusicHomeJson musicHomeJson) {
                loadingDialog.hideLoading();
                ArrayList<UgcVideoMusicCategoryJson> categoryList = musicHomeJson.categoryList;
                if (categoryList != null && categoryList.size() > 0) {
                    for (UgcVideoMusicCategoryJson category : categoryList) {
                        if (category.id == -1) {
                            continue;
                        }
                        // Adds to the activity's field, not to the local list of the same name.
                        SelectBgmBriefActivity.this.categoryList.add(category);
                    }
                    emptyView.setVisibility(View.GONE);
                    currentCid = musicHomeJson.currentCid;
                    hasMore = musicHomeJson.more == 1;
                    offset = musicHomeJson.offset;
                    musicList = musicHomeJson.musicList;

                    // Until this point pagerAdapter is null, so refreshCurrentFragment does
                    // nothing.
                    pagerAdapter = new BgmPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(0);
                } else {
                    // With no categories the pager gets no adapter and only the empty state shows.
                    emptyView.showEmpty(R.drawable.img_exception_musiclist_empty, "音乐去哪儿啦？");
                }
            }
        });
    }

    private EmptyStateView emptyView;

    private MusicSearchPanel bgmSearchPanel;

    /**
     * Stops audio and download when the page leaves the foreground, and clears the mark in
     * whichever view is showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //清除播放状态
        stopPreview();
        playingId = -1;
        setBgmState(playingId, false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search panel, and only a second press leaves the page.
        if (bgmSearchPanel.isPanelVisible()) {
            bgmSearchPanel.hide();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Takes the cached fragment of the current page. It calls refresh(false) on the list and
     * refresh(true) on favorites, and falls back to refreshList when refresh returns false. It
     * does nothing before the adapter exists.
     */
    public void refreshCurrentFragment() {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                if (fragment instanceof BgmListFragment) {
                    if (!((BgmListFragment) fragment).refresh(false)) {
                        ((BgmListFragment) fragment).refreshList();
                    }
                }
                if (fragment instanceof BgmFavoriteFragment) {
                    if (!((BgmFavoriteFragment) fragment).refresh(true)) {
                        ((BgmFavoriteFragment) fragment).refreshList();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /**
         * 清除搜索music列表页的状态保持
         */
        MusicFavorCache.favorMap.clear();
    }

    private BgmPlayer mediaPlayer;
    private MusicDownloader bgmDownloader;
    /**
     * The id of the track marked as playing or downloading, or -1 when none is.
     */
    private long playingId = -1;

    /**
     * Always stops the current preview and cancels any pending download first. For example, with
     * 42 marked, tapping 42 leaves playingId -1 and clears the mark, while tapping 7 marks 7 and
     * then plays it or downloads it first.
     */
    public void playBgm(String url, final long musicId) {
        stopPreview();
        if (playingId == musicId) {
            playingId = -1;
            setBgmState(playingId, false);
            return;
        }
        playingId = musicId;
        bgmDownloader = new MusicDownloader(url);
        // A cached file plays at once. Otherwise the item shows as downloading until the callback
        // arrives.
        if (bgmDownloader.isDownloaded()) {
            setBgmState(musicId, false);
            playPreview(bgmDownloader.getLocalPath());
        } else {
            setBgmState(musicId, true);
            bgmDownloader.setCallback(new MusicDownloader.DownloadListener() {
                @Override
                public void onDownloaded(MusicDownloader task, String localPath) {
                    // Only the current downloader can reach here, because stopPreview detaches the
                    // callback of any downloader it replaces.
                    setBgmState(musicId, false);
                    playPreview(localPath);
                }

                @Override
                public void onDownloadFailed(MusicDownloader task, Throwable e) {
                    ToastUtils.showError(e);
                    // Nothing plays: the item is unmarked, so a new tap tries again.
                    playingId = -1;
                    setBgmState(playingId, false);
                }
            });
            bgmDownloader.download();
        }
    }

    /**
     * Routes the state to the search panel when it is visible, and otherwise to the list fragments
     * through an EventBus event.
     */
    private void setBgmState(long musicId, boolean downloading) {
        if (bgmSearchPanel.isPanelVisible()) {
            bgmSearchPanel.updateMusicState(musicId, downloading);
        } else {
            /**
             * 更新歌单列表
             */
            MusicPlayState event = new MusicPlayState(musicId, downloading);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
    }

    private void playPreview(String localPath) {
        // A new player is created for each preview. The previous one was released by the
        // stopPreview call at the start of playBgm.
        mediaPlayer = new BgmPlayer(AppController.getInstance());
        mediaPlayer.setDataSource(localPath);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Seeking back to 0 and restarting on completion loops the preview.
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (bgmDownloader != null) {
                    // Deletes the cached file of the current download, so the next attempt fetches
                    // it again. Returning false leaves any further error handling to the player.
                    FileUtils.deleteFile(bgmDownloader.getLocalPath());
                }
                return false;
            }
        });
    }

    protected void stopPreview() {
        if (mediaPlayer != null) {
            final BgmPlayer stoppingPlayer = mediaPlayer;
            // The field is cleared at once, so the next preview gets a new player. Release runs
            // off the calling thread, on the player taken here; the executor ends after it.
            mediaPlayer = null;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    stoppingPlayer.release();
                }
            });
            executor.shutdown();
        }
        if (bgmDownloader != null) {
            // Detaching the callback keeps a late finish of the old download from starting
            // playback.
            bgmDownloader.cancel();
            bgmDownloader.setCallback(null);
            bgmDownloader = null;
        }
    }

    /**
     * Returns a result only when the track is already cached. It then finishes with the local path
     * as "key_bgm_path" and the info as "key_bgm_info". If the track is not cached, the call does
     * nothing.
     */
    public void selectBgm(UgcVideoMusicJson bgmInfo) {
        MusicDownloader downloader = new MusicDownloader(bgmInfo.url);
        if (downloader.isDownloaded()) {
            stopPreview();
            Intent data = new Intent();
            data.putExtra("key_bgm_path", downloader.getLocalPath());
            data.putExtra("key_bgm_info", bgmInfo);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Gives the currently marked track id, or -1 when none is marked.
     */
    long getPlayingId() {
        return playingId;
    }

}
