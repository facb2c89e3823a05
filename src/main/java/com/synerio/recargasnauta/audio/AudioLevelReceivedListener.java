/*
 * Callback for the waveform levels sent by RecordingThread's idle and recording loops.
 */
package com.synerio.recargasnauta.audio;

public interface AudioLevelReceivedListener {
    public void onAudioDataLevel(int level);
}
