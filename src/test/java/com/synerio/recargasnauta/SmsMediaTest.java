/*
 * Exercises the SMS screen's voice and photo messages under Robolectric against the ServerTest
 * server. It covers recording in VoiceMessageActivity, picking through EZPhotoPickActivity,
 * upload, list rows, playback with ShadowMediaPlayer, downloads of files missing on the device,
 * and the full-screen viewer. Child screens are built from the intents MisMensajesActivity starts,
 * and their results go back through receiveResult, the way real screens hand data along. Shadowed
 * media produce no data, so the tests write bytes into the recorder's file and register durations
 * before playing. Background work is awaited by polling; whilePlaying also advances the main
 * looper's clock so playback callbacks fire.
 */
package com.synerio.recargasnauta;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ezphotopicker.api.EZPhotoPickActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.synerio.recargasnauta.activities.ImageActivity;
import com.synerio.recargasnauta.activities.ImageMessageActivity;
import com.synerio.recargasnauta.activities.MisMensajesActivity;
import com.synerio.recargasnauta.activities.VoiceMessageActivity;
import com.synerio.recargasnauta.audio.AudioRecorder;
import com.synerio.recargasnauta.audio.RecordingThread;
import com.synerio.recargasnauta.model.Mensaje;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.DigestUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice and photo messages of the SMS screen, their downloads, playback and the photo viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class SmsMediaTest extends ServerTest {

    /**
     * Fixed bytes that are later compared byte for byte, proving that the upload and the download
     * keep the file whole.
     */
    static final byte[] VOICE = "voice recorded by the microphone".getBytes();

    @Test
    public void aVoiceMessageIsRecordedPlayedSentAndPlaysFromTheList() throws Exception {
        // Opens the SMS screen for the shared test phone; the tap below opens the new-message
        // form.
        final MisMensajesActivity a = SmsTest.open(SmsTest.PHONE).get();
        a.findViewById(R.id.button_new_sms).performClick();
        ShadowLooper.idleMainLooper();
        // the same checks as a text
        a.findViewById(R.id.nuevo_sms_voz).performClick();
        // The voice button runs the same form checks as a text, and a missing name stops it before
        // the recorder opens.
        assertEquals("Este campo es obligatorio", ((EditText) a.findViewById(R.id.nuevo_sms_nombre)).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Name and number are filled and the text is left empty, since the message is a voice
        // message.
        SmsTest.fill(a, "Ana", SmsTest.ANA, "");
        a.findViewById(R.id.nuevo_sms_voz).performClick();
        // The recorder is started for a result, so its file comes back through receiveResult.
        ShadowActivity.IntentForResult voice = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VoiceMessageActivity.class.getName(), voice.intent.getComponent().getClassName());

        ActivityController<VoiceMessageActivity> recorder = Robolectric.buildActivity(VoiceMessageActivity.class, voice.intent).setup();
        VoiceMessageActivity v = recorder.get();
        // Opening the recorder shows the duration notice at once.
        assertEquals("Tu mensaje tiene una duración máxima de 30 segundos para optimizar el consumo de datos en Cuba", message(ShadowDialog.getLatestDialog()));
        FloatingActionButton record = v.findViewById(R.id.button_record);
        final FloatingActionButton play = v.findViewById(R.id.button_play);
        final Button send = v.findViewById(R.id.button_enviar);
        final SeekBar progress = v.findViewById(R.id.playprogress);
        // Nothing can be played or sent before a recording exists.
        assertFalse(send.isEnabled());
        assertFalse(play.isEnabled());

        // without the permission the first tap asks for it
        record.performClick();
        // Without the permission, the first tap only requests it, and the next lines grant it and
        // deliver the grant.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(v).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        v.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});

        // a recording that caught nothing cannot play: the preview gives the controls back
        record.performClick();
        // A start and a stop with nothing written leave a file that cannot play, so send stays
        // disabled even though play is enabled.
        record.performClick();
        assertTrue(play.isEnabled());
        assertFalse(send.isEnabled());
        play.performClick();
        // A final copy so the anonymous Callable can read it.
        final FloatingActionButton rec = record;
        // The failed playback must give the record button back and hide the progress bar.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rec.isEnabled() && progress.getVisibility() == View.INVISIBLE;
            }
        });

        // record, and the microphone's bytes go into the recorder's file
        record.performClick();
        // Play is disabled while a recording runs.
        assertFalse(play.isEnabled());
        // Read through reflection while recording, because the shadowed MediaRecorder writes
        // nothing into its output file.
        File recording = recording();
        Files.write(recording.toPath(), VOICE);
        // Stopping after the bytes are written gives a playable file, so both play and send are
        // enabled.
        record.performClick();
        assertTrue(play.isEnabled());
        assertTrue(send.isEnabled());

        // the preview plays with its progress
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The 10000 ms duration registered above lets the progress bar move; sending stays
        // disabled while the preview plays.
        play.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.waveformView).getVisibility());
        assertFalse(send.isEnabled());
        // The player's clock only advances through whilePlaying's 100 ms steps, so the progress
        // leaves 0 after a few turns.
        whilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getProgress() > 0;
            }
        });
        // A 10000 ms clip at 100 ms a turn ends after about 100 turns, and then send and the
        // hidden progress bar come back.
        whilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return send.isEnabled() && progress.getVisibility() == View.INVISIBLE;
            }
        });

        // Enviar hands the file back; it is uploaded and kept under the message's name
        send.performClick();
        // Enviar finishes the recorder, and its result is then delivered to the SMS screen.
        assertTrue(v.isFinishing());
        shadowOf(a).receiveResult(voice.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        final ListView list = a.findViewById(R.id.table_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two rows mean the sent voice message has joined the list at position 1.
                return list.getCount() == 2;
            }
        });
        Mensaje sent = (Mensaje) list.getItemAtPosition(1);
        assertEquals(Mensaje.TYPE_AUDIO, sent.getType());
        assertEquals(SmsTest.ANA, sent.getMobile());
        // The upload marks the message as audio.
        assertEquals("1", server.calls("client_new_sms.php").get(0).get("sms_audio"));
        // The stored audio file has the recorded bytes, and the recorder's file is gone, so they
        // were moved rather than left behind.
        assertArrayEquals(VOICE, Files.readAllBytes(ClientUtils.getAudioFullFileName(sent).toPath()));
        assertFalse(recording.exists());

        // and plays from the list
        View row = list.getChildAt(1);
        ImageButton button = row.findViewById(R.id.chat_play_or_download);
        // The file is already on the device, so the row offers play rather than download.
        assertEquals(R.drawable.ic_play_arrow_verde_36dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        // A 1000 ms clip for the row's player, so it ends within a few turns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ClientUtils.getAudioFullFileName(sent).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        button.performClick();
        // While playing, the row shows stop, and it returns to play when the clip ends.
        assertEquals(R.drawable.ic_stop_verde_36dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        final ImageButton playing = button;
        whilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(playing.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_verde_36dp;
            }
        });
    }

    @Test
    public void aPhotoFromAConversationIsPickedSentShownAndOpensFullScreen() throws Exception {
        // An incoming message from Ana gives the screen a conversation to open.
        server.receiveSms("Ana", SmsTest.ANA, SmsTest.MY_MOBILE, "Hola Yuniel");
        final MisMensajesActivity a = SmsTest.open(SmsTest.PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        a.findViewById(R.id.tipo_1).performClick();
        ShadowLooper.idleMainLooper();
        // Row 1 is tapped to open the conversation, so the photo goes to that conversation's
        // number.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.button_image).performClick();
        ShadowActivity.IntentForResult image = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ImageMessageActivity.class.getName(), image.intent.getComponent().getClassName());
        ImageMessageActivity m = Robolectric.buildActivity(ImageMessageActivity.class, image.intent).setup().get();
        Button send = m.findViewById(R.id.button_enviar);
        // Sending is disabled until a photo is chosen.
        assertFalse(send.isEnabled());

        // the camera goes through the picker to the camera
        m.findViewById(R.id.button_camara).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
        // The picker is started under its own request code, and the camera button reaches the
        // capture intent through it.
        assertEquals(9067, pick.requestCode);
        EZPhotoPickActivity picker = Robolectric.buildActivity(EZPhotoPickActivity.class, pick.intent).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(picker).getNextStartedActivityForResult().intent.getAction());

        // the gallery's photo: shown, with the reduced-quality notice
        m.findViewById(R.id.button_gallery).performClick();
        pick = shadowOf(m).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(EZPhotoPickActivity.class, pick.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        // The gallery path runs through ACTION_PICK; its result goes to the picker, then the
        // picker's result goes to the message screen.
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(1200, 800))));
        shadowOf(m).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertNotNull(((ImageView) m.findViewById(R.id.image)).getDrawable());
        // A 1200x800 source is reduced, and the notice says so.
        assertEquals("Se ha reducido la calidad de la imagen para optimizar el consumo de datos en Cuba", message(ShadowDialog.getLatestDialog()));
        assertTrue(send.isEnabled());

        // Enviar hands it back; it is uploaded to the conversation's number and shows in the list
        send.performClick();
        // The message screen's result goes back to the SMS screen, which uploads the photo.
        shadowOf(a).receiveResult(image.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The row must show the photo label, and the second refresh layout must have
                // stopped showing, before the upload counts as done.
                return texts(list.getChildAt(1)).contains("Fotografía") && a.findViewById(R.id.pull2refresh2).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals("1", server.calls("client_new_sms.php").get(0).get("sms_image"));
        // tipo_0 switches the list back, and there the sent photo is at position 1.
        a.findViewById(R.id.tipo_0).performClick();
        ShadowLooper.idleMainLooper();
        Mensaje sent = (Mensaje) list.getItemAtPosition(1);
        assertEquals(Mensaje.TYPE_IMAGE, sent.getType());
        assertEquals(SmsTest.ANA, sent.getMobile());
        ImageView photo = list.getChildAt(1).findViewById(R.id.chat_image);
        // the picker stored it reduced to 640 px
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // a tap opens it full screen
        photo.performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), full.getComponent().getClassName());
        // The viewer gets the stored file's path as the file extra and decodes a bitmap from it.
        assertEquals(ClientUtils.getImageFullFileName(sent).getAbsolutePath(), full.getStringExtra("file"));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, full).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_full)).getDrawable()).getBitmap());
    }

    @Test
    public void filesNotOnTheDeviceDownloadWithProgressThenPlayOrShowAndAFailedDownloadSaysSo() throws Exception {
        final MisMensajesActivity a = SmsTest.open(SmsTest.PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        // Each send waits for its own row count: 2 after the voice and 3 after the photo, which
        // lands above it at position 1.
        sendMedia(a, R.id.nuevo_sms_voz, "audio_file", voiceFile(), 2);
        sendMedia(a, R.id.nuevo_sms_imagen, "image_file", png(300, 600), 3);
        // the device loses its copies (as on a new install): the rows offer the download
        final Mensaje photo = (Mensaje) list.getItemAtPosition(1);
        final Mensaje voice = (Mensaje) list.getItemAtPosition(2);
        // Deleting both files leaves rows for messages whose files must be downloaded again.
        assertTrue(ClientUtils.getImageFullFileName(photo).delete());
        assertTrue(ClientUtils.getAudioFullFileName(voice).delete());
        pullDown((SwipeRefreshLayout) a.findViewById(R.id.pull2refresh));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Four list calls here against three in the one-send test, one more per message
                // sent, the last being this refresh.
                return server.calls("client_missms.php").size() == 4 && !((SwipeRefreshLayout) a.findViewById(R.id.pull2refresh)).isRefreshing();
            }
        });
        final ImageButton download = list.getChildAt(2).findViewById(R.id.chat_play_or_download);
        // With no local file, the voice row shows the download icon and the photo row shows its
        // download placeholder.
        assertEquals(R.drawable.ic_cloud_download_azul_36dp, shadowOf(download.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.chat_image_download).getVisibility());

        // refused: it says so
        server.setClosed(true);
        Dialog before = ShadowDialog.getLatestDialog();
        download.performClick();
        // With the server closed the download fails with its message, and no file is left behind.
        Dialog failed = waitForDialog(before);
        assertEquals("No se puede descargar el fichero del mensaje.", message(failed));
        assertFalse(ClientUtils.getAudioFullFileName(voice).exists());
        server.setClosed(false);

        // the voice downloads with the progress dialog, then plays
        download.performClick();
        // A successful download shows a progress dialog that closes at 100 once the file is
        // written.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertEquals(100, progress.getProgress());
        assertArrayEquals(VOICE, Files.readAllBytes(ClientUtils.getAudioFullFileName(voice).toPath()));
        // Index 1 because the refused attempt above was the first client_file.php call.
        Map<String, String> query = server.calls("client_file.php").get(1);
        assertEquals("" + voice.getId(), query.get("id"));
        // The stored token is sent under the name that DigestUtils.md5Raw makes from the header
        // constant.
        assertEquals(RuntimeEnvironment.getApplication().getSharedPreferences(Constants.kPREFERENCES, 0).getString(Constants.kTOKEN_KEY, null),
                query.get(DigestUtils.md5Raw(Constants.kHEADER_TOKEN)));
        // Once downloaded, the same button becomes play; the 1000 ms duration is registered before
        // it plays.
        assertEquals(R.drawable.ic_play_arrow_verde_36dp, shadowOf(download.getDrawable()).getCreatedFromResId());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ClientUtils.getAudioFullFileName(voice).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        download.performClick();
        assertEquals(R.drawable.ic_stop_verde_36dp, shadowOf(download.getDrawable()).getCreatedFromResId());
        // a tap on the one playing stops it
        download.performClick();
        // Idling lets the stop settle before the icon is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_play_arrow_verde_36dp, shadowOf(download.getDrawable()).getCreatedFromResId());

        // the photo downloads from its placeholder, then shows and opens full screen
        final ImageView image = list.getChildAt(1).findViewById(R.id.chat_image);
        // Tapping the placeholder starts the photo download; the wait ends when the file exists
        // and the dialog has closed.
        image.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ClientUtils.getImageFullFileName(photo).exists() && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The downloaded 300x600 PNG shows at its full 600 px height, and the placeholder hides.
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.chat_image_download).getVisibility());
        // With the file present, a second tap opens the viewer.
        image.performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- faults ----

    @Test
    public void aStopAndARecordAtOnceRunOneRecordingAndLeavingTheScreenStopsItOnItsButtons() throws Exception {
        // The permission is granted first, so the first tap records instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<VoiceMessageActivity> recorder = Robolectric.buildActivity(VoiceMessageActivity.class).setup();
        VoiceMessageActivity v = recorder.get();
        View record = v.findViewById(R.id.button_record);
        // a stop and a record within the loop's 100 ms sleep: one recording runs
        int loops = recordLoops();
        record.performClick();
        record.performClick();
        record.performClick();
        // 300 ms lets the stopped loop end and the new one start, leaving exactly one more loop
        // running.
        Thread.sleep(300);
        assertEquals(loops + 1, recordLoops());

        // the screen goes to the background while recording and comes back showing it stopped
        recorder.pause().stop().restart().resume();
        // Leaving the screen stops the recording, so close and play are enabled on its return.
        assertTrue(v.findViewById(R.id.button_cerrar).isEnabled());
        assertTrue(v.findViewById(R.id.button_play).isEnabled());
    }

    @Test
    public void aDownloadCutMidwayIsReportedAndNotSaved() throws Exception {
        final MisMensajesActivity a = SmsTest.open(SmsTest.PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        sendMedia(a, R.id.nuevo_sms_voz, "audio_file", voiceFile(), 2);
        // The only media row, at position 1, is the voice message just sent.
        Mensaje voice = (Mensaje) list.getItemAtPosition(1);
        assertTrue(ClientUtils.getAudioFullFileName(voice).delete());
        pullDown((SwipeRefreshLayout) a.findViewById(R.id.pull2refresh));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three list calls: the open, the one send and this refresh, all finished before
                // the download is tried.
                return server.calls("client_missms.php").size() == 3 && !((SwipeRefreshLayout) a.findViewById(R.id.pull2refresh)).isRefreshing();
            }
        });

        // the connection drops halfway through the download
        ServerSocket cut = cutServer();
        // Sends the requests built from Constants.kRDC_S, including the row's download, to the
        // cutting server.
        Constants.kRDC_S = "http://127.0.0.1:" + cut.getLocalPort() + "/";
        list.getChildAt(1).findViewById(R.id.chat_play_or_download).performClick();
        assertEquals("No se puede descargar el fichero del mensaje.", message(waitForDialog(ShadowDialog.getLatestDialog())));
        // Half a file is never saved; the download reports failure and nothing is left under the
        // message's name.
        assertFalse(ClientUtils.getAudioFullFileName(voice).exists());
        // Closing makes the server thread's accept throw, which ends that thread.
        cut.close();
    }

    // ---- the app's joins ----

    /** Opens the form for Ana, taps the voice or photo button and hands a file back as the recorder or picker screen does. */
    private static void sendMedia(final MisMensajesActivity a, int button, String extra, File file, final int rows) {
        a.findViewById(R.id.button_new_sms).performClick();
        ShadowLooper.idleMainLooper();
        SmsTest.fill(a, "Ana", SmsTest.ANA, "");
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The result copies the started intent and adds the file path under the extra that the SMS
        // screen reads, as the recorder or picker would.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent(started.intent).putExtra(extra, file.getAbsolutePath()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the list has the expected row count and the new-message form has
                // closed.
                return ((ListView) a.findViewById(R.id.table_view)).getCount() == rows && a.findViewById(R.id.nuevo_sms_view).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Waits as ServerTest.waitFor does, with the player's clock running (100 ms a turn). */
    private static void whilePlaying(final Callable<Boolean> condition) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll advances the main looper's clock by 100 ms before checking, so the
                // player's timers fire.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return condition.call();
            }
        });
    }

    /** The output file of the recording under way (a shadowed MediaRecorder writes nothing into it). */
    private static File recording() throws ReflectiveOperationException {
        Field recorder = AudioRecorder.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        // AudioRecorder.getInstance gives the one recorder, and the shadow of its private
        // MediaRecorder exposes the output path.
        return new File(shadowOf((MediaRecorder) recorder.get(AudioRecorder.getInstance())).getOutputPath());
    }

    /** Record loops running now (RecordingThread.record on a thread's stack). */
    private static int recordLoops() {
        int loops = 0;
        // Counts stack frames on every thread, so each running record loop counts once.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(RecordingThread.class.getName()) && e.getMethodName().equals("record")) loops++;
        return loops;
    }

    /** A server whose every answer stops after 500 of its 1000 bytes and whose connection then drops, as a lost network does. */
    private static ServerSocket cutServer() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is bound to loopback only.
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads the request's header lines until the blank line that ends them,
                        // and ignores the body.
                        while (!in.readLine().isEmpty()) {
                        }
                        // Declares 1000 bytes but sends only 500, so the client is still waiting
                        // when the connection drops.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
                        s.getOutputStream().write(new byte[500]);
                        s.getOutputStream().flush();
                        // The pause lets the client read the 500 bytes before the cut.
                        Thread.sleep(300);
                        // A linger time of 0 makes close reset the connection rather than end it
                        // cleanly, so the read fails.
                        s.setSoLinger(true, 0);
                        s.close();
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
        return socket;
    }

    private static File voiceFile() throws IOException {
        // Written to the app's cache with the VOICE bytes, so the later download can be compared
        // against them.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.file.m4a");
        Files.write(f.toPath(), VOICE);
        return f;
    }

    private static File png(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A uniform fill makes the PNG decode to a bitmap of the given size.
        bitmap.eraseColor(0xff2a9df4);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-" + width + "x" + height + ".png");
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }
}
