/*
 * Drives the free-recharge screen end to end against the test server. It starts the app, taps the
 * first promotion row so the credits fragment opens, and checks the progress text, bar,
 * description and video card against the progress the server holds for this device. A watched
 * video is simulated by accepting the offer dialog, building and finishing the ad activity, then
 * taking the host activity through pause, stop, restart and resume so that the completion is sent.
 * start and firstRow set controller, activity and credits, and every helper reads them, so start
 * must run first.
 */
package com.synerio.recargasnauta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdActivity;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.fragments.CreditsFragment;
import com.synerio.recargasnauta.fragments.PromosFragment;
import com.victor.loading.rotate.RotateLoading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free recharge earned by watching videos (CreditsFragment). */
public class FreeRechargeTest extends ServerTest {

    /**
     * Kept so that watchVideo can take the host activity through its lifecycle after the ad
     * closes.
     */
    private ActivityController<Promociones2Activity> controller;
    private Promociones2Activity activity;
    /**
     * Root view of the credits fragment; firstRow replaces it each time it opens the screen.
     */
    private View credits;

    @Test
    public void firstRowOpensCreditsWithTheProgressAndTheVideoCardTurnsGreenWhenAnAdFills() {
        server.setProgress(DEVICE, 50);
        openCredits();
        // The server's 50 is shown with a comma and two decimals, as "50,00%", while the bar takes
        // the integer 50.
        assertEquals("50,00%", text(credits, R.id.progreso));
        assertEquals(50, ((ProgressBar) credits.findViewById(R.id.progress_bar_2)).getProgress());
        assertEquals("Mira vídeos hasta llegar al 100% y consigue una recarga gratis.", text(credits, R.id.progress_desc));
        assertEquals(View.GONE, credits.findViewById(R.id.progress_button).getVisibility());
        // The card only turns green once an ad has filled, so this waits for the colour instead of
        // reading it once.
        waitForGreenCard();
    }

    @Test
    public void withoutAnAdTheVideoCardSaysVideoNotAvailable() {
        // With the next ad request failing, the card never fills and a tap gives the no-video
        // dialog.
        AdColony.failNextRequest();
        openCredits();
        credits.findViewById(R.id.button_video).performClick();
        assertEquals("Ahora no hay vídeos disponibles. Inténtalo de nuevo más tarde.", message(waitForDialog(null)));
        // No share request is sent when there is no ad to show.
        assertTrue(server.calls("client_share_request.php").isEmpty());
    }

    @Test
    public void watchingAVideoSendsItsCompletionOnResumeAndTheBarShowsTheNewProgress() {
        server.setProgress(DEVICE, 50);
        openCredits();
        // From 50 the first video reaches 75 and the second reaches 100, so each completed video
        // adds 25 points here.
        watchVideo("Llevas un 75% de tu recarga gratis.");
        assertEquals("75,00%", text(credits, R.id.progreso));
        assertEquals(75, ((ProgressBar) credits.findViewById(R.id.progress_bar_2)).getProgress());
        Map<String, String> request = server.calls("client_share_request.php").get(0);
        assertEquals("ad", request.get("type"));
        assertEquals("1", request.get("is_promo"));
        Map<String, String> seen = server.calls("client_share_video.php").get(0);
        // The completion is sent with visited=0 because watchVideo never taps the ad.
        assertEquals("0", seen.get("visited"));
        assertEquals("1", seen.get("is_promo"));
    }

    @Test
    public void aSecondVideoInTheSameScreenAlsoCountsUpTo100() {
        server.setProgress(DEVICE, 50);
        openCredits();
        watchVideo("Llevas un 75% de tu recarga gratis.");
        watchVideo("Has completado tu recarga gratis. Ya puedes hacerla desde Nueva recarga.");
        assertEquals("100,00%", text(credits, R.id.progreso));
        // The progress button only appears once the progress reaches 100.
        assertEquals(View.VISIBLE, credits.findViewById(R.id.progress_button).getVisibility());
    }

