/*
 * Drives VerifyActivity under Robolectric against the server kept by ServerTest. Each test sets a
 * SIM country, opens the settings screen and launches the verify screen from it, then fills in
 * fields, taps Enviar and checks the dialogs, field errors and result that come back. The server
 * records the parameters of each call and gives back the code it sent to a number, so a test can
 * enter a wrong code and then the right one. The helpers share ajustes, intent and controller:
 * verify fills all three, and later steps such as back and the lifecycle calls act on the latest
 * values. Each wait for a dialog is given the dialog shown just before it, which is how the new
 * one is told apart.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synerio.recargasnauta.activities.AjustesActivity;
import com.synerio.recargasnauta.activities.VerifyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VerifyActivity activates a mobile with an SMS code. Nothing in the app starts it, so the test starts it
 * from the settings for a result with VERIFY_RESULT (2002), the request code AjustesActivity handles.
 */
public class VerifyTest extends ServerTest {

    private static final int VERIFY_RESULT = 2002;

    /**
     * Null at the start of every test, because JUnit makes a new instance per test method; a
     * second verify call in the same test reuses this settings screen and the SIM country it was
     * built with.
     */
    private AjustesActivity ajustes;
    private Intent intent;
    /**
     * Holds only the latest VerifyActivity, whose lifecycle
     * leavingWhileTheCodeIsAskedForKeepsTheAnswer drives through it.
     */
    private ActivityController<VerifyActivity> controller;

    @Test
    public void requestACode() {
        VerifyActivity verify = verify("cu");
        assertEquals(R.drawable.flag_cu, flag(verify));
        assertEquals("(+53)", text(verify, R.id.activar_celular_country_code));
        assertEquals("+53 5 1234567", ((EditText) verify.findViewById(R.id.activar_celular_celular)).getHint().toString());

        AlertDialog sent = requestCode(verify, "52123456");
        assertEquals("Te hemos enviado un SMS al +5352123456 con tu código de activación.", message(sent));
        // The local number 52123456 typed with a Cuban SIM is sent with the calling code in front,
        // +5352123456, and the calling code is also sent on its own without the plus, as 53.
        Map<String, String> request = server.calls("client_code_request.php").get(0);
        assertEquals("+5352123456", request.get("mobile"));
        assertEquals("cu", request.get("carrier_country"));
        assertEquals("53", request.get("carrier_prefix"));
        assertNotNull(server.codeFor("+5352123456"));
        sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted to the main looper, so the code row is shown and the
        // number field is disabled before the asserts read them.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.activar_celular_codigo_row).getVisibility());
        assertFalse(verify.findViewById(R.id.activar_celular_celular).isEnabled());
    }

    @Test
    public void validateTheCodeOrCancel() {
        VerifyActivity verify = verify("cu");
        verify.findViewById(R.id.activar_celular_button_cancelar).performClick();
        back(ajustes, intent, verify, Activity.RESULT_CANCELED);

        // verify does not call sim again here because ajustes already exists, so the Cuban SIM
        // from the first call still applies.
        verify = verify("cu");
        AlertDialog sent = requestCode(verify, "52123456");
        sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        String code = server.codeFor("+5352123456");

        // Picks a code that cannot match the one the server issued: 0000, or 1111 when the real
        // code happens to be 0000. sent is passed as the last dialog so the error dialog is the
        // next one.
        Dialog wrong = validate(verify, code.equals("0000") ? "1111" : "0000", sent);
        assertEquals("El código no es correcto.", message(wrong));
        // Cast only on success, because the test needs this dialog's neutral button to close it.
        AlertDialog activated = (AlertDialog) validate(verify, code, wrong);
        assertEquals("Tu celular +5352123456 está activado. Dispones de 5 SMS.", message(activated));
        activated.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent result = back(ajustes, intent, verify, Activity.RESULT_OK);
        // The -1 default makes a missing extra fail the check instead of reading as zero.
        assertEquals(5, result.getIntExtra("saldo_sms", -1));
        assertEquals("+53 5 2123456", result.getStringExtra("mobile"));
        // The result carries the number in display form, +53 5 2123456, but the settings screen
        // shows it without spaces, as +5352123456.
        assertEquals("+5352123456", text(ajustes, R.id.mi_celular));
        assertEquals("5", text(ajustes, R.id.mi_saldo));
        assertEquals(5, server.smsBalance("+5352123456"));
    }

