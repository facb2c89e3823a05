/*
 * Records a voice message of up to 30 seconds, plays it back and returns its file path to the
 * caller. A RecordingThread created in onCreate feeds audio levels to the waveform view and
 * exposes the output file and the elapsed seconds. A PlaybackThread plays that file and reports
 * progress and completion. The button handlers toggle these two objects and keep the buttons
 * consistent: while recording, play, send and close are disabled, and while playing, record, send
 * and close are disabled. Finishing returns RESULT_OK with the path, or RESULT_CANCELED.
 */
package com.synerio.recargasnauta.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.audio.AudioLevelReceivedListener;
import com.synerio.recargasnauta.audio.PlaybackListener;
import com.synerio.recargasnauta.audio.PlaybackThread;
import com.synerio.recargasnauta.audio.RecordingThread;
import com.synerio.recargasnauta.audio.WaveformView;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class VoiceMessageActivity extends Activity {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO = 13;
    private WaveformView mRealtimeWaveformView;
    private Button mCerrarButton;
    private Button mEnviarButton;
    private FloatingActionButton mPlayButton;
    private FloatingActionButton mRecordButton;

    private SeekBar mPlaybackProgress;
    /**
     * Created once in onCreate, and its constructor already starts the idle level feed. Its
     * mAudioFile holds the most recently prepared recording, which play and send use.
     */
    private RecordingThread mRecordingThread;
    private PlaybackThread mPlaybackThread;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientUtils.resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the 30-second notice appears again each time the screen
        // returns from the background, not only on first launch.
        new AlertDialog.Builder(this)
                .setTitle("Atención")
                .setMessage("Tu mensaje tiene una duración máxima de 30 segundos para optimizar el consumo de datos en Cuba")
                .setNeutralButton("Aceptar",null)
                .setIcon(android.R.drawable.ic_dialog_info) // info icon
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_message);
        setupActivity();
        Log.d(Constants.LOG_TAG, "Creating activity " + this.getClass().getName());

        mRealtimeWaveformView = findViewById(R.id.waveformView);
        mPlaybackProgress = findViewById(R.id.playprogress);
        mCerrarButton =  findViewById(R.id.button_cerrar);
        mEnviarButton =  findViewById(R.id.button_enviar);
        mPlayButton =  findViewById(R.id.button_play);
        mRecordButton =  findViewById(R.id.button_record);

        mCerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        mEnviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceMessageActivity.this.send();
            }
        });

        // Nothing has been recorded yet, so play and send start disabled; the record handler and
        // the playback completion callback enable them.
        mEnviarButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mPlaybackProgress.setProgress(0);
        mPlaybackProgress.setMax(100);
        // Consuming every touch keeps the user from dragging the bar, so its position changes only
        // through onProgress, against the max of 100 set above.
        mPlaybackProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The listener runs on the idle or recording worker thread, so the redraw and the time
        // check are posted to the UI thread. Those posted runs happen after onCreate returns, and
        // by then mRecordingThread is assigned.
        mRecordingThread = new RecordingThread(new AudioLevelReceivedListener() {
            @Override
            public void onAudioDataLevel(final int level) {
                mRealtimeWaveformView.updateWithLevel(level);
                VoiceMessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRealtimeWaveformView.invalidate();
                        // The recording() test is needed because mTotalTimeRecorded keeps its last
                        // value after a stop while idle ticks keep arriving. Example: 30.2 s after
                        // start the counter reads 30, so the next tick stops the recording and
                        // sets the same buttons as a manual stop.
                        if(mRecordingThread.mTotalTimeRecorded>=30 && mRecordingThread.recording()) {
                            mRecordingThread.stopRecording();
                            mRecordButton.setImageResource(android.R.drawable.presence_audio_online);
                            mPlayButton.setEnabled(true);
                            mEnviarButton.setEnabled(mRecordingThread.mAudioFile != null && mRecordingThread.mAudioFile.length() > 0);
                            mCerrarButton.setEnabled(true);
                        }
                    }
                });
            }
        });

        // onProgress comes from the playback polling thread every 100 ms. onCompletion also runs
        // after a manual stop, and on that thread when the file cannot be played, so it is posted
        // to the UI thread.
        mPlaybackThread = new PlaybackThread(new PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                mPlaybackProgress.setProgress(progress);
            }

            @Override
            public void onCompletion() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        mRealtimeWaveformView.setVisibility(View.VISIBLE);
                        mPlaybackProgress.setVisibility(View.INVISIBLE);
                        mRecordButton.setEnabled(true);
                        // Same rule as after recording: send is offered only for a non-empty file.
                        mEnviarButton.setEnabled(mRecordingThread.mAudioFile != null && mRecordingThread.mAudioFile.length() > 0);
                        mCerrarButton.setEnabled(true);
                    }
                });
            }
        });

        // Toggles on recording(), which is true while a recording worker thread exists.
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mRecordingThread.recording()) {
                    // start recording
                    startAudioRecordingSafe();
                    // When permission is missing, startAudioRecordingSafe only requests it, so
                    // recording() stays false and the buttons are left unchanged.
                    if (!mRecordingThread.recording())
                        return;
                    mRecordButton.setImageResource(android.R.drawable.presence_audio_busy);
                    mPlayButton.setEnabled(false);
                    mEnviarButton.setEnabled(false);
                    mCerrarButton.setEnabled(false);
                } else {
                    // stop recording
                    mRecordingThread.stopRecording();
                    mRecordButton.setImageResource(android.R.drawable.presence_audio_online);
                    mPlayButton.setEnabled(true);
                    // File.length() is 0 for a file that does not exist, so send stays disabled
                    // when nothing was written.
                    mEnviarButton.setEnabled(mRecordingThread.mAudioFile != null && mRecordingThread.mAudioFile.length() > 0);
                    mCerrarButton.setEnabled(true);
                }
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mPlaybackThread.playing()) {
                    // start playing
                    if (mRecordingThread.mAudioFile != null) {
                        // Playback is attempted only for a prepared recording; with no file the
                        // click does nothing. preparePlay must come before startPlayback because
                        // it obtains the player that the worker thread uses.
                        mPlaybackThread.preparePlay(mRecordingThread.mAudioFile);
                        mPlaybackThread.startPlayback();
                        mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                        mPlaybackProgress.setProgress(0);
                        mRealtimeWaveformView.setVisibility(View.INVISIBLE);
                        mPlaybackProgress.setVisibility(View.VISIBLE);
                        mRecordButton.setEnabled(false);
                        mEnviarButton.setEnabled(false);
                        mCerrarButton.setEnabled(false);
                    }
                } else {
                    // stop playing
                    mPlaybackThread.stopPlayback();
                    mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                    mRealtimeWaveformView.setVisibility(View.VISIBLE);
                    mPlaybackProgress.setVisibility(View.INVISIBLE);
                    mRecordButton.setEnabled(true);
                    mEnviarButton.setEnabled(mRecordingThread.mAudioFile != null && mRecordingThread.mAudioFile.length() > 0);
                    mCerrarButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Releases the microphone and the player when the screen is no longer visible. Both calls
     * return at once if nothing is running. A recording ends as with the record button, so the
     * buttons show it stopped when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mRecordingThread.recording())
            mRecordButton.callOnClick();
        mPlaybackThread.stopPlayback();
    }

    /**
     * Back closes the screen without a result, the same as the close button.
     */
    @Override
    public void onBackPressed() {
        this.cancel();
    }

    /**
     * Initialises ClientUtils with this activity before onCreate looks up the views. The root node
     * click listener only logs.
     */
    private void setupActivity() {
        ClientUtils.init(this);
        if (findViewById(R.id.root_node) != null) {
            Log.d(Constants.LOG_TAG, "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
                }
            });
        }
    }

    /**
     * Finishes with RESULT_CANCELED and no data. The slide-down exit animation is set right after
     * finish, so it applies to this close.
     */
    private void cancel() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Returns the launching intent itself as the result, with the recording's absolute path added
     * under audio_file. A null mAudioFile means no recording was ever prepared, so the screen
     * closes as cancelled instead.
     */
    private void send() {
        if (mRecordingThread.mAudioFile != null) {
            Intent voiceReply = getIntent();
            voiceReply.putExtra("audio_file", mRecordingThread.mAudioFile.getAbsolutePath());
            this.setResult(Activity.RESULT_OK, voiceReply);
            this.finish();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
        } else {
            this.cancel();
        }
    }

    /**
     * Start audio recording checking for microphone permission.
     */
    private void startAudioRecordingSafe() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Each start prepares a new file named from System.nanoTime(), so a later recording
            // does not reuse an earlier file's name.
            boolean result = mRecordingThread.prepareRecord(MediaRecorder.AudioSource.MIC,
                    MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.AudioEncoder.AAC,
                    8000,
                    8);
            Log.d(RecordingThread.LOG_TAG, "Prepared with result: " + result);
            mRecordingThread.startRecording();
        } else {
            requestMicrophonePermission();
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#RECORD_AUDIO} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestMicrophonePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mRealtimeWaveformView, "Microphone access is required in order to record audio",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(VoiceMessageActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_RECORD_AUDIO);
                }


            }).show();

        } else {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * A grant does not start recording here; the user presses record again. stopRecording returns
     * at once when no recording thread exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mRecordingThread.stopRecording();
        }
    }
}
