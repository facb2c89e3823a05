/*
 * Robolectric tests of the promotions screen against the test server. They cover the list, the
 * detail, each kind of join (URL, Facebook share, video ad, rating, game), the error dialogs,
 * sharing, and the reminder alarms set after the list loads. Every test starts with the local
 * `start`, which keeps `controller` and `activity` for all the helpers. Helpers idle the main
 * looper before reading the UI so that posted fragment transactions and adapter binds have run.
 * Joins are checked through the server's recorded client_promo_join.php calls. The first entry is
 * the join sent by the action button. For a join that completes, a second entry carries `c` = "1".
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdActivity;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.synerio.recargasnauta.activities.GameActivity;
import com.synerio.recargasnauta.activities.GamePortraitActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.activities.RankingActivity;
import com.synerio.recargasnauta.fragments.PromoDetailFragment;
import com.synerio.recargasnauta.fragments.PromosFragment;
import com.synerio.recargasnauta.receivers.AlarmReceiver;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Promotions, their detail, the join steps, sharing and rating, and the local reminders. */
public class PromotionsTest extends ServerTest {

    /**
     * Kept so that tests can recreate the activity or drive it through pause, stop and resume.
     */
    private ActivityController<Promociones2Activity> controller;
    /**
     * Replaced after `recreate`, because the recreated screen is a new instance and every helper
     * reads from this field.
     */
    private Promociones2Activity activity;

    @Test
    public void openPromotionShowsItsDetailBackListsAgainAndAnEndedOneOffersItsRanking() {
        start();
        tap("Juega a Globos");
        assertTrue(content() instanceof PromoDetailFragment);
        View detail = content().getView();
        assertEquals("Juega a Globos", text(detail, R.id.title));
        assertEquals("Consigue la mejor puntuación de la semana y gana una recarga.", text(detail, R.id.description));
        assertNotNull(((ImageView) detail.findViewById(R.id.image)).getDrawable());
        assertEquals("Jugar", text(detail, R.id.button_action));
        // The ranking section is visible on this promotion's detail.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ranking_container).getVisibility());

        // Back from the detail must return to the list, not close the screen.
        activity.onBackPressed();
        waitForPromotions(activity);
        assertTrue(content() instanceof PromosFragment);

        tap("Carrera de la semana pasada");
        AlertDialog ended = (AlertDialog) waitForDialog(null);
        assertEquals("Esta promoción ha finalizado. ¿Quieres ver el ranking?", message(ended));
        ended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent ranking = nextStarted();
        assertEquals(RankingActivity.class.getName(), ranking.getComponent().getClassName());
        // The ranking screen receives the promotion as JSON in the `data` extra.
        assertTrue(ranking.getStringExtra("data").contains("\"name\":\"carrera\""));
        // Accepting the dialog leaves the list in place instead of opening a detail.
        assertTrue(content() instanceof PromosFragment);
    }

    @Test
    public void aDetailShownStaysShownWhenTheScreenIsRecreated() {
        start();
        tap("Juega a Globos");
        // Recreating the activity destroys it and builds a new one. The assertions check that the
        // detail fragment was restored along with its content.
        activity = controller.recreate().get();
        assertTrue(content() instanceof PromoDetailFragment);
        assertEquals("Juega a Globos", text(content().getView(), R.id.title));
    }

    @Test
    public void anUpcomingPromotionEndingOnTheSameDayOfALaterMonthShowsBothDates() {
        // The start is the 1st of the month two months ahead and the end is the 1st of the
        // following month. For a run in March in an English locale that gives 1 May and 1 June, so
        // the label expected is "Del 1/May al 1/Jun".
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, 2);
        from.set(Calendar.DAY_OF_MONTH, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        // The dates are set before `start`, so the list loads with them.
        server.setPromotionDates("108", from.getTime(), to.getTime());
        start();
        String first = "1/" + from.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        String last = "1/" + to.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        assertEquals("Del " + first + " al " + last, text(row("Recarga doble Cubacel").itemView, R.id.dates));
    }

    @Test
    public void joinUrlPostsTheJoinAndOpensThePage() {
        start();
        tap("Conoce nuestras recargas");
        action();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opened is the promotion's page on the test server, and exactly one join naming
        // promotion 101 was posted.
        assertEquals(server.url() + "promo.php?id=101", page.getDataString());
        assertEquals(1, server.calls("client_promo_join.php").size());
        assertEquals("101", server.calls("client_promo_join.php").get(0).get("promo"));
    }

