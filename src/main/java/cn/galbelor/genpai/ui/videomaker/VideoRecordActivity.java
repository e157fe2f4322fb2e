/*
 * Records camera frames into an mp4 file by feeding each frame that CameraFrameSource delivers to
 * a VideoEncoder, while a 100 ms ticker on the main Handler shows the elapsed time. The recording
 * flag ties the record button, the ticker, the next button and onDestroy together. Stopping hands
 * the camera and encoder to an io thread through finishClip, and onClipRecorded then runs on the
 * main thread to replace videoInfo and delete the older take. Next passes videoInfo, draftData,
 * pid and from to VideoProcessActivity, and any result other than cancel is handed on to this
 * screen's caller.
 */
package cn.galbelor.genpai.ui.videomaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.medialib.camera.CameraFrameSource;
import cn.galbelor.medialib.encode.VideoEncoder;
import cn.galbelor.medialib.gles.frame.GlesFrameSource;
import cn.galbelor.medialib.model.EncodeConfig;
import cn.galbelor.medialib.model.EncodeResult;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a clip from the camera into a video file in PathManager's video folder (VideoEncoder),
 * then opens VideoProcessActivity with it. The result of that screen (key_published_video after a
 * publish) is passed back to this screen's caller.
 */
public class VideoRecordActivity extends BaseActivity {

    // size of the recorded video (9:16)
    private static final int VIDEO_WIDTH = 360;
    /**
     * The encoder config, the camera source and every VideoInfo all read these two constants, so
     * the recorded file and the reported size always agree.
     */
    private static final int VIDEO_HEIGHT = 640;

    /**
     * onActivityResult reacts only to results that carry this request code.
     */
    private static final int REQUEST_PROCESS = 1;

