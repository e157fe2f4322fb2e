/*
 * Drives the whole app under Robolectric against the test server to check publishing, reusing
 * VideoMakerTest's helpers to log a registered user in, record or reopen a draft and add a text
 * and an image sticker. Each test then taps 发布 through publish, which polls until the editing
 * screen finishes. The test then checks the toast, the server's lists fetched with
 * ServerUser.call, and what the screens show. The returnResult calls run innermost screen first,
 * handing each closed screen's result to the screen that started it. field reaches into the
 * server's private state by reflection, and get fetches served files over HTTP.
 */
package cn.galbelor.genpai.ui.videomaker;

import static cn.galbelor.genpai.AppTestSupport.next;
import static cn.galbelor.genpai.AppTestSupport.returnResult;
import static cn.galbelor.genpai.AppTestSupport.tap;
import static cn.galbelor.genpai.AppTestSupport.viewWithText;
import static cn.galbelor.genpai.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.recommend.RecoVideoCacheManager;

import com.alibaba.fastjson.JSONObject;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Publishing a recorded video or a follow-shot: uploads, the post, where it shows. */
@RunWith(RobolectricTestRunner.class)
public class PublishVideoTest {

    @Test
    public void publishShowsProgressThenTheVideoInFeedGridAndServer() throws Exception {
        ServerUser me = ServerUser.register("拍客");
        MainActivity main = VideoMakerTest.loggedIn(me);
        VideoRecordActivity record = VideoMakerTest.record(main, 1);
        VideoProcessActivity process = (VideoProcessActivity) next();
        VideoMakerTest.addTextAndSticker(process, "发布的视频");
        VideoMakerTest.pickMusic(process);
        // The recording is read before publishing because publishing deletes it: the test later
        // asserts that recorded() is null, so the bytes it compares must be taken now.
        byte[] recording = Files.readAllBytes(VideoMakerTest.recorded().toPath());
        // publish samples the progress text only on polls that find the progress layout showing,
        // so if it was never seen the list is empty and get(0) fails the test.
        List<String> progress = publish(process);
        assertTrue(progress.toString(), progress.get(0).startsWith("上传中"));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        returnResult(process, record, 1);
        returnResult(record, main, 100);

        // the server holds it, with its cover and video served back
        JSONObject post = me.call("/ugcvideo/user/creates", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals("发布的视频", post.getJSONArray("texts").getJSONObject(0).getString("text"));
        assertEquals("Hot Track 1", post.getJSONObject("music").getString("title"));
        byte[] video = get(post.getJSONObject("video").getString("urlsrc"));
        // Compares the whole file byte for byte, proving the upload sent the recording unchanged.
        assertTrue(Arrays.equals(recording, video));
        assertImageSticker(post);
        // the temporary recording and cover are gone
        assertEquals(null, VideoMakerTest.recorded());
        for (String name : new File(PathManager.getInstance().getTmpDir()).list()) {
            assertFalse(name, name.startsWith("cover_"));
        }
        // Asks the image endpoint for the cover at size 360; the decoded bitmap must come back as
        // 360 by 640.
        byte[] img = get(ApiHelper.getFileUrl("/img/view/id/" + post.getJSONObject("img").getLongValue("id") + "/sz/360"));
        Bitmap cover = BitmapFactory.decodeByteArray(img, 0, img.length);
        assertEquals(360, cover.getWidth());
        assertEquals(640, cover.getHeight());
        // first in the home feed, and in the works grid on 我的
        assertEquals(post.getLongValue("id"), RecoVideoCacheManager.getInstance().getVideos().get(0).id);
        waitFor("the works grid", VideoMakerTest.shows(main, "作品 1"));
    }

    @Test
    public void followShotOfAnotherUsersPost() throws Exception {
        ServerUser author = ServerUser.register("作者");
        long pid = author.publish(0);
        ServerUser me = ServerUser.register("拍客");
        MainActivity main = VideoMakerTest.loggedIn(me);
        // The home feed lives in the recommend_tab local activity, so its list is found through
        // the local activity manager rather than on MainActivity itself.
        final RecyclerView home = (RecyclerView) main.getLocalActivityManager().getActivity("recommend_tab")
                .findViewById(R.id.recyclerView);
        waitFor("the home feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getChildCount() > 0;
            }
        });
        // the post opens in the player, whose 跟拍 records a follow-shot of it
        tap(home.getChildAt(0));
        Activity player = next();
        // vPublish starts the record screen itself, so recordClip is used here rather than record,
        // which would tap the main screen's record button.
        tap(player.findViewById(R.id.vPublish));
        VideoRecordActivity record = VideoMakerTest.recordClip(1);
        VideoProcessActivity process = (VideoProcessActivity) next();
        VideoMakerTest.addTextAndSticker(process, "跟拍");
        publish(process);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        returnResult(process, record, 1);
        // The record screen's result goes back to the player that started it, not to MainActivity.
        returnResult(record, player, 1004);
        // the player shows it after the post; the server lists it among the post's follow-shots
        assertTrue(VideoMakerTest.showing(player, "拍客") && VideoMakerTest.showing(player, "跟拍列表"));
        JSONObject body = new JSONObject();
        body.put("pid", pid);
        // The author asks for the detail of the original post by its pid, and the first entry in
        // that reply's list is the follow-shot.
        JSONObject review = author.call("/ugcvideo/post/detail", body).getJSONArray("list").getJSONObject(0);
        assertEquals(me.mid, review.getJSONObject("member").getLongValue("id"));
        assertEquals("跟拍", review.getJSONArray("texts").getJSONObject(0).getString("text"));
        assertImageSticker(review);
        // the player's covers and video finish loading (their replies come on other threads)
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void publishingADraftRemovesThatDraftOnly() {
        ServerUser me = ServerUser.register("拍客");
        MainActivity main = VideoMakerTest.loggedIn(me);
        VideoMakerTest.saveDraft(main, "第一段", false);
        VideoMakerTest.saveDraft(main, "第二段", false);
        Activity drafts = VideoMakerTest.openDrafts(main, 2);
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.draft_list);
        // the newest draft opens from its cover and is published
        publish(VideoMakerTest.openDraft(drafts, 0));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject post = me.call("/ugcvideo/user/creates", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals("第二段", post.getJSONArray("texts").getJSONObject(0).getString("text"));
        // the system resumes the drafts box: the other draft is left
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(drafts);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        VideoProcessActivity process = VideoMakerTest.openDraft(drafts, 0);
        tap(viewWithText(process, "文字"));
        assertEquals("第一段", ((TextView) process.findViewById(R.id.et_text)).getText().toString());
        // publishing the last one empties the box, which closes
        publish(process);
        // Resuming again with no drafts left makes the box finish itself.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(drafts);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drafts.isFinishing());
    }

