/*
 * Runs one end-to-end scenario. Two accounts publish a post and a follow-shot on the test server,
 * the app opens its home feed and the player, and the share sheet is used for each platform in
 * turn. Shadows stand in for the QQ and Weibo apps and record what they are given, and helpers
 * build the answers WeChat and Weibo send back. share, STARTED and toast(...) supply the
 * conditions each step waits for. At the end the server's share counters are checked. The class
 * saves and restores the genpai.server property around its run.
 */
package cn.galbelor.genpai.background.social.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.socialapi.SinaEntryActivity;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.wxapi.WXEntryActivity;

import com.alibaba.fastjson.JSONObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Sharing a video from the player to WeChat, Moments, Weibo and QQ, and the answers that come back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.tencent.tauth", "com.sina.weibo.sdk.api.share"},
        shadows = {ShareTest.QqApp.class, ShareTest.WeiboApp.class})
public class ShareTest {

    // The genpai.server value from before this class ran. If it was unset, nothing is restored
    // afterwards.
    private static String server;

    /** This class runs in a sandbox of its own, with a server of its own; the others' goes back after it. */
    @BeforeClass
    public static void keepServer() {
        server = System.getProperty("genpai.server");
    }

    @AfterClass
    public static void restoreServer() {
        if (server != null) {
            System.setProperty("genpai.server", server);
        }
    }

    // The title names the account registered below as 作者, and the text speaks of the one
    // follow-shot that 小红 publishes.
    private static final String TITLE = "作者的跟拍视频";
    private static final String TEXT = "已有1人跟拍，快来一起拍吧";