    @Test
    public void joinShareFbSharesAndItsSuccessSendsTheCompletionJoin() {
        start();
        tap("Comparte y gana");
        action();
        AlertDialog step = (AlertDialog) waitForDialog(null);
        assertEquals("Comparte la promoción en tu muro para participar en el sorteo.", message(step));
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A published share answers the dialog, which should produce the thanks dialog and the
        // completion join.
        shareSucceeds(shared());
        Dialog thanks = waitForDialog(step);
        assertEquals("Gracias por participar en la promoción.", message(thanks));
        // Index 1, because entry 0 is the join sent when the action button was tapped.
        Map<String, String> completion = server.calls("client_promo_join.php").get(1);
        assertEquals("102", completion.get("promo"));
        assertEquals("1", completion.get("c"));
        assertEquals("0", completion.get("visited"));
    }

    @Test
    public void joinAdShowsTheAdAndTheNextResumeSendsTheCompletionJoinWithVisited() {
        start();
        tap("Mira un video y participa");
        action();
        Intent ad = nextStarted();
        assertEquals(AdColonyAdActivity.class.getName(), ad.getComponent().getClassName());
        // Builds the ad screen from the intent the app started, then taps its "Ad" and "X" texts.
        Activity adScreen = Robolectric.buildActivity(AdColonyAdActivity.class, ad).setup().get();
        clickText(adScreen, "Ad");
        clickText(adScreen, "X");

        // Cycling the lifecycle back to resume is what sends the completion. The assertions below
        // expect `visited` = "1" here, where the share path sent "0".
        controller.pause().stop().restart().resume();
        Dialog thanks = waitForDialog(null);
        assertEquals("Gracias por participar en la promoción.", message(thanks));
        Map<String, String> completion = server.calls("client_promo_join.php").get(1);
        assertEquals("103", completion.get("promo"));
        assertEquals("1", completion.get("c"));
        assertEquals("1", completion.get("visited"));
    }

    @Test
    public void joinAdWithoutAnAdLoadedSaysVideoNotAvailableAndSendsNothing() {
        start();
        // With the following ad request failing, the tap must show the unavailable-video dialog
        // and post no join at all.
        AdColony.failNextRequest();
        tap("Mira un video y participa");
        action();
        assertEquals("Ahora no hay vídeos disponibles. Inténtalo de nuevo más tarde.", message(waitForDialog(null)));
        assertTrue(server.calls("client_promo_join.php").isEmpty());
    }

    @Test
    public void joinRateOpensTheMarketAndJoinGameOpensTheGameScreenOfItsOrientation() {
        start();
        tap("Valora la app");
        action();
        AlertDialog step = (AlertDialog) waitForDialog(null);
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rating opens the store page for the app's own package id.
        assertEquals("market://details?id=com.synerio.recargasnauta", nextStarted().getDataString());

        activity.onBackPressed();
        waitForPromotions(activity);
        tap("Juega a Globos");
        action();
        Intent game = nextStarted();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getStringExtra("data").contains("\"name\":\"globos\""));

        activity.onBackPressed();
        waitForPromotions(activity);
        tap("Torre de recargas");
        action();
        assertEquals(GamePortraitActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aJoinWhoseConnectionStallsEndsInTheErrorDialog() throws Exception {
        start();
        tap("Conoce nuestras recargas");
        // A socket that is listened on but never accepted: the connection can open, yet no reply
        // ever comes.
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Pointing kRDC_S at that port makes the join request wait until it gives up and shows the
        // error dialog.
        Constants.kRDC_S = "http://127.0.0.1:" + stalled.getLocalPort() + "/";
        action();
        assertEquals("En estos momentos no podemos atender tu petición. Inténtalo de nuevo más tarde.", message(waitForDialog(null)));
        // Closed only after the dialog was seen, so the request stays stalled until then.
        stalled.close();
    }

    @Test
    public void joinOfAPromotionNotStartedYetShowsTheServerError() {
        start();
        tap("Recarga doble Cubacel");
        action();
        // The refusal from the server is shown in the dialog with the promotion's title quoted.
        assertEquals("La promoción \"Recarga doble Cubacel\" todavía no ha comenzado.", message(waitForDialog(null)));
        // The join sent has no `c` parameter.
        assertNull(server.calls("client_promo_join.php").get(0).get("c"));
    }

    @Test
    public void shareOpensTheShareDialogWithThePromotionFieldsThanksOnResultAndRateOpensTheMarket() {
        start();
        tap("Comparte y gana");
        content().getView().findViewById(R.id.button_fb).performClick();
        Intent share = shared();
        // this Facebook SDK passes only the link on (it drops title, description and image), so
        // those are read from what Promociones2Activity.shareFb was given, as it logs them
        Bundle feed = NativeProtocol.getMethodArgumentsFromIntent(share).getBundle(NativeProtocol.WEB_DIALOG_PARAMS);
        // The only field that travels in the dialog parameters is the link to the promotion's
        // page.
        assertEquals(server.url() + "promo.php?id=102", feed.getString("link"));
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.LOG_TAG)) logs.add(item.msg);
        assertTrue(logs.contains("Title: Comparte y gana"));
        assertTrue(logs.contains("Text: Recargas a Cuba con Recargas Nauta"));
        assertTrue(logs.contains("Icono: " + server.url() + "icono.png"));

