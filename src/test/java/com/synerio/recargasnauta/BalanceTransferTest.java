/*
 * Drives the balance-transfer screen end to end. activated opens the settings for a SIM country
 * and mobile, a tap on its transfer button yields the intent that each TraspasarSaldoActivity is
 * built from, and the tests then type numbers, answer dialogs and check field errors, dialog
 * texts, the calls the server recorded and the balances it holds. confirm and check share one
 * pattern: type, tap Enviar, then wait for a newer dialog or idle the main looper. After back
 * hands the result to the settings screen, its balance text is checked.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.synerio.recargasnauta.activities.AjustesActivity;
import com.synerio.recargasnauta.activities.TraspasarSaldoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS balance transfer from the settings. */
public class BalanceTransferTest extends ServerTest {

    @Test
    public void transferMovesTheBalanceToTheHolderOfTheNumber() {
        AjustesActivity ajustes = activated("cu", "+5352123456");
        Intent intent = traspasar(ajustes);
        TraspasarSaldoActivity traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, intent).setup().get();
        assertEquals(R.drawable.flag_cu, flag(traspasar));
        assertEquals("(+53)", text(traspasar, R.id.traspasar_saldo_country_code));
        assertEquals("+53 5 1234567", ((EditText) traspasar.findViewById(R.id.traspasar_saldo_celular)).getHint().toString());

        // The title is the typed national number formatted with +53; accepting sends the full
        // number +5352000001 to client_balance_request.php and shows the code row.
        AlertDialog accepted = confirm(traspasar, "52000001", "+53 5 2000001");
        waitForVisibility(traspasar.findViewById(R.id.traspasar_saldo_codigo_row), View.VISIBLE);
        assertEquals("+5352000001", server.calls("client_balance_request.php").get(0).get("mobile"));

        // 0 SMS is refused
        traspasar.findViewById(R.id.traspasar_saldo_button_enviar).performClick();
        assertEquals("Este campo es obligatorio", "" + ((TextView) traspasar.findViewById(R.id.traspasar_saldo_saldo)).getError());
        // No new dialog opened: the latest one is still the confirmation accepted above.
        assertEquals(accepted, ShadowDialog.getLatestDialog());