    @Test
    public void refusedUploadShowsTheMessageAndKeepsTheDraft() throws Exception {
        ServerUser me = ServerUser.register("拍客");
        MainActivity main = VideoMakerTest.loggedIn(me);
        VideoMakerTest.saveDraft(main, "第一段", false);
        Activity drafts = VideoMakerTest.openDrafts(main, 1);
        final VideoProcessActivity process = VideoMakerTest.openDraft(drafts, 0);
        // the server ends the session (its token is no longer valid)
        Object server = AppTestSupport.server();
        // The token is removed while holding the server object's monitor, so the removal does not
        // interleave with code that synchronizes on that object.
        synchronized (server) {
            ((Map<?, ?>) field(field(server, "accounts"), "tokens")).remove(AccountManager.getInstance().getToken());
        }
        tap(viewWithText(process, "发布"));
        // A failed upload enables btn_publish again, so that is the signal the failure has been
        // handled.
        waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return process.findViewById(R.id.btn_publish).isEnabled();
            }
        });
        // The toast shows the server's own message. The screen stays open with its progress
        // hidden, nothing is posted, and the draft's video.mp4 stays on disk.
        assertEquals("token invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(process.isFinishing());
        assertFalse(process.findViewById(R.id.layout_progress).isShown());
        assertEquals(0, me.call("/ugcvideo/user/creates", new JSONObject()).getIntValue("total"));
        assertTrue(new File(VideoMakerTest.draftDir(), "video.mp4").isFile());
    }

    /** The editor's image sticker went out with the post: its drawable, centred across, three times its size. */
    static void assertImageSticker(JSONObject post) {
        JSONObject sticker = post.getJSONArray("emojis").getJSONObject(0);
        assertEquals(R.drawable.ic_placeholder_icon, sticker.getIntValue("id"));
        JSONObject place = sticker.getJSONArray("trace").getJSONObject(0);
        assertEquals(0.5, place.getDoubleValue("x"), 0.01);
        assertTrue(place.toString(), place.getDoubleValue("y") > 0 && place.getDoubleValue("y") < 1);
        assertEquals(3.0, place.getDoubleValue("s"), 0.001);
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs a synchronous request on the calling thread with a new OkHttpClient, and returns the
     * body of whatever the server answers, whatever the status.
     */
    static byte[] get(String url) throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    // taps 发布 and waits for the screen to close; returns the progress texts it showed
    static List<String> publish(final VideoProcessActivity process) {
        tap(viewWithText(process, "发布"));
        // The list keeps every sample in order, so the same text can appear several times, once
        // per poll that saw it.
        final List<String> progress = new ArrayList<>();
        waitFor("the publish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (process.findViewById(R.id.layout_progress).isShown()) {
                    progress.add(((TextView) process.findViewById(R.id.tv_progress)).getText().toString());
                }
                return process.isFinishing();
            }
        });
        return progress;
    }
}
