package cn.galbelor.genpai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Starts the stand-in server once per test sandbox and points the app at it (the system property
 * genpai.server, read before the Application is created); waits for the app's background work.
 */
public final class AppTestSupport {

    private static StandInServer server;

    private AppTestSupport() {
    }

    public static StandInServer server() {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("genpai.server", "127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SMS code the server printed to its log for this phone (the SMS gateway's stand-in). */
    public static String smsCode(String phone) {
        List<String> log = server().log();
        String prefix = "SMS code for " + phone + ": ";
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(prefix)) {
                return log.get(i).substring(prefix.length()).trim();
            }
        }
        throw new AssertionError("no SMS code for " + phone);
    }

    /** A phone number no earlier test used. */
    public static String newPhone() {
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
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException notBuiltYet) {
                // left out of the build for now
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