        ((SeekBar) traspasar.findViewById(R.id.traspasar_saldo_slider)).setProgress(5);
        // null keeps the typed number; this confirmation's title is the amount, and the dialog
        // that follows it reports the transfer.
        AlertDialog sent = (AlertDialog) waitForDialog(confirm(traspasar, null, "5"));
        assertEquals("Has traspasado 5 SMS al +5352000001.", message(sent));
        assertEquals("5", server.calls("client_balance_send.php").get(0).get("balance"));
        sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // After returning with RESULT_OK the settings show the sender's 0 and no transfer button,
        // and the server holds 15 for the receiver and 0 for the sender.
        back(ajustes, intent, traspasar, Activity.RESULT_OK);
        assertEquals("0", text(ajustes, R.id.mi_saldo));
        assertEquals(View.GONE, ajustes.findViewById(R.id.ajustes_button_traspasar).getVisibility());
        assertEquals(15, server.smsBalance("+5352000001"));
        assertEquals(0, server.smsBalance("+5352123456"));
    }

    @Test
    public void aNumberNobodyHoldsGetsTheInvitation() {
        AjustesActivity ajustes = activated("cu", "+5352123456");

        Intent intent = traspasar(ajustes);
        TraspasarSaldoActivity traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, intent).setup().get();
        // +5352999999 has no holder on the server, so confirming offers an invitation instead of
        // the code row.
        AlertDialog invite = (AlertDialog) waitForDialog(confirm(traspasar, "52999999", "+53 5 2999999"));
        assertEquals("El número +5352999999 todavía no usa Recargas Nauta. ¿Quieres enviarle una invitación?", message(invite));
        invite.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining leaves the screen with RESULT_CANCELED and makes no share call.
        back(ajustes, intent, traspasar, Activity.RESULT_CANCELED);
        assertTrue(server.calls("client_balance_share.php").isEmpty());

        // A second, fresh screen for the same number, this time accepting the invitation.
        intent = traspasar(ajustes);
        traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, intent).setup().get();
        invite = (AlertDialog) waitForDialog(confirm(traspasar, "52999999", "+53 5 2999999"));
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog shared = (AlertDialog) waitForDialog(invite);
        assertEquals("Hemos enviado tu invitación al +5352999999.", message(shared));
        assertEquals("+5352999999", server.calls("client_balance_share.php").get(0).get("mobile"));
        shared.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        back(ajustes, intent, traspasar, Activity.RESULT_OK);
        // An invitation spends nothing: the settings still show 5.
        assertEquals("5", text(ajustes, R.id.mi_saldo));
    }

    @Test
    public void theNumberIsCheckedForTheCountry() {
        AjustesActivity ajustes = activated("cu", "+5352123456");
        TraspasarSaldoActivity traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, traspasar(ajustes)).setup().get();

        // Each check types a number, taps Enviar and returns the field's error text; an empty
        // field gives the required-field error.
        assertEquals("Este campo es obligatorio", check(traspasar, ""));
        // Letters lead to a dialog, not a field error, so the dialog's message is checked instead.
        check(traspasar, "abc");
        assertEquals("El número de celular no se reconoce como un número de celular válido. Contacte con nosotros para obtener más información.", message(ShadowDialog.getLatestDialog()));
        assertEquals("El número de celular no es válido para el país que se muestra", check(traspasar, "123"));
        // Eight digits that fit +53 but are not a mobile number.
        assertEquals("El número no es de un celular válido", check(traspasar, "72345678"));
        // A number with its own + code is checked against the shown country, +53, and refused.
        assertEquals("El número de celular no es válido para el país que se muestra", check(traspasar, "+34600000002"));
        // None of these numbers reached the server.
        assertTrue(server.calls("client_balance_request.php").isEmpty());
    }

    @Test
    public void aCountryWithoutItsFlagShowsTheUnknownFlag() {
        AjustesActivity ajustes = activated("mx", "+522221234567");
        TraspasarSaldoActivity traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, traspasar(ajustes)).setup().get();
        // The unknown flag shows for +52, while the calling code still comes from the country.
        assertEquals(R.drawable.flag_unknown, flag(traspasar));
        assertEquals("(+52)", text(traspasar, R.id.traspasar_saldo_country_code));
    }

    @Test
    public void aCountryThatSharesItsCallingCodeOrNoCountryAtAll() {
        // Canada shares +1 with the US, the main region of that code
        AjustesActivity ajustes = activated("ca", "+15062345678");
        TraspasarSaldoActivity traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class, traspasar(ajustes)).setup().get();
        // "null" means no field error; the confirmation's title is the number in the +1 format.
        assertEquals("null", check(traspasar, "5062345679"));
        assertEquals("+1 506-234-5679", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // the screen recreated after the app's process was gone: no country is known
        ((RecargaNautaApp) ajustes.getApplication()).setSendBalanceCountry(null);
        // Built with no intent and no stored country, the screen falls back to the unknown flag.
        traspasar = Robolectric.buildActivity(TraspasarSaldoActivity.class).setup().get();
        assertEquals(R.drawable.flag_unknown, flag(traspasar));
    }

    @Test
    public void leavingWhileTheNumberIsCheckedKeepsTheAnswer() {
        AjustesActivity ajustes = activated("cu", "+5352123456");
        ActivityController<TraspasarSaldoActivity> controller = Robolectric.buildActivity(TraspasarSaldoActivity.class, traspasar(ajustes)).setup();
        // Holding the server's monitor while confirming and stopping makes any server work that
        // synchronizes on it wait until the screen is stopped; the code row must still appear once
        // the screen is resumed.
        synchronized (server) {
            // the server answers once the user has switched to another app
            confirm(controller.get(), "52000001", "+53 5 2000001");
            controller.pause().stop();
        }
        controller.restart().resume();
        waitForVisibility(controller.get().findViewById(R.id.traspasar_saldo_codigo_row), View.VISIBLE);
    }

    // ---- helpers ----

    /** The settings of a phone with that SIM country, activated with that mobile through the sign-in. */
    static AjustesActivity activated(String country, String mobile) {
        sim(country);
        FirebaseAuth.getInstance().signInWithPhoneNumber(mobile);
        AjustesActivity ajustes = SettingsTest.ajustes().get();
        // waitForDialog(null) takes the first dialog shown, the activation notice; its neutral
        // button closes it, and idling the main looper runs what the click posted before
        // mi_celular is checked.
        AlertDialog activated = (AlertDialog) waitForDialog(null);
        activated.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mobile, text(ajustes, R.id.mi_celular));
        return ajustes;
    }

    /** Taps Traspasar saldo; gives the intent it starts. */
    private static Intent traspasar(AjustesActivity ajustes) {
        ajustes.findViewById(R.id.ajustes_button_traspasar).performClick();
        // getNextStartedActivity also consumes the intent, so each tap's intent can be read only
        // once.
        Intent intent = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(TraspasarSaldoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int flag(TraspasarSaldoActivity traspasar) {
        // Robolectric records the resource id a drawable was created from, so the result compares
        // directly with R.drawable constants.
        return shadowOf(((ImageView) traspasar.findViewById(R.id.traspasar_saldo_country_image)).getDrawable()).getCreatedFromResId();
    }

    /** Types the number (unless null), taps Enviar and confirms the dialog with that title; gives that dialog. */
    private static AlertDialog confirm(TraspasarSaldoActivity traspasar, String number, String title) {
        if (number != null) ((EditText) traspasar.findViewById(R.id.traspasar_saldo_celular)).setText(number);
        // Remembering the latest dialog before the tap lets waitForDialog wait for a newer one,
        // the confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        traspasar.findViewById(R.id.traspasar_saldo_button_enviar).performClick();
        AlertDialog confirm = (AlertDialog) waitForDialog(before);
        assertEquals(title, shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Callers pass the returned dialog to waitForDialog to catch the one that follows it.
        return confirm;
    }

    /** Types the number, taps Enviar; gives the error on the field. */
    private static String check(TraspasarSaldoActivity traspasar, String number) {
        EditText field = traspasar.findViewById(R.id.traspasar_saldo_celular);
        field.setText(number);
        traspasar.findViewById(R.id.traspasar_saldo_button_enviar).performClick();
        // Runs what the tap posted before the error is read; "" + null gives "null" when the field
        // has no error.
        ShadowLooper.idleMainLooper();
        return "" + field.getError();
    }
}
