/*
 * Exercises the home feed and the full-screen vertical player end to end under Robolectric against
 * a live server, supplying the system's side: network state, storage stats, surfaces for
 * TextureViews and a watched media framework. phone resets the EventBus and records every
 * MediaPlayer the app creates. playable registers each user's video URLs, in the form the caching
 * proxy hands out, with ShadowMediaPlayer and keeps each id's URL in urls. plays then gives out
 * surfaces through showSurfaces and matches a playing player's data source against that map.
 * Gestures are synthetic MotionEvents on the decor view followed by idling the main looper, and
 * after each test no request may have run on the main thread.
 */
package cn.galbelor.genpai.ui.playdetail;

import static cn.galbelor.genpai.AppTestSupport.next;
import static cn.galbelor.genpai.AppTestSupport.returnResult;
import static cn.galbelor.genpai.AppTestSupport.tap;
import static cn.galbelor.genpai.AppTestSupport.viewWithText;
import static cn.galbelor.genpai.AppTestSupport.visibleTexts;
import static cn.galbelor.genpai.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.TestAppController;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.SplashActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.auth.LoginFragment;
import cn.galbelor.genpai.ui.videomaker.VideoRecordActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.danikula.videocache.VideoCacheManager;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The home feed, the vertical player and the actions on a video. */
@RunWith(RobolectricTestRunner.class)
public class PlayDetailTest {

    /**
     * Maps a post or follow-shot id to its source URL; filled by playable and read by plays and by
     * the saved-file check.
     */
    private final Map<Long, String> urls = new HashMap<>();
    /**
     * Every MediaPlayer the app has created during the test, in order of creation.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * TextureViews that have been given a surface and not yet had it taken back.
     */
    private final Set<TextureView> surfaced = new HashSet<>();
    /**
     * The player activity opened last by open; the gestures, page and showSurfaces act on it.
     */
    private Activity shown;

    @After
    public void noRequestOnTheMainThread() {
        // a device refuses network on the main thread
        assertEquals(new ArrayList<String>(), TestAppController.mainThreadRequests);
    }

