/*
 * Runs a cold start end to end: the splash leads to MainActivity with its tabs. Meanwhile the
 * device registers a guest account on the server, and the recommend tab loads the feed. It then
 * checks the guest's limits (我的 and the record button both send the user to sign-in) and the
 * double-back exit. Last, it checks that a relaunch within the same process keeps the existing
 * session.
 */
package cn.galbelor.genpai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TabHost;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.common.device.DeviceUtil;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.recommend.RecoVideoCacheManager;
import cn.galbelor.genpai.ui.recommend.RecommendActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, the main tabs with the home feed, the device's guest account. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheTabsAndTheFeedAndRegistersTheGuest() {
        ServerUser author = ServerUser.register("作者");
        // An author publishes before the app starts, so the feed's first video is known in
        // advance.
        final long post = author.publish(0);

        final MainActivity main = (MainActivity) AppTestSupport.startApp();
        final TabHost tabs = main.getTabHost();
        AppTestSupport.waitFor("the guest account and the first video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: a guest mid exists and the recommend tab's list is on screen.
                return AccountManager.getInstance().getMid() > 0
                        && ((RecommendActivity) main.getLocalActivityManager().getCurrentActivity())
                        .getWindow().getDecorView().findViewById(R.id.recyclerView)
                        .isShown();
            }
        });
        List<String> texts = AppTestSupport.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.contains("首页") && texts.contains("我的"));
        assertEquals(0, tabs.getCurrentTab());
        // The record button's label is drawn by the view itself, so drawnWords reads it rather
        // than a TextView.
        assertEquals(Arrays.asList("拍摄"), AppTestSupport.drawnWords(main.findViewById(R.id.btn_record)));
        assertTrue(AccountManager.getInstance().isGuest());
        // The server log ties the guest's mid to this device's id, the id the registration sent.
        assertTrue(AppTestSupport.server().log().contains("guest " + AccountManager.getInstance().getMid() + " for uuid "
                + DeviceUtil.getDeviceId(main)));
        // The author's video is first in the recommend cache, so the feed reached the app.
        assertEquals(post, RecoVideoCacheManager.getInstance().getVideos().get(0).id);

        // A guest who taps 我的 or the record button is sent to sign in.
        AppTestSupport.tap(tabs.getTabWidget().getChildAt(2));
        assertTrue(AppTestSupport.next() instanceof AuthActivity);
        AppTestSupport.tap(main.findViewById(R.id.btn_record));
        assertTrue(AppTestSupport.next() instanceof AuthActivity);
        // Neither tap switched tabs; the home tab stays current behind the sign-in screens.
        assertEquals(0, tabs.getCurrentTab());

        // Back twice within two seconds leaves.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back only shows the "press back again to exit" toast and leaves the activity
        // running.
        assertEquals("再按一次返回键，退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // Launched again while the process lives: the session it has goes on, with no second sign-in.
        int signIns = Collections.frequency(AppTestSupport.server().log(), "POST /account/nonce -> 1");
        AppTestSupport.startApp();
        assertEquals(signIns, Collections.frequency(AppTestSupport.server().log(), "POST /account/nonce -> 1"));
    }
}
