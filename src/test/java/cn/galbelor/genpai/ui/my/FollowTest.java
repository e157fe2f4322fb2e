/*
 * Drives the follow and fans screens end to end under Robolectric against a live server. Each test
 * registers fresh users with ServerUser, sets up follow relations on the server, logs in through
 * the UI, then taps buttons and checks both the labels on screen and the counts the server
 * reports. The private helpers fall into three groups: moving between screens (logIn, openRow,
 * backTo, openWithFirstPageInFirstFrame), waiting through AppTestSupport.waitFor (the waitFor*
 * methods), and reading state (text, rows, rowNick, label, count). Screens opened by a tap are
 * picked up with AppTestSupport.next or openWithFirstPageInFirstFrame before the next step acts on
 * them.
 */
package cn.galbelor.genpai.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;

/** Following and unfollowing from a user's page and from the fans list; the following and fans lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    /**
     * The other user follows me before login, so he is row 0 of my fans list and his page starts
     * with a follow button and 0 fans; each follow or unfollow is checked on both buttons and in
     * both server counts.
     */
    @Test
    public void followAndUnfollowFromAUsersPage() {
        ServerUser me = ServerUser.register("我");
        ServerUser other = ServerUser.register("小明");
        other.follow(me.mid);
        Activity mine = logIn(me);

        // 小明's page, from my fans list
        tap(mine.findViewById(R.id.fensi_liner));
        Activity fans = AppTestSupport.next();
        Activity page = openRow(fans, R.id.fansi_list, 0, "小明");
        TextView button = (TextView) page.findViewById(R.id.edit);
        assertEquals("关注", button.getText().toString());
        assertEquals("0", text(page, R.id.fensi));

        // the header's button follows
        tap(button);
        waitForToast("关注成功");
        assertEquals("已关注", button.getText().toString());
        // His fans and my following count, both asked as him; each must move by exactly one per
        // tap.
        assertEquals(1, count(other, other.mid, "fans"));
        assertEquals(1, count(other, me.mid, "atts"));

        // scrolled up, the toolbar's button unfollows, then follows again
        swipeUp(page.findViewById(R.id.stickyNavLayout));
        TextView toolbar = (TextView) page.findViewById(R.id.toolbar_guanzhu);
        assertTrue(toolbar.isShown());
        assertEquals("已关注", toolbar.getText().toString());
        tap(toolbar);
        waitForToast("取消关注成功");
        assertEquals("关注", toolbar.getText().toString());
        // One tap on the toolbar must also update the header button, so both read the same state.
        assertEquals("关注", button.getText().toString());
        assertEquals(0, count(other, other.mid, "fans"));
        assertEquals(0, count(other, me.mid, "atts"));
        tap(toolbar);
        waitForToast("关注成功");
        assertEquals("已关注", button.getText().toString());

        // back in the fans list the row reads 互相关注; 小明's page opened again shows the new count
        backTo(page, fans);
        waitForLabel(fans, 0, "互相关注");
        Activity again = openRow(fans, R.id.fansi_list, 0, "小明");
        assertEquals("已关注", text(again, R.id.edit));
        // The page is opened again to show that the fans count comes back from the server as 1,
        // not just from the earlier tap.
        assertEquals("1", text(again, R.id.fensi));

        // and my page counts the follow
        backTo(again, fans);
        backTo(fans, mine);
        // My following count on my page is waited for, since it updates only after the screen
        // resumes.
        waitForText(mine, R.id.guanzhu, "1");

        // unfollowed on his page from my following list, he leaves that list
        tap(mine.findViewById(R.id.guanzhu_liner));
        final Activity atts = AppTestSupport.next();
        Activity his = openRow(atts, R.id.attention_list, 0, "小明");
        tap(his.findViewById(R.id.edit));
        waitForToast("取消关注成功");
        backTo(his, atts);
        // Both the adapter's count and the laid-out children must reach zero, so a row still drawn
        // fails the wait.
        AppTestSupport.waitFor("an empty following list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(atts, R.id.attention_list) == 0 && visibleRows(atts, R.id.attention_list) == 0;
            }
        });
    }

    /**
     * 21 follows put 20 rows on the first page and force a second page for the 21st. stars[20]
     * follows the other 20 and then me, so its list also has 21 rows, with me newest at row 0 and
     * 星0 oldest at row 20.
     */
    @Test
    public void followingListsPageAndOpenUsers() {
        ServerUser me = ServerUser.register("我");
        ServerUser[] stars = users("星", 21);
        for (ServerUser star : stars) {
            me.follow(star.mid);
        }
        // the last one I followed follows the twenty others and me
        for (int i = 0; i < 20; i++) {
            stars[20].follow(stars[i].mid);
        }
        stars[20].follow(me.mid);
        Activity mine = logIn(me);
        // Checks the count right after login, before any list has loaded.
        assertEquals("21", text(mine, R.id.guanzhu));

        // my following list: the latest first, the 21st on the second page
        tap(mine.findViewById(R.id.guanzhu_liner));
        // Used instead of next so the first page's answer lands in the list's first frame.
        Activity atts = openWithFirstPageInFirstFrame();
        assertEquals("关注(21)", text(atts, R.id.toolbar_title));
        waitForRows(atts, R.id.attention_list, 20);
        assertEquals(20, rows(atts, R.id.attention_list));
        scrollToEnd(atts, R.id.attention_list);
        waitForRows(atts, R.id.attention_list, 21);
        // 星0 was followed first, so with the newest first it is position 20, on the second page.
        assertEquals("星0", rowNick(atts, R.id.attention_list, 20));

        // a row opens that user's page, and their count opens their following list
        scrollToTop(atts, R.id.attention_list);
        Activity star = openRow(atts, R.id.attention_list, 0, "星20");
        assertEquals("21", text(star, R.id.guanzhu));
        assertEquals("已关注", text(star, R.id.edit));
        tap(star.findViewById(R.id.guanzhu_liner));
        Activity theirs = openWithFirstPageInFirstFrame();
        assertEquals("关注(21)", text(theirs, R.id.toolbar_title));
        waitForRows(theirs, R.id.attention_list, 20);
        assertEquals("我", rowNick(theirs, R.id.attention_list, 0));
        scrollToEnd(theirs, R.id.attention_list);
        waitForRows(theirs, R.id.attention_list, 21);
        assertEquals("星0", rowNick(theirs, R.id.attention_list, 20));
        // After scrollToEnd the last laid-out child is the last row, 星0.
        openRow(theirs, R.id.attention_list, visibleRows(theirs, R.id.attention_list) - 1, "星0");
    }

    @Test
    public void fansListsFollowBackUnfollowAndPage() {
        ServerUser me = ServerUser.register("我");
        ServerUser[] fans = users("粉", 21);
        for (ServerUser fan : fans) {
            fan.follow(me.mid);
        }
        // I already follow the second newest fan; the newest has the twenty others as fans
        me.follow(fans[19].mid);
        for (int i = 0; i < 20; i++) {
            fans[i].follow(fans[20].mid);
        }
        Activity mine = logIn(me);

        // my fans list: the newest first, a fan I follow reads 互相关注
        tap(mine.findViewById(R.id.fensi_liner));
        Activity list = openWithFirstPageInFirstFrame();
        assertEquals("粉丝(21)", text(list, R.id.toolbar_title));
        waitForRows(list, R.id.fansi_list, 20);
        assertEquals(20, rows(list, R.id.fansi_list));
        // The labels are waited for separately, since the rows can appear before their buttons are
        // set.
        waitForLabel(list, 0, "关注");
        waitForLabel(list, 1, "互相关注");

        // unfollow the one, follow back the other
        tap(label(list, 1));
        waitForToast("取消关注成功");
        assertEquals("关注", label(list, 1).getText().toString());
        assertEquals(0, count(me, fans[19].mid, "fans"));
        tap(label(list, 0));
        waitForToast("关注成功");
        assertEquals("互相关注", label(list, 0).getText().toString());
        assertEquals(21, count(me, fans[20].mid, "fans"));

        // the 21st fan on the second page
        scrollToEnd(list, R.id.fansi_list);
        waitForRows(list, R.id.fansi_list, 21);
        assertEquals("粉0", rowNick(list, R.id.fansi_list, 20));

        // scrolled back, the rows keep what the buttons did
        scrollToTop(list, R.id.fansi_list);
        // After the second page loads and the list scrolls back, the rows must still show the
        // tapped state.
        assertEquals("互相关注", label(list, 0).getText().toString());
        assertEquals("关注", label(list, 1).getText().toString());

        // the newest fan's page from its row, and their fans list
        Activity fan = openRow(list, R.id.fansi_list, 0, "粉20");
        assertEquals("21", text(fan, R.id.fensi));
        tap(fan.findViewById(R.id.fensi_liner));
        Activity theirs = openWithFirstPageInFirstFrame();
        assertEquals("粉丝(21)", text(theirs, R.id.toolbar_title));
        waitForRows(theirs, R.id.fansi_list, 20);
        assertEquals("我", rowNick(theirs, R.id.fansi_list, 0));
        scrollToEnd(theirs, R.id.fansi_list);
        waitForRows(theirs, R.id.fansi_list, 21);
        assertEquals("粉0", rowNick(theirs, R.id.fansi_list, 20));
    }

    @Test
    public void anotherUsersFansListShowsWhomIFollowAndMyOwnRowOpensMyPage() {
        ServerUser me = ServerUser.register("我");
        ServerUser star = ServerUser.register("明星");
        ServerUser known = ServerUser.register("老友");
        ServerUser stranger = ServerUser.register("路人");
        known.follow(star.mid);
        stranger.follow(star.mid);
        me.follow(known.mid);
        me.follow(star.mid);
        Activity mine = logIn(me);
        tap(mine.findViewById(R.id.guanzhu_liner));
        Activity page = openRow(AppTestSupport.next(), R.id.attention_list, 0, "明星");
        tap(page.findViewById(R.id.fensi_liner));
        Activity fans = AppTestSupport.next();
        waitForRows(fans, R.id.fansi_list, 3);

        // my row has no button; a fan I follow reads 已关注, and its button unfollows
        assertEquals(View.INVISIBLE, label(fans, 0).getVisibility());
        assertEquals("关注", label(fans, 1).getText().toString());
        assertEquals("已关注", label(fans, 2).getText().toString());
        tap(label(fans, 2));
        waitForToast("取消关注成功");
        assertEquals("关注", label(fans, 2).getText().toString());
        assertEquals(0, count(me, known.mid, "fans"));

        // my own row opens my page: its button edits, and the toolbar offers no follow
        Activity myself = openRow(fans, R.id.fansi_list, 0, "我");
        assertEquals("编辑", text(myself, R.id.edit));
        swipeUp(myself.findViewById(R.id.stickyNavLayout));
        assertEquals(View.INVISIBLE, myself.findViewById(R.id.toolbar_guanzhu).getVisibility());
    }

    /** Logs in with phone and password as the user does from the 我的 tab; returns my page. */
    private static Activity logIn(ServerUser me) {
        final MainActivity main = (MainActivity) AppTestSupport.startApp();
        // Child 2 of the tab widget is the 我的 tab, which opens the login screen while logged out.
        tap(main.getTabHost().getTabWidget().getChildAt(2));
        final AuthActivity auth = (AuthActivity) AppTestSupport.next();
        tap(AppTestSupport.viewWithText(auth, "登录"));
        // the login page's form (the register page has a phone field too)
        View form = (View) auth.findViewById(R.id.login).getParent();
        ((EditText) form.findViewById(R.id.phone)).setText(me.phone);
        ((EditText) form.findViewById(R.id.pwd)).setText(me.password);
        tap(form.findViewById(R.id.login));
        // The login has succeeded once the auth screen finishes.
        AppTestSupport.waitFor("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // The finished auth screen's result is handed to main explicitly, with 1 as the request
        // code, before my page is read.
        AppTestSupport.returnResult(auth, main, 1);
        // The 我的 tab is hosted as a local activity; its current activity is my page.
        Activity mine = main.getLocalActivityManager().getCurrentActivity();
        waitForText(mine, R.id.nick, "我");
        return mine;
    }

    /** Taps a row of a list once it has loaded, and returns the user's page it opens. */
    private static Activity openRow(Activity list, int listId, int row, String nick) {
        // Waits for row + 1 rows because row is a laid-out child index, so that child must exist
        // before getChildAt.
        waitForRows(list, listId, row + 1);
        // getChildAt counts from the first visible child, not the adapter position, so callers
        // pass 0 near the top or a visible-row index.
        tap(((RecyclerView) list.findViewById(listId)).getChildAt(row));
        Activity page = AppTestSupport.next();
        waitForText(page, R.id.nick, nick);
        return page;
    }

    /**
     * Shows the list screen the app started as the system does, with the first page's answer
     * handled in the frame of the list's first layout: the request waits until the window is added,
     * and that first frame waits until the answer is queued on the main thread.
     */
    @SuppressWarnings("unchecked")
    private static Activity openWithFirstPageInFirstFrame() {
        // The intent the previous tap started; it is built directly here instead of through next.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final CountDownLatch windowAdded = new CountDownLatch(1);
        final AtomicInteger asking = AppTestSupport.holdRequests(windowAdded);
        // With frames paused, no layout or draw runs until idleFor below, so the first frame waits
        // for the answer.
        ShadowChoreographer.setPaused(true);
        try {
            ActivityController<Activity> screen = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            screen.create().start().postCreate(null).resume();
            // Clears the Rx schedule hook before the window is shown; the finally clears it again
            // if a step throws.
            RxJavaHooks.setOnScheduleAction(null);
            screen.visible();
            // Releasing the latch lets the held first-page request go out now that the window is
            // added.
            windowAdded.countDown();
            long end = System.currentTimeMillis() + 30000;
            // asking counts requests still outstanding; the loop polls every 10 ms and fails the
            // test after 30 s.
            while (asking.get() > 0) {
                assertTrue("the first page's answer", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            // Idling for one frame delay runs the first frame with the answer already queued on
            // the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            // Prints the screen's visible texts so a failure log shows what the list displayed.
            System.out.println("screen " + screen.get().getClass().getSimpleName() + ": "
                    + AppTestSupport.visibleTexts(screen.get().getWindow().getDecorView()));
            return screen.get();
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Checked reflection and sleep exceptions become a test failure.
            throw new AssertionError(e);
        } finally {
            RxJavaHooks.setOnScheduleAction(null);
            // Unpauses frames so later idles lay out and draw normally.
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * Appends the index to the name, e.g. "星" and 3 give "星3"; registration order sets who is
     * oldest.
     */
    private static ServerUser[] users(String name, int count) {
        ServerUser[] users = new ServerUser[count];
        for (int i = 0; i < count; i++) {
            users[i] = ServerUser.register(name + i);
        }
        return users;
    }

    /**
     * Rows held by the adapter, including rows not laid out.
     */
    private static int rows(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * Only the laid-out children, i.e. rows currently on screen.
     */
    private static int visibleRows(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getChildCount();
    }

    /** The nick of a loaded row, scrolled into view. */
    private static String rowNick(Activity activity, int listId, int position) {
        // Uses the adapter position, unlike label and openRow, which use child indexes.
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        list.scrollToPosition(position);
        // Idling runs the layout pass, so findViewByPosition can return the cell; if the row is
        // not placed, the cell is null and the call throws.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) cell.findViewById(R.id.nick)).getText().toString();
    }

    /** The user scrolling a list down to its last row. */
    private static void scrollToEnd(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Reaching the last loaded row is what the tests wait on for the next page, checked
        // afterwards with waitForRows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToTop(Activity activity, int listId) {
        ((RecyclerView) activity.findViewById(listId)).scrollToPosition(0);
        // Idles so the top rows are laid out again before label reads children 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's counts as the server holds them (fans, atts). */
    private static int count(ServerUser asker, long mid, String field) {
        JSONObject body = new JSONObject();
        body.put("mid", mid);
        return asker.call("/ugcvideo/user/profile", body).getJSONObject("member_info").getIntValue(field);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(final Activity activity, final int id, final String text) {
        AppTestSupport.waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view may not be there before the screen's layout is inflated, so null is
                // checked first.
                return activity.findViewById(id) != null && text.equals(text(activity, id));
            }
        });
    }

    private static void waitForToast(final String text) {
        AppTestSupport.waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Resetting means a later wait for the same text needs a new toast, not this one.
        ShadowToast.reset();
    }

    private static void waitForRows(final Activity activity, final int listId, final int count) {
        AppTestSupport.waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(listId);
                // At least one laid-out child is needed as well, so getChildAt in the callers
                // finds a cell.
                return list.getAdapter().getItemCount() >= count && list.getChildCount() > 0;
            }
        });
    }

    /** The follow button of a fans list's row on screen. */
    private static TextView label(Activity fans, int row) {
        // row is a child index among the cells on screen.
        View cell = ((RecyclerView) fans.findViewById(R.id.fansi_list)).getChildAt(row);
        return (TextView) cell.findViewById(R.id.guanzhu);
    }

    /** Waits for the follow button of a fans list's row to read the label. */
    private static void waitForLabel(final Activity fans, final int row, final String label) {
        AppTestSupport.waitFor("the row's " + label, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View cell = ((RecyclerView) fans.findViewById(R.id.fansi_list)).getChildAt(row);
                // cell is null until the list has laid out that many children.
                return cell != null && label.equals(((TextView) cell.findViewById(R.id.guanzhu)).getText().toString());
            }
        });
    }

    /** A finger dragging up the screen. */
    private static void swipeUp(View view) {
        // All events share one down time; each move is 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starting at 80% of the height, ten moves of 40 px and an up at 400 px drag the finger
        // 400 px up; e.g. a height of 1000 goes from 800 to 400.
        float y = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 400, 0));
        // Idles so the scroll the gesture started finishes before the toolbar is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The back key on a screen, and the system's part: the screen below comes to the front again
     * (paused while covered, resumed now).
     */
    private static void backTo(Activity shown, Activity below) {
        // onBackPressed finishes the shown screen, but the one below is not resumed on its own
        // here.
        shown.onBackPressed();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause and resume are called in that order so the screen below goes through a resume as
        // it does on a device, running whatever it refreshes there; the count checks after backTo
        // rely on this.
        system.callActivityOnPause(below);
        system.callActivityOnResume(below);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // Every tap in this class goes through here to AppTestSupport.tap.
        AppTestSupport.tap(view);
    }
}
