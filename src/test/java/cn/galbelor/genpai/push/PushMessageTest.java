/*
 * Drives the push notice path end to end. Users registered on the server follow, like and post
 * follow-shots, and those notices reach the app's DaemonService over its push socket. The notices
 * are stored per member in FansDatabase, LikeDao and FollowDatabase, and the message centre's
 * badges and lists read them from there. Robolectric does not run started services, so
 * runStartedService plays the system's part. restart and endProcess reset the static state a real
 * process would lose, so tests can check what survives a restart. The helpers share the me and
 * main fields and must run in order: logIn or loggedInStart first, then noticesFromAFan, then the
 * screens.
 */
package cn.galbelor.genpai.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.db.UserDatabase;
import cn.galbelor.genpai.background.push.ClientIdManager;
import cn.galbelor.genpai.background.push.data.model.LikeRecord;
import cn.galbelor.genpai.background.push.data.model.Notify;
import cn.galbelor.genpai.background.push.service.DaemonService;
import cn.galbelor.genpai.background.push.store.FansDatabase;
import cn.galbelor.genpai.background.push.store.FollowDatabase;
import cn.galbelor.genpai.background.push.store.LikeDao;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.auth.LoginFragment;
import cn.galbelor.genpai.ui.widget.text.NotifyView;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push notices: the push connection, the local message database, the message centre. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Static so the static helpers and endProcess share one controller; null means no service
     * exists in the simulated process, and runStartedService then creates one.
     */
    private static ServiceController<DaemonService> service;

    /**
     * Set by logIn; every stored-notice query and server assertion is keyed by me.mid.
     */
    private ServerUser me;
    /**
     * The main screen the message-centre helpers tap through; restart replaces it with the new
     * splash's activity.
     */
    private MainActivity main;

    /** The end of the test's process: the next test starts with no service, database or cached id. */
    @After
    public void endProcess() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        UserDatabase.closeDatabase();
        // The cached client id is a static that would otherwise leak into the next test and make
        // the bound-id waits pass too early.
        ReflectionHelpers.setStaticField(ClientIdManager.class, "cachedClientId", null);
    }

    /**
     * The system's part: startService under Robolectric only records the Intent, so the service is
     * created from the first recorded Intent here, and each recorded start reaches onStartCommand.
     */
    private static void runStartedService() {
        Intent intent;
        // Each call pops one recorded start, so the loop drains every start queued since the last
        // call and leaves none for the next.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(DaemonService.class.getName(), intent.getComponent().getClassName());
            // Only the first Intent builds and creates the service; later ones just deliver
            // another onStartCommand to the same instance, as repeated startService calls would.
            if (service == null) {
                service = Robolectric.buildService(DaemonService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * A restart: the process dies with its push socket, open database and statics; the system
     * creates the Application again (TestAppController: freshProcess(), then AppController's start)
     * and the service it starts; then the launcher's start shows a new splash.
     */
    private static MainActivity restart() {
        // Tear-down mirrors endProcess, then the Application runs onCreate again on the same
        // object.
        service.destroy();
        service = null;
        UserDatabase.closeDatabase();
        ReflectionHelpers.setStaticField(ClientIdManager.class, "cachedClientId", null);
        // Set back to false, the value a new process's Application starts with, before onCreate
        // runs again.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "backgroundInit", false);
        RuntimeEnvironment.getApplication().onCreate();
        // onCreate records a service start; without this the push socket never reconnects after
        // the restart.
        runStartedService();
        // The push connection comes up and binds its client id before the user opens the app.
        AppTestSupport.waitFor("the client id bound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ClientIdManager.getClientId() != null;
            }
        });
        // startApp runs only after the client id is bound, so a notice sent later always has a
        // live connection to reach.
        return (MainActivity) AppTestSupport.startApp();
    }

    /** The app's start with me logged in: 我的 → 登录 with phone and password, then the next start. */
    private void loggedInStart() {
        logIn();
        main = restart();
        // The restarted process must restore the logged-in member from storage rather than fall
        // back to a guest.
        assertEquals(me.mid, AccountManager.getInstance().getMid());
    }

    /** The app's start as a guest, then 我的 → 登录 with phone and password. */
    private void logIn() {
        me = ServerUser.register("我");
        // The service is run before the first launch so the push connection exists while the guest
        // account is created.
        runStartedService();
        Activity first = AppTestSupport.startApp();
        AppTestSupport.waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tapping 我的 before a guest mid exists would race the guest registration.
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        // Child 2 of the tab widget is 我的; for a guest it opens the sign-in screen, which next()
        // returns.
        AppTestSupport.tap(((MainActivity) first).getTabHost().getTabWidget().getChildAt(2));
        final Activity auth = AppTestSupport.next();
        AppTestSupport.tap(AppTestSupport.viewWithText(auth, "登录"));
        // AuthActivity holds several pages as fragments; only the LoginFragment gets the phone,
        // password and tap.
        for (Fragment f : ((AuthActivity) auth).getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) {
                ((LoginFragment) f).phone.setText(me.phone);
                ((LoginFragment) f).pwd.setText(me.password);
                AppTestSupport.tap(((LoginFragment) f).login);
            }
        }
        AppTestSupport.waitFor("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // Hands the finished sign-in screen's result back to the main screen, as the system would
        // after finish().
        AppTestSupport.returnResult(auth, first, 1);
        main = (MainActivity) first;
    }

    /** 小明 follows me, likes my video and posts a follow-shot of it; waits until all are stored. */
    private ServerUser noticesFromAFan() {
        ServerUser fan = ServerUser.register("小明");
        // publish(0) makes an original video; publish(pid) below posts a follow-shot of it, so the
        // three calls yield one notice of each kind.
        final long pid = me.publish(0);
        fan.follow(me.mid);
        fan.like(pid);
        fan.publish(pid);
        AppTestSupport.waitFor("the notices stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Follow-shots are counted by member, so one follow-shot from one fan gives 1,
                // just as the follow and the like do.
                return FansDatabase.countUnread(me.mid) == 1 && LikeDao.countUnread(me.mid) == 1
                        && FollowDatabase.countUnreadMembers(me.mid) == 1;
            }
        });
        return fan;
    }

    /** 我的 → 设置 → 消息. */
    private Activity openMessageCentre() {
        AppTestSupport.tap(main.getTabHost().getTabWidget().getChildAt(2));
        AppTestSupport.tap(main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.setting));
        Activity settings = AppTestSupport.next();
        AppTestSupport.tap(AppTestSupport.viewWithText(settings, "消息"));
        return AppTestSupport.next();
    }

    /** The unread badges of 跟拍, 粉丝 and 赞 as the user sees them ("" when hidden). */
    private static List<String> badges(Activity message) {
        String[] texts = new String[3];
        int[] ids = {R.id.genpai_count, R.id.fensi_count, R.id.zan_count};
        // The three ids follow the order of the description above, so index 0 is 跟拍, 1 is 粉丝 and 2
        // is 赞.
        for (int i = 0; i < 3; i++) {
            NotifyView badge = message.findViewById(ids[i]);
            // isShown is false when the badge or any ancestor is hidden; hidden badges report ""
            // so zero and hidden compare the same.
            texts[i] = badge.isShown() ? badge.getText() : "";
        }
        return Arrays.asList(texts);
    }

    /** Opens a row of the message centre, and returns the screen it shows. */
    private static Activity open(Activity message, int row) {
        AppTestSupport.tap(message.findViewById(row));
        return AppTestSupport.next();
    }

    private static List<String> texts(Activity activity) {
        return AppTestSupport.visibleTexts(activity.getWindow().getDecorView());
    }

    private static void back(Activity activity) {
        AppTestSupport.tap(activity.findViewById(R.id.toolbar_back_linear));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theClientIdIsBoundOnTheServerForTheLoggedInUser() {
        loggedInStart();
        String clientId = ClientIdManager.getClientId();
        assertTrue(clientId, clientId.startsWith("c"));
        // The server must have logged this exact client id bound to this member, which shows the
        // id came from the connection the restarted process opened.
        assertTrue(AppTestSupport.server().log().contains("bind_clientid " + clientId + " member " + me.mid));
    }

    // A log in signs the push connection on again as the new user, without a restart
    @Test
    public void aFollowRightAfterLoggingInShowsUnderFans() {
        logIn();
        ServerUser.register("小明").follow(me.mid);
        AppTestSupport.waitFor("the notice stored and the client id bound to me", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on the bind as well shows the connection was rebound to the new member,
                // not merely that a notice was stored.
                return FansDatabase.countUnread(me.mid) == 1 && AppTestSupport.server().log()
                        .contains("bind_clientid " + ClientIdManager.getClientId() + " member " + me.mid);
            }
        });
        Activity message = openMessageCentre();
        // Index 1 is the 粉丝 badge; one follow gives "1".
        assertEquals("1", badges(message).get(1));
        assertTrue(texts(open(message, R.id.fensi)).contains("小明"));
    }

    @Test
    public void noticesArriveOverThePushSocketAndAreStoredForTheUser() {
        loggedInStart();
        ServerUser fan = ServerUser.register("小明");
        long pid = me.publish(0);
        fan.follow(me.mid);
        fan.like(pid);
        long rid = fan.publish(pid);
        AppTestSupport.waitFor("the notices stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The follow-shot is waited on alone; the follow and the like were sent before it.
                return FollowDatabase.countUnreadMembers(me.mid) == 1;
            }
        });
        Notify fans = FansDatabase.listFans(me.mid).get(0);
        // The stored fan row keeps the sender's id and the member JSON the server pushed,
        // including the name.
        assertEquals(fan.mid, fans.userId);
        assertEquals("小明", fans.member.getString("name"));
        LikeRecord like = LikeDao.listLikes(me.mid).get(0);
        assertEquals(pid, like.vid);
        // The liked video was made with publish(0); its like record must carry isMain set.
        assertTrue(like.isMain);
        assertEquals(fan.mid, like.members.get(0).id);
        LikeRecord shot = FollowDatabase.listFollows(me.mid).get(0);
        assertEquals(pid, shot.vid);
        // For a follow-shot, vid is the original video and lastRid the newest follow-shot posted
        // on it.
        assertEquals(rid, shot.lastRid);
        // Each message was acknowledged over the socket.
        AppTestSupport.waitFor("three ACKs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll recounts over the whole log, so the count is exact rather than growing
                // across polls.
                int acks = 0;
                for (String line : AppTestSupport.server().log()) {
                    // Three ACKs, one for each of the follow, like and follow-shot messages, each
                    // from this process's client id.
                    acks += line.matches("push ack \\d+ from " + ClientIdManager.getClientId()) ? 1 : 0;
                }
                return acks == 3;
            }
        });
    }

    @Test
    public void messageCentreShowsUnreadCountsThatDropOnceRead() {
        loggedInStart();
        noticesFromAFan();
        Activity message = openMessageCentre();
        // After the two leading visible texts, the rows read 跟拍, 粉丝, 赞, the same order badges
        // uses.
        assertEquals(Arrays.asList("跟拍", "粉丝", "赞"), texts(message).subList(2, 5));
        assertEquals(Arrays.asList("1", "1", "1"), badges(message));

        // Opening each list marks its notices read; each screen is closed again through its
        // toolbar back button.
        back(open(message, R.id.fensi));
        back(open(message, R.id.zan));
        back(open(message, R.id.genpai));
        back(message);
        // A freshly opened message centre must show no badges once all three lists were read.
        assertEquals(Arrays.asList("", "", ""), badges(openMessageCentre()));
    }

    @Test
    public void newFansListFollowsTheFanBack() {
        loggedInStart();
        ServerUser fan = noticesFromAFan();
        Activity message = openMessageCentre();
        Activity fans = open(message, R.id.fensi);
        // The row shows the fan's name, the time as 刚刚 and a 关注 button, with nothing else visible
        // on the screen.
        assertEquals(Arrays.asList("返回", "粉丝", "小明", "刚刚", "关注"), texts(fans));
        // The notify marker shows the row is still unread.
        assertTrue(fans.findViewById(R.id.notify).isShown());

        AppTestSupport.tap(AppTestSupport.viewWithText(fans, "关注"));
        AppTestSupport.waitFor("the follow back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "关注成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the follow back, the row's button reads 互相关注 (mutual follow).
        assertTrue(texts(fans).contains("互相关注"));
        // The server agrees: the fan's own my_fans list now starts with me.
        assertEquals(me.mid, fan.call("/ugc/attention/my_fans", new JSONObject()).getJSONArray("list")
                .getJSONObject(0).getLongValue("id"));

        back(fans);
        back(message);
        message = openMessageCentre();
        // Opening the fans list cleared its unread count, so the 粉丝 badge is hidden.
        assertEquals("", badges(message).get(1));
        fans = open(message, R.id.fensi);
        assertTrue(texts(fans).contains("小明"));
        // The fan stays listed, but its unread marker is gone.
        assertFalse(fans.findViewById(R.id.notify).isShown());
    }

    @Test
    public void aFanFollowedBackStaysSoWhenScrolledAwayAndBack() {
        loggedInStart();
        // Fifteen fans give enough rows that scrolling to the last one can recycle the first row's
        // view; the follow-back state must then come from the data, not the old view.
        for (int i = 0; i < 15; i++) {
            ServerUser.register("粉" + i).follow(me.mid);
        }
        AppTestSupport.waitFor("the notices stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FansDatabase.countUnread(me.mid) == 15;
            }
        });
        Activity fans = open(openMessageCentre(), R.id.fensi);
        RecyclerView list = fans.findViewById(R.id.fansi_list);
        // Child 0 is the first visible row; its 关注 button follows that fan back.
        AppTestSupport.tap(list.getChildAt(0).findViewById(R.id.guanzhu));
        AppTestSupport.waitFor("the follow back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "关注成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        list.scrollToPosition(14);
        // Idling the main looper lets the scroll's layout pass run before the next scroll or read.
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After scrolling back, the rebound first row must still read 互相关注.
        assertEquals("互相关注", ((TextView) list.getChildAt(0).findViewById(R.id.guanzhu)).getText().toString());
    }

    @Test
    public void likeAndFollowShotListsShowWhoDidWhat() {
        loggedInStart();
        Activity message = openMessageCentre();
        Activity empty = open(message, R.id.genpai);
        // With no notices, the follow-shot list shows its empty text 暂时没有消息.
        assertTrue(texts(empty).contains("暂时没有消息"));
        back(empty);
        back(message);

        noticesFromAFan();
        message = openMessageCentre();
        Activity likes = open(message, R.id.zan);
        assertEquals(Arrays.asList("返回", "赞", "小明", "赞了你的视频", "刚刚"), texts(likes));
        back(likes);
        Activity shots = open(message, R.id.genpai);
        assertEquals(Arrays.asList("返回", "跟拍", "小明", "跟拍了你的视频", "刚刚"), texts(shots));
        back(shots);
        back(message);
        // Only the likes and follow-shots were read, so only the 粉丝 badge still shows "1".
        assertEquals(Arrays.asList("", "1", ""), badges(openMessageCentre()));
    }

    @Test
    public void noticesAreStillThereAfterARestart() {
        loggedInStart();
        noticesFromAFan();
        main = restart();
        Activity message = openMessageCentre();
        // The unread counts come from the message database, so all three survive the restart
        // unchanged.
        assertEquals(Arrays.asList("1", "1", "1"), badges(message));
        back(open(message, R.id.fensi));

        main = restart();
        message = openMessageCentre();
        // Read state persists too: the fans read before the second restart stay read, while the
        // other two stay unread.
        assertEquals(Arrays.asList("1", "", "1"), badges(message));
        assertTrue(texts(open(message, R.id.fensi)).contains("小明"));
    }

    // Rules of the message database: likes of one video merge while unread, a read row stays apart,
    // a like of my follow-shot is told apart, and a repeated follow refreshes its row.
    @Test
    public void unreadLikesOfOneVideoMergeAndReadRowsStayApart() {
        loggedInStart();
        ServerUser fan = noticesFromAFan();
        // The video the first like was for; the next likes target the same id.
        final long pid = LikeDao.listLikes(me.mid).get(0).vid;
        ServerUser other = ServerUser.register("小红");
        // A repeated follow from the same fan must refresh its row, not add one; the last
        // assertion checks this.
        fan.follow(me.mid);
        other.like(pid);
        AppTestSupport.waitFor("the second like", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LikeDao.countUnread(me.mid) == 2;
            }
        });
        Activity message = openMessageCentre();
        // Two unread likes on one video count 2 on the 赞 badge, while the fans badge stays 1
        // despite the second follow.
        assertEquals(Arrays.asList("1", "1", "2"), badges(message));
        Activity likes = open(message, R.id.zan);
        // The merged unread row names the latest liker with the total, as 小红等2人.
        assertTrue(texts(likes).toString(), texts(likes).contains("小红等2人"));
        back(likes);
        back(message);

        JSONObject likeShot = new JSONObject();
        likeShot.put("rid", me.publish(other.publish(0)));
        likeShot.put("type", 1);
        other.call("/ugcvideo/review/like", likeShot);
        ServerUser.register("小刚").like(pid);
        AppTestSupport.waitFor("two more likes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The earlier likes were read when the likes list opened, so the count restarts at
                // the follow-shot like plus 小刚's like.
                return LikeDao.countUnread(me.mid) == 2;
            }
        });
        // Three rows: the read merged row, a new row for 小刚 on the same video (a read row takes no
        // merges), and the follow-shot like.
        assertEquals(3, LikeDao.listLikes(me.mid).size());
        List<String> texts = texts(open(openMessageCentre(), R.id.zan));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("赞了你的跟拍", "小刚", "小红等2人")));
        // The repeated follow refreshed the single fan row instead of adding a second.
        assertEquals(1, FansDatabase.listFans(me.mid).size());
    }
}