    @Test
    public void sharesToEachPlatformAndShowsTheAnswers() throws Exception {
        ServerUser author = ServerUser.register("作者");
        // Publishing with the post's id makes 小红's video a follow-shot of it, so the post has
        // exactly one follow-shot.
        long post = author.publish(0);
        long review = ServerUser.register("小红").publish(post);
        // The shared link points at the post's page on the same host the app talks to.
        String link = "http://" + System.getProperty("genpai.server") + "/video/" + post;
        // The main screen is a tab host. The home feed is its current embedded activity, reached
        // through the LocalActivityManager that RealTabs replaces.
        final Activity home = ((MainActivity) AppTestSupport.startApp()).getLocalActivityManager().getCurrentActivity();
        AppTestSupport.waitFor("the home feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.itemRootView) != null;
            }
        });
        AppTestSupport.tap(home.findViewById(R.id.itemRootView));
        // Tapping the feed item opens the player, which is taken as the next activity.
        final Activity play = AppTestSupport.next();
        // The shares below send this cover, so the test waits until it has loaded.
        final ImageView cover = (ImageView) page(play).findViewById(R.id.wivThumb);
        AppTestSupport.waitFor("the cover", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.getDrawable() != null;
            }
        });

        // Without the WeChat app the app says so.
        share(play, "微信好友", toast("您未安装微信或微信版本过低"));

        // The system's part: WeChat is installed. It gets the page with the title, text, link and cover.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once a package with WeChat's name is installed, the share starts an activity instead of
        // showing the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        share(play, "微信好友", STARTED);
        // weChatRequest removes the started intent, so the next STARTED wait can only be met by
        // the following share.
        SendMessageToWX.Req req = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(TITLE, req.message.title);
        assertEquals(TEXT, req.message.description);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The thumbnail is decoded back to check that it was sent scaled to 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
        int toasts = ShadowToast.shownToastCount();
        // WXEntryActivity handles the answer and finishes itself.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK).isFinishing());
        share(play, "朋友圈", STARTED);
        req = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // For Moments, the title and text are joined with " - " into the title alone.
        assertEquals(TITLE + " - " + TEXT, req.message.title);
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing());
        // The app has nothing to say to WeChat's answers.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Weibo gets the text with the link and the cover file, and answers at SinaEntryActivity.
        share(play, "微博", STARTED);
        // Weibo's text is the joined title and text, then a fixed tail, then the post link.
        assertEquals(TITLE + " - " + TEXT + "(分享自@示例APP)看帖子详情戳链接→_→" + link,
                WeiboApp.request.multiMessage.textObject.text);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
        // The image file given to Weibo holds exactly the bytes of the cover resource.
        assertArrayEquals(png, Files.readAllBytes(new File(WeiboApp.request.multiMessage.imageObject.imagePath).toPath()));
        // The intent the Weibo SDK started resolves inside this app to SinaEntryActivity, where
        // the answer is handled.
        assertTrue(resolved() instanceof SinaEntryActivity);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // Weibo's part: it answers a share the user cancelled; the app says nothing.
        ShadowToast.reset();
        // Weibo answers on the SDK's action with error code 1, addressed to this app's package.
        // NEW_TASK is needed to start an activity from the application context.
        RuntimeEnvironment.getApplication().startActivity(new Intent(WeiboShareSDK.ACTION_SDK_REQ_ACTIVITY)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("_weibo_resp_errcode", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The entry activity finishes after a cancelled answer and shows no toast.
        assertTrue(resolved().isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());

        // QQ gets the title, text, link and cover.
        share(play, "QQ好友", toast("分享成功"));
        assertEquals(TITLE, QqApp.params.getString(QQShare.SHARE_TO_QQ_TITLE));
        assertEquals(TEXT, QqApp.params.getString(QQShare.SHARE_TO_QQ_SUMMARY));
        assertEquals(link, QqApp.params.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        // QQ gets a local file path for the image, and the file holds the cover's bytes.
        assertArrayEquals(png, Files.readAllBytes(Paths.get(QqApp.params.getString(QQShare.SHARE_TO_QQ_IMAGE_URL))));

        // A follow-shot, swiped to, goes with its own text and its post's page; cancelled in Qzone, no word.
        swipeLeft(play);
        // Cleared so the wait below ends only once the Qzone share is recorded, because a
        // cancelled Qzone share shows no toast to wait for.
        QqApp.params = null;
        share(play, "QQ空间", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return QqApp.params != null;
            }
        });
        // After the swipe the player shows 小红's follow-shot, so its title names her, but the link
        // still points at the post.
        assertEquals("小红的跟拍", QqApp.params.getString(QzoneShare.SHARE_TO_QQ_TITLE));
        assertEquals(link, QqApp.params.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals(0, ShadowToast.shownToastCount());

        // Each share was counted on the server.
        JSONObject body = new JSONObject();
        body.put("pid", post);
        // Read through the API as the author. The detail carries the post's share count and its
        // follow-shots in list.
        JSONObject detail = author.call("/ugcvideo/post/detail", body);
        assertEquals(5, detail.getJSONObject("post").getIntValue("share"));
        // The follow-shot is the first entry in list, and it is the only one published.
        assertEquals(review, detail.getJSONArray("list").getJSONObject(0).getLongValue("id"));
        assertEquals(1, detail.getJSONArray("list").getJSONObject(0).getIntValue("share"));
    }

    /** Taps 分享 on the player, picks the platform, and waits until the share is done. */
    private static void share(Activity play, String platform, Callable<Boolean> done) {
        // Toasts are reset first, so an earlier share's message can't meet a toast condition.
        ShadowToast.reset();
        AppTestSupport.tap(page(play).findViewById(R.id.tvShare));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // The platform is found by its label in the sheet's items, and that position is clicked.
        shadowOf(sheet).clickOnItem(Arrays.asList(shadowOf(sheet).getItems()).indexOf(platform));
        // Each platform shows it is done differently: a toast, a started activity, or the QQ
        // shadow recording params.
        AppTestSupport.waitFor(platform, done);
    }

    private static final Callable<Boolean> STARTED = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            // This only peeks, so the intent stays for weChatRequest or resolved to take.
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }
    };

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a match with an earlier toast does not
                // count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** A finger swipes from right to left across the player. */
    private static void swipeLeft(Activity play) {
        View root = play.getWindow().getDecorView();
        // Eleven events 20 ms apart at mid height: down at 80% of the width, moves stepping 6%
        // left, and up at 20% (0.8 − 10 × 0.06).
        long t = SystemClock.uptimeMillis();
        float y = root.getHeight() / 2f;
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, root.getWidth() * (0.8f - i * 0.06f), y, 0));
        }
        // Idling the main looper lets the pager settle on the next page before the next share.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The player's pages are support fragments. The one shown is the fragment with a user-visible
    // hint and a created view, and the test fails if there is none.
    private static View page(Activity play) {
        for (Fragment fragment : ((FragmentActivity) play).getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page");
    }

    /** The system's part: shows the activity of this app that the intent started last resolves to. */
    private static Activity resolved() throws ClassNotFoundException {
        // The recorded start is taken and removed, so each intent is resolved only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs the lifecycle from create to resume, and idling then lets the activity handle
        // the answer and finish.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What WeChat got: the SDK's request in the Bundle of the intent that started WeChat. */
    private static SendMessageToWX.Req weChatRequest() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The SDK's request is rebuilt from the extras of the intent that started WeChat.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    /** WeChat's part: it answers through the SDK's channel, from its own package, to WXEntryActivity. */
    private static Activity weChatAnswers(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // A context that reports WeChat's package name, so the answer appears to come from the
        // WeChat app.
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The answer must land on WXEntryActivity, and that activity is returned so callers can
        // check that it finished.
        Activity entry = AppTestSupport.next();
        assertTrue(entry instanceof WXEntryActivity);
        return entry;
    }

    /** The QQ app: notes the share it is given; the stand-in answers it, or the user cancels in Qzone. */
    @Implements(value = Tencent.class, isInAndroidSdk = false)
    public static class QqApp {
        /**
         * Static so the test can read what the last QQ or Qzone share passed. Both methods set it.
         */
        static Bundle params;

        @RealObject
        private Tencent real;

        @Implementation
        protected void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
            QqApp.params = params;
            // Records the params and then runs the real shareToQQ directly, past this shadow, so
            // the SDK's own flow and its answer still happen.
            reflector(TencentReflector.class, real).shareToQQ(activity, params, listener);
        }

        @Implementation
        protected void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
            QqApp.params = params;
            // The real Qzone share never runs. Instead the cancel is posted to the main looper, so
            // it arrives after the call returns, the way a later reply would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }

    @ForType(Tencent.class)
    interface TencentReflector {
        @Direct
        void shareToQQ(Activity activity, Bundle params, IUiListener listener);
    }

    /** The Weibo app: notes the share it is given, and the stand-in answers it. */
    @Implements(className = "com.sina.weibo.sdk.api.share.WeiboShareSDK$ShareApi", isInAndroidSdk = false)
    public static class WeiboApp {
        static SendMultiMessageToWeiboRequest request;

        /**
         * Typed as Object because the shadowed class is named only by a string.
         */
        @RealObject
        private Object real;

        @Implementation
        protected boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            WeiboApp.request = request;
            // Records the request, then runs the real sendRequest and returns its result.
            return reflector(WeiboReflector.class, real).sendRequest(activity, request);
        }
    }

    @ForType(className = "com.sina.weibo.sdk.api.share.WeiboShareSDK$ShareApi")
    interface WeiboReflector {
        @Direct
        boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
    }
}
