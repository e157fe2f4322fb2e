/*
 * Drives sign-up and login through the real screens against the app's server, then checks the
 * outcome on the server with separate ServerUser clients. Most tests start as a guest, tap 我的 to
 * open AuthActivity, and work through its RegisterFragment or LoginFragment pages. The system's
 * side is played with Robolectric shadows: activity results, the camera and album, WeChat's reply
 * and process restarts. Session rules are checked by corrupting the stored token or password and
 * watching the app sign in again or fall back to a guest. The private helpers wait on screen or
 * server state rather than sleeping, except for the short typing pause in askCode.
 */
package cn.galbelor.genpai.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.my.EditMyActivity;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.wxapi.WXEntryActivity;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;

/** Sign up and log in: SMS code, avatar and nickname, password, WeChat; the session rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void newUserSignsUpWithSmsCodeAvatarNicknameAndLandsOnMy() throws Exception {
        MainActivity main = startAsGuest();
        Activity auth = tapMy(main);
        String phone = AppTestSupport.newPhone();
        RegisterFragment register = page(auth, RegisterFragment.class);
        askCode(register, phone);
        // The code comes from the server's SMS log, so the one typed is the real one.
        register.verifyEdit.setText(AppTestSupport.smsCode(phone));
        AppTestSupport.tap(register.next);

        final Activity nick = AppTestSupport.next();
        assertTrue(nick instanceof RegisterNickActivity);
        // The close button's label is drawn by the view, so drawnWords reads it.
        assertEquals(Arrays.asList("关闭"), AppTestSupport.drawnWords(nick.findViewById(R.id.close)));
        takePhoto(nick);
        ((EditText) nick.findViewById(R.id.nick)).setText("小鹿");
        ((EditText) nick.findViewById(R.id.pwd)).setText("secret9");
        // Choosing female is what makes the server's gender read 2 below.
        AppTestSupport.tap(nick.findViewById(R.id.female));
        AppTestSupport.tap(nick.findViewById(R.id.ok));
        AppTestSupport.waitFor("registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.isFinishing();
            }
        });
        // Both screens return their results in order: the nick screen to auth, then auth to main.
        AppTestSupport.returnResult(nick, auth, 1);
        AppTestSupport.returnResult(auth, main, 1);
        assertMyPageShows(main, "小鹿");

        // the server holds the account, with its avatar and password
        long mid = AccountManager.getInstance().getMid();
        // Read back through another client, so the checks see what the server stored, not the
        // app's cache.
        JSONObject member = profileOnServer(mid);
        assertEquals("小鹿", member.getString("name"));
        assertEquals(2, member.getIntValue("gender"));
        // the avatar is the camera's picture, cropped square
        byte[] avatar = new OkHttpClient().newCall(new Request.Builder()
                .url(ApiHelper.getFileUrl("/img/view/id/" + member.getLongValue("avatar"))).build()).execute().body().bytes();
        // takePhoto supplies a 50 by 80 picture; cropped square, its side is the shorter 50.
        assertEquals(50, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getHeight());
        JSONObject login = new JSONObject();
        login.put("phone", phone);
        login.put("pw", CryptoUtils.encryptPassword("secret9"));
        // A second device logging in with the phone and the encrypted password gets the same mid,
        // so the password chosen on the nick screen was stored.
        assertEquals(mid, ServerUser.register("另一台手机").call("/account/login", login).getLongValue("mid"));
    }

    @Test
    public void userLogsInWithPasswordAndLogsOut() {
        ServerUser user = ServerUser.register("老王");
        MainActivity main = startAsGuest();
        Activity auth = tapMy(main);
        logInWithPassword(auth, user.phone, user.password);
        // Returning the result moves main to the 我的 tab with the user's name.
        AppTestSupport.returnResult(auth, main, 1);
        assertMyPageShows(main, "老王");
        assertEquals(user.mid, AccountManager.getInstance().getMid());

        // settings → 退出登录: back on the home tab, and 我的 asks to sign in again
        UserActivity my = (UserActivity) main.getLocalActivityManager().getCurrentActivity();
        // Robolectric's getParent reads its shadow's parent, not the field RealTabs sets
        shadowOf(my).setParent(main);
        // The settings screen opens from the user page, so its result goes back to my, not main.
        AppTestSupport.tap(my.findViewById(R.id.setting));
        Activity settings = AppTestSupport.next();
        AppTestSupport.tap(AppTestSupport.viewWithText(settings, "退出登录"));
        assertTrue(settings.isFinishing());
        // The settings screen's result lets my reset main's tabs; then the home tab must be
        // current and the account a guest again.
        AppTestSupport.returnResult(settings, my, 16);
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertTrue(AccountManager.getInstance().isGuest());

        // and logs in again
        auth = tapMy(main);
        assertTrue(auth instanceof AuthActivity);
        logInWithPassword(auth, user.phone, user.password);
        AppTestSupport.returnResult(auth, main, 1);
        assertMyPageShows(main, "老王");
        assertEquals(user.mid, AccountManager.getInstance().getMid());
    }

    @Test
    public void registeredPhoneLogsInBySmsCodeAndStaysLoggedInAfterRestart() throws Exception {
        ServerUser user = ServerUser.register("阿青");
        MainActivity main = startAsGuest();
        Activity auth = tapMy(main);
        RegisterFragment register = page(auth, RegisterFragment.class);
        askCode(register, user.phone);
        register.verifyEdit.setText(AppTestSupport.smsCode(user.phone));
        AppTestSupport.tap(register.next);
        // Signing up with a registered phone logs that user in and says so in the toast
        // "已经注册手机号，登录成功".
        waitForToast("已经注册手机号，登录成功");
        AppTestSupport.returnResult(auth, main, 1);
        assertMyPageShows(main, "阿青");

        // a second start of the app: 我的 opens straight on the user, whose session is signed in again
        main = restart();
        // After the restart, 我的 opens no sign-in screen because the stored session is restored.
        assertEquals(null, tapMy(main));
        assertMyPageShows(main, "阿青");
        // The session is signed in again in the background after the restart; the page may show
        // before this completes.
        AppTestSupport.waitFor("the session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().isLoggedIn();
            }
        });
        UserActivity my = (UserActivity) main.getLocalActivityManager().getCurrentActivity();
        // Once signed in, 编辑 must start EditMyActivity; the recorded Intent is checked directly
        // instead of launching it.
        AppTestSupport.tap(AppTestSupport.viewWithText(my, "编辑"));
        assertEquals(EditMyActivity.class.getName(),
                shadowOf(my).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userLogsInThroughWeChat() {
        MainActivity main = startAsGuest();
        final Activity auth = tapMy(main);
        AppTestSupport.tap(AppTestSupport.viewWithText(auth, "微信"));
        // the SDK finds no WeChat app here
        assertEquals("您未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());

        // WeChat's part: it answers the sign-in request through the SDK's channel to WXEntryActivity
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        // A fresh code each run, since a sign-in code is meant for one use.
        resp.code = "wxcode" + System.nanoTime();
        resp.state = "YOUR_WECHAT_APP_ID";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = auth.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send delivers the bundle to the app's package as WeChat would, which starts
        // WXEntryActivity; next() picks it up.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Activity entry = AppTestSupport.next();
        assertTrue(entry instanceof WXEntryActivity);

        AppTestSupport.waitFor("the WeChat sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        AppTestSupport.returnResult(auth, main, 1);
        long mid = AccountManager.getInstance().getMid();
        // A WeChat user with no nickname gets the default name 微信用户 followed by the new mid, both
        // on the page and on the server.
        assertMyPageShows(main, "微信用户" + mid);
        assertEquals("微信用户" + mid, profileOnServer(mid).getString("name"));
    }

    @Test
    public void wrongCodeEmptyNicknameAndWrongPasswordShowTheirMessages() throws Exception {
        MainActivity main = startAsGuest();
        Activity auth = tapMy(main);
        String phone = AppTestSupport.newPhone();
        RegisterFragment register = page(auth, RegisterFragment.class);
        askCode(register, phone);
        String code = AppTestSupport.smsCode(phone);
        // Picks whichever of "0000" and "1111" differs from the real code, so the code is always
        // wrong.
        register.verifyEdit.setText(code.equals("0000") ? "1111" : "0000");
        AppTestSupport.tap(register.next);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code shows 验证码错误 and opens no screen.
        assertEquals(null, AppTestSupport.next());

        register.verifyEdit.setText(code);
        AppTestSupport.tap(register.next);
        Activity nick = AppTestSupport.next();
        pickAvatar(nick);
        ((EditText) nick.findViewById(R.id.nick)).setText("  ");
        ((EditText) nick.findViewById(R.id.pwd)).setText("secret9");
        AppTestSupport.tap(nick.findViewById(R.id.male));
        AppTestSupport.tap(nick.findViewById(R.id.ok));
        assertEquals("昵称未填写", ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // Closes the nick screen so the auth screen is on top again for the login part.
        nick.finish();

        ServerUser user = ServerUser.register("老李");
        logInWithPassword(auth, user.phone, "wrong-pw");
        waitForToast("手机号或密码错误");
        // A wrong password keeps the sign-in screen open and the device on its guest account.
        assertFalse(auth.isFinishing());
        assertTrue(AccountManager.getInstance().isGuest());
    }

    @Test
    public void rejectedTokenSignsInAgainElseSignsOut() {
        ServerUser user = ServerUser.register("小周");
        MainActivity main = startAsGuest();
        Activity auth = tapMy(main);
        logInWithPassword(auth, user.phone, user.password);
        AppTestSupport.returnResult(auth, main, 1);
        assertMyPageShows(main, "小周");

        // the server no longer knows the session's token (it has expired): the stored password signs in again
        AccountManager.getInstance().getAccountImpl().setToken("expired");
        UserActivity my = (UserActivity) main.getLocalActivityManager().getCurrentActivity();
        // Opening the fans list needs the session, so it sends a request with the bad token.
        AppTestSupport.tap(my.findViewById(R.id.fensi_liner));
        // Discards the started fans screen so the next next() sees only what the test opens later.
        AppTestSupport.next();
        AppTestSupport.waitFor("a new session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = AccountManager.getInstance().getToken();
                // A new session has a non-empty token different from the one the server refused.
                return AccountManager.getInstance().isLoggedIn() && !token.isEmpty() && !token.equals("expired");
            }
        });
        // The page keeps working after the silent re-login: 编辑 still opens EditMyActivity.
        AppTestSupport.tap(AppTestSupport.viewWithText(my, "编辑"));
        assertTrue(AppTestSupport.next() instanceof EditMyActivity);

        // the server refuses the stored password as well: the user is signed out, and 我的 opens sign-in
        AccountManager.getInstance().getAccountImpl().setToken("expired");
        // With both token and password refused, the app cannot sign in again and must fall back to
        // a guest.
        AccountManager.getInstance().getAccountImpl().setPassword("changed elsewhere");
        AppTestSupport.tap(my.findViewById(R.id.fensi_liner));
        AppTestSupport.next();
        AppTestSupport.waitFor("signed out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().isGuest();
            }
        });
        // After the sign-out, 我的 opens the sign-in screen again.
        assertTrue(tapMy(main) instanceof AuthActivity);
    }

    @Test
    public void loginThatAnswersAfterTheScreenIsGoneSignsInQuietly() throws Exception {
        final ServerUser user = ServerUser.register("小吴");
        MainActivity main = startAsGuest();
        AppTestSupport.tap(main.getTabHost().getTabWidget().getChildAt(2));
        // The sign-in screen is built from the recorded Intent by hand, so the test drives its
        // lifecycle through the controller.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppTestSupport.tap(AppTestSupport.viewWithText(auth.get(), "登录"));
        LoginFragment login = page(auth.get(), LoginFragment.class);
        login.phone.setText(user.phone);
        login.pwd.setText(user.password);

        // the request goes out once the user has left the screen and the system has destroyed it
        CountDownLatch left = new CountDownLatch(1);
        // Requests wait on the latch, so the login stays unanswered until the screen is gone.
        AppTestSupport.holdRequests(left);
        AppTestSupport.tap(login.login);
        // Clears RxJava's schedule hook right after the tap, so work scheduled later runs without
        // it.
        RxJavaHooks.setOnScheduleAction(null);
        // Toast count before the screen dies; it must not grow, since a gone screen shows nothing.
        int toasts = ShadowToast.shownToastCount();
        // The full pause, stop and destroy runs before the held request is released.
        auth.pause().stop().destroy();
        left.countDown();
        AppTestSupport.waitFor("the login answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().getMid() == user.mid;
            }
        });
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The login still takes effect: the member is the user's and no longer a guest.
        assertFalse(AccountManager.getInstance().isGuest());
    }

    /** On the sign-in screen's "登录" page, types phone and password and taps 登录; waits for the answer. */
    private static void logInWithPassword(final Activity auth, String phone, String password) {
        AppTestSupport.tap(AppTestSupport.viewWithText(auth, "登录"));
        LoginFragment login = page(auth, LoginFragment.class);
        login.phone.setText(phone);
        login.pwd.setText(password);
        // Baseline taken before the tap, so a failure toast counts even when its text matches an
        // earlier one.
        final int toasts = ShadowToast.shownToastCount();
        AppTestSupport.tap(login.login);
        AppTestSupport.waitFor("the login answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success finishes the screen and failure shows a toast, so the wait ends either
                // way; callers check which.
                return auth.isFinishing() || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    /** The avatar: the action sheet, the album (the system's picker answers with a picture file), the crop. */
    private static void pickAvatar(Activity nick) throws Exception {
        AppTestSupport.tap(nick.findViewById(R.id.head_pic));
        AppTestSupport.tap(findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选择"));
        // The album is started for a result; its Intent must be the system's GET_CONTENT picker.
        Intent album = shadowOf(nick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        // The file is copied from the project's resources into the app cache, a path the crop
        // screen can read as a file Uri.
        Files.copy(Paths.get("src/main/res/drawable/default_avatar.png"), picture.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Answers the picker's request with RESULT_OK and the file's Uri, which opens the crop
        // screen.
        shadowOf(nick).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Activity crop = AppTestSupport.next();
        AppTestSupport.tap(crop.findViewById(R.id.crop));
        // The crop screen's result returns to the nick screen, which then holds the avatar.
        AppTestSupport.returnResult(crop, nick, 69);
    }

    /** The avatar: the action sheet, the camera (a 50 x 80 picture), the crop. */
    private static void takePhoto(Activity nick) throws Exception {
        AppTestSupport.tap(nick.findViewById(R.id.head_pic));
        AppTestSupport.tap(findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照"));
        // The camera helper answers the nick screen's capture request with a 50 by 80 picture.
        AppTestSupport.camera(nick, 50, 80);
        Activity crop = AppTestSupport.next();
        AppTestSupport.tap(crop.findViewById(R.id.crop));
        AppTestSupport.returnResult(crop, nick, 69);
    }

    /** A second start of the app: a new process's singletons and Application state, a new splash. */
    private static MainActivity restart() throws ReflectiveOperationException {
        // Drains every started activity recorded so far, so next() after the restart returns only
        // the new launch.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first run's leftovers
        }
        AppTestSupport.freshProcess();
        Field started = AppController.class.getDeclaredField("backgroundInit");
        started.setAccessible(true);
        // Set back to false, the value a new process's Application starts with.
        started.set(AppController.getInstance(), false);
        return (MainActivity) AppTestSupport.startApp();
    }

    private static JSONObject profileOnServer(long mid) {
        JSONObject body = new JSONObject();
        body.put("mid", mid);
        // A separate member asks for the profile, so the data comes from the server, not the
        // signed-in app.
        return ServerUser.register("看客").call("/ugcvideo/user/profile", body).getJSONObject("member_info");
    }

    private static void waitForToast(final String text) {
        AppTestSupport.waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Starts the app and waits until the device's guest account exists. */
    private static MainActivity startAsGuest() {
        MainActivity main = (MainActivity) AppTestSupport.startApp();
        AppTestSupport.waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        return main;
    }

    /** Taps the "我的" tab; returns the sign-in screen it opens, or null when it opened none. */
    private static Activity tapMy(MainActivity main) {
        AppTestSupport.tap(main.getTabHost().getTabWidget().getChildAt(2));
        return AppTestSupport.next();
    }

    private static <T extends Fragment> T page(Activity auth, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) auth).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // A page missing from the activity fails the test at once instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types the phone and taps the "获取验证码" link; waits for the server's SMS. */
    private static void askCode(RegisterFragment register, final String phone) {
        register.phone.setText(phone);
        // a tap on the link runs its span
        Spanned link = (Spanned) register.verifySend.getText();
        // Invokes the first clickable span directly on the TextView holding the link.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(register.verifySend);
        AppTestSupport.waitFor("the SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : AppTestSupport.server().log()) {
                    // The server logs each SMS it sends; a line for this phone means the code
                    // exists and can be read by smsCode.
                    if (line.startsWith("SMS code for " + phone)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // the server's answer (the code's hash) reaches the screen while the user reads the SMS
        final long typed = System.currentTimeMillis() + 500;
        // The wait covers half a second of wall time, with waitFor's own polling deciding when to
        // check.
        AppTestSupport.waitFor("the user to type", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > typed;
            }
        });
    }

    private static android.view.View findIn(android.view.View root, String text) {
        // Matches exact text only; the search is depth first and returns the first match in child
        // order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findIn(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view in the tree shows the text; tap callers would then fail on it.
        return null;
    }

    /** The main screen shows the "我的" tab with this name. */
    private static void assertMyPageShows(final MainActivity main, final String name) {
        AppTestSupport.waitFor("my page with " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tab index 2 is 我的; the name must be visible as well, since the tab switches
                // before the page loads.
                return main.getTabHost().getCurrentTab() == 2
                        && AppTestSupport.visibleTexts(main.getWindow().getDecorView()).contains(name);
            }
        });
        // The 我的 tab must host the user page, not a sign-in prompt.
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof UserActivity);
    }
}
