/*
 * Process-wide player for voice-message files. getInstance hands out one AudioPlayer whose single
 * MediaPlayer field is replaced on each play and released by stopPlay. Every method synchronizes
 * on that instance, so play, stopPlay and progress called from different threads never see a
 * half-built player.
 */
package com.synerio.recargasnauta.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

/**
 * One shared MediaPlayer for the voice messages. MediaPlayer delivers its callbacks on the main
 * looper when it is created on a thread without a looper, as PlaybackThread does.
 */
public class AudioPlayer {
    public static final String LOG_TAG = "AudioPlayer";
    private static AudioPlayer sInstance;
    private MediaPlayer mPlayer;

    public static synchronized AudioPlayer getInstance() {
        if (sInstance == null)
            sInstance = new AudioPlayer();
        return sInstance;
    }

    /**
     * Stops any earlier playback and starts the file. Returns false, with nothing playing, when
     * the file cannot be played.
     */
    public synchronized boolean play(File file, final MediaPlayer.OnCompletionListener onDone, MediaPlayer.OnErrorListener onError) {
        // Releasing the previous player first keeps at most one MediaPlayer alive.
        stopPlay();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The player is released before onDone runs, so the MediaPlayer handed to
                    // onDone is already released, and progress() reads 0 from then on.
                    stopPlay();
                    onDone.onCompletion(mediaPlayer);
                }
            });
            // onError is set as given, so after a playback error the player stays in mPlayer until
            // the next stopPlay or play.
            mPlayer.setOnErrorListener(onError);
            mPlayer.prepare();
            mPlayer.start();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot play " + file.getAbsolutePath(), e);
            stopPlay();
            return false;
        }
    }

    public synchronized void stopPlay() {
        if (mPlayer == null)
            return;
        try {
            mPlayer.stop();
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, "Stop: " + e.getMessage());
        }
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Played part of the current file in percent (0..100); 0 when nothing is playing.
     */
    public synchronized int progress() {
        if (mPlayer == null)
            return 0;
        try {
            int duration = mPlayer.getDuration();
            // Long arithmetic keeps 100 times the position from overflowing; e.g. 50000 ms played
            // of 200000 gives 100 * 50000 / 200000 = 25. A duration of 0 or less gives 0.
            return (duration > 0) ? (int) (100L * mPlayer.getCurrentPosition() / duration) : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