        shareSucceeds(share);
        Dialog thanks = waitForDialog(null);
        assertEquals("Gracias por compartir la promoción.", message(thanks));
        // A plain share shows its own thanks and posts no join.
        assertTrue(server.calls("client_promo_join.php").isEmpty());

        content().getView().findViewById(R.id.button_valorar).performClick();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store page opened by the rating button matches the one reached through the rate
        // join.
        assertEquals("market://details?id=com.synerio.recargasnauta", market.getDataString());
    }

    @Test
    public void remindersAreSetAt10OnTheFirstAndLastDayAheadAndCancelledOtherwise() {
        // an alarm left from when "Conoce nuestras recargas" (101) had not started yet
        Application app = RuntimeEnvironment.getApplication();
        // Initialised by hand because the app is not started yet. The alarm created here, one day
        // ahead under code 101, must be cancelled by `start`.
        ClientUtils.init(app);
        ClientUtils.createNotification(101, "¡Dale!", "Recargas Nauta", "Ya comenzó", day(1));
        assertNotNull(alarm(101));

        start();
        assertNull(alarm(101));
        // The end alarm uses the negated id, at 10:00 ten days ahead. `day` leaves milliseconds
        // unset, so both sides are cut to whole seconds before comparing.
        assertEquals(day(10).getTime() / 1000, alarm(-101).triggerAtTime / 1000);
        assertEquals(day(5).getTime() / 1000, alarm(108).triggerAtTime / 1000);
        assertEquals(day(12).getTime() / 1000, alarm(-108).triggerAtTime / 1000);
        // Promotions 107 and 999999 get neither a start alarm nor an end alarm.
        assertNull(alarm(107));
        assertNull(alarm(-107));
        assertNull(alarm(999999));
        assertNull(alarm(-999999));
        long reminder = System.currentTimeMillis() + 21L * 24 * 3600 * 1000;
        // The general reminder under code 0 is about 21 days out. A minute's tolerance covers the
        // time between setting it during `start` and this check.
        assertTrue(Math.abs(alarm(0).triggerAtTime - reminder) < 60000);
    }

    // ---- helpers ----

    /** Starts the app from its launcher activity and waits for Promociones2Activity's list. */
    private void start() {
        controller = startApp();
        activity = controller.get();
        // Waits for the list, so a test can find rows as soon as `start` returns.
        waitForPromotions(activity);
    }

    private Fragment content() {
        // Idles first so that a pending fragment transaction has been applied before the "content"
        // tag is looked up.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("content");
    }

    /** Taps the card of the promotion with that title. */
    private void tap(String title) {
        row(title).itemView.findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the promotion with that title, scrolling the list to it. */
    private PromosFragment.PromoAdapter.ViewHolderProduct row(String title) {
        RecyclerView list = activity.findViewById(R.id.table_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The RecyclerView binds only rows near the visible area. Scrolling to each position
            // and idling makes that row's holder exist before it is read.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            PromosFragment.PromoAdapter.ViewHolderProduct row = (PromosFragment.PromoAdapter.ViewHolderProduct) list.findViewHolderForAdapterPosition(i);
            if (row != null && title.equals(row.mItem.getTitle())) {
                return row;
            }
        }
        // Reached only when no bound row has that title.
        throw new AssertionError("no promotion " + title);
    }

    /** Taps the detail's action button once its ad request has had its answer. */
    private void action() {
        ShadowLooper.idleMainLooper();
        content().getView().findViewById(R.id.button_action).performClick();
    }

    /** The Facebook share dialog the activity started for a result. */
    private Intent shared() {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        return started.intent;
    }

    /** Answers the share dialog with a published post, as FacebookActivity does. */
    private void shareSucceeds(Intent share) {
        Bundle post = new Bundle();
        // A `post_id` in the result marks the share as published.
        post.putString("post_id", "1234_5678");
        // `receiveResult` delivers the built protocol result to the activity as the result of that
        // share intent.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share, post, null));
    }

    private static void clickText(Activity screen, String label) {
        List<View> found = new ArrayList<View>();
        // The cast matches the ArrayList parameter of `findViewsWithText`. The first view whose
        // text matches is the one clicked.
        screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The alarm set for AlarmReceiver with that request code, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(int code) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The request code alone is not enough, so the saved intent must also target
            // AlarmReceiver.
            if (shadowOf(alarm.operation).getRequestCode() == code
                    && AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** 10:00 of the day that many days from today. */
    private static java.util.Date day(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Milliseconds are left as they were, which is why callers compare times in whole seconds.
        return cal.getTime();
    }
}