    /**
     * Records a new video; the result comes back to activity under requestCode.
     */
    public static void start(Activity activity, int requestCode, String source) {
        Intent intent = new Intent(activity, VideoRecordActivity.class);
        // No key_pid extra is put here, so pid stays 0 unless a draft supplies one in initData.
        intent.putExtra("key_from", source);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Records the draft's video again; its texts, stickers and music stay.
     */
    public static void start(Context context, VideoDraft draft) {
        Intent intent = new Intent(context, VideoRecordActivity.class);
        // The draft travels as a Parcelable, and initData reads it back with getParcelableExtra.
        intent.putExtra("key_draft", draft);
        context.startActivity(intent);
    }

    private View preview;
    private TextView durationView;
    private Button recordButton;
    private Button nextButton;

    // the post a follow-shot replies to (0 for a new post) and where the recording started
    private long pid;
    private String from;
    // the draft being recorded again, and its data.json
    private VideoInfo draftInfo;
    private String draftData;

    /**
     * The camera and encoder exist only from startRecording until finishClip, which sets both
     * fields back to null.
     */
    private CameraFrameSource camera;
    private VideoEncoder encoder;
    private String recordingPath;
    private long recordStartTime;
    private boolean recording;

    // the last finished clip
    private VideoInfo videoInfo;

    /**
     * Created while the activity is constructed on the main thread, so the ticker and its view
     * updates run there.
     */
    private Handler handler = new Handler();

    // shows the recorded time and the camera's picture while recording
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                showDuration(SystemClock.uptimeMillis() - recordStartTime);
                // The preview shows only the colour the camera source reports, not a picture.
                preview.setBackgroundColor(camera.getColor());
                // The ticker posts itself again only while recording is true, and stopRecording
                // also removes it, so no tick reaches the camera after it is set to null.
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_record;
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        // pid defaults to 0 and from may be null when no extras are given.
        pid = getIntent().getLongExtra("key_pid", 0);
        from = getIntent().getStringExtra("key_from");
        VideoDraft draft = getIntent().getParcelableExtra("key_draft");
        if (draft != null) {
            try {
                // A JSONException means the draft's data cannot be read; initData shows a toast
                // and returns false without changing any field.
                Pair<VideoInfo, JSONObject> loaded = new DraftStore().loadDraft(draft);
                draftInfo = loaded.first;
                draftData = loaded.second.toString();
                // a follow-shot draft keeps replying to its post
                pid = loaded.second.optLong("pid", 0);
                from = loaded.second.optString("from", null);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.show("草稿已损坏");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        preview = findViewById(R.id.preview);
        durationView = (TextView) findViewById(R.id.tv_duration);
        recordButton = (Button) findViewById(R.id.btn_record);
        nextButton = (Button) findViewById(R.id.btn_next);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next needs a finished clip and no take in progress.
                if (videoInfo != null && !recording) {
                    VideoProcessActivity.start(VideoRecordActivity.this, REQUEST_PROCESS, videoInfo, draftData, pid, from);
                }
            }
        });
        // The button stays disabled until onClipRecorded accepts a clip with at least one frame.
        nextButton.setEnabled(false);
        showDuration(0);
    }

    private void showDuration(long ms) {
        // Locale.US keeps a dot as the decimal point; for example 2340 ms becomes 2.3 followed by
        // the seconds suffix.
        durationView.setText(String.format(Locale.US, "%.1f秒", ms / 1000f));
    }

    /**
     * Opens a new file in the video folder and queues the camera's frames to the encoder.
     */
    private void startRecording() {
        String dir = PathManager.getInstance().getUgcVideoDir();
        // With no video folder nothing is created, and recording stays false.
        if (dir == null) {
            ToastUtils.show("SD卡不可用");
            return;
        }
        // A timestamped name gives every take a new file, so the previous clip stays on disk until
        // onClipRecorded deletes it.
        recordingPath = dir + "record_" + System.currentTimeMillis() + ".mp4";

        EncodeConfig config = new EncodeConfig();
        config.width = VIDEO_WIDTH;
        config.height = VIDEO_HEIGHT;
        encoder = new VideoEncoder(config);
        // The encoder is started and its file opened before the camera starts, so the first frame
        // already has an open file to go to.
        encoder.start();
        encoder.openFile(recordingPath);

        camera = new CameraFrameSource(VIDEO_WIDTH, VIDEO_HEIGHT);
        // The callback captures this take's encoder, so frames still reach it after finishClip
        // sets the field to null.
        final VideoEncoder frameEncoder = encoder;
        camera.start(new CameraFrameSource.FrameCallback() {
            @Override
            public void onFrame(GlesFrameSource.Frame frame) {
                frameEncoder.queueFrame(frame);
            }
        });

        // The flag is set before the ticker is posted, because the ticker stops itself as soon as
        // the flag is false.
        recording = true;
        recordStartTime = SystemClock.uptimeMillis();
        recordButton.setText("停止");
        nextButton.setEnabled(false);
        handler.post(ticker);
    }

    /**
     * Stops the camera and finishes the file off the main thread; the clip then replaces the last
     * one.
     */
    private void stopRecording() {
        recording = false;
        // The button stays disabled until finishing succeeds or fails, so no new take can start
        // while the file is still being written.
        recordButton.setEnabled(false);
        handler.removeCallbacks(ticker);
        // Copied so that both callbacks delete or report this take's file.
        final String path = recordingPath;
        finishClip().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<EncodeResult>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // The partial file is removed, and the earlier videoInfo and its file are kept.
                new File(path).delete();
                recordButton.setEnabled(true);
                recordButton.setText("录制");
                ToastUtils.show("录制失败");
            }

            @Override
            public void onNext(EncodeResult result) {
                recordButton.setEnabled(true);
                recordButton.setText("录制");
                onClipRecorded(path, result);
            }
        });
    }

    /**
     * Stops the camera, then lets the encoder write the frames it holds and close the file, on an
     * io thread.
     */
    private Observable<EncodeResult> finishClip() {
        // The fields are moved to locals and cleared on the calling thread, so the io thread alone
        // owns the camera and encoder from here on.
        final CameraFrameSource stoppedCamera = camera;
        final VideoEncoder stoppedEncoder = encoder;
        camera = null;
        encoder = null;
        return Observable.fromCallable(new Callable<EncodeResult>() {
            @Override
            public EncodeResult call() throws Exception {
                // The camera stops first, so no frame is queued after finishEncoding; release
                // comes after the result is taken.
                stoppedCamera.stop();
                EncodeResult result = stoppedEncoder.finishEncoding();
                stoppedEncoder.release();
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }

    private void onClipRecorded(String path, EncodeResult result) {
        // A take with no frames is thrown away, and the previous clip stays the current one.
        if (result.frameCount == 0) {
            new File(path).delete();
            ToastUtils.show("录制时间太短");
            return;
        }
        // the clip recorded before is no longer used
        if (videoInfo != null) {
            new File(videoInfo.videoPath).delete();
        }
        if (draftInfo != null) {
            // a draft keeps its ids, so saving it again writes over the same draft
            videoInfo = new VideoInfo(draftInfo.videoId, path, VIDEO_WIDTH, VIDEO_HEIGHT, result.durationMs)
                    .withDraft(draftInfo.draftId, draftInfo.dirPath);
        } else {
            // A new clip uses the current time in milliseconds as its videoId.
            videoInfo = new VideoInfo(System.currentTimeMillis(), path, VIDEO_WIDTH, VIDEO_HEIGHT, result.durationMs);
        }
        showDuration(result.durationMs);
        nextButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Published or saved: this screen closes too and passes the result on. Back from the
        // process screen returns here to record again.
        if (requestCode == REQUEST_PROCESS && resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        // a recording still running is dropped with its file
        if (recording) {
            recording = false;
            final String path = recordingPath;
            // There is no observeOn here, so these callbacks run on the io thread; they only
            // delete the file and touch no views.
            finishClip().subscribe(new Subscriber<EncodeResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    new File(path).delete();
                }

                @Override
                public void onNext(EncodeResult result) {
                    // The file is deleted even when encoding succeeds, because the screen is going
                    // away.
                    new File(path).delete();
                }
            });
        }
        super.onDestroy();
    }
}
