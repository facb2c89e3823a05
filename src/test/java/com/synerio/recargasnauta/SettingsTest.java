/*
 * Drives the settings screen end to end under Robolectric against the server that ServerTest
 * provides. Each test reaches AjustesActivity through the app's start and the tab bar, then acts
 * by clicks and dialog buttons. It checks both what the screen shows and the form fields the
 * server recorded for each endpoint. Sign-in is done by building PhoneSignInActivity from the
 * intent the screen starts and feeding its result back while the settings are stopped. Dialog
 * waits take the last dialog already seen, so each step hands its dialog to the next wait.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.firebase.ui.auth.PhoneSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.synerio.recargasnauta.activities.AjustesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: profile, name, activation through the sign-in stand-in, like, feedback, pages and links. */
public class SettingsTest extends ServerTest {

    /**
     * Runs before every test so no signed-in user carries over; the activation test's checks that
     * the current user is null depend on starting from none.
     */
    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void profileShowsNameBalanceAndMobile() {
        // a phone whose mobile the server already links (seed.json: Yuniel, +5352000001, 10 SMS, Cuba)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "seed-phone-cu");
        sim("cu");
        // With this device id set before the start, the screen shows the profile the server links
        // to the device, and all six checks below follow from that linked mobile.
        AjustesActivity ajustes = ajustes().get();

        assertEquals("Yuniel", text(ajustes, R.id.mi_nombre));
        assertEquals("10", text(ajustes, R.id.mi_saldo));
        assertEquals("+5352000001", text(ajustes, R.id.mi_celular));
        // A linked mobile shows its balance, number and transfer button and hides activation; the
        // activation test checks the reverse state for an unlinked device.
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.mi_saldo_container).getVisibility());
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.mi_celular_container).getVisibility());
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ajustes_button_traspasar).getVisibility());
        assertEquals(View.GONE, ajustes.findViewById(R.id.ajustes_button_activar).getVisibility());
        assertEquals(View.GONE, ajustes.findViewById(R.id.activar_footer).getVisibility());
    }

    @Test
    public void changeNamePostsItAndShowsIt() {
        AjustesActivity ajustes = ajustes().get();

        // rename hands back its dialog so the wait can look for the newer confirmation that comes
        // after it.
        AlertDialog done = rename(ajustes, "Pepe");
        assertEquals("Tus datos se han actualizado correctamente", message(waitForDialog(done)));
        assertEquals("Pepe", text(ajustes, R.id.mi_nombre));
        // get(0) is the first client_update.php post, which must carry the new name and the
        // language code.
        Map<String, String> sent = server.calls("client_update.php").get(0);
        assertEquals("Pepe", sent.get("name"));
        assertEquals("es", sent.get("language"));

        // an unchanged or an empty name sends nothing
        rename(ajustes, "Pepe");
        rename(ajustes, "");
        // Idling the main looper runs any queued work, so a post caused by the two renames above
        // would be recorded before the count is checked.
        ShadowLooper.idleMainLooper();
        // Still one call, so neither the repeated name nor the empty name reached the server.
        assertEquals(1, server.calls("client_update.php").size());
    }

    @Test
    public void activateTheMobileThroughTheSignIn() {
        // The controller is kept because signIn must pause, stop, restart and resume the settings
        // around the sign-in screen.
        ActivityController<AjustesActivity> controller = ajustes();
        AjustesActivity ajustes = controller.get();
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ajustes_button_activar).getVisibility());
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.activar_footer).getVisibility());
        assertEquals(View.GONE, ajustes.findViewById(R.id.mi_saldo_container).getVisibility());
        assertEquals(View.GONE, ajustes.findViewById(R.id.ajustes_button_traspasar).getVisibility());

        // no SIM: nothing to sign in with
        ajustes.findViewById(R.id.ajustes_button_activar).performClick();
        // A null starting dialog makes the wait accept any dialog that appears.
        Dialog noSim = waitForDialog(null);
        assertTrue(message(noSim).startsWith("Esta aplicación sólo funciona en un teléfono móvil con una tarjeta SIM insertada."));
        // No activity was started, so the sign-in screen never opened without a SIM.
        assertNull(shadowOf(ajustes).getNextStartedActivity());

        // Once a SIM is reported, Activar starts the sign-in screen instead of showing the no-SIM
        // message.
        sim("cu");
        // a number of another country: its error and a sign-out
        Dialog wrong = signIn(controller, "+34600000002", noSim);
        // The error names the typed number and the required prefix; the app then signs out, as the
        // next line checks.
        assertEquals("Tu número de teléfono +34600000002 móvil debe comenzar por +53.", message(wrong));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // a mobile that another phone holds is refused by the server
        Dialog held = signIn(controller, "+5352000001", wrong);
        assertEquals("El número +5352000001 ya está activado en otro celular.", message(held));
        // After the server refuses, the activation button stays offered.
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ajustes_button_activar).getVisibility());

        // Each call passes the previous dialog so the wait skips it. The number typed without a
        // country code comes back as +5352123456, both in the message and in the posted mobile.
        AlertDialog activated = (AlertDialog) signIn(controller, "52123456", held);
        assertEquals("Tu celular +5352123456 está activado. Dispones de 5 SMS.", message(activated));
        // Index 1 because the refused +5352000001 attempt was the first client_code_validation.php
        // call; the wrong-country number never reached the server.
        Map<String, String> sent = server.calls("client_code_validation.php").get(1);
        assertEquals("+5352123456", sent.get("mobile"));
        assertEquals(DEVICE, sent.get("identifier_for_vendor"));
        assertEquals("YOUR_CONSUMER_KEY", sent.get("oauth_consumer_key"));
        // The app signs out of Firebase after activating too, so no user is left signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Closing the confirmation refreshes the profile; the idle then lets that refresh land
        // before the checks.
        activated.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("+5352123456", text(ajustes, R.id.mi_celular));
        assertEquals("5", text(ajustes, R.id.mi_saldo));
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.mi_celular_container).getVisibility());
        assertEquals(View.GONE, ajustes.findViewById(R.id.ajustes_button_activar).getVisibility());
        // The server's own record holds the same 5 SMS that the screen shows.
        assertEquals(5, server.smsBalance("+5352123456"));
    }

    @Test
    public void likePostsAndOpensThePage() {
        ActivityController<AjustesActivity> controller = ajustes();
        AjustesActivity ajustes = controller.get();

        // No like dialog exists yet, so null lets the wait take the first one.
        Dialog thanks = like(controller, null);
        assertEquals("¡Gracias por tu ME GUSTA!", message(thanks));
        assertEquals("0", server.calls("client_like_required.php").get(0).get("like"));
        // After a successful like the app-wide flag says no like is required.
        assertEquals(Boolean.FALSE, ((RecargaNautaApp) ajustes.getApplication()).getLikeRequired());

        // With the server closed, a second like shows the service-unavailable message; passing
        // thanks makes the wait skip the first answer.
        server.setClosed(true);
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(like(controller, thanks)));
    }

    @Test
    public void feedbackPostsTheFormAndGoesBack() {
        AjustesActivity ajustes = ajustes().get();
        View form = contact(ajustes);

        fill(ajustes, "Ana", "ana@example.com", "ana@example.com", "¿Cómo recargo?");
        ajustes.findViewById(R.id.feedback_enviar).performClick();
        // The dialog taken right after the click is the newest one so far, and the wait is for the
        // thanks that comes after it.
        Dialog thanks = waitForDialog(ShadowDialog.getLatestDialog());
        assertEquals("Hemos recibido tu mensaje, Ana. Te responderemos en breve a ana@example.com.", message(thanks));
        assertEquals("Muchas gracias", shadowOf(thanks).getTitle().toString());
        Map<String, String> sent = server.calls("client_feedback.php").get(0);
        assertEquals("¿Cómo recargo?", sent.get("question"));
        assertEquals("1", sent.get("is_mobile"));
        // The form hides itself once the thanks is shown.
        waitForVisibility(form, View.INVISIBLE);
    }

    @Test
    public void feedbackChecksEachField() {
        AjustesActivity ajustes = ajustes().get();
        contact(ajustes);
        // Kept to prove that none of the failing sends below opens a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        // Each row fills one more field correctly than the row before, so the expected error moves
        // down the form: name, email, repeat, mismatch, text. The last row has matching but
        // malformed addresses.
        assertEquals("Este campo es obligatorio", send(ajustes, R.id.feedback_nombre, "", "", "", ""));
        assertEquals("Este campo es obligatorio", send(ajustes, R.id.feedback_email, "Ana", "", "", ""));
        assertEquals("Este campo es obligatorio", send(ajustes, R.id.feedback_repite_email, "Ana", "ana@example.com", "", ""));
        assertEquals("El email no coincide", send(ajustes, R.id.feedback_repite_email, "Ana", "ana@example.com", "ana@example.es", ""));
        assertEquals("Este campo es obligatorio", send(ajustes, R.id.feedback_texto, "Ana", "ana@example.com", "ana@example.com", ""));
        assertEquals("El email no es válido", send(ajustes, R.id.feedback_email, "Ana", "ana@example", "ana@example", "Hola"));
        // Idling runs any queued post, so the empty call list proves no invalid form was sent.
        ShadowLooper.idleMainLooper();
        assertTrue(server.calls("client_feedback.php").isEmpty());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagesOpenInTheOverlayAndLinksOpenTheirIntents() {
        AjustesActivity ajustes = ajustes().get();
        View overlay = ajustes.findViewById(R.id.navigator_node);
        WebView web = ajustes.findViewById(R.id.navigator_node_web_view);

        ajustes.findViewById(R.id.ajustes_button_terminos).performClick();
        // Terms load from the app's bundled assets into the overlay's WebView.
        assertEquals("file:///android_asset/terminos.html", shadowOf(web).getLastLoadedUrl());
        waitForVisibility(overlay, View.VISIBLE);
        // The overlay's right button closes it; the back key, used next, closes it as well.
        ajustes.findViewById(R.id.navigator_node_right_button).performClick();
        waitForVisibility(overlay, View.INVISIBLE);

        ajustes.findViewById(R.id.ajustes_button_privacidad).performClick();
        assertEquals("file:///android_asset/privacidad.html", shadowOf(web).getLastLoadedUrl());
        waitForVisibility(overlay, View.VISIBLE);
        ajustes.onBackPressed();
        waitForVisibility(overlay, View.INVISIBLE);

        ajustes.findViewById(R.id.ajustes_button_ayuda).performClick();
        // Help loads a remote page with a timestamp parameter whose value changes, so only the
        // prefix is compared.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.app.example/com.synerio.recargasnauta.html?lang=es&ts="));
        waitForVisibility(overlay, View.VISIBLE);
        ajustes.findViewById(R.id.navigator_node_right_button).performClick();
        waitForVisibility(overlay, View.INVISIBLE);

        ajustes.findViewById(R.id.ajustes_button_valorar).performClick();
        // Rating and the other-apps button start view intents outside the app rather than the
        // overlay.
        assertEquals("market://details?id=com.synerio.recargasnauta", shadowOf(ajustes).getNextStartedActivity().getDataString());
        ajustes.findViewById(R.id.ajustes_button_recargas_gratis).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=www.recargadobleacuba.com", shadowOf(ajustes).getNextStartedActivity().getDataString());

        // With no overlay open, back asks before leaving, and the positive button finishes the
        // activity.
        ajustes.onBackPressed();
        AlertDialog leave = (AlertDialog) waitForDialog(null);
        assertEquals("¿Deseas salir de la aplicación?", message(leave));
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ajustes.isFinishing());
    }

    // ---- helpers ----

    /** Types a name in the name dialog and taps Aceptar; gives that dialog. */
    private static AlertDialog rename(AjustesActivity ajustes, String name) {
        ajustes.findViewById(R.id.mi_nombre_container).performClick();
        // The name dialog is the latest one, and its custom view is the EditText, reached through
        // the shadow.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Taps Activar while the settings are shown, types the number in the sign-in stand-in and comes back; gives the next dialog. */
    private static Dialog signIn(ActivityController<AjustesActivity> controller, String phone, Dialog before) {
        AjustesActivity ajustes = controller.get();
        ajustes.findViewById(R.id.ajustes_button_activar).performClick();
        // Activar must start the sign-in activity; its intent is also what carries the result
        // back.
        Intent intent = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(PhoneSignInActivity.class.getName(), intent.getComponent().getClassName());
        // Stopping the settings as a real launch would lets restart and resume later run the
        // screen's return path.
        controller.pause().stop();
        Activity signIn = Robolectric.buildActivity(PhoneSignInActivity.class, intent).setup().get();
        ((EditText) signIn.getWindow().getDecorView().findViewWithTag("phone")).setText(phone);
        signIn.getWindow().getDecorView().findViewWithTag("ok").performClick();
        assertTrue(signIn.isFinishing());
        // The result goes back under the same intent, so the settings match it to the request they
        // made.
        shadowOf(ajustes).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        controller.restart().resume();
        // The dialog is awaited only after resume, because the settings react to the result once
        // they are back.
        return waitForDialog(before);
    }

    /** Taps Me gusta: the page opens in front of the settings, which are back when the answer is; gives its dialog. */
    private static Dialog like(ActivityController<AjustesActivity> controller, Dialog before) {
        AjustesActivity ajustes = controller.get();
        ajustes.findViewById(R.id.me_gusta).performClick();
        Intent page = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/RecargasNauta", page.getDataString());
        // The page covers the settings, so they are stopped while the like is posted.
        controller.pause().stop();
        // The answer arrives while the settings are stopped and is awaited before they resume.
        Dialog answer = waitForDialog(before);
        controller.restart().resume();
        // After resume the loading status view goes away, so later clicks are not blocked by it.
        waitForVisibility(ajustes.findViewById(R.id.status_view), View.GONE);
        return answer;
    }

    /** Contactar, then No: the form. */
    private static View contact(AjustesActivity ajustes) {
        ajustes.findViewById(R.id.ajustes_button_contactar).performClick();
        AlertDialog ask = (AlertDialog) waitForDialog(null);
        assertEquals("¿Necesitas saber cómo funciona la aplicación?", message(ask));
        // No leads to the feedback form; the helper waits until the form is visible before handing
        // it over.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View form = ajustes.findViewById(R.id.feedback);
        waitForVisibility(form, View.VISIBLE);
        return form;
    }

    /**
     * Sets all four fields each time, so a call replaces whatever an earlier send left.
     */
    private static void fill(AjustesActivity ajustes, String name, String email, String repeat, String question) {
        ((EditText) ajustes.findViewById(R.id.feedback_nombre)).setText(name);
        ((EditText) ajustes.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) ajustes.findViewById(R.id.feedback_repite_email)).setText(repeat);
        ((EditText) ajustes.findViewById(R.id.feedback_texto)).setText(question);
    }

    /** Fills the form, taps Enviar and gives the error of the field expected to fail. */
    private static String send(AjustesActivity ajustes, int field, String name, String email, String repeat, String question) {
        fill(ajustes, name, email, repeat, question);
        ajustes.findViewById(R.id.feedback_enviar).performClick();
        EditText failed = ajustes.findViewById(field);
        // A failed check moves focus to its field, which proves the expected field is the one that
        // failed.
        assertTrue(failed.hasFocus());
        // Concatenation turns a missing error into "null", so a field with no error fails the
        // comparison instead of throwing.
        return "" + failed.getError();
    }

    /** The start (launcher, init, promotions), then the tab bar's settings button. */
    static ActivityController<AjustesActivity> ajustes() {
        Activity promociones = startApp().get();
        // The fifth tab bar button starts the settings activity.
        promociones.findViewById(R.id.tabbar_button5).performClick();
        Intent intent = nextStarted();
        assertEquals(AjustesActivity.class.getName(), intent.getComponent().getClassName());
        // The settings activity is launched from the very intent the tab bar started.
        return launchController(intent);
    }
}
