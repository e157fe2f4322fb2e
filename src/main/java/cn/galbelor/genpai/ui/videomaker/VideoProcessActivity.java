/*
 * Edits one recorded video and ends in one of two ways. saveDraft writes the video, a cover and
 * data.json into a draft folder; publish uploads the cover and video with MediaUploader, then
 * posts them through UgcVideoApi. initData loads the video and the stored edits from a VideoDraft
 * or from the second start method's extras. initViews then reads the first frame and wires up the
 * buttons. A StickerLayer draws the drawables list and is dropped and rebuilt whenever the list or
 * the view's size changes. The publishing flag blocks a second publish or a save while one is
 * running.
 */
package cn.galbelor.genpai.ui.videomaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.PostUgcVideo;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.background.netjson.UgcPostJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.background.upload.MediaUploader;
import cn.galbelor.genpai.background.upload.ProgressListener;
import cn.galbelor.genpai.background.upload.UploadCallback;
import cn.galbelor.genpai.background.upload.UploadItem;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.videomaker.bgm.SelectBgmBriefActivity;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.genpai.ui.videomaker.gesture.RotateGestureDetector;
import cn.galbelor.genpai.ui.videomaker.sticker.StickerLayer;
import cn.galbelor.genpai.ui.videomaker.sticker.StickerSerializer;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.StickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.TextStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.drawable.VectorStickerDrawable;
import cn.galbelor.genpai.ui.videomaker.sticker.entity.StickerTrace;
import cn.galbelor.genpai.util.FileUtils;
import cn.galbelor.genpai.util.ToastUtils;

import com.alibaba.fastjson.JSON;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a recorded video before it is saved as a draft or published: a text and stickers laid
 * over it (moved, scaled and rotated by touch), background music and the cover. The cover is the
 * video's first frame (a solid placeholder when it can't be read) with the text and stickers
 * drawn on it.
 */
public class VideoProcessActivity extends BaseActivity {

    /**
     * Posted when the video was saved as a draft.
     */
    public static class SaveDraftSuccessEvent {
    }

    /**
     * Posted when the video was published.
     */
    public static class PublishVideoSuccessEvent {
    }

    // result code after "save draft": the record screen closes too
    private static final int RESULT_DRAFT_SAVED = RESULT_FIRST_USER;

    private static final int REQUEST_BGM = 1;

    // the sticker the sticker button adds (a drawable of the app, by name)
    private static final String STICKER_RES_NAME = "ic_placeholder_icon";

    /**
     * Fill of the solid frame that loadFrame makes when the first frame can't be read. It then
     * shows as the cover and goes into saved and uploaded covers.
     */
    private static final int PLACEHOLDER_COLOR = 0xFF2B2D3A;

    /**
     * Opens a saved draft.
     */
    public static void start(Context context, VideoDraft draft) {
        Intent intent = new Intent(context, VideoProcessActivity.class);
        intent.putExtra("key_draft", draft);
        context.startActivity(intent);
    }

