/*
 * Process-wide voice recorder: one AudioRecorder holds at most one MediaRecorder, created by
 * prepareRecord and dropped by release after a failure or by stopRecord. The calls go
 * prepareRecord, startRecord, stopRecord; a failed step leaves mRecorder null, so the later calls
 * do nothing, and getMaxAmplitude throws.
 */
package com.synerio.recargasnauta.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * One shared MediaRecorder for the voice messages.
 */
public class AudioRecorder {
    public static final String LOG_TAG = "AudioRecorder";
    private static AudioRecorder sInstance;
    private MediaRecorder mRecorder;

    public static synchronized AudioRecorder getInstance() {
        if (sInstance == null)
            sInstance = new AudioRecorder();
        return sInstance;
    }

    /**
     * Sets up a recording into out. samplingRate is in Hz and bitRate in bits per second.
     * Returns false, with nothing prepared, when the recorder refuses the settings.
     */
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, int samplingRate, int bitRate, File out) {
        // Drops any earlier recorder, even one still recording, before building a new one.
        release();
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source before output format, format before encoder,
            // and the output file set before prepare.
            mRecorder.setAudioSource(audioSource);
            mRecorder.setOutputFormat(outputFormat);
            mRecorder.setAudioEncoder(audioEncoder);
            mRecorder.setAudioSamplingRate(samplingRate);
            mRecorder.setAudioEncodingBitRate(bitRate);
            mRecorder.setOutputFile(out.getAbsolutePath());
            mRecorder.prepare();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot prepare record to " + out.getAbsolutePath(), e);
            release();
            return false;
        }
    }

    /**
     * Does nothing when prepareRecord failed.
     */
    public synchronized void startRecord() {
        if (mRecorder == null)
            return;
        try {
            mRecorder.start();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Cannot start record", e);
            // A failed start releases the recorder, so a later stopRecord does nothing and
            // getMaxAmplitude throws.
            release();
        }
    }

    public synchronized void stopRecord() {
        if (mRecorder == null)
            return;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was received
            Log.w(LOG_TAG, "Stop: " + e.getMessage());
        }
        // The recorder is released whether or not stop succeeded.
        release();
    }

    /**
     * Highest amplitude since the last call. Throws IllegalStateException when not recording.
     */
    public synchronized int getMaxAmplitude() {
        if (mRecorder == null)
            throw new IllegalStateException("Not recording");
        return mRecorder.getMaxAmplitude();
    }

    /**
     * Only called from synchronized methods, so it always runs with the instance lock held.
     */
    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