    @Test
    public void at100ItSaysCompletedItsButtonOpensNuevaRecargaAndNoMoreVideosAreTaken() {
        server.setProgress(DEVICE, 100);
        openCredits();
        assertEquals("¡Completado! Ya puedes pedir tu recarga gratis.", text(credits, R.id.progress_desc));

        // Even at 100 the card still fills, but a tap on it gives the already-completed dialog and
        // no offer.
        waitForGreenCard();
        credits.findViewById(R.id.button_video).performClick();
        assertEquals("Ya completaste tu recarga gratis. ¡Úsala en Nueva recarga!", message(waitForDialog(null)));
        // Runs the main-thread tasks the dialog left queued before the progress button is tapped.
        ShadowLooper.idleMainLooper();

        credits.findViewById(R.id.progress_button).performClick();
        assertEquals(NuevaRecargaActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening NuevaRecargaActivity from here also finishes the promotions screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aProgressErrorIsShownAndTheBarStaysAtZero() {
        start();
        // The server is closed only after start, so the promotion list still loads and only the
        // progress request made by the first row fails.
        server.setClosed(true);
        firstRow();
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(waitForDialog(null)));
        // After the error the text keeps its initial 0,00%.
        assertEquals("0,00%", text(credits, R.id.progreso));
    }

    // ---- helpers ----

    /** Taps the video card, accepts the video, watches it without clicking and comes back to the app. */
    private void watchVideo(String result) {
        // The offer dialog only appears for a filled ad, so the card must be green before the tap.
        waitForGreenCard();
        // Passed to waitForDialog so that the wait is for a dialog newer than this one.
        Dialog before = ShadowDialog.getLatestDialog();
        credits.findViewById(R.id.button_video).performClick();
        AlertDialog offer = (AlertDialog) waitForDialog(before);
        assertEquals("¡Tenemos un vídeo para ti!", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent ad = nextStarted();
        assertEquals(AdColonyAdActivity.class.getName(), ad.getComponent().getClassName());
        // The ad activity is set up and finished without a tap, which is why the completion
        // reports visited=0.
        Robolectric.buildActivity(AdColonyAdActivity.class, ad).setup().get().finish();

        // The completion is sent on resume, so the host goes through a full stop and restart, as
        // when the user comes back from the ad.
        controller.pause().stop().restart().resume();
        AlertDialog done = (AlertDialog) waitForDialog(offer);
        assertEquals(result, message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued by dismissing the result dialog so that the next watchVideo starts
        // from a settled screen.
        ShadowLooper.idleMainLooper();
    }

    private void openCredits() {
        start();
        firstRow();
        // The rotating loader stops when the progress answer has been handled, so its stop means
        // the screen is filled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((RotateLoading) credits.findViewById(R.id.loading)).isStart();
            }
        });
    }

    /** Taps the first row, which is the free recharge, and keeps the credits screen it opens. */
    private void firstRow() {
        RecyclerView list = activity.findViewById(R.id.table_view);
        // Row 0 must already be bound, because findViewHolderForAdapterPosition returns null for a
        // row that is not laid out, and the next line would then fail.
        PromosFragment.PromoAdapter.ViewHolderProduct row = (PromosFragment.PromoAdapter.ViewHolderProduct) list.findViewHolderForAdapterPosition(0);
        assertEquals("Recarga gratis", row.mItem.getTitle());
        row.itemView.findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        // The screen a row opens is placed under the "content" tag, so this is how the fragment
        // and its view are found.
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("content");
        assertTrue(content instanceof CreditsFragment);
        credits = content.getView();
    }

    private void waitForGreenCard() {
        // The card's colour is compared with this resource colour.
        final int green = activity.getResources().getColor(R.color.recargadobleacuba_verde);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((CardView) credits.findViewById(R.id.button_video)).getCardBackgroundColor().getDefaultColor() == green;
            }
        });
    }

    /** Starts the app from its launcher activity and waits for Promociones2Activity's list. */
    private void start() {
        controller = startApp();
        activity = controller.get();
        // Both tests that start the app need the promotion list loaded before firstRow can find
        // row 0.
        waitForPromotions(activity);
    }
}
