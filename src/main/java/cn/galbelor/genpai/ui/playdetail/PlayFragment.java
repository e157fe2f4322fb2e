/*
 * Plays one short video inside a paged detail screen, with a cover image, a loading spinner, a
 * double-tap animation and tap-to-pause. Lifecycle callbacks, visibility hints, the texture's
 * surface callbacks and page-selection events all lead into tryPlay. tryPlay builds an
 * IjkMediaPlayer only when every gate holds: the fragment is added, the surface is ready, the page
 * is visible, its view exists, it is resumed and it is the current page. The player streams
 * through the shared HttpProxyCacheServer. Every path that stops playback goes through
 * releasePlayer, which closes the played-time timer and reports one PlayStats record for that
 * player run. When the activity reports a mobile network, auto-play is enabled and the video is
 * not cached, a confirmation dialog runs before any player is built.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.animation.Animator;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.background.stats.play.PlayStats;
import cn.galbelor.genpai.background.stats.play.PlayStatsReporter;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.widget.AspectRatioFrameLayout;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.uilib.widget.DialogHelper;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.VideoCacheManager;
import com.airbnb.lottie.LottieAnimationView;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayFragment extends BaseFragment {

    /**
     * Restored from the argument bundle in onCreate; wrapPosition is this page's index and is
     * compared with the activity's current index and with page events.
     */
    private UgcVideoInfo ugcVideoInfo;
    private int wrapPosition;
    private long entryId;
    private String from;

    @BindView(R.id.wivThumb) WebImageView mThumbView;
    @BindView(R.id.textureViewWrapper) AspectRatioFrameLayout textureViewWrapper;
    @BindView(R.id.textureView) TextureView textureView;
    @BindView(R.id.loadingView) ImageView ivLoading;
    @BindView(R.id.rootView) FrameLayout rootView;
    @BindView(R.id.lottieDoubleTap) LottieAnimationView lottieDoubleTap;
    @BindView(R.id.vPauseCover) View vPause;

    private Logger logger = Logger.getLogger("PlayFragment");
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private IjkMediaPlayer mediaPlayer;
    private HttpProxyCacheServer proxyCache;
    /**
     * These three flags are gates in tryPlay, and each is set by a different lifecycle callback;
     * playback starts only when all of them are true.
     */
    private boolean userVisible = false;
    private boolean resumed = false;
    private boolean viewCreated = false;

    private PlayStats playStats = new PlayStats();

    /**
     * Times are in System.nanoTime units, where 0 means not set. loadStartNanos and firstPlayNanos
     * measure the first-frame delay of an uncached video, playStartNanos marks the current playing
     * stretch, and playedNanos sums the stretches that have ended.
     */
    private long loadStartNanos;
    private long firstPlayNanos;
    private long playedNanos;
    private long playStartNanos;

    /**
     * Stores each argument under the key that onCreate reads back, so a fragment recreated from
     * its arguments shows the same video.
     */
    public static PlayFragment newInstance(UgcVideoInfo ugcVideoInfo, int wrapPosition, long entryId, String from) {
        Bundle args = new Bundle();
        PlayFragment fragment = new PlayFragment();
        args.putParcelable("key_video_info", ugcVideoInfo);
        args.putInt("key_wrap_position", wrapPosition);
        args.putLong("key_entry_id", entryId);
        args.putString("key_from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ugcVideoInfo = args.getParcelable("key_video_info");
        wrapPosition = args.getInt("key_wrap_position");
        entryId = args.getLong("key_entry_id");
        from = args.getString("key_from");

        // Fetched once; tryPlay, isCached, onCompletion and clearCache all use it and assume it is
        // set.
        if (proxyCache == null) {
            proxyCache = VideoCacheManager.getInstance().getProxyServer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that becomes hidden releases its player at once; a page that becomes shown only
        // tries to start, which still depends on the other gates.
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            tryPlay();
        } else {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        tryPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Until onResume runs again, tryPlay will not start a player. The played-time timer stops,
        // and the player is released; onResume's tryPlay starts a new one.
        resumed = false;
        pausePlayTimer();
        releasePlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // onDestroyView clears this flag again, so tryPlay stops touching views that are gone.
        viewCreated = true;
        initPlayerView();

        // Loads the double-tap animation from this asset path.
        lottieDoubleTap.setAnimation("anim/like/data.json");

        setupGestures();
    }

    private void initPlayerView() {
        // 视频宽高比 9:16 纵向
        textureViewWrapper.setAspectRatio(0.5625f);
        // 设置封面
        if (ugcVideoInfo.img.id > 0) {
            String thumbUrl = ApiHelper.getFileUrl("/img/view/id/" + ugcVideoInfo.img.id + "/sz/360");
            mThumbView.setImageURI(thumbUrl);
        }
        // 视频播放监听
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is one of tryPlay's gates, so if the page is already visible,
                // resumed and current, playback starts here.
                surfaceTexture = surface;
                PlayFragment.this.surface = new Surface(surfaceTexture);
                tryPlay();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                surfaceTexture = null;
                PlayFragment.this.surface.release();
                PlayFragment.this.surface = null;
                // The player is released before the texture goes away. Returning true tells
                // TextureView to release the SurfaceTexture itself.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void setupGestures() {

        lottieDoubleTap.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Rewinding and hiding at the end leaves the view ready for the next double tap,
                // whose isAnimating check then passes.
                lottieDoubleTap.setProgress(0);
                lottieDoubleTap.cancelAnimation();
                lottieDoubleTap.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap while the animation runs is ignored, so one event is posted per
                // animation.
                if (!lottieDoubleTap.isAnimating()) {
                    lottieDoubleTap.setVisibility(View.VISIBLE);
                    lottieDoubleTap.playAnimation();

                    // The event carries this page's wrapPosition so receivers can tell which page
                    // was double-tapped.
                    HorizontalWrapperFragment.WrapPositionEvent wrapPositionEvent = new HorizontalWrapperFragment.WrapPositionEvent(wrapPosition);
                    EventBus.getDefault().post(wrapPositionEvent);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // no player after an error or before playback started
                if (mediaPlayer == null) {
                    return true;
                }
                // Pausing shows the pause cover and resuming hides it, so the cover matches the
                // player state after each single tap.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    vPause.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    vPause.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // A clickable root consumes the touch sequence, so the detector sees the later events it
        // needs to tell single taps from double taps.
        rootView.setClickable(true);
        rootView.setOnTouchListener(touchListener);

    }

    /**
     * Single entry point for starting playback, called from lifecycle, visibility, surface,
     * dialog, completion and page events; it returns quietly until every condition holds. When
     * they all hold, it drops any old player and builds a new one, so a second call restarts
     * playback rather than running two players.
     */
    private void tryPlay() {
        if (!isAdded()) {
            return;
        }

        int currentIndex = ((PlayDetailActivity) getActivity()).getCurrentIndex();

        if (surface == null) {
            return;
        }
        if (!userVisible) {
            return;
        }
        if (!viewCreated) {
            return;
        }
        if (!resumed) {
            return;
        }
        // Only the page the activity reports as current may play; for example, with currentIndex 3
        // the fragment at wrapPosition 2 returns here.
        if (currentIndex != wrapPosition) {
            return;
        }

        vPause.setVisibility(View.GONE);

        // Releasing first reports the stats of any previous run before resetStats below wipes
        // them.
        releasePlayer();

        if (mediaPlayer != null) {
            return;
        }

        final String url = ugcVideoInfo.videoInfo.url;
        // Checked once, and the listeners below capture this value, so a player built for an
        // uncached video keeps the spinner and first-frame timing for its whole life.
        final boolean cached = isCached(url);

        if (getActivity() instanceof PlayDetailActivity && ((PlayDetailActivity) getActivity()).isNetworkMobile() && !cached
                && ((PlayDetailActivity) getActivity()).isAutoPlayEnabled()) {
            // The positive button turns off the prompt for the app and the activity, then calls
            // tryPlay again, which takes the else branch because isAutoPlayEnabled is now false.
            // The negative button closes the activity.
            DialogHelper dialog = DialogHelper.create(
                    getContext(),
                    "提示",
                    "您正在使用移动网络，播放将产生流量费用。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                AppController.getInstance().setAutoPlayBlocked(true);
                                ((PlayDetailActivity) getActivity()).setAutoPlayEnabled(false);
                                tryPlay();
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                ((PlayDetailActivity) getActivity()).finish();
                            }
                        }
                    }
            );
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("继续观看");
            dialog.show();
        } else {
            // Stats start fresh for each new player; releasePlayer has already sent the previous
            // player's record.
            resetStats();

            // resetStats has just zeroed loadStartNanos, so an uncached start always stamps the
            // load time. A cached start leaves it at 0, and its first-play cost later comes out
            // near 0 ms.
            if (!cached && 0 == loadStartNanos) {
                loadStartNanos = System.nanoTime();
                firstPlayNanos = 0;
            }

            mediaPlayer = new IjkMediaPlayer();
            if (!cached) {
                setLoading(true);
            }
            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    if (!cached) {
                        setLoading(false);
                    }
                    // The timer starts just before playback, so playedNanos counts playing time,
                    // not preparation time.
                    startPlayTimer();
                    mp.start();

                    playStats.durationMs = mp.getDuration();
                }
            });
            mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer player, int what, int arg1) {
                    switch (what) {
                        case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            // Stamps only the first rendered frame of an uncached load; for
                            // example, loading at 10.00 s and a first frame at 10.35 s give
                            // firstPlayMs 350.
                            if (!cached && 0 == firstPlayNanos && loadStartNanos > 0) {
                                firstPlayNanos = System.nanoTime();
                            }
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            logger.error("buffer_start");
                            // A stall counts only while playing, so a buffer start before playback
                            // begins adds no bufferCount and stops no timer.
                            if (player.isPlaying()) {
                                pausePlayTimer();
                                if (!cached) {
                                    setLoading(true);
                                }
                                playStats.bufferCount++;
                            }
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            logger.error("buffer_end");
                            if (!cached) {
                                setLoading(false);
                            }
                            // The timer resumes only when playback is running, so a paused player
                            // that finishes buffering adds no time.
                            if (player.isPlaying()) {
                                startPlayTimer();
                            }
                            break;
                    }
                    return true;
                }
            });
            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // The spinner is hidden here even for cached videos, and the release sends
                    // stats for whatever was played.
                    setLoading(false);
                    logger.error("播放出错,framework_err:" + what + "__impl_err:" + extra);
                    releasePlayer();
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    String lastUrl = ugcVideoInfo.videoInfo.url;
                    // If the video was uncached at start and proxyCache.isCached(url) now returns true,
                    // the player is rebuilt through tryPlay, which re-checks the cache. Otherwise
                    // the same player loops from 0. The timer is paused first so the report from
                    // tryPlay's release includes this run.
                    if (!cached && proxyCache.isCached(lastUrl)) {
                        pausePlayTimer();
                        tryPlay();
                    } else {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                    // For example, a 720x1280 stream gives 0.5625 and keeps the 9:16 frame; a zero
                    // height falls back to a square ratio of 1.0 instead of an infinite or NaN
                    // ratio.
                    float ratio = (height == 0) ? 1f : (float) width / height;
                    textureViewWrapper.setAspectRatio(ratio);
                }
            });
            mediaPlayer.setSurface(surface);
            // The proxy is started before getProxyUrl; with true, a fully cached URL may come back
            // as a local file URI instead of a proxy address.
            proxyCache.ensureRunning();
            String proxyUrl = proxyCache.getProxyUrl(url, true);
            // An IOException is only printed; the unprepared player stays in mediaPlayer until the
            // next releasePlayer.
            try {
                mediaPlayer.setDataSource(getActivity(), Uri.parse(proxyUrl));
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A cache hit whose file is empty is deleted and treated as a miss, so the video streams again
     * and the mobile-data prompt and load timing apply to it.
     */
    private boolean isCached(String url) {
        if (proxyCache.isCached(url)) {
            File file = proxyCache.getCacheFile(url);
            if (file != null) {
                if (file.length() > 0) {
                    return true;
                } else {
                    file.delete();
                }
            }
        }
        return false;
    }

    private void setLoading(boolean show) {
        // Assumes the loading view's drawable is an AnimationDrawable; the animation starts when
        // the view is shown and stops when it is hidden.
        AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
        if (show) {
            ivLoading.setVisibility(View.VISIBLE);
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            ivLoading.setVisibility(View.GONE);
        }
    }

    private void clearCache() {
        // Removes this video's cached data when the fragment is destroyed; the null checks let it
        // run even if the arguments were never read.
        if (proxyCache != null && ugcVideoInfo != null && ugcVideoInfo.videoInfo != null) {
            proxyCache.clearCache(ugcVideoInfo.videoInfo.url);
        }
    }

    public void releasePlayer() {
        // Does nothing without a player, so the repeated calls from pause, hide, surface loss and
        // page changes report each run once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;

            // The timer closes after the release, so the last playing stretch is added before
            // reportStats reads playedNanos.
            pausePlayTimer();
            reportStats();
        }
    }

    private void startPlayTimer() {
        playStartNanos = System.nanoTime();
    }

    private void pausePlayTimer() {
        // A playStartNanos of 0 means the timer is not running, so a repeated pause adds nothing;
        // for example, a start at 2.0 s and a pause at 5.5 s add 3.5e9 ns.
        if (playStartNanos > 0) {
            playedNanos += System.nanoTime() - playStartNanos;
        }
        playStartNanos = 0;
    }

    private long getFirstPlayCostMs() {
        // Unset marks are filled with the current time, so a run with no measured first frame
        // reports about 0 ms instead of a huge or negative value; dividing by 1,000,000 turns
        // nanoseconds into milliseconds.
        if (0 == loadStartNanos) {
            loadStartNanos = System.nanoTime();
        }
        if (0 == firstPlayNanos) {
            firstPlayNanos = System.nanoTime();
        }
        return (firstPlayNanos - loadStartNanos) / 1000000L;
    }

    private void resetStats() {
        playStats = new PlayStats();
        playedNanos = 0;
        loadStartNanos = 0;
        firstPlayNanos = 0;
    }

    private void reportStats() {
        // A run with no played time sends nothing, for example a player released before
        // onPrepared. Posts with a positive pid are reported as type review.
        if (playedNanos > 0) {
            playStats.videoId = ugcVideoInfo.videoInfo.id;
            playStats.postId = ugcVideoInfo.id;
            playStats.entryId = entryId;
            playStats.from = from;
            playStats.type = ugcVideoInfo.pid > 0 ? "review" : "post";
            playStats.pid = ugcVideoInfo.pid;
            playStats.source = "local";
            playStats.url = ugcVideoInfo.videoInfo.url;
            playStats.playMode = 1;
            playStats.playedMs = playedNanos / 1000000L;
            playStats.firstPlayMs = getFirstPlayCostMs();
            PlayStatsReporter.getInstance().report(playStats);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Blocks tryPlay until a new view exists; the surface-destroyed callback also releases the
        // player.
        viewCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing before clearing the cache lets the last run report; then the video's cached
        // bytes are dropped.
        releasePlayer();
        clearCache();
    }

    /**
     * The vertical page of the player, when the page moved to another position.
     */
    public void setWrapPosition(int wrapPosition) {
        this.wrapPosition = wrapPosition;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWrapPositionChanged(PlayDetailActivity.PageSelectedEvent event) {
        if (event.position == wrapPosition) {
            tryPlay();
        } else {
            releasePlayer();
        }
    }
}
