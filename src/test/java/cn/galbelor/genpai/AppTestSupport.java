/*
 * Helpers for tests that run the whole app under Robolectric. server() must be called before the
 * Application is created, so the app reads the server's address. The other helpers drive the
 * screens: they start the app, take the next started activity and build it, hand results back, tap
 * views and read texts, fake the camera, and read SMS codes from the server's log. waitFor and the
 * looper idling tie network replies coming from other threads to the main looper's clock, and
 * freshProcess clears the static singletons between tests that share one class loader.
 */
package cn.galbelor.genpai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.SplashActivity;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import rx.functions.Action0;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;

import server.StandInServer;

/**
 * Starts the stand-in server once per test sandbox and points the app at it (the system property
 * genpai.server, read before the Application is created); waits for the app's background work.
 */
public final class AppTestSupport {

    /**
     * Started once and kept for every test in the class loader.
     */
    private static StandInServer server;

    private AppTestSupport() {
    }

    public static StandInServer server() {
        if (server == null) {
            // The system property below is built from the port the server reports.
            server = StandInServer.start(0);
            System.setProperty("genpai.server", "127.0.0.1:" + server.port());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds (network replies arrive on other threads); the
     * app's clock goes on as the test waits, so the screens draw what arrives.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // A 30 s deadline in real time.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                // Runs the main looper's due tasks before each check of the deadline.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and not an Exception, so it
                    // passes the catch below unchanged.
                    fail("timed out waiting for " + what);
                }
                // Real time passes so that replies from other threads can arrive, and the looper's
                // clock is then moved on by the same 20 ms.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        // One more idle, so that work posted by whatever made the condition true also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the app's background work (its requests) scheduled from now on until the gate opens, and
     * returns the count of that work not done yet; RxJavaHooks.setOnScheduleAction(null) ends the
     * holding of new work.
     */
    public static AtomicInteger holdRequests(final CountDownLatch gate) {
        final AtomicInteger asking = new AtomicInteger();
        // A global hook that stays in place until replaced or set to null, so it also wraps work
        // from later tests in the same process.
        RxJavaHooks.setOnScheduleAction(new Func1<Action0, Action0>() {
            @Override
            public Action0 call(final Action0 request) {
                // Counted when the work is scheduled, not when it runs, so the count covers held
                // work as well.
                asking.incrementAndGet();
                return new Action0() {
                    @Override
                    public void call() {
                        try {
                            // Blocks the scheduler's thread until gate.countDown is called.
                            gate.await();
                            request.call();
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        } finally {
                            // Decremented even when the work throws or the wait is interrupted, so
                            // the count only drops.
                            asking.decrementAndGet();
                        }
                    }
                };
            }
        });
        return asking;
    }

    /** Starts the app as the launcher does, and returns the screen the splash hands over to. */
    public static Activity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through create, start, post-create and resume.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("screen SplashActivity: " + visibleTexts(splash.getWindow().getDecorView()));
        // Moves the main looper's clock 3 s on, so delayed work the splash posted within that time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity main = next();
        // the start is over once the home feed has its first answer
        if (main instanceof MainActivity) {
            // The feed sits in the child activity "recommend_tab" of the main screen's
            // LocalActivityManager.
            final SwipyRefreshLayout feed = (SwipyRefreshLayout) ((MainActivity) main).getLocalActivityManager()
                    .getActivity("recommend_tab").findViewById(R.id.swipeRefreshLayout);
            waitFor("the home feed's first answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The feed is refreshing while its first request is in flight, so it turning
                    // false means that request has been answered.
                    return !feed.isRefreshing();
                }
            });
        }
        return main;
    }

    /** Shows the activity that the app started last, as the system would (null when none). */
    public static Activity next() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes an intent from Robolectric's record of started activities; null when nothing was
        // started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The component names the class, which is loaded and checked to be an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The run command's output: each screen the app reaches, with its visible texts.
            System.out.println("screen " + type.getSimpleName() + ": "
                    + visibleTexts(activity.getWindow().getDecorView()));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    public static void returnResult(Activity finished, Activity caller, int requestCode) {
        // A copy of the finished screen's intent serves as the request, which Robolectric's
        // receiveResult looks up among the caller's requests for results.
        Intent request = new Intent(finished.getIntent());
        // Passes on the result code and data that the finished screen set.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view as a finger would, then lets the main looper run. */
    public static void tap(View view) {
        // performClick runs the click listener directly; the idle then runs the work it posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the user sees on a screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if any ancestor is hidden too, so hidden subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and the rest are kept in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The words written on a view's picture (a placeholder button's word), as it draws. */
    public static List<String> drawnWords(View view) {
        // At least 1x1, because a bitmap can't be created with a width or height of 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Robolectric's shadow canvas records the text calls instead of rendering glyphs.
        ShadowCanvas drawn = Shadow.extract(canvas);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            words.add(drawn.getDrawnTextEvent(i).text);
        }
        return words;
    }

    /** The view showing this text on the screen, for a tap. */
    public static View viewWithText(Activity activity, String text) {
        // Searches from the decor view, so the first visible TextView with exactly this text in
        // depth-first order is found.
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            // The message lists what was visible, to help when a text is missing.
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(activity.getWindow().getDecorView()));
        }
        return found;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Only the whole text counts; a partial match is not found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The camera app's part, after the app asked for a picture (拍照): writes a width x height
     * picture to the address the app handed it, and answers OK.
     */
    public static void camera(Activity screen, int width, int height) throws IOException {
        // Takes the recorded for-result starts in turn until one is an image capture.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            // the screen's earlier requests (the album, the crop), answered already
            capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must hand over a content Uri; the test fails otherwise.
        assertEquals("content", output.getScheme());
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            // A new BufferedImage has every pixel zero, written as a PNG of the asked size.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // The picture sits at the output Uri, so the result carries no data intent.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The SMS code the server printed to its log for this phone (the SMS gateway's stand-in). */
    public static String smsCode(String phone) {
        List<String> log = server().log();
        String prefix = "SMS code for " + phone + ": ";
        // Searched from the newest line back, so the latest code sent to that phone wins.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(prefix)) {
                // Everything after the prefix, with surrounding spaces removed.
                return log.get(i).substring(prefix.length()).trim();
            }
        }
        throw new AssertionError("no SMS code for " + phone);
    }

    /** A phone number no earlier test used. */
    public static String newPhone() {
        // The nanosecond clock in microseconds, kept to 8 digits and zero-padded: 1234567 gives
        // "13901234567", always 11 characters.
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** The singletons that keep a process's state in statics. */
    private static final String[] SINGLETONS = {
            "cn.galbelor.genpai.background.account.AccountManager",
            "cn.galbelor.genpai.background.api.attention.AttentionManager",
            "cn.galbelor.genpai.background.api.PushRegistrar",
            "cn.galbelor.genpai.background.login.PathManager",
            "cn.galbelor.genpai.background.social.share.SocialLoginManager",
            "cn.galbelor.genpai.background.social.share.WeChatHelper",
            "cn.galbelor.genpai.background.social.share.WeiboShare",
            "cn.galbelor.genpai.background.social.share.QqShare",
            "cn.galbelor.genpai.background.social.share.ShareHandler",
            "cn.galbelor.genpai.background.stats.play.PlayStatsReporter",
            "cn.galbelor.genpai.ui.playdetail.feed.RecommendCache",
            "cn.galbelor.genpai.ui.recommend.RecoVideoCacheManager",
    };

    /**
     * Robolectric keeps one class loader for the tests of a sandbox: drop the singletons so that
     * each test starts as a new process does.
     */
    public static void freshProcess() {
        for (String name : SINGLETONS) {
            try {
                // Reflection reaches the private static field, which is then set to null so the
                // next use builds a new instance.
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException notBuiltYet) {
                // left out of the build for now
            } catch (ReflectiveOperationException e) {
                // A missing field or one that can't be set fails the test, while a class that is
                // not present is skipped.
                throw new AssertionError(e);
            }
        }
    }
}
