/*
 * Drives the recording and editing screens end to end under Robolectric and provides the helpers
 * PublishVideoTest also uses. A session runs asGuest, then loggedIn, then record or recordClip,
 * then addTextAndSticker and optionally pickMusic, then 保存草稿, and the returnResult calls hand each
 * result back up the chain. Drafts sit in DraftStore's root, one folder each with data.json,
 * video.mp4 and cover.jpg, which draftDir and data read directly. draftDir asserts there is
 * exactly one draft folder, so tests that create two reach the files only after deleting one.
 * touch builds one- or two-finger MotionEvents by hand for the sticker layer.
 */
package cn.galbelor.genpai.ui.videomaker;

import static cn.galbelor.genpai.AppTestSupport.next;
import static cn.galbelor.genpai.AppTestSupport.returnResult;
import static cn.galbelor.genpai.AppTestSupport.tap;
import static cn.galbelor.genpai.AppTestSupport.viewWithText;
import static cn.galbelor.genpai.AppTestSupport.visibleTexts;
import static cn.galbelor.genpai.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ServerUser;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.auth.LoginFragment;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Recording, editing with a text, a sticker and music, drafts saved, listed, reopened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class VideoMakerTest {

    @Test
    public void recordEditAndSaveDraft() {
        MainActivity main = loggedIn();
        VideoRecordActivity record = record(main, 1);
        VideoProcessActivity process = (VideoProcessActivity) next();
        addTextAndSticker(process, "第一段");
        pickMusic(process);
        // The music label on the editor reads 背景音乐： followed by the chosen track's title.
        assertTrue(showing(process, "背景音乐：Hot Track 1"));
        tap(viewWithText(process, "保存草稿"));
        assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());
        // the system hands each closed screen's result to the one that started it
        returnResult(process, record, 1);
        returnResult(record, main, 100);
        // The 我的 page shows the draft count in its drafts tile label, so the label changes from
        // saving alone.
        waitFor("the drafts tile", shows(main, "草稿箱(1)"));
    }

    @Test
    public void draftsBoxReopensReRecordsAndDeletes() throws Exception {
        MainActivity main = loggedIn();
        saveDraft(main, "第一段", true);
        Activity drafts = openDrafts(main, 1);
        // the cover opens the draft for editing, with its music and text
        VideoProcessActivity process = openDraft(drafts, 0);
        assertTrue(showing(process, "背景音乐：Hot Track 1"));
        tap(viewWithText(process, "文字"));
        assertEquals("第一段", ((EditText) process.findViewById(R.id.et_text)).getText().toString());
        // 返回 leaves the editor without saving and goes back to the drafts box, where 编辑 is tapped
        // next.
        tap(viewWithText(process, "返回"));
        // 编辑 records the draft again: the same draft keeps its music and gets the new clip
        tap(viewWithText(drafts, "编辑"));
        // 编辑 opens the record screen itself, so recordClip is used, and it records for two seconds
        // this time.
        VideoRecordActivity record = recordClip(2);
        process = (VideoProcessActivity) next();
        assertTrue(showing(process, "背景音乐：Hot Track 1"));
        tap(viewWithText(process, "保存草稿"));
        returnResult(process, record, 1);
        // Two seconds on the app's clock give a duration of at least 2000 ms, which shows the same
        // draft folder took the new clip.
        assertTrue(data(draftDir()).getJSONObject("video_info").getLong("duration_ms") >= 2000);
        closeDrafts(main, drafts);
        // a second draft; the box lists the newest first and deletes after asking
        saveDraft(main, "第二段", false);
        drafts = openDrafts(main, 2);
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.draft_list);
        // The negative button keeps both rows. The positive one then deletes row 1, the older 第一段,
        // because the box lists the newest first.
        tap(delete(list, 1).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, list.getChildCount());
        tap(delete(list, 1).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, list.getChildCount());
        // Once one folder is left, draftDir works again, and sticker_drawables entry 0 is the text
        // sticker.
        assertEquals("第二段", data(draftDir()).getJSONObject("sticker_layer").getJSONArray("sticker_drawables")
                .getJSONObject(0).getString("text"));
        // deleting the last one closes the box
        tap(delete(list, 0).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(drafts.isFinishing());
        // Deleting the last draft removes its folder, leaving the draft root empty.
        assertEquals(0, new File(DraftStore.getDraftRoot()).listFiles().length);
    }

    @Test
    public void draftIsKeptOnDiskAndReadBack() throws Exception {
        MainActivity main = loggedIn();
        saveDraft(main, "第一段", true);
        File dir = draftDir();
        JSONObject data = data(dir);
        // the recorded clip, moved into the draft's folder, and its cover; the folders stand under the root
        JSONObject info = data.getJSONObject("video_info");
        // Each draft folder is named after its draft_id and video_id joined by an underscore.
        assertEquals(dir.getName(), info.getLong("draft_id") + "_" + info.getLong("video_id"));
        File video = new File(dir, "video.mp4");
        assertEquals(video.getPath(), info.getString("video_path"));
        assertTrue(video.length() > 0);
        // The clip was moved into the draft folder, so no record_ file remains in the recording
        // folder.
        assertEquals(null, recorded());
        // The recording folder sits directly inside the app's root folder.
        assertEquals(new File(PathManager.getInstance().getRootDir()), new File(PathManager.getInstance().getUgcVideoDir()).getParentFile());
        Bitmap cover = BitmapFactory.decodeFile(new File(dir, "cover.jpg").getPath());
        assertEquals(360, cover.getWidth());
        assertEquals(640, cover.getHeight());
        assertTrue(new File(data.getString("bgm_path")).isFile());
        // the app reads it back as the drafts box lists it
        Activity drafts = openDrafts(main, 1);
        VideoProcessActivity process = openDraft(drafts, 0);
        assertTrue(showing(process, "背景音乐：Hot Track 1"));
    }

    @Test
    public void clipAndMovedStickersAreKept() throws Exception {
        MainActivity main = loggedIn();
        saveDraft(main, "贴纸", false);
        File dir = draftDir();
        // a second of the camera at 30 fps, as long as the draft says, after the YUV4MPEG2 header
        byte[] clip = Files.readAllBytes(new File(dir, "video.mp4").toPath());
        // The header is 43 characters long, newline included.
        String header = "YUV4MPEG2 W360 H640 F30:1 Ip A1:1 C420jpeg\n";
        assertEquals(header, new String(clip, 0, header.length(), "US-ASCII"));
        // The duration in milliseconds times 30 frames per second is rounded to whole frames. For
        // example, 1033 ms gives 30990 / 1000.0 = 30.99, which rounds to 31 frames.
        long frames = Math.round(data(dir).getJSONObject("video_info").getLong("duration_ms") * 30 / 1000.0);
        assertTrue(frames >= 30);
        // Each frame is "FRAME\n" plus 4:2:0 planes at 360 by 640: 230400 luma bytes and two
        // chroma planes of 57600, 345600 in all. So 30 frames give 43 + 30 * 345606 = 10368223
        // bytes.
        assertEquals(header.length() + frames * ("FRAME\n".length() + 360 * 640 * 3 / 2), clip.length);
        // the first frame's luma is the camera's first colour (0xFF3F51B5)
        assertEquals(91, clip[header.length() + 6] & 0xff);
        // Entry 1 is the image sticker that 贴纸 added; entry 0 is the text.
        JSONObject sticker = data(dir).getJSONObject("sticker_layer").getJSONArray("sticker_drawables").getJSONObject(1);
        float x = (float) sticker.getDouble("center_x");
        float y = (float) sticker.getDouble("center_y");
        // the draft opened again: one finger moves the sticker, two fingers turn it a quarter
        Activity drafts = openDrafts(main, 1);
        VideoProcessActivity process = openDraft(drafts, 0);
        View layer = process.findViewById(R.id.iv_sticker_layer);
        // This puts pointer index 1 into the action's pointer-index bits, so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        touch(layer, MotionEvent.ACTION_MOVE, x + 30, y + 40);
        // The second finger lands 100 px to the right of the first, which now rests at the moved
        // centre.
        touch(layer, MotionEvent.ACTION_POINTER_DOWN | second, x + 30, y + 40, x + 130, y + 40);
        // The second finger moves from 100 px right of the first to 100 px below it, a quarter
        // turn that should be saved as rotation 90.
        touch(layer, MotionEvent.ACTION_MOVE, x + 30, y + 40, x + 30, y + 140);
        touch(layer, MotionEvent.ACTION_POINTER_UP | second, x + 30, y + 40, x + 30, y + 140);
        touch(layer, MotionEvent.ACTION_UP, x + 30, y + 40);
        tap(viewWithText(process, "保存草稿"));
        JSONArray saved = data(dir).getJSONObject("sticker_layer").getJSONArray("sticker_drawables");
        assertEquals("贴纸", saved.getJSONObject(0).getString("text"));
        // The one-finger drag moved the centre by 30 and 40 px, and the saved centre must match
        // within half a pixel.
        assertEquals(x + 30, saved.getJSONObject(1).getDouble("center_x"), 0.5);
        assertEquals(y + 40, saved.getJSONObject(1).getDouble("center_y"), 0.5);
        assertEquals(90, saved.getJSONObject(1).getDouble("rotation"), 0.5);
    }

    @Test
    public void guestIsSentToSignInBeforeRecording() {
        MainActivity main = asGuest();
        tap(main.findViewById(R.id.btn_record));
        assertTrue(next() instanceof AuthActivity);
    }

    // the app started; its guest account registered
    static MainActivity asGuest() {
        MainActivity main = (MainActivity) AppTestSupport.startApp();
        waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().getMid() > 0;
            }
        });
        return main;
    }

    // starts the app and logs in with the phone and password of a user registered on the server
    static MainActivity loggedIn() {
        return loggedIn(ServerUser.register("拍客"));
    }

    static MainActivity loggedIn(ServerUser me) {
        MainActivity main = asGuest();
        // a guest tapping 我的 is sent to sign in; the user picks the 登录 page
        tap(main.getTabHost().getTabWidget().getChildAt(2));
        final AuthActivity auth = (AuthActivity) next();
        tap(viewWithText(auth, "登录"));
        // After 登录 is tapped, the login page is the second fragment in the AuthActivity's fragment
        // manager, so this index depends on fragment order.
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().getFragments().get(1);
        login.phone.setText(me.phone);
        login.pwd.setText(me.password);
        tap(login.login);
        waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // The auth screen finishes on success, and its result is handed back to MainActivity by
        // hand.
        returnResult(auth, main, 1);
        return main;
    }

    // taps the record button, records, goes on to the editing screen
    static VideoRecordActivity record(MainActivity main, int seconds) {
        tap(main.findViewById(R.id.btn_record));
        return recordClip(seconds);
    }

    // records on the record screen just opened, then taps 下一步
    static VideoRecordActivity recordClip(int seconds) {
        final VideoRecordActivity record = (VideoRecordActivity) next();
        tap(viewWithText(record, "录制"));
        // the camera's frames follow the app's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tap(viewWithText(record, "停止"));
        // btn_next is enabled only once the stopped clip is ready, so 下一步 is tapped only after
        // that.
        waitFor("the clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return record.findViewById(R.id.btn_next).isEnabled();
            }
        });
        tap(viewWithText(record, "下一步"));
        return record;
    }

    static void addTextAndSticker(VideoProcessActivity process, String text) {
        tap(viewWithText(process, "文字"));
        ((EditText) process.findViewById(R.id.et_text)).setText(text);
        tap(viewWithText(process, "确定"));
        // 贴纸 adds the image sticker that PublishVideoTest.assertImageSticker later finds, with
        // ic_placeholder_icon's id.
        tap(viewWithText(process, "贴纸"));
    }

    // opens the music picker, previews its first track (Hot Track 1) and uses it
    static void pickMusic(VideoProcessActivity process) {
        // the preview player gets a two-second track for whatever file it opens
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The MediaInfo has a 2000 ms duration and zero preparation delay, so the preview
                // prepares at once.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        tap(viewWithText(process, "音乐"));
        final Activity picker = next();
        waitFor("the music list", shows(picker, "Hot Track 1"));
        // The text view itself does not take the tap, so up climbs to the vMusicContent row that
        // does.
        tap(up(viewWithText(picker, "Hot Track 1"), R.id.vMusicContent));
        // 使用 appears only once the tapped track has downloaded.
        waitFor("the track downloaded", shows(picker, "使用"));
        tap(up(viewWithText(picker, "使用"), R.id.flConfirm));
        // the system hands the picker's result back to the editing screen
        returnResult(picker, process, 1);
    }

    static void saveDraft(MainActivity main, String text, boolean music) {
        // The result codes match recordEditAndSaveDraft, so main ends up where it started, ready
        // to record or open drafts again.
        VideoRecordActivity record = record(main, 1);
        VideoProcessActivity process = (VideoProcessActivity) next();
        addTextAndSticker(process, text);
        if (music) {
            pickMusic(process);
        }
        tap(viewWithText(process, "保存草稿"));
        returnResult(process, record, 1);
        returnResult(record, main, 100);
    }

    // taps the works grid's drafts tile on 我的 (showing this count)
    static Activity openDrafts(MainActivity main, int count) {
        // The wait doubles as a check: if the tile never shows this exact count, waitFor gives up
        // and fails the test.
        waitFor("the drafts tile", shows(main, "草稿箱(" + count + ")"));
        tap(up(viewWithText(main, "草稿箱(" + count + ")"), R.id.itemRootView));
        return next();
    }

    // taps the drafts box's back; its result goes to 我的, which started it
    static void closeDrafts(MainActivity main, Activity drafts) {
        tap(drafts.findViewById(R.id.toolbar_back_linear));
        // The drafts box was started by the my_tab local activity, so its result goes there, not
        // to MainActivity.
        returnResult(drafts, main.getLocalActivityManager().getActivity("my_tab"), 80);
    }

    static Callable<Boolean> shows(final Activity screen, final String text) {
        // The check is deferred, so waitFor re-reads the screen's visible texts on every poll.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showing(screen, text);
            }
        };
    }

    static boolean showing(Activity screen, String text) {
        return visibleTexts(screen.getWindow().getDecorView()).contains(text);
    }

    // taps a draft's cover: the draft opens for editing
    static VideoProcessActivity openDraft(Activity drafts, int row) {
        // row indexes the RecyclerView's attached children, so it counts from the first row on
        // screen.
        tap(((RecyclerView) drafts.findViewById(R.id.draft_list)).getChildAt(row).findViewById(R.id.wivCover));
        return (VideoProcessActivity) next();
    }

    // taps a draft's 删除: a dialog asks first
    static AlertDialog delete(RecyclerView list, int row) {
        tap(list.getChildAt(row).findViewById(R.id.delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Asserts the dialog is the delete confirmation before handing it back for the caller to
        // tap a button.
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("确认删除视频？"));
        return dialog;
    }

    // the view's ancestor (or itself) with this id, the one a finger's tap reaches
    static View up(View view, int id) {
        // The view must lie inside an ancestor with this id, because the loop only stops on an id
        // match.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    // the folder of the only draft
    static File draftDir() {
        File[] dirs = new File(DraftStore.getDraftRoot()).listFiles();
        // Fails the test unless there is exactly one draft folder, so callers with two drafts must
        // delete one first.
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    static JSONObject data(File dir) throws Exception {
        // data.json is read as UTF-8, so Chinese texts such as 第一段 compare equal.
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
    }

    // the clip the record screen wrote
    static File recorded() {
        // Returns the first file whose name starts with record_. Null means the recording was
        // moved or deleted, which the tests assert after saving or publishing.
        for (File file : new File(PathManager.getInstance().getUgcVideoDir()).listFiles()) {
            if (file.getName().startsWith("record_")) {
                return file;
            }
        }
        return null;
    }

    // a finger (or two) on the view
    static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per finger, and the pointer ids array has two entries, so at
        // most two fingers are supported.
        int count = xy.length / 2;
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
            points[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. After pointer coordinates come meta state 0, x
        // and y precision 1, and device, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, new int[] {0, 1}, points, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling 20 ms lets the view's handlers run and advances the clock between events, so
        // successive events carry increasing times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
