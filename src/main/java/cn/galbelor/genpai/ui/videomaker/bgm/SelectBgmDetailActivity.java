/*
 * Shows every music category as a swipeable page with a tab strip, opened on the tapped category,
 * plus a search panel that covers the whole screen. The panel's play taps go to togglePlay, which
 * downloads a track if needed and loops it in a BgmPlayer; its picks go to selectMusic, which
 * returns the downloaded file's path and the track to the caller. playingId, player and downloader
 * together hold the one current preview. stopPlayback ends that preview, and resetting playingId
 * and calling updateSelection(-1, false) clears the rows. Play state goes to the panel while it is
 * shown and otherwise out on the event bus.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicCategoryJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.core.media.BgmPlayer;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.CachingFragmentPagerAdapter;
import cn.galbelor.genpai.ui.widget.indicator.CommonNavigator;
import cn.galbelor.genpai.ui.widget.indicator.IndicatorAdapter;
import cn.galbelor.genpai.ui.widget.indicator.MagicIndicator;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.FileUtils;
import cn.galbelor.genpai.util.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SelectBgmDetailActivity extends BaseActivity {

    /**
     * holds the tabs and pages; hidden while the search panel is shown.
     */
    private View contentView;
    private MagicIndicator categoryIndicator;
    private ViewPager viewPager;
    private View closeView;
    /**
     * page to open first; -1 when the extra is missing.
     */
    private int initialIndex;
    private BgmCategoryPagerAdapter pagerAdapter;
    private ArrayList<UgcVideoMusicCategoryJson> categories;
    /**
     * current preview player, null when nothing plays.
     */
    private BgmPlayer player;

    public static void start(Fragment fragment, Context context, int reqCode,
                             ArrayList<UgcVideoMusicCategoryJson> categoryList, int index) {

        // started from the fragment, so the result comes back to that fragment's onActivityResult
        // with reqCode.
        Intent intent = new Intent(context, SelectBgmDetailActivity.class);
        intent.putExtra("key_category_list", categoryList);
        intent.putExtra("key_entry_index", index);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        categories = intent.getParcelableArrayListExtra("key_category_list");
        initialIndex = intent.getIntExtra("key_entry_index", -1);
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail_select_bgm;
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentView = findViewById(R.id.contentView);
        categoryIndicator = (MagicIndicator) findViewById(R.id.category_indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        closeView = findViewById(R.id.vClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View searchView = findViewById(R.id.vSearch);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the preview ends and the clear is sent before panel.show(), while the panel is
                // still hidden, so it goes over the event bus to the category lists rather than to
                // the panel.
                stopPlayback();
                playingId = -1;
                updateSelection(-1, false);
                contentView.setVisibility(View.INVISIBLE);
                panel.show();
            }
        });

        FrameLayout rootView = (FrameLayout) findViewById(R.id.rootView);
        panel = new MusicSearchPanel(this);
        panel.setListener(new MusicSearchPanel.MusicSelectListener() {
            @Override
            public void onHidden() {
                contentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onShown() {
                // any preview started from the category lists stops when the panel appears.
                stopPlayback();
            }

            @Override
            public void onMusicPlay(String url, long musicId) {
                togglePlay(url, musicId);
            }

            @Override
            public void onMusicSelected(UgcVideoMusicJson music) {
                selectMusic(music);
            }
        });
        // The panel covers the whole root.
        rootView.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        setupIndicator();

        setupViewPager();
    }

    private void setupIndicator() {

        CommonNavigator navigator = new CommonNavigator(this);
        // tab i and page i both come from categories.get(i), so tabs and pages line up.
        String[] items = new String[categories.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = categories.get(i).categoryName;
        }
        IndicatorAdapter adapter = new IndicatorAdapter(items);
        adapter.setPadding(DensityUtil.dpToPx(10.0F), 0, DensityUtil.dpToPx(10.0F), 0);
        adapter.setFadeEffect(DensityUtil.dpToPx(20.0F));
        adapter.setViewPager(viewPager);
        navigator.setAdapter(adapter);
        categoryIndicator.setNavigator(navigator);
    }

    private void setupViewPager() {
        // forwards page scrolling and selection to the indicator, so the tab highlight follows
        // swipes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                categoryIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                categoryIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerAdapter = new BgmCategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // opens on the category tapped in the grid.
        viewPager.setCurrentItem(initialIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving the screen ends the preview and clears the rows, so no track keeps playing or
        // stays marked in the background.
        stopPlayback();
        playingId = -1;
        updateSelection(-1, false);
    }

    @Override
    public void onBackPressed() {
        // back closes the search panel first, and only then the screen.
        if (panel.isPanelVisible()) {
            panel.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * download for the current preview, kept so stopPlayback can cancel it.
     */
    private MusicDownloader downloader;
    private MusicSearchPanel panel;
    /**
     * id of the track being previewed or loading, -1 when none.
     */
    private long playingId = -1;

    /**
     * tapping the playing track again stops it; any other track replaces the current preview.
     * stopPlayback runs first in both cases, so only one player and one download exist at a time.
     */
    public void togglePlay(String url, long musicId) {
        stopPlayback();

        // same id as the current one: the preview was already stopped above, so this only clears
        // state; tapping the same track twice plays it and then stops it.
        if (playingId == musicId) {
            playingId = -1;
            updateSelection(-1, false);
            return;
        }

        playingId = musicId;
        downloader = new MusicDownloader(url);
        // a file already on disk plays at once with no loading state; otherwise the row shows
        // loading until the download ends.
        if (downloader.isDownloaded()) {
            updateSelection(musicId, false);
            playPreview(downloader.getLocalPath());
        } else {
            updateSelection(musicId, true);
            downloader.setCallback(new MusicDownloader.DownloadListener() {
                @Override
                public void onDownloaded(MusicDownloader downloader, String localPath) {
                    updateSelection(musicId, false);
                    playPreview(localPath);
                }

                @Override
                public void onDownloadFailed(MusicDownloader downloader, Throwable ex) {
                    ToastUtils.showError(ex);
                    // nothing plays: the item is unselected, so a new tap tries again.
                    playingId = -1;
                    updateSelection(-1, false);
                }
            });
            downloader.download();
        }
    }

    /**
     * state goes to the search panel while it is visible, else to the event bus for the category
     * lists; id -1 clears it.
     */
    private void updateSelection(long musicId, boolean loading) {
        if (panel.isPanelVisible()) {
            panel.updateMusicState(musicId, loading);
        } else {
            EventBus.getDefault().post(new MusicPlayState(musicId, loading));
        }
    }

    /**
     * each preview uses a new player on the application context, and the completion listener
     * restarts it from 0, so the preview loops until stopPlayback.
     */
    private void playPreview(String path) {
        player = new BgmPlayer(AppController.getInstance());
        player.setDataSource(path);
        player.start();
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                player.seekTo(0);
                player.start();
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // downloader is the one set by togglePlay for this preview; it is null once
                // stopPlayback has run.
                if (downloader != null) {
                    FileUtils.deleteFile(downloader.getLocalPath());
                }
                return false;
            }
        });
    }

    protected void stopPlayback() {
        if (player != null) {
            // keeps the old player for the background release, so player can be cleared at once
            // and a new preview started.
            final BgmPlayer releasingPlayer = player;
            player = null;
            // release the old player off the main thread; the executor ends after it
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    releasingPlayer.release();
                }
            });
            executor.shutdown();
        }
        // cancels an unfinished download and detaches its callback, so a later completion does not
        // reach togglePlay's listener.
        if (downloader != null) {
            downloader.cancel();
            downloader.setCallback(null);
            downloader = null;
        }
    }

    /**
     * only a track whose file is already on disk is returned: the preview stops, and the caller
     * gets the local path under key_bgm_path and the track under key_bgm_info. Otherwise nothing
     * happens here.
     */
    public void selectMusic(UgcVideoMusicJson music) {
        MusicDownloader downloader = new MusicDownloader(music.url);
        if (downloader.isDownloaded()) {
            stopPlayback();
            Intent data = new Intent();
            data.putExtra("key_bgm_path", downloader.getLocalPath());
            data.putExtra("key_bgm_info", music);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    class BgmCategoryPagerAdapter extends CachingFragmentPagerAdapter {

        public BgmCategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // one page per category, in the same order as the tabs, created from the category id.
            return BgmCategoryFragment.newInstance(categories.get(i).id);
        }

        @Override
        public int getCount() {
            return categories.size();
        }
    }

    /**
     * package-private read of the current preview id, -1 when none.
     */
    long getPlayingId() {
        return playingId;
    }
}
