/*
 * Records from the microphone on a worker thread and feeds a display level to an
 * AudioLevelReceivedListener about every 100 ms. When no recording runs, an idle thread started by
 * the constructor keeps calling the listener. startRecording clears mIdleThread, which ends that
 * loop, and the record loop calls startIdle again once the recorder is stopped. prepareRecord has
 * to run before startRecording, since it creates mAudioFile and the AudioRecorder that record()
 * uses. mThread doubles as the recording flag, and mTotalTimeRecorded holds whole seconds since
 * startRecording for callers to poll.
 */
package com.synerio.recargasnauta.audio;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Random;

public class RecordingThread {
    public static final String LOG_TAG = "RecordingThread";
    private static final int DEFAULT_AMPLITUDE_INTERVAL = 100;
    private static final int AMPLITUDE_MAX_VALUE = 16385;
    private static final int AMPLITUDE_MAX_LEVEL = 4;
    public File mAudioFile;
    /**
     * Whole seconds since the last startRecording. It is reset there and keeps its last value
     * after a stop.
     */
    public int mTotalTimeRecorded = 0;
    private AudioLevelReceivedListener mListener;
    private Random mRandom;
    private AudioRecorder mAudioRecorder;
    private volatile boolean mShouldContinue;
    private volatile Thread mThread;
    private volatile Thread mIdleThread;
    private long mTs;

    public RecordingThread(AudioLevelReceivedListener listener)
    {
        mRandom = new Random(System.nanoTime());
        mListener = listener;
        startIdle();
    }

    public boolean recording() {
        return (null != mThread);
    }

    /**
     * Returns at once while mIdleThread is set, so a second call does not start another idle loop.
     */
    public void startIdle(){
        if(mIdleThread != null)
            return;
        mIdleThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RecordingThread.this.idle();
                }
            });
        mIdleThread.start();
    }

    public void startRecording() {
        if(mThread != null)
            return;
        // Resetting the counter and the start time here makes the 30-second limit apply to each
        // recording rather than to all of them together.
        mTotalTimeRecorded = 0;
        mTs = System.currentTimeMillis();
        mShouldContinue = true;
        mIdleThread = null;
        mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RecordingThread.this.record();
                    }
                });
        mThread.start();
    }

    /**
     * Returns once the recording thread has stopped the recorder and finalised the file, so a new
     * recording cannot start while the old loop still runs. The interrupt cuts its sleep short.
     */
    public void stopRecording() {
        if(mThread == null)
            return;

        mShouldContinue = false;
        mThread.interrupt();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        mThread = null;
    }

    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, int maxDuration, int maxSize) {
        // The name uses System.nanoTime(), which gives each recording its own file in the external
        // storage root.
        mAudioFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                System.nanoTime() + ".file.m4a");
        Log.d(LOG_TAG, "to prepare record to " + mAudioFile.getAbsolutePath());
        if(mAudioRecorder == null)
                mAudioRecorder = AudioRecorder.getInstance();

        return mAudioRecorder.prepareRecord(audioSource, outputFormat, audioEncoder,
                8000, 8000, mAudioFile);
    }

    private void idle() {
        while (mIdleThread != null) {
            int maxVolume = mRandom.nextInt(AMPLITUDE_MAX_VALUE)/AMPLITUDE_MAX_VALUE;
            mListener.onAudioDataLevel(maxVolume);
            try {
                Thread.sleep(DEFAULT_AMPLITUDE_INTERVAL);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }

    private void record() {
        Log.v(LOG_TAG, "Start");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        mAudioRecorder.startRecord();
        while (mShouldContinue) {
            int maxVolume = 0;
            try {
                maxVolume = mAudioRecorder.getMaxAmplitude();
            }
            catch(RuntimeException e){
                Log.i(LOG_TAG, "getMaxAmplitude fail: " + e.getMessage());
                // fall back to a random amplitude
                maxVolume = mRandom.nextInt(AMPLITUDE_MAX_VALUE);
            }

            // Integer division maps the amplitude to a small level: 16385 / 4 is 4096, so an
            // amplitude of 10000 gives 2, and the random fallback, which stays below 16385, gives
            // 0 to 4.
            int displayVolume = (int)Math.floor(maxVolume / (AMPLITUDE_MAX_VALUE / AMPLITUDE_MAX_LEVEL));
            long newts = System.currentTimeMillis();
            // Truncates to whole seconds: 30999 ms gives 30.
            mTotalTimeRecorded = (int)((newts - mTs)/1000.0f);
            mListener.onAudioDataLevel(displayVolume);
            try {
                Thread.sleep(DEFAULT_AMPLITUDE_INTERVAL);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
        // The idle feed restarts only after the recorder is stopped, so levels keep reaching the
        // listener between recordings.
        mAudioRecorder.stopRecord();
        startIdle();
        Log.v(LOG_TAG, "Recording stopped. File length: " + mAudioFile.length() + " at " + mAudioFile.getAbsolutePath());
    }

    public void stopIdle() {
        mIdleThread = null;
    }
}
