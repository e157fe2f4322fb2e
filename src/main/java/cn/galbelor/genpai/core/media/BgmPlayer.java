/*
 * Wraps one IjkMediaPlayer behind three flags guarded by the object's lock. The prepared and error
 * callbacks and the public methods all change the flags under that lock, so a start that races
 * with preparation is played exactly once. After an error, a failed open or release, the stopped
 * flag turns start and seekTo into no-ops.
 */
package cn.galbelor.genpai.core.media;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Preview player for one downloaded background-music file, over IjkMediaPlayer. setDataSource
 * prepares the file in the background; a start() before it is ready plays as soon as it is. The
 * caller loops the track from its completion listener (seekTo(0), start()).
 */
public class BgmPlayer {

    private static final String TAG = "BgmPlayer";

    private final IjkMediaPlayer player = new IjkMediaPlayer();

    private IMediaPlayer.OnErrorListener errorListener;

    // true once the file is prepared, false again after an error
    private boolean prepared;

    // start() was called before the file was prepared
    private boolean startPending;

    // true after an error or release; start and seekTo then do nothing
    private boolean stopped;

    /**
     * The callers pass the application context; the player keeps no reference to it.
     */
    public BgmPlayer(Context context) {
        // Runs on the player's thread. Taking the same lock as start means start either sets
        // startPending before this reads it or finds prepared already true.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                synchronized (BgmPlayer.this) {
                    // A preparation that ends after release or an error must not start the player.
                    if (stopped) {
                        return;
                    }
                    prepared = true;
                    if (startPending) {
                        startPending = false;
                        player.start();
                    }
                }
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                synchronized (BgmPlayer.this) {
                    // the player is in its error state: later start and seekTo calls are dropped.
                    stopped = true;
                    prepared = false;
                    startPending = false;
                }
                Log.w(TAG, "play error " + what + ", " + extra);
                // The caller's listener decides the return value; without a listener this returns
                // false.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
    }

    /**
     * Sets the local file and starts preparing it; a file that can't be opened is logged and
     * nothing plays.
     */
    public synchronized void setDataSource(String path) {
        try {
            player.setDataSource(path);
            // prepareAsync returns at once; onPrepared sets prepared later.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "can't open " + path, e);
            stopped = true;
        }
    }

    /**
     * Plays now when prepared, else as soon as preparing finishes.
     */
    public synchronized void start() {
        if (stopped) {
            return;
        }
        if (prepared) {
            player.start();
        } else {
            startPending = true;
        }
    }

    /**
     * A seek before preparation is dropped, not queued. In the completion loop prepared is already
     * true, so seekTo(0) takes effect.
     */
    public synchronized void seekTo(long msec) {
        if (prepared && !stopped) {
            player.seekTo(msec);
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * May run on any thread; the player can't be used afterwards.
     */
    public synchronized void release() {
        // The flags are cleared first, under the lock, so any callback that arrives afterwards
        // finds stopped set.
        stopped = true;
        prepared = false;
        startPending = false;
        player.release();
    }
}