    /**
     * Opens a recorded video; draftData is the data.json of the draft it was recorded for (null
     * for a new video), pid the post a follow-shot replies to (0 for a new post). After a publish
     * the result is RESULT_OK with "key_published_video", after "save draft" RESULT_DRAFT_SAVED.
     */
    public static void start(Activity activity, int requestCode, VideoInfo videoInfo, String draftData, long pid, String from) {
        Intent intent = new Intent(activity, VideoProcessActivity.class);
        try {
            // The VideoInfo travels as a JSON string that initData parses back. If it can't be
            // written, nothing starts and the caller gets no result.
            intent.putExtra("key_video_info", videoInfo.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A null draftData makes initData start from an empty object.
        intent.putExtra("key_draft_data", draftData);
        intent.putExtra("key_pid", pid);
        intent.putExtra("key_from", from);
        activity.startActivityForResult(intent, requestCode);
    }

    private ImageView coverView;
    private ImageView stickerView;
    private View textInputBar;
    private EditText textEdit;
    private TextView musicView;
    private View progressBar;
    private TextView progressView;
    private Button publishButton;
    private Button saveButton;

    /**
     * saveDraft replaces it with the copy DraftStore returns, which is bound to the draft.
     */
    private VideoInfo videoInfo;
    // the draft's data.json (video_info, sticker_layer, bgm_path, bgm_info, pid, from)
    private JSONObject draftData;
    /**
     * Taken from the draft's data when the screen opens a draft, and from the extras otherwise.
     * pid > 0 makes publishPost send a follow-shot.
     */
    private long pid;
    private String from;

    /**
     * The music picker sets or clears these two together. They are written back to the draft as
     * bgm_path and bgm_info.
     */
    private String bgmPath;
    private UgcVideoMusicJson bgmInfo;

    /**
     * Read once and kept for the whole screen. It is the base of every cover and gives the
     * uploaded cover its size.
     */
    private Bitmap frameBitmap;

    // the text and the stickers, bottom to top; textSticker is the text among them
    private ArrayList<StickerDrawable> drawables = new ArrayList<>();
    private TextStickerDrawable textSticker;
    // drawn into stickerView; made again when the list or the view's size changes
    private StickerLayer stickerLayer;

    // the sticker being moved, and the last touch point of a one-finger move
    private StickerDrawable selected;
    /**
     * Set when a second finger goes down and reset only at the next first touch, so a two-finger
     * gesture never drags the sticker as well.
     */
    private boolean multiTouch;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;

    /**
     * True from the start of an upload until the post succeeds or fails, and also after a failed
     * upload has been reported. While it is true, publish and saveDraft return at once.
     */
    private boolean publishing;
    /**
     * Non-null only while an upload runs, because both upload callbacks clear it. onDestroy
     * therefore cancels only a live upload.
     */
    private MediaUploader uploader;
    /**
     * Kept so that onDestroy can unsubscribe from a post request that hasn't answered yet.
     */
    private Subscription publishSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_process;
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        try {
            // A VideoDraft wins over the other extras. DraftStore reads both the VideoInfo and the
            // draft's data.json.
            VideoDraft draft = getIntent().getParcelableExtra("key_draft");
            if (draft != null) {
                Pair<VideoInfo, JSONObject> loaded = new DraftStore().loadDraft(draft);
                videoInfo = loaded.first;
                draftData = loaded.second;
                // Missing keys give 0 and null, the same defaults the intent extras give.
                pid = draftData.optLong("pid", 0);
                from = draftData.optString("from", null);
            } else {
                videoInfo = new VideoInfo(new JSONObject(getIntent().getStringExtra("key_video_info")));
                String data = getIntent().getStringExtra("key_draft_data");
                // A new video starts from an empty object, so every read below falls back to its
                // default.
                draftData = data != null ? new JSONObject(data) : new JSONObject();
                pid = getIntent().getLongExtra("key_pid", 0);
                from = getIntent().getStringExtra("key_from");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show("草稿已损坏");
            // Unreadable JSON on either path ends set-up with false after a toast.
            return false;
        }

        // the edits kept in the draft
        bgmPath = draftData.optString("bgm_path", null);
        String bgm = draftData.optString("bgm_info", null);
        if (bgm != null) {
            // bgm_info holds a fastjson string of UgcVideoMusicJson, in the form writeEdits stores
            // it.
            bgmInfo = JSON.parseObject(bgm, UgcVideoMusicJson.class);
        }
        JSONObject layer = draftData.optJSONObject("sticker_layer");
        if (layer != null) {
            // StickerSerializer rebuilds the drawables in their saved order, which is also their
            // drawing order.
            drawables.addAll(StickerSerializer.parseDrawables(this, layer));
            for (StickerDrawable drawable : drawables) {
                // The last text drawable found becomes textSticker, the one the text button edits.
                if (drawable instanceof TextStickerDrawable) {
                    textSticker = (TextStickerDrawable) drawable;
                }
            }
        }
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        coverView = (ImageView) findViewById(R.id.iv_cover);
        stickerView = (ImageView) findViewById(R.id.iv_sticker_layer);
        textInputBar = findViewById(R.id.layout_text_input);
        textEdit = (EditText) findViewById(R.id.et_text);
        musicView = (TextView) findViewById(R.id.tv_music);
        progressBar = findViewById(R.id.layout_progress);
        progressView = (TextView) findViewById(R.id.tv_progress);
        publishButton = (Button) findViewById(R.id.btn_publish);
        saveButton = (Button) findViewById(R.id.btn_save_draft);

        // Read once here. makeCover works on a copy, so nothing is ever drawn onto this bitmap.
        frameBitmap = loadFrame();
        coverView.setImageBitmap(frameBitmap);
        showMusic();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar opens with the current text, so editing changes that text instead of
                // adding a second one.
                textEdit.setText(textSticker != null ? textSticker.getText() : "");
                textInputBar.setVisibility(View.VISIBLE);
                textEdit.requestFocus();
            }
        });
        findViewById(R.id.btn_text_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInputBar.setVisibility(View.GONE);
                // Trimmed, so a text of only spaces counts as empty and takes the text sticker
                // away.
                setText(textEdit.getText().toString().trim());
            }
        });
        findViewById(R.id.btn_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSticker();
            }
        });
        findViewById(R.id.btn_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current music is passed to the picker. The choice comes back in
                // onActivityResult.
                SelectBgmBriefActivity.start(VideoProcessActivity.this, REQUEST_BGM, bgmInfo);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDraft();
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        });

        initGestures();

        // the layer needs the view's size: it is made at the first layout and after each change
        stickerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of size drops the layer. Comparing sizes rather than positions
                // keeps the layer when the view merely moves.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    stickerLayer = null;
                    renderStickers();
                }
            }
        });
    }

    /**
     * The video's first frame, or a solid picture of the video's size when it can't be read.
     */
    private Bitmap loadFrame() {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoInfo.videoPath);
            // getFrameAtTime may return null instead of throwing. The null check below covers both
            // cases.
            frame = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // The retriever is released whether or not the read worked.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (frame == null) {
            // This bitmap has the video's own width and height, so covers and sticker positions
            // keep the video's aspect ratio.
            frame = Bitmap.createBitmap(videoInfo.width, videoInfo.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(PLACEHOLDER_COLOR);
        }
        return frame;
    }

    private void showMusic() {
        // Shows the chosen music's name, or a fixed label when the original sound is kept.
        musicView.setText(bgmInfo != null ? "背景音乐：" + bgmInfo.musicName : "原声");
    }

    // ---- text and stickers

    /**
     * Sets the text laid over the video; an empty text takes it away.
     */
    private void setText(String text) {
        // There are three cases. An empty text with a text present removes it; a new text with
        // none present adds one in white at 24sp in the view's centre; otherwise only the words
        // change.
        if (TextUtils.isEmpty(text)) {
            if (textSticker != null) {
                drawables.remove(textSticker);
                textSticker = null;
                // The list changed, so the layer must be rebuilt. Changing the words of an
                // existing sticker keeps the layer.
                stickerLayer = null;
            }
        } else if (textSticker == null) {
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
            textSticker = new TextStickerDrawable(this, text, Color.WHITE, textSize, null);
            // The view's centre is also the frame's centre, because the layer centres the frame on
            // the view.
            textSticker.setCenter(stickerView.getWidth() / 2f, stickerView.getHeight() / 2f);
            drawables.add(textSticker);
            stickerLayer = null;
        } else {
            textSticker.setText(text);
        }
        renderStickers();
    }

    private void addSticker() {
        VectorStickerDrawable sticker = new VectorStickerDrawable(this, STICKER_RES_NAME);
        sticker.setScale(3f);
        // each new sticker a little lower than the last, so they don't hide each other
        int count = drawables.size();
        // Example: a view of 1080x1920, intrinsic height 40 and 2 drawables already present give a
        // centre of (540, 640 + 2*40*2) = (540, 800). The sixth drawable starts the cycle again at
        // the top offset.
        sticker.setCenter(stickerView.getWidth() / 2f, stickerView.getHeight() / 3f + (count % 5) * sticker.getIntrinsicHeight() * 2);
        drawables.add(sticker);
        stickerLayer = null;
        renderStickers();
    }

    /**
     * Draws the text and stickers into stickerView, whose bitmap is the whole video frame at the
     * view's scale, centred on the view.
     */
    private void renderStickers() {
        int width = stickerView.getWidth();
        int height = stickerView.getHeight();
        if (width == 0 || height == 0) {
            // not laid out yet; the first layout draws them
            return;
        }
        if (stickerLayer == null) {
            // The layer takes the view's size, the video's aspect ratio and drawables. It is
            // reused for every render until something sets stickerLayer to null.
            stickerLayer = new StickerLayer(width, height, (float) videoInfo.width / videoInfo.height, drawables);
        }
        // Runs on every handled touch event, so each move redraws the whole layer into
        // stickerView.
        Bitmap bitmap = stickerLayer.renderFrame(0).getBitmap();
        stickerView.setImageBitmap(bitmap);
        stickerView.invalidate();
    }

    // the topmost sticker under the point, or null
    private StickerDrawable findSticker(float x, float y) {
        // Walks from the end because later drawables are drawn on top, so a tap on overlapping
        // stickers picks the visible one.
        for (int i = drawables.size() - 1; i >= 0; i--) {
            if (drawables.get(i).contains(x, y)) {
                return drawables.get(i);
            }
        }
        return null;
    }

    /**
     * One finger moves the sticker it went down on; two fingers scale and rotate it.
     */
    private void initGestures() {
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last event, so multiplying builds up the
                // total. Two steps of 1.1 give 1.21 times the size.
                selected.setScale(selected.getScale() * detector.getScaleFactor());
                return true;
            }
        });
        rotateDetector = new RotateGestureDetector(this, new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // getRotationDegrees is counter-clockwise, the sticker's rotation clockwise
                selected.setRotation(selected.getRotation() - detector.getRotationDegrees());
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {

            }
        });
        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The sticker under the first finger stays selected for the whole gesture.
                        // A touch on empty space selects nothing.
                        selected = findSticker(event.getX(), event.getY());
                        multiTouch = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        multiTouch = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (selected != null && !multiTouch) {
                            // Moves by the distance from the last event's point, so the sticker
                            // keeps its offset from the finger.
                            selected.setCenter(selected.getCenterX() + event.getX() - lastX,
                                    selected.getCenterY() + event.getY() - lastY);
                        }
                        break;
                }
                // Stored on every event, including DOWN, so the first MOVE measures from the
                // touch-down point.
                lastX = event.getX();
                lastY = event.getY();
                if (selected == null) {
                    // When nothing is selected the event is left unhandled here and the detectors
                    // are not fed.
                    return false;
                }
                // The detectors are fed only while a sticker is selected, which is why onScale and
                // onRotate use selected without a null check.
                scaleDetector.onTouchEvent(event);
                rotateDetector.onTouchEvent(event);
                renderStickers();
                return true;
            }
        });
    }

    /**
     * The cover: the frame with the text and stickers drawn over it.
     */
    private Bitmap makeCover() {
        // A mutable ARGB_8888 copy, so frameBitmap stays unchanged for later covers.
        Bitmap cover = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // With no layer, because the view was never laid out, or with no drawables, the cover is
        // the bare frame.
        if (stickerLayer != null && !drawables.isEmpty()) {
            Canvas canvas = new Canvas(cover);
            Bitmap stickers = stickerLayer.renderFrame(0).getBitmap();
            // The layer's bitmap holds the whole frame at view scale. Stretching it to the cover's
            // size puts each sticker at the same relative place on the cover.
            canvas.drawBitmap(stickers, null, new Rect(0, 0, cover.getWidth(), cover.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return cover;
    }

    private boolean writeCover(File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Writes JPEG at quality 90 and returns what compress returns. A file that can't be
            // opened gives false, and the stream is closed in every case.
            return makeCover().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---- music

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing. RESULT_OK without key_bgm_path clears both music
        // fields.
        if (requestCode == REQUEST_BGM && resultCode == RESULT_OK) {
            // an empty result means the music was unselected
            if (data != null && data.hasExtra("key_bgm_path")) {
                bgmPath = data.getStringExtra("key_bgm_path");
                bgmInfo = data.getParcelableExtra("key_bgm_info");
            } else {
                bgmPath = null;
                bgmInfo = null;
            }
            showMusic();
        }
    }

    // ---- draft

    /**
     * Saves the video, the cover and data.json in the draft's folder (a new draft when the video is
     * not one yet), then closes.
     */
    private void saveDraft() {
        // Blocked during a publish, whose upload reads the same video file.
        if (publishing) {
            return;
        }
        try {
            // An existing draft keeps its id, so saving again writes into the same folder. A new
            // draft takes the current time in milliseconds as its id.
            long draftId = videoInfo.draftId > 0 ? videoInfo.draftId : System.currentTimeMillis();
            String dir = DraftStore.getDraftDir(draftId, videoInfo.videoId);
            new File(dir).mkdirs();
            File video = new File(dir, "video.mp4");
            File recorded = new File(videoInfo.videoPath);
            // When the recording already is the folder's video.mp4, as with a reopened draft,
            // nothing is copied and nothing is deleted afterwards.
            boolean copied = !video.getAbsoluteFile().equals(recorded.getAbsoluteFile());
            if (copied && !FileUtils.copyFile(recorded, video)) {
                ToastUtils.show("保存失败");
                return;
            }
            // The cover is drawn from the current frame and stickers. A failed write stops before
            // any draft data is stored.
            if (!writeCover(new File(dir, "cover.jpg"))) {
                ToastUtils.show("保存失败");
                return;
            }
            // Fills draftData in place, so keys already in it that writeEdits doesn't set are
            // kept.
            writeEdits(draftData);
            // Rebuilt with the copied file's path before withDraft, so the stored VideoInfo points
            // into the draft folder.
            VideoInfo info = new VideoInfo(videoInfo.videoId, video.getAbsolutePath(), videoInfo.width, videoInfo.height, videoInfo.durationMs)
                    .withDraft(draftId, dir);
            // The VideoInfo that DraftStore returns becomes videoInfo.
            videoInfo = new DraftStore().saveDraft(info, draftData);
            // the recording now lives in the draft's folder
            if (copied) {
                // Deleted only after DraftStore has returned, so a JSONException above leaves the
                // recording where it was.
                recorded.delete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show("保存失败");
            return;
        }
        EventBus.getDefault().post(new SaveDraftSuccessEvent());
        ToastUtils.show("已保存到草稿箱");
        // This result code is distinct from the RESULT_OK sent after a publish.
        setResult(RESULT_DRAFT_SAVED);
        finish();
    }

    // puts the edits into the draft's data
    private void writeEdits(JSONObject data) throws JSONException {
        JSONObject layer = new JSONObject();
        // The view's size and the frame's aspect ratio are stored next to the stickers, because
        // sticker positions are in stickerView pixels and mean little without them.
        layer.put("view_width", stickerView.getWidth());
        layer.put("view_height", stickerView.getHeight());
        layer.put("video_aspect_ratio", (double) videoInfo.width / videoInfo.height);
        StickerSerializer.writeDrawables(drawables, layer);
        data.put("sticker_layer", layer);
        // null values take the keys out
        data.put("bgm_path", bgmPath);
        data.put("bgm_info", bgmInfo != null ? JSON.toJSONString(bgmInfo) : null);
        data.put("pid", pid);
        data.put("from", from);
    }

    // ---- publish

    /**
     * Uploads the cover and the video, then publishes them as a post (or as a follow-shot of pid).
     * A guest signs in first.
     */
    private void publish() {
        if (publishing) {
            return;
        }
        // A guest is sent to sign in and publish stops here. Nothing is queued for after the
        // sign-in.
        if (AccountManager.getInstance().isGuest()) {
            AuthActivity.start(this);
            return;
        }
        String tmpDir = PathManager.getInstance().getTmpDir();
        if (tmpDir == null) {
            ToastUtils.show("SD卡不可用");
            return;
        }
        // The name uses videoId, so publishing the same video again overwrites the same temporary
        // cover.
        File coverFile = new File(tmpDir, "cover_" + videoInfo.videoId + ".jpg");
        if (!writeCover(coverFile)) {
            ToastUtils.show("封面保存失败");
            return;
        }

        final UploadItem coverItem = new UploadItem();
        // The cover is added to items first, so it is index 0 in progress reports and the video is
        // index 1.
        coverItem.type = 1;
        coverItem.path = coverFile.getAbsolutePath();
        coverItem.mimeType = "image/jpeg";
        coverItem.resId = "img_" + videoInfo.videoId;
        coverItem.resType = "img";
        coverItem.format = "jpg";
        // Sized from frameBitmap, whose copy makeCover compresses, so the size matches the
        // uploaded JPEG.
        coverItem.width = frameBitmap.getWidth();
        coverItem.height = frameBitmap.getHeight();

        final UploadItem videoItem = new UploadItem();
        videoItem.type = 2;
        videoItem.path = videoInfo.videoPath;
        videoItem.mimeType = "video/mp4";
        videoItem.resId = "video_" + videoInfo.videoId;
        videoItem.resType = "video";
        videoItem.format = "mp4";
        videoItem.width = videoInfo.width;
        videoItem.height = videoInfo.height;

        final List<UploadItem> items = new ArrayList<>();
        items.add(coverItem);
        items.add(videoItem);

        setPublishing(true);
        showProgress(0);
        uploader = new MediaUploader();
        uploader.setToken(AccountManager.getInstance().getToken());
        uploader.start(items, null, new ProgressListener() {
            @Override
            public void onProgress(long size, long max, int index) {
                // Percent is (index + fraction of the current item) * 100 / 2. Halfway through the
                // video (index 1, fraction 0.5) shows 75%. A max of 0 counts as nothing done yet.
                float done = max > 0 ? (float) size / max : 0;
                showProgress((int) ((index + done) * 100 / items.size()));
            }
        }, new UploadCallback() {
            @Override
            public void onSuccess(List<Long> imageIds, List<Long> mediaIds, HashMap<String, UploadItem> itemsByPath) {
                // Cleared in both callbacks so that onDestroy won't cancel a finished upload.
                uploader = null;
                // The same UploadItem objects are passed on, and publishPost reads their mediaId.
                // publishing stays true until the post request ends.
                publishPost(coverItem, videoItem);
            }

            @Override
            public void onError(String message) {
                uploader = null;
                setPublishing(false);
                ToastUtils.show(TextUtils.isEmpty(message) ? "上传失败" : message);
            }
        });
    }

    // sends the publish request with the converted media's ids
    private void publishPost(UploadItem coverItem, UploadItem videoItem) {
        // The upload percent gives way to a posting label until the request ends.
        progressView.setText("发布中…");

        PostUgcVideo.UGCVideoInfo video = new PostUgcVideo.UGCVideoInfo();
        video.id = videoItem.mediaId;
        video.width = videoInfo.width;
        video.height = videoInfo.height;
        // Rounded to whole seconds: 14500 ms gives 15, and 14499 ms gives 14.
        video.duration = Math.round(videoInfo.durationMs / 1000.0);

        PostUgcVideo.UgcImageInfo img = new PostUgcVideo.UgcImageInfo();
        img.id = coverItem.mediaId;
        img.width = coverItem.width;
        img.height = coverItem.height;

        // At most one text is sent, because there is at most one textSticker. No text gives an
        // empty array, while no image stickers give null.
        PostUgcVideo.UgcTextInfo[] texts = textSticker != null
                ? new PostUgcVideo.UgcTextInfo[]{textInfo(textSticker)} : new PostUgcVideo.UgcTextInfo[0];

        // the image stickers, each where it stands; none leaves emojis out
        List<StickerTrace> emojis = new ArrayList<>();
        for (StickerDrawable drawable : drawables) {
            if (drawable instanceof VectorStickerDrawable) {
                emojis.add(stickerTrace((VectorStickerDrawable) drawable));
            }
        }
        if (emojis.isEmpty()) {
            emojis = null;
        }

        UgcVideoApi api = new UgcVideoApi();
        // pid > 0 picks the follow-shot call, which also sends from. A new post sends neither.
        Observable<UgcPostJson> call = pid > 0
                ? api.publishReviewVideo(videoInfo.videoId, pid, video, img, bgmInfo, texts, emojis, from)
                : api.publishVideo(videoInfo.videoId, video, img, bgmInfo, texts, emojis);
        // Captured so that onNext can delete the temporary cover after a success.
        final File coverFile = new File(coverItem.path);
        publishSubscription = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UgcPostJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed post deletes nothing: the recording, the draft and the
                        // temporary cover all remain, and the buttons work again.
                        setPublishing(false);
                        ToastUtils.show(e);
                    }

                    @Override
                    public void onNext(UgcPostJson json) {
                        setPublishing(false);
                        ToastUtils.show("发布成功");
                        // the temporary cover and recording go; a published draft leaves the drafts box
                        coverFile.delete();
                        // The draft's folder is removed through DraftStore.
                        if (videoInfo.draftId > 0) {
                            new DraftStore().deleteDraftDir(videoInfo.draftId, videoInfo.videoId);
                        }
                        // The order of the checks matters. For a video that is not a draft,
                        // dirPath is null, and the first check deletes the recording before
                        // startsWith runs. For a draft, the recording is deleted separately only
                        // when it lies outside the draft folder.
                        if (videoInfo.draftId <= 0 || !videoInfo.videoPath.startsWith(videoInfo.dirPath)) {
                            new File(videoInfo.videoPath).delete();
                        }
                        EventBus.getDefault().post(new PublishVideoSuccessEvent());
                        Intent data = new Intent();
                        data.putExtra("key_published_video", json.post);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
    }

    /**
     * The text and where its centre is on the video frame, as fractions of the frame's width and
     * height.
     */
    private PostUgcVideo.UgcTextInfo textInfo(TextStickerDrawable sticker) {
        PostUgcVideo.UgcTextInfo info = new PostUgcVideo.UgcTextInfo();
        info.text = sticker.getText();
        PointF centre = centreOnFrame(sticker);
        info.x = centre.x;
        info.y = centre.y;
        return info;
    }

    /**
     * An image sticker: its drawable's id, and one place from the start, as the editor placed it.
     */
    private StickerTrace stickerTrace(VectorStickerDrawable sticker) {
        StickerTrace trace = new StickerTrace();
        trace.id = sticker.getResId();
        StickerTrace.TracePoint point = new StickerTrace.TracePoint();
        PointF centre = centreOnFrame(sticker);
        point.x = centre.x;
        point.y = centre.y;
        point.scale = sticker.getScale();
        point.rotation = sticker.getRotation();
        trace.trace.add(point);
        return trace;
    }

    /**
     * Where the sticker's centre is on the video frame, as fractions of the frame's width and
     * height.
     */
    private PointF centreOnFrame(StickerDrawable sticker) {
        // Renders first so that a layer exists once the view is laid out. Before layout there is
        // none, and the frame's centre is returned.
        renderStickers();
        if (stickerLayer == null) {
            return new PointF(0.5f, 0.5f);
        }
        // the layer's bitmap is the frame at the view's scale, centred on the view
        Bitmap frame = stickerLayer.renderFrame(0).getBitmap();
        // Example: a 1080x1920 view with a 1080x2400 layer bitmap maps a sticker at (540, 960) to
        // (540/1080, (960 + 240)/2400) = (0.5, 0.5).
        return new PointF((sticker.getCenterX() + (frame.getWidth() - stickerView.getWidth()) / 2) / frame.getWidth(),
                (sticker.getCenterY() + (frame.getHeight() - stickerView.getHeight()) / 2) / frame.getHeight());
    }

    private void setPublishing(boolean publishing) {
        this.publishing = publishing;
        // Both buttons are disabled during a publish, in addition to the flag checks inside
        // publish and saveDraft.
        progressBar.setVisibility(publishing ? View.VISIBLE : View.GONE);
        publishButton.setEnabled(!publishing);
        saveButton.setEnabled(!publishing);
    }

    private void showProgress(int percent) {
        progressView.setText("上传中 " + percent + "%");
    }

    @Override
    protected void onDestroy() {
        if (uploader != null) {
            // Leaving during a publish cancels the upload and unsubscribes from the post, so
            // neither answers into the closed screen.
            uploader.cancel();
        }
        if (publishSubscription != null) {
            publishSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