    @Before
    public void phone() {
        // The recorded requests are static, so they are cleared before each test.
        TestAppController.mainThreadRequests.clear();
        // A new process has a new EventBus; the sandbox keeps the last test's subscribers in it.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The system's part: the phone is on Wi-Fi with free storage, and its media framework is watched.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The DCIM directory, where saved videos go, reports 10000 blocks, with 5000 free and 5000
        // available, so a free-space check finds room.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 10000, 5000, 5000);
        // Every player created from now on goes into players, where plays searches.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    @Test
    public void homeFeedPagesRefreshesAndPlays() throws Exception {
        ServerUser author = ServerUser.register("作者");
        // 21 posts, one more than a page of 20.
        for (int i = 0; i < 21; i++) {
            author.publish(0);
        }
        // The total is counted from the server's own feed rather than assumed to be 21, since the
        // feed lists the posts of all authors.
        int total = posts(author);
        MainActivity main = start();
        // The home tab's child activity holds the grid.
        RecyclerView grid = (RecyclerView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.recyclerView);
        waitFor("the first page", count(grid, 20));

        // At the end of the list a pull from the bottom brings the next page, until there is no more.
        while (grid.getAdapter().getItemCount() < total) {
            int listed = grid.getAdapter().getItemCount();
            scrollToEnd(main, grid, 1);
            // A drag of 0.6 of the screen's height upward at the end of the list pulls for more.
            drag(main, 0, -0.6f);
            // Each pull adds up to 20 tiles; with 41 posts, for example, the counts go 20, 40, 41.
            waitFor("the next page", count(grid, Math.min(listed + 20, total)));
        }
        scrollToEnd(main, grid, 1);
        drag(main, 0, -0.6f);
        waitFor("the end of the feed", toast("没有更多视频啦"));

        // A pull from the top shows the newest again: a new post someone liked comes first.
        long newest = author.publish(0);
        // The like shows on the new post's tile, whose texts read 0 and 1 after the refresh.
        author.like(newest);
        // Direction -1 scrolls back to the top before pulling down.
        scrollToEnd(main, grid, -1);
        drag(main, 0, 0.6f);
        waitFor("the refreshed feed", count(grid, 20));
        assertEquals(Arrays.asList("0", "1"), visibleTexts(tiles(main).get(0)));

        // The player opens on the tapped video; a pull from the top refreshes it, a swipe up goes on.
        open(tiles(main).get(0));
        // playable registers only the videos that exist when it is called, so the newer post below
        // needs another call.
        playable(author);
        waitFor("the tapped video plays", plays(newest));
        long newer = author.publish(0);
        playable(author);
        // Pulling down in the player refreshes it to the newest video, which is now newer.
        drag(shown, 0, 0.6f);
        waitFor("the newer video plays", plays(newer));
        // Only one video plays at a time.
        assertFalse(plays(newest).call());
        drag(shown, 0, -0.6f);
        waitFor("the next video plays", plays(newest));

        // The app goes to the background: the video stops there, and plays again on return.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(shown);
        system.callActivityOnStop(shown);
        assertFalse(plays(newest).call());
        system.callActivityOnRestart(shown);
        system.callActivityOnStart(shown);
        system.callActivityOnResume(shown);
        waitFor("the video plays again", plays(newest));
    }

    @Test
    public void profileVideoPlaysWithItsFollowShotsAndSaves() throws Exception {
        ServerUser me = ServerUser.register("小明");
        long post = me.publish(0);
        ServerUser fan = ServerUser.register("小红");
        // publish(post) makes a follow-shot of my post; both of these are.
        long older = fan.publish(post);
        long newer = fan.publish(post);
        // The 我的 tab's child activity after signing in.
        final Activity my = login(start(), me).getLocalActivityManager().getCurrentActivity();
        playable(me, fan);
        waitFor("my works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tiles(my).size() == 1;
            }
        });
        open(tiles(my).get(0));
        // The exact texts and order the player's page shows for my own post with no likes.
        assertEquals(Arrays.asList("返回", "跟拍", "小明", "赞", "0", "分享", "原声", "跟拍列表"), visibleTexts(page(shown)));
        waitFor("the post plays", plays(post));

        // Swipes to the left show the newest follow-shot, then the older; the post's play was counted.
        drag(shown, -0.6f, 0);
        assertTrue(visibleTexts(page(shown)).contains("小红"));
        waitFor("the newer follow-shot plays", plays(newer));
        drag(shown, -0.6f, 0);
        waitFor("the older follow-shot plays", plays(older));
        waitFor("the post's play on the server", counted(me, post, "plays", 1));

