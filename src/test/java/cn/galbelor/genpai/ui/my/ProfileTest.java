/*
 * Drives the 我的 page and other users' pages end to end under Robolectric, against a live server
 * whose host comes from the genpai.server system property. Each test first sets up state on the
 * server through ServerUser: registering, publishing, liking, following, and setting avatars over
 * multipart HTTP. It then opens the app through openMy, which waits for the guest account and
 * signs in from the 我的 tab. The helpers poll with AppTestSupport.waitFor until texts, pictures or
 * tile counts match, and read screens as lists of visible texts. Assertions check both what is
 * drawn and what the server reports through serverMember.
 */
package cn.galbelor.genpai.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.auth.LoginFragment;
import cn.galbelor.genpai.ui.my.draft.DraftActivity;
import cn.galbelor.genpai.ui.my.fans.FansiActivity;
import cn.galbelor.genpai.ui.my.message.MessageActivity;
import cn.galbelor.genpai.ui.videomaker.VideoInfo;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.widget.xcrecyclerview.RecyclerViewWrapper;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;

/** 我的 and other users' pages, their works and likes, editing, the avatar, settings and web pages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Starts the app, signs in as me on the 我的 tab's sign-in screen, and returns the 我的 page. */
    private static UserActivity openMy(ServerUser me) {
        // The activity startApp returns is cast to MainActivity, so the launch must end on the
        // main screen.
        MainActivity main = (MainActivity) AppTestSupport.startApp();
        // Sign-in is tried only once the account manager holds a positive mid; zero keeps the wait
        // going.
        AppTestSupport.waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        return signIn(main, me);
    }

    /** Taps 我的, which asks to sign in, and signs in with phone and password. */
    private static UserActivity signIn(MainActivity main, ServerUser me) {
        // Tab index 2 is the 我的 tab; while signed out, tapping it opens the sign-in screen instead
        // of the page.
        AppTestSupport.tap(main.getTabHost().getTabWidget().getChildAt(2));
        final Activity auth = AppTestSupport.next();
        assertTrue(auth instanceof AuthActivity);
        // Switches the sign-in screen to its 登录 page, so that a LoginFragment is among its
        // attached fragments.
        AppTestSupport.tap(AppTestSupport.viewWithText(auth, "登录"));
        LoginFragment login = null;
        // The last LoginFragment found is used; if none is attached, login stays null and the test
        // stops at the next line with a NullPointerException.
        for (Fragment fragment : ((FragmentActivity) auth).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                login = (LoginFragment) fragment;
            }
        }
        login.phone.setText(me.phone);
        login.pwd.setText(me.password);
        AppTestSupport.tap(login.login);
        // The sign-in screen finishing itself is the sign that the login went through.
        AppTestSupport.waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // The sign-in screen's answer goes back to the main screen, which shows the 我的 tab
        AppTestSupport.returnResult(auth, main, 1);
        // The tab's content is a child activity of the main screen's LocalActivityManager, so
        // after the result the current one is the 我的 page.
        UserActivity my = (UserActivity) main.getLocalActivityManager().getCurrentActivity();
        // RealTabs sets the tab's parent for the framework only; Robolectric's getParent() reads its own
        shadowOf(my).setParent(main);
        return my;
    }

    /**
     * The text is quoted in the wait's description, so a timeout names what was missing; only
     * whole visible strings match, not substrings.
     */
    private static void waitForText(final Activity activity, final String text) {
        AppTestSupport.waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    /**
     * Read from this activity's decor view only, so dialogs, which have their own windows, are not
     * included.
     */
    private static List<String> texts(Activity activity) {
        return AppTestSupport.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Waits until the image view shows a picture of this width from the server. */
    private static void waitForImage(final ImageView view, final int width) {
        AppTestSupport.waitFor("a picture " + width + " wide", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a BitmapDrawable whose bitmap has exactly this width counts; a placeholder
                // of another type or size keeps the wait going, which is how the tests tell 60-,
                // 70-, 40- and 50-wide pictures apart.
                Drawable d = view.getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
            }
        });
    }

    /**
     * Encodes a blank RGB image of the given size as PNG; the tests tell pictures apart only by
     * width, so the pixels do not matter.
     */
    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Writing to memory is not expected to fail; if it does, the test fails rather than
            // going on without a picture.
            throw new AssertionError(e);
        }
    }

    /** The user sets an avatar on the server (as from their own phone). */
    private static void setAvatar(ServerUser user, byte[] picture) throws IOException {
        // The token goes in a JSON form field named json, sent next to the avatar file part in one
        // multipart form.
        JSONObject json = new JSONObject();
        json.put("token", user.token);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", json.toJSONString())
                .addFormDataPart("avatar", "a.png", RequestBody.create(MediaType.parse("image/png"), picture)).build();
        String url = "http://" + System.getProperty("genpai.server") + "/account/set_avatar";
        // The response is closed at once to release the connection; its status is not checked, so
        // a failed upload only shows later as a waitForImage timeout.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().close();
    }

    /** The member as the server gives it to anyone. */
    private static JSONObject serverMember(ServerUser user) {
        JSONObject body = new JSONObject();
        body.put("mid", user.mid);
        // A newly registered 查看者 makes the request, so the answer is the member as another user
        // sees it; each call registers another viewer.
        return ServerUser.register("查看者").call("/ugcvideo/user/profile", body).getJSONObject("member_info");
    }

    /** The grid of one tab of a profile page. */
    private static RecyclerView grid(UserActivity page, int tab) {
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            // Tab 0 picks the works fragment; any other number picks the likes fragment.
            if (tab == 0 ? fragment instanceof UgcVideoMyCreateFragment : fragment instanceof UgcVideoMyLikeFragment) {
                return ((RecyclerViewWrapper) fragment.getView().findViewById(R.id.recyclerViewWrapper)).getRecyclerView();
            }
        }
        // Reached when the page has no fragment of the asked kind attached.
        throw new AssertionError("no tab " + tab);
    }

    private static int tiles(RecyclerView grid) {
        // Counts adapter items, not drawn children, so tiles scrolled out of view still count, and
        // on the works grid the drafts tile is one of them.
        return grid.getAdapter().getItemCount();
    }

    /** Scrolls the grid to its end, where the next page loads, and waits for n tiles. */
    private static void scrollToEnd(final RecyclerView grid, final int n) {
        // Jumping to the last item brings the grid to its end, which asks for the next page; the
        // wait needs an exact count, so a page bringing more or fewer tiles times out.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        AppTestSupport.waitFor(n + " tiles", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tiles(grid) == n;
            }
        });
    }

    /** The view in this tree that shows the text (in a dialog). */
    private static View withText(View view, String text) {
        // Depth first: the view itself is checked before its children, and the first match in
        // child order wins; null when no TextView in the tree shows exactly this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The ViewGroup test in the loop condition makes a leaf end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row (a child of its list) that shows this text. */
    private static View row(Activity activity, String text) {
        View view = AppTestSupport.viewWithText(activity, text);
        // Climbs from the text's view until its parent is the RecyclerView, so the tap lands on
        // the whole row; for a text outside any RecyclerView the climb reaches the root, whose
        // parent is not a View, and the cast fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void myPageShowsTheServersProfileAndAFanOpensTheirPage() throws IOException {
        // Sets up a sign, gender 2, a birth time in seconds, an avatar 60 wide, a mutual follow,
        // one like on my post and one post by the fan.
        ServerUser me = ServerUser.register("小明");
        ServerUser fan = ServerUser.register("小红");
        JSONObject update = new JSONObject();
        update.put("sign", "今天也要开心");
        // Gender 2 is what the page is expected to show as 女.
        update.put("gender", 2);
        update.put("birth", 807235200L);
        me.call("/account/update", update);
        setAvatar(me, png(60, 40));
        fan.follow(me.mid);
        me.follow(fan.mid);
        // publish(0) makes a post of one's own and returns its id, which the fan likes, giving me
        // one 获赞.
        fan.like(me.publish(0));
        fan.publish(0);

        final UserActivity my = openMy(me);
        // Waiting for the sign means the header holds the server's profile before it is read.
        waitForText(my, "今天也要开心");
        List<String> shown = texts(my);
        // The header is read by position in the list of visible texts: the name comes just before
        // the gender, and each count just before its label, such as the one fan just before 粉丝.
        assertEquals(shown.toString(), "小明", shown.get(shown.indexOf("女") - 1));
        assertTrue(shown.toString(), shown.contains("狮子座"));
        assertEquals("1", shown.get(shown.indexOf("粉丝") - 1));
        assertEquals("1", shown.get(shown.indexOf("关注") - 1));
        assertEquals("1", shown.get(shown.indexOf("获赞") - 1));
        // 60 pixels is the uploaded avatar's width, which tells it from any default picture.
        waitForImage((ImageView) my.findViewById(R.id.member_avatar), 60);
        // dragging up scrolls the header away and shows the name in the toolbar
        View sticky = my.findViewById(R.id.stickyNavLayout);
        TextView toolbarName = (TextView) my.findViewById(R.id.toolbar_title_middle);
        assertFalse(toolbarName.isShown());
        // All the touch events share this downTime, as the events of one gesture must.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 400 and moves up to 100 in 10 ms steps, a drag of 300 pixels.
        int[] ys = {400, 380, 300, 200, 100};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            sticky.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
        }
        // The gesture ends with ACTION_UP at the last position, 60 ms after the down.
        sticky.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(toolbarName.isShown());
        assertEquals("小明", toolbarName.getText().toString());
        // The likes count opens a dialog that repeats the total.
        AppTestSupport.tap(my.findViewById(R.id.zan_liner));
        Dialog likes = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("小明", "共获得赞", "1", "知道了"), AppTestSupport.visibleTexts(likes.getWindow().getDecorView()));
        // The button is searched in the dialog's own window, not the activity's.
        AppTestSupport.tap(withText(likes.getWindow().getDecorView(), "知道了"));
        assertFalse(likes.isShowing());

        // The fans count opens the fans list; the fan's row opens the fan's page
        AppTestSupport.tap(my.findViewById(R.id.fensi_liner));
        FansiActivity fans = (FansiActivity) AppTestSupport.next();
        waitForText(fans, "小红");
        AppTestSupport.tap(row(fans, "小红"));
        UserActivity theirs = (UserActivity) AppTestSupport.next();
        waitForText(theirs, "已关注");
        waitForText(theirs, "作品 1");
        shown = texts(theirs);
        assertTrue(shown.toString(), shown.contains("小红"));
        // The fan never set a sign, so the page shows its default one.
        assertTrue(shown.toString(), shown.contains("本宝宝暂时还没有想到有趣的签名哦"));
        assertTrue(shown.toString(), shown.contains("作品 1"));

        // opened again, followed and left at once, the page's answers come when it is gone
        leaveBeforeTheAnswers(row(fans, "小红"));
        // The follow's toast still arrives though the page that asked for it is gone, and the fans
        // list behind it still shows the fan.
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(fans).contains("小红"));
    }

    /**
     * Taps the row, taps the page's follow button and goes back before the page's requests are answered:
     * they wait until the system has destroyed the page, and their answers then reach the app.
     */
    private static void leaveBeforeTheAnswers(View row) {
        // Counted down once the page is destroyed; the held requests wait on it.
        final CountDownLatch gone = new CountDownLatch(1);
        // asking is polled below and must fall to zero before the test goes on.
        final AtomicInteger asking = AppTestSupport.holdRequests(gone);
        // the app's handler (Bugly's) would end the process some time after a crash
        final Throwable[] crash = new Throwable[1];
        // Kept so the finally block can put the app's handler back.
        Thread.UncaughtExceptionHandler app = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        try {
            AppTestSupport.tap(row);
            // Under Robolectric the tap only records the started intent; the page is built from it
            // by hand so its lifecycle can be driven step by step.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // setup takes the page through create, start, postCreate and resume and makes it
            // visible.
            ActivityController<UserActivity> page = Robolectric.buildActivity(UserActivity.class, intent).setup();
            // its first frame lays out the tabs, which ask for their lists
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            // The follow is tapped before any answer has come, so its request is held as well.
            AppTestSupport.tap(page.get().findViewById(R.id.toolbar_guanzhu));
            AppTestSupport.tap(page.get().findViewById(R.id.toolbar_back_linear));
            assertTrue(page.get().isFinishing());
            // The page goes through pause, stop and destroy while all its requests are still held.
            page.pause().stop().destroy();
            // the answers come, each request counted till its answer is handed on
            gone.countDown();
            AppTestSupport.waitFor("the answers", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return asking.get() == 0;
                }
            });
        } finally {
            // Resets the global RxJava schedule hook, so later tests start without it even when an
            // assertion above failed.
            RxJavaHooks.setOnScheduleAction(null);
            // Counting down again does nothing once the count is zero, and it frees the held
            // requests if the try ended before doing so.
            gone.countDown();
            Thread.currentThread().setUncaughtExceptionHandler(app);
        }
        // A crash caused by a late answer is raised only here, after the handler is back, so it
        // fails the test instead of being swallowed.
        if (crash[0] != null) {
            throw new AssertionError("the app crashed", crash[0]);
        }
    }

    @Test
    public void myWorksShowTheDraftsTileAndPagePastTheFirstPage() throws Exception {
        ServerUser me = ServerUser.register("小明");
        // 21 posts, one more than a first page of 20, so the works grid must load a second page.
        for (int i = 0; i < 21; i++) {
            me.publish(0);
        }
        // a draft the video maker saved earlier on this phone
        new DraftStore().saveDraft(new VideoInfo(7, "/sdcard/v.mp4", 360, 640, 3000), new org.json.JSONObject());

        UserActivity my = openMy(me);
        RecyclerView works = grid(my, 0);
        // 作品 22 counts the 21 posts plus the one draft.
        waitForText(my, "作品 22");
        // The first page gives the drafts tile and 20 posts, 21 tiles in all.
        assertEquals(21, tiles(works));
        AppTestSupport.tap(row(my, "草稿箱(1)"));
        assertTrue(AppTestSupport.next() instanceof DraftActivity);
        AppTestSupport.tap(works.findViewHolderForAdapterPosition(2).itemView);
        // the player opens on the second work (the first tile is the drafts tile)
        Activity player = AppTestSupport.next();
        assertEquals(1, ((ViewPager) player.findViewById(R.id.viewPager)).getCurrentItem());
        // The drafts tile plus all 21 posts makes 22 once the second page has come.
        scrollToEnd(works, 22);
    }

    @Test
    public void myLikesPagePastTheFirstPage() {
        ServerUser me = ServerUser.register("小明");
        ServerUser author = ServerUser.register("作者");
        // 21 likes, one more than the likes grid's first page of 20.
        for (int i = 0; i < 21; i++) {
            me.like(author.publish(0));
        }

        UserActivity my = openMy(me);
        waitForText(my, "喜欢 21");
        // Tapping the tab title moves the pager to page 1, the likes tab.
        AppTestSupport.tap(AppTestSupport.viewWithText(my, "喜欢 21"));
        assertEquals(1, my.viewPager.getCurrentItem());
        RecyclerView likes = grid(my, 1);
        assertEquals(20, tiles(likes));
        // Scrolling to the end loads the 21st like.
        scrollToEnd(likes, 21);
    }

    @Test
    public void editedProfileShowsOnThePageAndOnTheServer() throws Exception {
        ServerUser me = ServerUser.register("小明");
        // An avatar 70 wide, so the edit screen can be seen to show the server's picture before
        // any change.
        setAvatar(me, png(70, 40));
        UserActivity my = openMy(me);
        waitForText(my, "小明");
        AppTestSupport.tap(AppTestSupport.viewWithText(my, "编辑"));
        final EditMyActivity edit = (EditMyActivity) AppTestSupport.next();
        waitForImage(edit.headPic, 70);
        edit.nick.setText("小刚");
        edit.sign.setText("新的签名");
        AppTestSupport.tap(edit.female);
        AppTestSupport.tap(edit.birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 7 is August; the server's answer is checked as
        // 1995-08-01 below.
        picker.updateDate(1995, 7, 1);
        AppTestSupport.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        // a new avatar from the album, cropped
        AppTestSupport.tap(edit.headPic);
        // Tapping the avatar shows a choice dialog, and its album entry is searched in the
        // dialog's window.
        View album = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选择");
        AppTestSupport.tap(album);
        // the system's picker (started by the app) answers with a picture file
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Written to the app's cache directory so the app can read it through its file URI.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        Files.write(picture.toPath(), png(60, 40));
        // Hands the picker's answer to the edit screen as the system would on return.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Activity crop = AppTestSupport.next();
        AppTestSupport.tap(AppTestSupport.viewWithText(crop, "裁剪"));
        AppTestSupport.returnResult(crop, edit, 69);
        // The album picture is 60 wide, but the avatar shows 40 wide, so the picture shown is the
        // cropped one.
        waitForImage(edit.headPic, 40);
        // then one from the camera, cropped
        AppTestSupport.tap(edit.headPic);
        AppTestSupport.tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照"));
        // The camera hands over a 50 by 80 picture; after cropping, the 我的 page shows it 50 wide.
        AppTestSupport.camera(edit, 50, 80);
        crop = AppTestSupport.next();
        AppTestSupport.tap(AppTestSupport.viewWithText(crop, "裁剪"));
        AppTestSupport.returnResult(crop, edit, 69);

        // Saving ends with the edit screen finishing, which is the sign to hand its result back to
        // the 我的 page.
        AppTestSupport.tap(edit.save);
        AppTestSupport.waitFor("the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        AppTestSupport.returnResult(edit, my, 4);
        waitForText(my, "小刚");
        List<String> shown = texts(my);
        // 女 comes from tapping edit.female, and 狮子座 from the new birthday.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("新的签名", "女", "狮子座")));
        waitForImage((ImageView) my.findViewById(R.id.member_avatar), 50);

        JSONObject member = serverMember(me);
        assertEquals("小刚", member.getString("name"));
        assertEquals("新的签名", member.getString("sign"));
        // The 女 choice is stored on the server as gender 2.
        assertEquals(2, member.getIntValue("gender"));
        // birth is kept in seconds, hence the factor of 1000 for Date; it is formatted in the
        // test's default time zone.
        assertEquals("1995-08-01", new SimpleDateFormat("yyyy-MM-dd").format(new Date(member.getLongValue("birth") * 1000)));
        assertTrue(member.getLongValue("avatar") > 1);
    }

    @Test
    public void avatarOpensFullScreenAndATapClosesIt() throws IOException {
        ServerUser me = ServerUser.register("小明");
        setAvatar(me, png(60, 40));
        UserActivity my = openMy(me);
        waitForImage((ImageView) my.findViewById(R.id.member_avatar), 60);
        AppTestSupport.tap(my.findViewById(R.id.member_avatar));
        Activity avatar = AppTestSupport.next();
        assertTrue(avatar instanceof UserAvatarActivity);
        // The avatar screen must be the only activity started; a second one would mean the tap
        // also opened something else.
        assertNull("only the avatar opens", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The full-screen view shows the same 60-wide upload.
        waitForImage((ImageView) avatar.findViewById(R.id.niv_profile), 60);
        // A tap anywhere on the root closes it.
        AppTestSupport.tap(avatar.findViewById(R.id.rootView));
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void settingsOpenMessagesAndLogoutAsksToSignInAgain() {
        ServerUser me = ServerUser.register("小明");
        ServerUser other = ServerUser.register("小刚");
        other.publish(0);
        other.publish(0);
        UserActivity my = openMy(me);
        // The 我的 page's parent is the main screen, because signIn set it on the shadow.
        MainActivity main = (MainActivity) my.getParent();
        AppTestSupport.tap(my.findViewById(R.id.setting));
        Activity settings = AppTestSupport.next();
        // The settings page shows the save folder: genpai under the public DCIM directory, with a
        // trailing slash.
        assertTrue(texts(settings).toString(), texts(settings).contains(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getPath() + "/genpai/"));
        AppTestSupport.tap(AppTestSupport.viewWithText(settings, "消息"));
        assertTrue(AppTestSupport.next() instanceof MessageActivity);

        AppTestSupport.tap(AppTestSupport.viewWithText(settings, "退出登录"));
        assertTrue(settings.isFinishing());
        AppTestSupport.returnResult(settings, my, 16);
        // After logging out, the main screen is back on tab 0 and the account's mid is 0.
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertEquals(0, AccountManager.getInstance().getMid());

        // 我的 asks to sign in; another account signs in and sees its own page
        assertEquals(my, signIn(main, other));
        // 作品 2 are the other account's two posts.
        waitForText(my, "作品 2");
        assertTrue(texts(my).contains("小刚"));
    }

    @Test
    public void settingsWebPagesShowTheirTitleAndAddress() throws IOException {
        UserActivity my = openMy(ServerUser.register("小明"));
        assertEquals(Arrays.asList("设置"), AppTestSupport.drawnWords(my.findViewById(R.id.setting)));
        AppTestSupport.tap(my.findViewById(R.id.setting));
        Activity settings = AppTestSupport.next();
        // rows and pages are parallel arrays: row i is expected to load the path in pages[i].
        String[] rows = {"用户协议", "关于up", "用户反馈与帮助"};
        String[] pages = {"/protocol", "/about", "/help"};
        for (int i = 0; i < rows.length; i++) {
            AppTestSupport.tap(AppTestSupport.viewWithText(settings, rows[i]));
            Activity web = AppTestSupport.next();
            assertEquals(rows[i], ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
            assertEquals(Arrays.asList("关闭"), AppTestSupport.drawnWords(web.findViewById(R.id.toolbar_close)));
            WebView page = (WebView) web.findViewById(R.id.webview);
            String url = shadowOf(page).getLastLoadedUrl();
            // Each page is loaded from the same host as the app's server.
            assertEquals("http://" + System.getProperty("genpai.server") + pages[i], url);
            assertTrue(page.getSettings().getJavaScriptEnabled());
            // the page loads from the share host (the stand-in), with its title
            okhttp3.Response loaded = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            assertEquals(200, loaded.code());
            // The title check ties each row to its own page.
            assertTrue(loaded.body().string().contains("<title>" + rows[i] + "</title>"));
            AppTestSupport.tap(web.findViewById(R.id.toolbar_back_linear));
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void editAsksBeforeLeavingWithChangesAndRefusesAnEmptySignature() {
        ServerUser me = ServerUser.register("小明");
        UserActivity my = openMy(me);
        waitForText(my, "小明");
        AppTestSupport.tap(AppTestSupport.viewWithText(my, "编辑"));
        EditMyActivity edit = (EditMyActivity) AppTestSupport.next();
        // With nothing changed, back leaves at once without asking.
        AppTestSupport.tap(edit.backLinear);
        assertTrue(edit.isFinishing());

        AppTestSupport.tap(AppTestSupport.viewWithText(my, "编辑"));
        edit = (EditMyActivity) AppTestSupport.next();
        edit.nick.setText("小刚");
        // A single space counts as an empty sign, and the save is refused with a toast.
        edit.sign.setText(" ");
        AppTestSupport.tap(edit.save);
        assertEquals("签名不应为空", ShadowToast.getTextOfLatestToast());
        AppTestSupport.tap(edit.backLinear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertTrue(AppTestSupport.visibleTexts(ask.getWindow().getDecorView()).contains("是否保存修改?"));
        // The negative button drops the changes and leaves.
        AppTestSupport.tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(edit.isFinishing());
        // The name on the server is unchanged, so neither the refused save nor the discard reached
        // it.
        assertEquals("小明", serverMember(me).getString("name"));
    }
}
