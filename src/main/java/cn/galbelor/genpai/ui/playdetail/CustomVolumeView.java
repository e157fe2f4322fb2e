/*
 * Shows and changes the music stream volume as a progress bar. init reads the stream maximum from
 * AudioManager once and makes it the bar's max, so progress counts in the same volume steps as the
 * stream. PlayDetailActivity calls adjustVolume on volume key down to show the bar, cancel any
 * pending hide and move the volume one step. It calls show on key up, which schedules the hide.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

public class CustomVolumeView extends ProgressBar {


    private AudioManager audioManager;
    private int maxVolume;

    public CustomVolumeView(Context context) {
        super(context);
        init(context);
    }

    public CustomVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setMax(maxVolume);
    }

    public void adjustVolume(int key) {
        boolean volumeDown = key == KeyEvent.KEYCODE_VOLUME_DOWN;
        boolean volumeUp = key == KeyEvent.KEYCODE_VOLUME_UP;
        if (volumeDown || volumeUp) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }

            // Cancels a hide queued by an earlier show(), so the bar stays up while keys keep
            // being pressed.
            removeCallbacks(hideRunnable);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Clamps to 0..maxVolume: with a max of 15, up at 15 stays 15 and down at 0 stays 0.
            if (volumeDown) {
                currentVolume = currentVolume - 1 < 0 ? 0 : currentVolume - 1;
            } else {
                currentVolume = currentVolume + 1 > maxVolume ? maxVolume : currentVolume + 1;
            }

            setProgress(currentVolume);
            // Flags of 0 set the stream without the system volume panel, so this bar is the only
            // feedback.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    /** Hides the bar two seconds after the last volume key was released. */
    public void show() {
        postDelayed(hideRunnable, 2000);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };
}
