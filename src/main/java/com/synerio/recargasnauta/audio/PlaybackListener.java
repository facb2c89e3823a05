/*
 * Callback through which PlaybackThread reports playback progress and its end.
 */
package com.synerio.recargasnauta.audio;

public interface PlaybackListener {
    public void onProgress(int progress);
    public void onCompletion();
}