        tap(page(shown).findViewById(R.id.tvShare));
        // The share sheet's 保存到本地 entry starts the download.
        choose("保存到本地");
        // The system's part: it runs the download service the app started.
        final Intent[] service = new Intent[1];
        waitFor("the download service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // Other services may have started first; each poll takes the next started one
                // until the download's main-process service turns up.
                return service[0] != null && service[0].getComponent().getClassName().endsWith("MainProcessService");
            }
        });
        // Robolectric does not run started services, so the test builds this one and sends it the
        // command itself.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service[0]).create().startCommand(0, 1);
        waitFor("the saved toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The saved toast has its own view, whose tvToast text is read next.
                return ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null;
            }
        });
        assertEquals("已为你保存到本地", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "genpai").listFiles();
        // The saved file must equal, byte for byte, what the older follow-shot's source URL
        // serves, since that follow-shot was in view when saving.
        assertArrayEquals(new OkHttpClient().newCall(new Request.Builder().url(urls.get(older)).build()).execute().body().bytes(),
                Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void guestSignsInLikesFollowsAndFollowShoots() throws Exception {
        ServerUser author = ServerUser.register("作者");
        long post = author.publish(0);
        ServerUser me = ServerUser.register("小明");
        MainActivity main = start();
        playable(author);

        // A guest's like, follow and follow-shot go to the sign-in screen.
        open(tiles(main).get(0));
        // A double tap likes, which a guest cannot do.
        doubleTap(shown);
        assertTrue(next() instanceof AuthActivity);
        // The like, follow and follow-shot buttons each send a guest to the sign-in screen.
        for (int id : new int[]{R.id.tvLike, R.id.vFollow, R.id.vPublish}) {
            tap(page(shown).findViewById(id));
            assertTrue(next() instanceof AuthActivity);
        }
        // No like has reached the server.
        assertTrue(counted(author, post, "likes", 0).call());
        tap(page(shown).findViewById(R.id.ivBack));

        login(main, me);
        tap(main.getTabHost().getTabWidget().getChildAt(0));
        open(tiles(main).get(0));
        waitFor("the video plays", plays(post));
        TextView like = (TextView) page(shown).findViewById(R.id.tvLike);

        // A double tap likes the video, a tap on 赞 takes the like back; the server counts both.
        assertTrue(visibleTexts(page(shown)).contains("赞"));
        doubleTap(shown);
        waitFor("the like", counted(me, post, "likes", 1));
        assertEquals("1", like.getText().toString());
        assertTrue(like.isSelected());
        // The icon's colour while liked, kept to be compared once the like is taken back.
        int liked = ((GradientDrawable) like.getCompoundDrawables()[0].getCurrent()).getColor().getDefaultColor();
        tap(like);
        waitFor("the like taken back", counted(me, post, "likes", 0));
        assertEquals("0", like.getText().toString());
        // the button's shape tells liked from not liked by its colour
        assertNotEquals(liked, ((GradientDrawable) like.getCompoundDrawables()[0].getCurrent()).getColor().getDefaultColor());

        tap(viewWithText(shown, "关注"));
        waitFor("the follow", toast("关注成功"));
        JSONObject body = new JSONObject();
        body.put("offset", 0);
        // The first of my followings is the author.
        assertEquals(author.mid, me.call("/ugc/attention/my_atts", body).getJSONArray("list").getJSONObject(0).getLongValue("id"));
        // The follow button hides once the author is followed.
        assertEquals(View.GONE, page(shown).findViewById(R.id.vFollow).getVisibility());

        tap(viewWithText(shown, "作者"));
        Activity user = next();
        // The author's page is opened with the author's mid as its extra.
        assertEquals(author.mid, user.getIntent().getLongExtra("mid", 0));
        assertTrue(visibleTexts(user.getWindow().getDecorView()).containsAll(Arrays.asList("已关注", "作者")));
        tap(page(shown).findViewById(R.id.vPublish));
        Activity record = next();
        assertTrue(record instanceof VideoRecordActivity);
        // The recorder gets the post's id as key_pid, so the new video is a follow-shot of it.
        assertEquals(post, record.getIntent().getLongExtra("key_pid", 0));
        // Only the author may delete a video.
        tap(page(shown).findViewById(R.id.tvShare));
        // The share sheet offers no 删除 to someone who is not the author.
        assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("删除"));
    }

    @Test
    public void ownVideosAreDeleted() throws Exception {
        ServerUser me = ServerUser.register("小明");
        long mine = me.publish(0);
        ServerUser author = ServerUser.register("作者");
        long post = author.publish(0);
        // review is my follow-shot of the author's post.
        long review = me.publish(post);
        MainActivity main = login(start(), me);
        tap(main.getTabHost().getTabWidget().getChildAt(0));
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Tile count before any deletion, to check for one tile fewer at the end.
        int listed = grid.getAdapter().getItemCount();
        playable(me, author);

        // My follow-shot of another's post leaves the page, which goes back to the post.
        open(tiles(main).get(0));
        // A swipe to the left goes from the post to its follow-shots.
        drag(shown, -0.6f, 0);
        waitFor("my follow-shot plays", plays(review));
        tap(page(shown).findViewById(R.id.tvShare));
        // The first choose picks 删除 in the share sheet; the second confirms it in the dialog that
        // follows.
        choose("删除");
        choose("删除");
        waitFor("the follow-shot deleted", toast("删除成功"));
        // Only my own post is left on the server.
        assertEquals(1, created(me));
        waitFor("the post plays", plays(post));
        // With no follow-shot left, the bottom follow-shot list is hidden.
        assertEquals(View.GONE, page(shown).findViewById(R.id.recyclerBottomView).getVisibility());
        tap(page(shown).findViewById(R.id.ivBack));
        returnResult(shown, home, 1002);

        // My post: the player closes, and the post leaves the server and the feed.
        open(tiles(main).get(1));
        waitFor("my post plays", plays(mine));
        tap(page(shown).findViewById(R.id.tvShare));
        choose("删除");
        choose("删除");
        waitFor("the player closes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.isFinishing();
            }
        });
        assertEquals(0, created(me));
        returnResult(shown, home, 1002);
        // The home feed drops the deleted post once the player's result reaches it.
        assertEquals(listed - 1, grid.getAdapter().getItemCount());
    }

    /** The launcher's start, with the system's part: the splash's window gets the focus as it shows. */
    private static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup().windowFocusChanged(true);
        // Moves the main looper three seconds ahead so the splash's timed work runs; the next
        // started activity must then be the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (MainActivity) next();
    }

    /** Signs in as me on the 我的 tab's sign-in screen. */
    private static MainActivity login(MainActivity main, ServerUser me) {
        tap(main.getTabHost().getTabWidget().getChildAt(2));
        final Activity auth = next();
        tap(viewWithText(auth, "登录"));
        // Index 1 is taken to be the LoginFragment; a different fragment order makes the cast
        // fail.
        LoginFragment login = (LoginFragment) ((FragmentActivity) auth).getSupportFragmentManager().getFragments().get(1);
        login.phone.setText(me.phone);
        login.pwd.setText(me.password);
        tap(login.login);
        waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        returnResult(auth, main, 1);
        return main;
    }

    /** The media framework can play the videos of these users, as the proxy hands them on. */
    private void playable(ServerUser... users) {
        // The caching proxy must be running before its URLs are asked for.
        VideoCacheManager.getInstance().getProxyServer().ensureRunning();
        for (ServerUser user : users) {
            JSONObject body = new JSONObject();
            body.put("uid", user.mid);
            JSONArray list = user.call("/ugcvideo/user/creates", body).getJSONArray("list");
            for (int i = 0; i < list.size(); i++) {
                // urlsrc is the video's own address; the player is given the proxy's address for
                // it.
                String url = list.getJSONObject(i).getJSONObject("video").getString("urlsrc");
                urls.put(list.getJSONObject(i).getLong("id"), url);
                // Each video lasts 3000 ms and prepares with no delay.
                ShadowMediaPlayer.addMediaInfo(source(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
        }
    }

    /** The video of this post or review is the one playing. */
    private Callable<Boolean> plays(final long id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Surfaces are handed out on every poll, so a page that appeared since the last
                // poll has one before the players are checked.
                showSurfaces();
                for (MediaPlayer player : players) {
                    if (player.isPlaying() && source(urls.get(id)).equals(shadowOf(player).getDataSource())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** What the player reads a video from: the proxy's address for it. */
    private static DataSource source(String url) {
        // Must give the same address the app hands the player, or no player will match.
        return DataSource.toDataSource(VideoCacheManager.getInstance().getProxyServer().getProxyUrl(url, true));
    }

    /** The system's part: the display gives each new TextureView its surface, and takes it back when it goes. */
    private void showSurfaces() {
        // Goes over a copy so entries can be removed inside the loop.
        for (TextureView view : new ArrayList<>(surfaced)) {
            // A view that has left the window loses its surface once; remove returning true keeps
            // that from happening again.
            if (!view.isAttachedToWindow() && surfaced.remove(view)) {
                view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
            }
        }
        for (View view : views(shown.getWindow().getDecorView(), new ArrayList<View>())) {
            // add returns false for a view that already has a surface, so each view gets
            // onSurfaceTextureAvailable once, with its current size.
            if (view instanceof TextureView && surfaced.add((TextureView) view)) {
                ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        view.getWidth(), view.getHeight());
            }
        }
        // Idles so that work posted by the listeners runs before the players are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first, each parent before its children, appended to the given list, which is also
     * returned.
     */
    private static List<View> views(View view, List<View> views) {
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }

    /** Taps a tile; the player shows, and its one-time guide is tapped away. */
    private void open(View tile) {
        tap(tile);
        shown = next();
        View guide = shown.findViewById(R.id.guide_anim);
        // The guide shows only the first time, so the tap is skipped while it is hidden.
        if (guide.getVisibility() == View.VISIBLE) {
            tap(guide);
        }
    }

    /** The player's vertical page in view. */
    private static View page(Activity play) {
        for (Fragment fragment : ((FragmentActivity) play).getSupportFragmentManager().getFragments()) {
            // Of the pager's fragments, the one with its user-visible hint set and a view is the
            // page in view.
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page");
    }

    /** The video tiles of the grids shown on a screen. */
    private static List<View> tiles(Activity activity) {
        List<View> tiles = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            // isShown leaves out the tiles of hidden grids.
            if (view.isShown() && view.getId() == R.id.itemRootView) {
                tiles.add(view);
            }
        }
        return tiles;
    }

    /** A finger drags across the screen by these fractions of its width and height. */
    private static void drag(Activity activity, float fx, float fy) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events 20 ms apart: a down at the centre, nine moves and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Step i puts the finger at 0.5 + f·i/10 of the size: with fy -0.6 it goes from half
            // the height to -0.1 of it, past the top edge.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, root.getWidth() * (0.5f + fx * i / 10),
                    root.getHeight() * (0.5f + fy * i / 10), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two quick taps of a finger in the middle of the screen. */
    private static void doubleTap(Activity activity) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Down, up, down, up, 60 ms apart and all at the centre, so the two downs are 120 ms
            // apart.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                    root.getWidth() / 2f, root.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finger scrolls the list to its end in that direction (1 down, -1 up). */
    private static void scrollToEnd(Activity activity, RecyclerView list, int direction) {
        // At most 20 drags, stopping once the list cannot scroll further that way; direction 1
        // drags the finger up to scroll down.
        for (int i = 0; i < 20 && list.canScrollVertically(direction); i++) {
            drag(activity, 0, -0.6f * direction);
        }
    }

    /** Taps the entry with this text in the sheet shown last, or the confirming button of a dialog. */
    private static void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A sheet has a list view; a plain dialog has none and gets its positive button.
        if (dialog.getListView() != null) {
            shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(text));
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of posts on the server, paging its feed as the app does. */
    private static int posts(ServerUser user) {
        int total = 0;
        JSONObject body = new JSONObject();
        body.put("direction", "down");
        // The first call asks for the newest page with direction down, the rest for older pages
        // with up; n starts at -1 only to enter the loop, and page sizes add up until an empty
        // page, e.g. 20 + 20 + 1 + 0 = 41.
        for (int n = -1; n != 0; total += n) {
            n = user.call("/ugcvideo/index", body).getJSONArray("list").size();
            body.put("direction", "up");
        }
        return total;
    }

    /** The number of posts and follow-shots the user has on the server. */
    private static int created(ServerUser user) {
        JSONObject body = new JSONObject();
        body.put("uid", user.mid);
        return user.call("/ugcvideo/user/creates", body).getJSONArray("list").size();
    }

    /** The server's count of this field of the post. */
    private static Callable<Boolean> counted(final ServerUser user, final long pid, final String field, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JSONObject body = new JSONObject();
                body.put("pid", pid);
                // The Callable lets waitFor poll the post's detail until the field reaches the
                // count.
                return user.call("/ugcvideo/post/detail", body).getJSONObject("post").getIntValue(field) == count;
            }
        };
    }

    private static Callable<Boolean> count(final RecyclerView grid, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a matching toast followed by another one
                // does not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
