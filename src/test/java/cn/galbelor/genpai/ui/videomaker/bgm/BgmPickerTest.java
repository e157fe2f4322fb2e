/*
 * Drives the background-music pickers from start to finish under Robolectric. Each test first
 * calls openPicker, which registers a server user, signs in, records a one-second clip and opens
 * the picker from the edit screen; it leaves the user in me and the edit screen in edit. The tests
 * then act only on what is visible: they find rows by the text of their tvMusicName view and climb
 * up to the RecyclerView item. Previews are checked through the MediaPlayers gathered in players,
 * after preview has registered the expected download file with ShadowMediaPlayer. Favourites are
 * checked against the server through favourites. Results travel back only through returnResult, so
 * an activity's result reaches its caller only when a test passes it on.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import static cn.galbelor.genpai.AppTestSupport.next;
import static cn.galbelor.genpai.AppTestSupport.returnResult;
import static cn.galbelor.genpai.AppTestSupport.tap;
import static cn.galbelor.genpai.AppTestSupport.viewWithText;
import static cn.galbelor.genpai.AppTestSupport.visibleTexts;
import static cn.galbelor.genpai.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.auth.LoginFragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Background music: the pickers opened from the video maker's edit screen. */
@RunWith(RobolectricTestRunner.class)
public class BgmPickerTest {

    // each track the stand-in server serves lasts 2 to 4 seconds
    private static final int TRACK_MS = 4000;

    /**
     * Every MediaPlayer the app creates during a test, in creation order. preview searches it for
     * the one playing a given file, so the listener in collectPlayers must be in place before
     * anything plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by openPicker and used by preview and favourites to query the server as this user, so
     * those helpers work only after openPicker has run.
     */
    private ServerUser me;
    /**
     * The edit screen that opened the picker; tests hand the picker's result to it and read
     * tv_music to see what was chosen.
     */
    private Activity edit;

    @Before
    public void collectPlayers() {
        // Registered before each test, so every player created afterwards, wherever in the app, is
        // added to players.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    @Test
    public void briefPickerPreviewsFavoursChoosesAndUnselects() {
        final Activity picker = openPicker();
        List<String> texts = visibleTexts(screen(picker));
        // The list's text is the failure message, so a failure prints everything visible; the
        // tabs, the category grid and the first hot tracks must all show together on the picker's
        // home.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "推荐", "收藏", "热门", "轻快", "抒情", "电子", "Hot Track 1", "DJ Hot")));
        // the server's category -1 (the favourites) is no grid cell
        assertFalse(texts.contains("我的收藏"));
        // Hot Track 25 shows only after the list has loaded more rows at its end, so this checks
        // the list's paging.
        scrollToEnd(picker, "Hot Track 1", "Hot Track 25");

        // The first player is kept so the test can check, once the second preview starts, that
        // this player was released.
        MediaPlayer first = preview(screen(picker), "Hot Track 24");
        // past the track's end it plays on from the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
        assertTrue(first.isPlaying());
        final MediaPlayer second = preview(screen(picker), "Hot Track 23");
        // Starting a second preview must release the first player, which ShadowMediaPlayer shows
        // as State.END rather than as paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // a second tap on the track that plays stops it
        tap(row(screen(picker), "Hot Track 23").findViewById(R.id.vMusicContent));
        // Polled rather than asserted at once, so the stop may take effect after the tap returns.
        waitFor("the stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(second).getState() == ShadowMediaPlayer.State.END;
            }
        });

