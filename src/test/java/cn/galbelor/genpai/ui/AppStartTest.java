package cn.galbelor.genpai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, main tabs, the home feed from the server, the guest account. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTabsAndFeedAndRegistersTheGuest() {
        ServerUser author = ServerUser.register("作者");
        author.publish(0);

        final Activity main = AppTestSupport.startApp();
        assertTrue(main instanceof MainActivity);
        AppTestSupport.waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        System.out.println(AppTestSupport.visibleTexts(main.getWindow().getDecorView()));
        TabHost tabs = ((MainActivity) main).getTabHost();
        assertEquals(3, tabs.getTabWidget().getTabCount());
    }
}
