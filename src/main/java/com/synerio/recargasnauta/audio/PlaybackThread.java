/*
 * Plays an audio file on a background thread and reports progress and completion to a
 * PlaybackListener. preparePlay stores the file and obtains the AudioPlayer, so it has to run
 * before startPlayback. startPlayback then starts a worker that hands the file to the player and
 * polls progress every 100 ms while mShouldContinue is set. mThread doubles as the playing flag:
 * stopPlayback clears it, and so do the player's completion callback and a refused file.
 */
package com.synerio.recargasnauta.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public class PlaybackThread {
    public static final String LOG_TAG = "PlaybackThread";
    private static final int DEFAULT_PROGRESS_INTERVAL = 100;
    public File mAudioFile;
    private PlaybackListener mListener;
    private AudioPlayer mAudioPlayer;
    private volatile boolean mShouldContinue;
    private volatile Thread mThread;

    public PlaybackThread(PlaybackListener listener) {
        mListener = listener;
    }

    public boolean playing() {
        return (null != mThread);
    }

    public void startPlayback() {
        if(mThread != null)
            return;

        mShouldContinue = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PlaybackThread.this.play();
            }
        });
        mThread.start();
    }

    /**
     * Returns before touching mAudioPlayer when nothing plays, so it may be called before any
     * preparePlay, as onStop does. Otherwise it ends the polling loop, stops the player and
     * reports completion on the caller's thread.
     */
    public void stopPlayback() {
        if(mThread == null)
            return;

        mShouldContinue = false;
        mThread = null;
        mAudioPlayer.stopPlay();
        mListener.onCompletion();
    }


    public synchronized boolean preparePlay(File audioFile) {
        mAudioFile = audioFile;
        Log.d(LOG_TAG, "to prepare play to " + mAudioFile.getAbsolutePath() + " with length " + mAudioFile.length());
        if(mAudioPlayer == null)
                mAudioPlayer = AudioPlayer.getInstance();
        return true;
    }

    private void play() {
        // If play() refuses the file, completion is reported right away, and the loop below is
        // skipped because mShouldContinue is false. mThread is cleared as on completion, so the
        // next startPlayback runs.
        if (!mAudioPlayer.play(mAudioFile, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(LOG_TAG, "Play completed");
                mShouldContinue = false;
                mThread = null;
                mListener.onCompletion();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(LOG_TAG, "Error what=" + what);
                mShouldContinue = false;
                mListener.onCompletion();
                return false;
            }
        })) {
            Log.e(LOG_TAG, "Cannot play " + mAudioFile.getAbsolutePath() + " with length " + mAudioFile.length() );
            mShouldContinue = false;
            mThread = null;
            mListener.onCompletion();
        }

        // The flag is volatile, so a stop from another thread ends the loop within one 100 ms
        // sleep.
        while (mShouldContinue) {
            mListener.onProgress(mAudioPlayer.progress());
            try {
                Thread.sleep(DEFAULT_PROGRESS_INTERVAL);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }
}