        star(row(screen(picker), "Hot Track 23"), true);
        // The server's favourites must hold exactly this one track, so the earlier preview taps
        // favoured nothing.
        assertEquals("[Hot Track 23]", titles(favourites()).toString());
        tap(viewWithText(picker, "收藏"));
        // Found by fragment type, because the 收藏 tab's page is a BgmFavoriteFragment inside the
        // picker.
        final View favPage = page(picker, BgmFavoriteFragment.class);
        waitFor("the favourites", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(favPage).contains("Hot Track 23");
            }
        });
        // Hot Track 24 was previewed but never starred, so it must not appear here.
        assertFalse(visibleTexts(favPage).contains("Hot Track 24"));

        // use works only on the row that plays, so the track is previewed again from the
        // favourites page before its 使用 is tapped.
        preview(favPage, "Hot Track 23");
        use(row(favPage, "Hot Track 23"));
        // Choosing finishes the picker at once; its result reaches the edit screen only through
        // the next call.
        assertTrue(picker.isFinishing());
        // the system hands the picker's result to the edit screen
        returnResult(picker, edit, 1);
        // The edit screen puts 背景音乐： before the chosen title.
        assertEquals("背景音乐：Hot Track 23", ((TextView) edit.findViewById(R.id.tv_music)).getText().toString());

        // the picker opens again with the chosen track on top, and 不使用 drops it
        tap(edit.findViewById(R.id.btn_music));
        final Activity again = next();
        waitFor("the chosen track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(screen(again)).contains("不使用");
            }
        });
        tap(viewWithText(again, "不使用"));
        returnResult(again, edit, 1);
        // With the choice dropped, the label falls back to 原声 instead of a 背景音乐 title.
        assertEquals("原声", ((TextView) edit.findViewById(R.id.tv_music)).getText().toString());
    }

    @Test
    public void favouritesTabAndStarsAgreeWhicheverTabChangedThem() {
        final Activity picker = openPicker();
        tap(viewWithText(picker, "收藏"));
        final View favPage = page(picker, BgmFavoriteFragment.class);
        // Before anything is starred, the favourites page shows its empty message rather than an
        // empty list.
        waitFor("the empty favourites", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(favPage).contains("还没有收藏的音乐");
            }
        });
        tap(viewWithText(picker, "推荐"));
        // This page view is kept and read again later, after the tab has been hidden and shown, so
        // its rows must still be there.
        View list = page(picker, BgmListFragment.class);
        star(row(list, "Hot Track 1"), true);
        tap(viewWithText(picker, "收藏"));
        // The star set on the 推荐 page must reach the favourites page, which is polled until the
        // row appears.
        waitFor("the favourite", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(favPage, "Hot Track 1") != null;
            }
        });
        // Unstarring from the favourites page must clear the server's list as well; this is
        // checked as soon as the star turns off.
        star(row(favPage, "Hot Track 1"), false);
        assertEquals(0, favourites().size());

        // back in 推荐 the star shows it is no favourite now, and one tap makes it one again
        tap(viewWithText(picker, "推荐"));
        View row = row(list, "Hot Track 1");
        // The row is looked up again in the kept 推荐 page; its star must follow the change made on
        // the other tab.
        assertFalse(row.findViewById(R.id.ivFavor).isSelected());
        star(row, true);
        assertEquals("[Hot Track 1]", titles(favourites()).toString());
    }

    @Test
    public void categoryScreenPagesPreviewsAndPassesTheChoiceBack() {
        final Activity picker = openPicker();
        // The parent of the category name is the grid cell, and tapping it opens the category's
        // own screen.
        tap((View) viewWithText(picker, "抒情").getParent());
        final Activity detail = next();
        waitFor("the category", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(screen(detail)).contains("Quiet Night");
            }
        });
        // The detail screen carries the same category tabs and the chosen category's tracks,
        // including one with a Chinese title.
        List<String> texts = visibleTexts(screen(detail));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "热门", "轻快", "抒情", "电子", "Quiet Night", "Rain Song", "月光", "Old Letters", "Band Calm")));
        // Paging is also checked on the detail screen's 热门 tab before the test goes back to 抒情.
        tap(viewWithText(detail, "热门"));
        scrollToEnd(detail, "Hot Track 1", "Hot Track 25");
        tap(viewWithText(detail, "抒情"));

        // Both previews come from the same 抒情 list, so the first player ending shows that one
        // track's preview replaces another's.
        MediaPlayer first = preview(screen(detail), "月光");
        preview(screen(detail), "Rain Song");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        use(row(screen(detail), "Rain Song"));
        assertTrue(detail.isFinishing());
        // the system hands each result back: to the grid's fragment, then to the edit screen
        returnResult(detail, picker, 100);
        assertTrue(picker.isFinishing());
        returnResult(picker, edit, 1);
        assertEquals("背景音乐：Rain Song", ((TextView) edit.findViewById(R.id.tv_music)).getText().toString());
    }

    @Test
    public void searchPagesShowsTheEmptyResultAndChooses() {
        final Activity picker = openPicker();
        tap(viewWithText(picker, "搜索"));
        final EditText input = (EditText) picker.findViewById(R.id.etInput);
        // Setting the text alone starts a search; no submit key is pressed anywhere in this test.
        input.setText("hot track");
        // The search results page as well, up to Hot Track 25, for a lowercase query.
        scrollToEnd(picker, "Hot Track 1", "Hot Track 25");
        // A query with no match must show the empty-result message in place of rows.
        input.setText("没有这首歌");
        waitFor("the empty result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(screen(picker)).contains("没有搜到对应歌曲，正在添加哦");
            }
        });
        // back closes the panel and clears it; the picker stays
        picker.onBackPressed(); // the back key
        assertFalse(picker.isFinishing());
        // After back, the picker's home list shows again.
        assertTrue(visibleTexts(screen(picker)).contains("Hot Track 1"));
        tap(viewWithText(picker, "搜索"));
        // Opening the panel again shows that back cleared the query.
        assertEquals("", input.getText().toString());
        input.setText("neon");
        waitFor("the found track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(screen(picker)).contains("Neon Drive");
            }
        });
        // The empty-result message from the earlier search must disappear once a search finds
        // something.
        assertFalse(visibleTexts(screen(picker)).contains("没有搜到对应歌曲，正在添加哦"));
        // a track that names no singer shows none in the row that showed Neon Drive's
        input.setText("电流");
        waitFor("the track with no singer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(picker), "电流") != null;
            }
        });
        assertEquals("", ((TextView) row(screen(picker), "电流").findViewById(R.id.tvSingers)).getText().toString());
        // Previewed first so that the row shows 使用.
        preview(screen(picker), "电流");
        use(row(screen(picker), "电流"));
        returnResult(picker, edit, 1);
        assertEquals("背景音乐：电流", ((TextView) edit.findViewById(R.id.tv_music)).getText().toString());
    }

    /** Logs in, records a clip, goes on to the edit screen and taps 音乐: the brief picker. */
    private Activity openPicker() {
        // A fresh server user for each test; its phone and password are used to sign in below.
        me = ServerUser.register("配乐人");
        final Activity main = AppTestSupport.startApp();
        waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getMid above zero shows the app holds its guest account before the record button
                // is tapped.
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        // a guest tapping the record button is sent to sign in
        tap(main.findViewById(R.id.btn_record));
        final Activity auth = next();
        tap(viewWithText(auth, "登录"));
        View login = null;
        // The sign-in screen holds several fragments after 登录 is tapped, and the LoginFragment's
        // view holds the phone and password fields; if none is found, login stays null and the
        // next line throws.
        for (Fragment f : ((FragmentActivity) auth).getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) {
                login = f.getView();
            }
        }
        ((EditText) login.findViewById(R.id.phone)).setText(me.phone);
        ((EditText) login.findViewById(R.id.pwd)).setText(me.password);
        tap(login.findViewById(R.id.login));
        waitFor("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sign-in ends by finishing the auth screen, and the test waits for that.
                return auth.isFinishing();
            }
        });
        // the system hands the sign-in screen's result back
        returnResult(auth, main, 1);

        // Now that the user is signed in, the same button opens the recorder instead of sign-in.
        tap(main.findViewById(R.id.btn_record));
        final Activity record = next();
        tap(viewWithText(record, "录制"));
        // One second of main-looper time passes between 录制 and 停止, so a second is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(viewWithText(record, "停止"));
        waitFor("the clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for btn_next to become enabled before tapping it.
                return record.findViewById(R.id.btn_next).isEnabled();
            }
        });
        tap(record.findViewById(R.id.btn_next));
        edit = next();
        tap(edit.findViewById(R.id.btn_music));
        final Activity picker = next();
        waitFor("the music home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Hot Track 1 showing means the music home has loaded from the server.
                return visibleTexts(screen(picker)).contains("Hot Track 1");
            }
        });
        return picker;
    }

    /**
     * Registers the file the track downloads to (<root>/ugcvideo/music/<xx>/<hash>-<key>.m4a) with
     * the player's host, taps the track and returns the player once it plays the file.
     */
    private MediaPlayer preview(View list, String title) {
        // Asks the server's search for the title to get the track's url. If several rows share the
        // title the last one wins; if none matches, url stays null and the format below throws.
        JSONObject query = new JSONObject();
        query.put("title", title);
        JSONArray found = me.call("/ugcvideo/music/search", query).getJSONArray("list");
        Uri url = null;
        for (int i = 0; i < found.size(); i++) {
            if (title.equals(found.getJSONObject(i).getString("title"))) {
                url = Uri.parse(found.getJSONObject(i).getString("url"));
            }
        }
        // For example, a hashCode of 0x1A2B3C4D gives "1a2b3c4d" and the folder "1a"; a negative
        // hashCode still gives 8 digits, so -1 gives "ffffffff". A last segment of "abcdefg" (7
        // characters) keeps 7/2 = 3 of them, giving 1a2b3c4d-abc.m4a.
        String hash = String.format(Locale.US, "%08x", url.hashCode());
        String segment = url.getLastPathSegment();
        final File file = new File(PathManager.getInstance().getUgcVideoDir() + "music/" + hash.substring(0, 2),
                hash + "-" + segment.substring(0, segment.length() / 2) + ".m4a");
        // Tells ShadowMediaPlayer that a player on this path has a TRACK_MS-long file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        tap(row(list, title).findViewById(R.id.vMusicContent));
        final MediaPlayer[] playing = new MediaPlayer[1];
        // Polls players for one whose data source is the expected file and that is playing; a
        // player on another file, or one that has stopped, does not count.
        waitFor("the preview of " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MediaPlayer player : players) {
                    if (DataSource.toDataSource(file.getPath()).equals(shadowOf(player).getDataSource())
                            && player.isPlaying()) {
                        playing[0] = player;
                    }
                }
                return playing[0] != null;
            }
        });
        // A non-empty file shows the track was downloaded to that path.
        assertTrue(file.length() > 0);
        return playing[0];
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps 使用, which only the row that plays shows. */
    private static void use(View row) {
        View button = row.findViewById(R.id.flConfirm);
        assertTrue(button.isShown());
        tap(button);
    }

    /** Taps the row's star and waits until it shows the track as a favourite or not. */
    private static void star(View row, final boolean favourite) {
        // The star must start in the other state: the tap toggles it, so a star already in the
        // wanted state would end up opposite and the wait would never succeed.
        final View star = row.findViewById(R.id.ivFavor);
        tap(star);
        waitFor("the star", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return star.isSelected() == favourite;
            }
        });
    }

    /** The row showing this track's name under root. */
    private static View row(View root, String title) {
        View name = find(root, title);
        if (name == null) {
            throw new AssertionError("no " + title + " in " + visibleTexts(root));
        }
        // Climbs from the name to the direct child of the RecyclerView, the item view in which
        // findViewById reaches the row's buttons; a name outside any RecyclerView would climb past
        // the decor view.
        while (!(name.getParent() instanceof RecyclerView)) {
            name = (View) name.getParent();
        }
        return name;
    }

    private static View find(View view, String text) {
        // Only shown views with the id tvMusicName count, so tab labels and category names with
        // the same text never match, and hidden pages are skipped.
        if (view.isShown() && view.getId() == R.id.tvMusicName && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Searches depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list that shows the first track to its end, until the last track shows. */
    private static void scrollToEnd(final Activity activity, final String first, final String last) {
        waitFor(first, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(activity), first) != null;
            }
        });
        View view = row(screen(activity), first);
        // Searches the row's ancestors for the UltimateRecyclerView, whose mRecyclerView is the
        // list to scroll.
        while (!(view instanceof UltimateRecyclerView)) {
            view = (View) view.getParent();
        }
        final RecyclerView list = ((UltimateRecyclerView) view).mRecyclerView;
        waitFor(last, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls to the last item and runs 50 ms of the main looper so that
                // more rows can load. For example, with 20 rows it scrolls to index 19, more rows
                // arrive, and the next poll scrolls to the new end, until last is found.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return find(list, last) != null;
            }
        });
    }

    private static View page(Activity activity, Class<? extends Fragment> type) {
        // Returns the view of the first support fragment of the given type, or throws an
        // AssertionError naming the type.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The user's favourites as the server holds them. */
    private JSONArray favourites() {
        JSONObject body = new JSONObject();
        // cateid -1 is the favourites category, and offset 0 asks for the first page only.
        body.put("cateid", -1);
        body.put("offset", 0);
        return me.call("/ugcvideo/music/list4cate", body).getJSONArray("list");
    }

    /**
     * Keeps the server's order, so toString gives, for example, "[Hot Track 23]".
     */
    private static List<String> titles(JSONArray list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
