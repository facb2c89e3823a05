/*
 * Exercises the game screens against the test server. Each game is downloaded as a zip, unpacked
 * into a folder named after it inside the app's files directory, and loaded into a WebView. The
 * game talks to the app through gateway URLs that the WebView client intercepts, and the answers
 * go back as javascript:gateway_receive calls. The helpers act as the page (gateway), as the
 * promotion detail screen that opens games and rankings (start, ranking), and as the user going
 * through an ad (watchAd). The web field holds the WebView of the game opened last, so gateway and
 * every loaded-URL assertion read that game. The before-hook gives every test the device token
 * first.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdActivity;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.synerio.recargasnauta.activities.GameActivity;
import com.synerio.recargasnauta.activities.GamePortraitActivity;
import com.synerio.recargasnauta.activities.RankingActivity;
import com.synerio.recargasnauta.utils.ClientUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games: play (download, unzip, load, init, score, exit), share from the game, and the ranking. */
public class GamesTest extends ServerTest {

    /**
     * Every helper that opens a game overwrites this field, so a test that opens a second game
     * must not expect gateway calls to reach the first one.
     */
    private WebView web;

    /** The app's start: the launcher gets this device's token from client_init.php. */
    @Before
    public void init() {
        initApp();
    }

    @Test
    public void playDownloadsTheGameInitsSendsAScoreAndExits() throws Exception {
        // Both games take the same path. torre's data says portrait, so it is opened as
        // GamePortraitActivity and that activity's manifest entry must be portrait, while globos
        // stays landscape.
        for (String name : new String[]{"globos", "torre"}) {
            GameActivity game = play(name);
            assertEquals("torre".equals(name) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    game.getPackageManager().getActivityInfo(game.getComponentName(), 0).screenOrientation);
            // The page is loaded as data with the game's folder as its base URL, so relative paths
            // in the game resolve inside the unpacked folder.
            File index = new File(game.getFilesDir(), name + "/index.html");
            assertTrue(index.exists());
            assertEquals("file://" + index.getParent() + "/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
            // The loaded HTML must contain the gateway_receive function and show the stored best,
            // which is 0 before any score.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("function gateway_receive"));
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Récord: <b id=\"best\">0</b>"));

            Dialog before = ShadowDialog.getLatestDialog();
            // The data is the URL-encoded JSON {"score":42}.
            gateway(game, name, "action=score&data=%7B%22score%22%3A42%7D");
            assertEquals("¡Nuevo récord: 42 puntos!", message(waitForDialog(before)));
            // A first score of 42 beats the best of 0, so the page gets score 42, best 42 and
            // record 1, and the dialog announces a new record.
            assertEquals("javascript:gateway_receive('score','{\"score\":42,\"best\":42,\"record\":1}')", shadowOf(web).getLastLoadedUrl());
            // Only the last game_score call is read, because the loop posts one score per game.
            assertEquals("42", server.calls("game_score.php").get(server.calls("game_score.php").size() - 1).get("score"));

            // action=exit finishes the game activity.
            gateway(game, name, "action=exit");
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void shareFromTheGameReportsTheFacebookShareAndTheWatchedAd() {
        // The controller is kept so that the game can be restarted after the ad.
        ActivityController<? extends GameActivity> controller = start("globos");
        GameActivity game = controller.get();

        // p=fb: the share dialog (FacebookActivity), and its success is reported
        gateway(game, "globos", "action=share&data=%7B%22p%22%3A%22fb%22%7D");
        final ShadowActivity shadow = shadowOf(game);
        final ShadowActivity.IntentForResult[] share = new ShadowActivity.IntentForResult[1];
        // The share dialog is started for a result, so it is taken from the activity's for-result
        // queue, polled until it appears.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                share[0] = shadow.getNextStartedActivityForResult();
                return share[0] != null;
            }
        });
        assertEquals(FacebookActivity.class.getName(), share[0].intent.getComponent().getClassName());
        assertEquals("fb", server.calls("game_share_request.php").get(0).get("type"));
        // A result bundle with a post_id, wrapped by the SDK's own protocol helper, is passed back
        // as a completed share.
        Bundle posted = new Bundle();
        posted.putString("post_id", "1");
        Dialog before = ShadowDialog.getLatestDialog();
        shadow.receiveResult(share[0].intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share[0].intent, posted, null));
        assertEquals("¡Gracias por compartir!", message(waitForDialog(before)));
        assertEquals("fb", server.calls("game_share.php").get(0).get("type"));
        assertEquals("javascript:gateway_receive('share','{\"shared\":\"fb\"}')", shadowOf(web).getLastLoadedUrl());

        // p=ad: the server's word, the video, a tap on it, and on return the watched ad is reported
        watchAd(controller);
        before = ShadowDialog.getLatestDialog();
        controller.restart().resume();
        waitForDialog(before);
        // Index 1 because index 0 is the Facebook share reported above.
        Map<String, String> reported = server.calls("game_share.php").get(1);
        assertEquals("ad", reported.get("type"));
        assertEquals("1", reported.get("visited"));
        assertEquals("globos", reported.get("game"));

        // reported once: the flags are cleared
        assertFalse(ClientUtils.storeBoolean("game.mProcessIntertitial"));
        assertFalse(ClientUtils.storeBoolean("game.mIntertitialVisited"));
    }

    @Test
    public void rankingListsThePlayersBestFirstWithThisDeviceGreenAndCloses() {
        Dialog before = ShadowDialog.getLatestDialog();
        GameActivity game = play("globos");
        gateway(game, "globos", "action=score&data=%7B%22score%22%3A42%7D");
        // The score must be stored before the ranking is opened, or this device would not appear
        // in it.
        waitForDialog(before);

        RankingActivity ranking = ranking("globos");
        ListView list = ranking.findViewById(R.id.ranking);
        // Child 0 exists even when there are no players (see the empty-ranking test), so player
        // rows start at child 1.
        View mine = list.getChildAt(1);
        // This device's 42 beats the server's other player at 31, so it is ranked first, labelled
        // as your position and drawn green while others are white.
        assertEquals("1. Esta es tu posición\n42\n", texts(mine));
        assertEquals(ranking.getResources().getColor(R.color.recargadobleacuba_verde),
                ((ColorDrawable) mine.findViewById(R.id.cell_ranking_bg).getBackground()).getColor());
        assertEquals("2. Dayami\n31\n", texts(list.getChildAt(2)));
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.cell_ranking_bg).getBackground()).getColor());
        assertEquals("globos", server.calls("game_ranking.php").get(0).get("game"));

        ranking.findViewById(R.id.ranking_button_cerrar).performClick();
        assertTrue(ranking.isFinishing());
        // Closing the ranking with its button finishes it with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ranking).getResultCode());
    }

    @Test
    public void gameErrorsShowTheirDialogAndReachThePage() {
        // no video to show
        AdColony.failNextRequest();
        GameActivity game = play("globos");
        Dialog before = ShadowDialog.getLatestDialog();
        // The data here is {"p":"ad"}, a share by watching a video.
        gateway(game, "globos", "action=share&data=%7B%22p%22%3A%22ad%22%7D");
        assertEquals("En estos momentos no disponemos de ningún video para mostrarte. Inténtalo de nuevo más tarde.", message(waitForDialog(before)));
        assertEquals(0, server.calls("game_share_request.php").size());

        // the server's error goes to the player and to the page
        server.setClosed(true);
        before = ShadowDialog.getLatestDialog();
        gateway(game, "globos", "action=score&data=%7B%22score%22%3A42%7D");
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(waitForDialog(before)));
        // A failed score is also passed to the page, as {"error":1}, so the game can react.
        assertEquals("javascript:gateway_receive('score','{\"error\":1}')", shadowOf(web).getLastLoadedUrl());

        // a game that cannot be downloaded
        server.setClosed(false);
        before = ShadowDialog.getLatestDialog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra("data", data("pelota"));
        // Counting the shown dialogs checks that the download failure shows exactly one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        GameActivity missing = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertEquals("Se ha producido un error y no se pudo descargar el juego. Inténtelo de nuevo más tarde.", message(waitForDialog(before)));
        // The status view is hidden after a failed download as well.
        waitForVisibility(missing.findViewById(R.id.status_view), View.GONE);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSoundIsReleasedWhenItEndsOrTheGameCloses() {
        // Every MediaPlayer the app creates is collected in creation order, so players.get(0)
        // belongs to the first sound.
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        ActivityController<? extends GameActivity> controller = start("globos");
        // The shadow player only plays sources it has info for; a 100 ms duration with no
        // preparation delay lets it finish within the 200 ms idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.get().getFilesDir() + "/globos/pop.mp3"), new ShadowMediaPlayer.MediaInfo(100, 0));
        gateway(controller.get(), "globos", "action=sound&data=%7B%22sound%22%3A%22pop.mp3%22%7D");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Once playback completes the app releases the player, which puts it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        gateway(controller.get(), "globos", "action=sound&data=%7B%22sound%22%3A%22pop.mp3%22%7D");
        // The second sound is still playing when the activity is destroyed, which must release it
        // too.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void rankingLeftWhileLoadingLoadsAgainOnReturn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class);
        intent.putExtra("data", data("globos"));
        ActivityController<RankingActivity> controller;
        // The activity is set up and stopped inside this block, so, as the comment below says, the
        // answer comes only after the user has left the screen.
        synchronized (server) {
            // the server answers once the user has switched to another app
            controller = Robolectric.buildActivity(RankingActivity.class, intent).setup();
            controller.pause().stop();
        }
        // On return the screen must load the ranking again and fill the list.
        controller.restart().resume();
        waitForVisibility(controller.get().findViewById(R.id.status_view), View.GONE);
        // No score is posted in this test, so the server's only player is ranked first.
        assertEquals("1. Dayami\n31\n", texts(((ListView) controller.get().findViewById(R.id.ranking)).getChildAt(1)));
    }

    @Test
    public void rankingShowsNoDataWhenEmptyAndTheServersError() {
        RankingActivity ranking = ranking("torre");
        // torre has no ranking entries, so the no-data view shows and the list holds only child 0.
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.no_data).getVisibility());
        assertEquals(1, ((ListView) ranking.findViewById(R.id.ranking)).getChildCount());

        server.setClosed(true);
        Dialog before = ShadowDialog.getLatestDialog();
        // The ranking helper still waits for the status view to hide before the error dialog is
        // checked.
        ranking("globos");
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(waitForDialog(before)));
    }

    @Test
    public void anAdWatchedWhileTheGameWasClosedIsReportedAfterTheNextInit() {
        // The ad is watched and the activity destroyed without ever resuming, so the report stays
        // pending.
        ActivityController<? extends GameActivity> first = start("globos");
        watchAd(first);
        first.destroy();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra("data", data("globos"));
        final GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        web = game.findViewById(R.id.web_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Loading the page alone reports nothing; the pending ad is only sent after the page's
        // init.
        assertEquals(0, server.calls("game_share.php").size());
        gateway(game, "globos", "action=init");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.calls("game_share.php").size() == 1;
            }
        });
        assertEquals("ad", server.calls("game_share.php").get(0).get("type"));
        assertEquals("1", server.calls("game_share.php").get(0).get("visited"));
    }

    // ---- the app's joins ----

    /** A game promotion's data, as client_mispromociones.php gives it (seed.json). */
    private String data(String name) {
        // Only torre is portrait, and the orientation in this JSON decides which activity start
        // opens.
        String orientation = "torre".equals(name) ? "portrait" : "landscape";
        return "{\"name\":\"" + name + "\",\"url\":\"" + server.url() + "games/" + name + ".zip\",\"orientation\":\"" + orientation + "\",\"ranking\":\"1\"}";
    }

    private GameActivity play(String name) {
        return start(name).get();
    }

    /** Opens a game the way PromoDetailFragment.detail_game does, lets it load and sends the page's init. */
    private ActivityController<? extends GameActivity> start(final String name) {
        // The activity class follows the data's orientation, so portrait games reach
        // GamePortraitActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), data(name).contains("\"portrait\"") ? GamePortraitActivity.class : GameActivity.class);
        intent.putExtra("data", data(name));
        ActivityController<? extends GameActivity> controller = launchController(intent);
        GameActivity game = controller.get();
        web = game.findViewById(R.id.web_view);
        // Waiting for this game's own base URL guards against a page left from an earlier game.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
                return page != null && page.baseUrl.endsWith("/" + name + "/");
            }
        });
        // The status view stays up after the page loads and only hides once the page's init
        // arrives.
        assertEquals(View.VISIBLE, game.findViewById(R.id.status_view).getVisibility());
        gateway(game, name, "action=init");
        waitForVisibility(game.findViewById(R.id.status_view), View.GONE);
        // The init answer carries the stored best, 0 for a game not played yet in this test.
        assertEquals("javascript:gateway_receive('init','{\"best\":0}')", shadowOf(web).getLastLoadedUrl());
        return controller;
    }

    /** Opens a game's ranking the way PromoDetailFragment.onRankingPressed does and waits for its rows. */
    private RankingActivity ranking(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class);
        intent.putExtra("data", data(name));
        // The calls are counted before opening, so the wait needs a new ranking request and not
        // one from an earlier screen.
        final int calls = server.calls("game_ranking.php").size();
        final RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.calls("game_ranking.php").size() > calls && ranking.findViewById(R.id.status_view).getVisibility() == View.GONE;
            }
        });
        return ranking;
    }

    /** The page's p=ad: the server's word, Aceptar, the video (the game screen goes to the background), a tap on the video and its close button. */
    private void watchAd(ActivityController<? extends GameActivity> controller) {
        Dialog before = ShadowDialog.getLatestDialog();
        // The data here is {"p":"ad"}.
        gateway(controller.get(), "globos", "action=share&data=%7B%22p%22%3A%22ad%22%7D");
        Dialog go = waitForDialog(before);
        assertEquals("Mira el video completo para compartir el juego.", message(go));
        // Only the last share request is read, since a test can go through more than one ad.
        assertEquals("ad", server.calls("game_share_request.php").get(server.calls("game_share_request.php").size() - 1).get("type"));
        ((AlertDialog) go).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's tasks must run before the ad activity shows up in the started
        // queue.
        ShadowLooper.idleMainLooper();
        // started drains the whole queue, so the activities started before the ad do not get in
        // the way.
        tapAd(controller, started(AdColonyAdActivity.class));
    }

    /** What the page does: it opens gateway?... relative to the game's folder. */
    private void gateway(GameActivity game, String name, String query) {
        // The URL sits in the game's folder inside the files directory, where a relative link from
        // the page resolves.
        String url = "file://" + game.getFilesDir().getAbsolutePath() + "/" + name + "/gateway?" + query;
        // The client must claim the URL by returning true, or the WebView would try to load it as
        // a page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // Gateway handlers post work to the main thread, so it is run before the caller checks
        // dialogs or URLs.
        ShadowLooper.idleMainLooper();
    }

    /** The last started activity of that class. */
    private static Intent started(Class<? extends Activity> type) {
        Intent found = null, next;
        // Drains the started-activity queue and keeps the last match; afterwards
        // getNextStartedActivity has nothing left from before.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) found = next;
        }
        assertNotNull(type.getName(), found);
        return found;
    }
}