    @Test
    public void theNumberIsCheckedAgainstTheSimCountry() {
        // a SIM of a country without its flag drawable
        VerifyActivity verify = verify("mx");
        assertEquals(R.drawable.flag_unknown, flag(verify));

        assertEquals("Este campo es obligatorio", check(verify, ""));
        // Letters bring up a dialog instead of a field error, so the return value of check is
        // ignored here and the latest dialog is read instead.
        check(verify, "abc");
        assertEquals("Su número de celular no se reconoce como un número de celular válido. Contacte con nosotros para obtener más información.", message(ShadowDialog.getLatestDialog()));
        assertEquals("Este no es un número de celular válido para tu país", check(verify, "123"));
        assertEquals("Este número no es de un celular válido", check(verify, "8001234567"));
        // A number that includes the +53 code is still refused, because the SIM set for this test
        // is Mexican.
        assertEquals("Este no es un número de celular válido para tu país", check(verify, "+5352123456"));
        // None of the refused numbers reached the server.
        assertTrue(server.calls("client_code_request.php").isEmpty());
    }

    @Test
    public void aSimThatSharesItsCallingCodeOrNoSimAtAll() {
        // An empty SIM country still builds the screen and shows the unknown flag.
        VerifyActivity verify = verify("");
        assertEquals(R.drawable.flag_unknown, flag(verify));
        // Canada shares +1 with the US, the main region of that code
        sim("ca");
        // sim("ca") above is needed because verify only sets the SIM on the first call of a test,
        // when ajustes is still null.
        verify = verify("ca");
        assertEquals("(+1)", text(verify, R.id.activar_celular_country_code));
        // "null" is what check returns when the field has no error (the empty string plus null),
        // so this Canadian number passes the checks.
        assertEquals("null", check(verify, "5062345679"));
    }

    @Test
    public void leavingWhileTheCodeIsAskedForKeepsTheAnswer() {
        VerifyActivity verify = verify("cu");
        ((EditText) verify.findViewById(R.id.activar_celular_celular)).setText("52123456");
        Dialog before = ShadowDialog.getLatestDialog();
        verify.findViewById(R.id.activar_celular_button_enviar).performClick();
        AlertDialog confirm = (AlertDialog) waitForDialog(before);
        // Both the confirm click and the pause and stop run while the test holds the server's
        // monitor.
        synchronized (server) {
            // the server answers once the user has switched to another app
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            controller.pause().stop();
        }
        controller.restart().resume();
        // After restart and resume the answer must still show up, as a dialog newer than confirm.
        assertEquals("Te hemos enviado un SMS al +5352123456 con tu código de activación.", message(waitForDialog(confirm)));
    }

    // ---- helpers ----

    /** The settings on a phone with that SIM country, which start VerifyActivity for a result. */
    private VerifyActivity verify(String country) {
        // Only the first call of a test sets the SIM and builds the settings screen, so later
        // calls ignore country.
        if (ajustes == null) {
            sim(country);
            ajustes = SettingsTest.ajustes().get();
        }
        // Under Robolectric this only records the intent; getNextStartedActivity takes it back,
        // and buildActivity with that intent creates the VerifyActivity that back can later return
        // a result from.
        ajustes.startActivityForResult(new Intent(ajustes, VerifyActivity.class), VERIFY_RESULT);
        intent = shadowOf(ajustes).getNextStartedActivity();
        controller = Robolectric.buildActivity(VerifyActivity.class, intent).setup();
        return controller.get();
    }

    private static int flag(VerifyActivity verify) {
        // getCreatedFromResId gives the resource id the ImageView's drawable was loaded from,
        // which the tests compare with R.drawable ids.
        return shadowOf(((ImageView) verify.findViewById(R.id.activar_celular_country_image)).getDrawable()).getCreatedFromResId();
    }

    /** Types the number, taps Enviar and confirms it; gives the server's answer. */
    private static AlertDialog requestCode(VerifyActivity verify, String number) {
        ((EditText) verify.findViewById(R.id.activar_celular_celular)).setText(number);
        // Saves the dialog shown last so the wait below can tell the confirmation dialog from it.
        Dialog before = ShadowDialog.getLatestDialog();
        verify.findViewById(R.id.activar_celular_button_enviar).performClick();
        AlertDialog confirm = (AlertDialog) waitForDialog(before);
        // The confirmation dialog's title is the typed number in display form, so every caller
        // must type 52123456 with a Cuban SIM.
        assertEquals("+53 5 2123456", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return (AlertDialog) waitForDialog(confirm);
    }

    /** Types the code and taps Enviar; gives the server's answer. */
    private static Dialog validate(VerifyActivity verify, String code, Dialog before) {
        ((EditText) verify.findViewById(R.id.activar_celular_codigo)).setText(code);
        verify.findViewById(R.id.activar_celular_button_enviar).performClick();
        return waitForDialog(before);
    }

    /** Types the number, taps Enviar; gives the error on the field. */
    private static String check(VerifyActivity verify, String number) {
        EditText field = verify.findViewById(R.id.activar_celular_celular);
        field.setText(number);
        verify.findViewById(R.id.activar_celular_button_enviar).performClick();
        ShadowLooper.idleMainLooper();
        // Concatenation turns a null error into "null" rather than throwing.
        return "" + field.getError();
    }
}
