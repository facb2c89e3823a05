/*
 * Drives the SMS screen through Robolectric against a scripted server. Each test seeds the server
 * with received messages, flags or a closed state, then opens the screen on a device identifier
 * via open. It taps the screen's views and asserts on the rendered rows, dialogs, started intents
 * and the requests the server recorded. The list and conversation views share the ListView
 * table_view, whose row 0 is a balance header, so message rows start at position 1. Asynchronous
 * results are awaited either by passing a condition to waitFor or by comparing the latest dialog
 * with one captured before the action.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdActivity;
import com.baoyz.actionsheet.ActionSheet;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.synerio.recargasnauta.activities.AjustesActivity;
import com.synerio.recargasnauta.activities.MisMensajesActivity;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;
import com.synerio.recargasnauta.model.Mensaje;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS screen (MisMensajesActivity) against the server stand-in, on the seed device that holds +5352000001. */
public class SmsTest extends ServerTest {

    /**
     * Identifier that open writes as ANDROID_ID. The tests rely on it opening an activated screen
     * whose starting balance is 10 SMS, while DEVICE opens one without a mobile.
     */
    static final String PHONE = "seed-phone-cu";
    /**
     * Receiving number of the seeded messages and the key for server.smsBalance. Its balance goes
     * from 10 to 9 to 8 as texts are sent.
     */
    static final String MY_MOBILE = "+5352000001";
    /**
     * Sender of the seeded messages and target of the sends. The form accepts it exactly as typed,
     * unlike the same number written with spaces.
     */
    static final String ANA = "+5351111111";

    /**
     * Two received messages give three rows: the header plus one per message, with Pepe's later
     * text in row 1 on the received side. A third message shows only after pulling down. The
     * tipo_1 tab then groups the rows by number, so Ana's two messages become one conversation row
     * and the count stays at 3.
     */
    @Test
    public void theListShowsTheBalanceTheMessagesAndTheConversations() {
        server.receiveSms("Ana", ANA, MY_MOBILE, "Hola Yuniel");
        server.receiveSms("Pepe", "+5352222222", MY_MOBILE, "¿Vienes?");
        final MisMensajesActivity a = open(PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        // The texts of row 0 read as the header's two lines, carrying the 10 SMS the seed device
        // starts with.
        assertEquals("Dispones de: 10 SMS\nConsigue + SMS, toca AQUÍ\n", texts(list.getChildAt(0)));
        assertEquals(3, list.getCount());
        assertTrue(texts(list.getChildAt(1)).contains("¿Vienes?"));
        assertFalse(ownSide(list.getChildAt(1)));

        // pulling down reloads
        server.receiveSms("Ana", ANA, MY_MOBILE, "¿Me oyes?");
        final SwipeRefreshLayout pull = a.findViewById(R.id.pull2refresh);
        pullDown(pull);
        // The condition needs both the fourth row and the spinner stopped, so the next assertions
        // read the list only after the reload has finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 4 && !pull.isRefreshing();
            }
        });
        assertTrue(texts(list.getChildAt(1)).contains("¿Me oyes?"));

        // conversations: one row per number, the newest message first
        a.findViewById(R.id.tipo_1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getCount());
        // Any hh:mm line is removed before comparing, so the check does not depend on when the
        // messages were stored.
        assertEquals("AN\nAna\n" + ANA + "\n¿Me oyes?\n", texts(list.getChildAt(1)).replaceAll("\\d\\d:\\d\\d\n", ""));
        assertTrue(texts(list.getChildAt(2)).contains("Pepe"));
        // Opening the conversation at position 1 shows the chat pane pull2refresh2. The header at
        // position 0 of its ListView is built straight from the adapter; it shows the number
        // spaced as +53 5 1111111 and the Cuban flag.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        View chat = a.findViewById(R.id.pull2refresh2);
        assertEquals(View.VISIBLE, chat.getVisibility());
        ListView messages = a.findViewById(R.id.table_view_chat);
        View header = messages.getAdapter().getView(0, null, messages);
        assertEquals("AN\nAna\n+53 5 1111111\n", texts(header));
        ImageView flag = header.findViewById(R.id.flag);
        assertEquals(R.drawable.flag_cu, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // Three is the header plus Ana's two messages; the first one received sits last, at
        // position 2.
        assertEquals(3, messages.getCount());
        assertEquals("Hola Yuniel", ((Mensaje) messages.getItemAtPosition(2)).getText());
    }

    /**
     * Without a mobile, opening shows the activation dialog and hides the new-SMS button. The
     * balance button becomes a link that starts AjustesActivity and finishes this screen.
     */
    @Test
    public void withoutAMobileTheScreenAsksForActivationAndLeadsToAjustes() {
        MisMensajesActivity a = open(DEVICE).get();
        assertEquals("Necesitas activar este celular para acceder a la funcionalidad de envío de SMS.\n\nActiva tu celular desde la pantalla de AJUSTES.",
                message(ShadowDialog.getLatestDialog()));
        assertEquals("Activa este celular para\n poder enviar SMS.", ((TextView) a.findViewById(R.id.table_view_empty_message)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_new_sms).getVisibility());
        Button saldo = a.findViewById(R.id.saldo_button);
        assertEquals("Activa tu celular, toca aquí", saldo.getText().toString());
        saldo.performClick();
        assertEquals(AjustesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Sending from the form adds one own-side row and lowers both the shown and the server balance
     * from 10 to 9. A second send from the conversation pane lowers it to 8. That send carries the
     * header's name and the E.164 number, not its spaced display form.
     */
    @Test
    public void aTextSentFromTheFormOrAConversationShowsInTheListAndTakesOneSms() {
        final MisMensajesActivity a = open(PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        a.findViewById(R.id.button_new_sms).performClick();
        ShadowLooper.idleMainLooper();
        fill(a, "Ana", ANA, "Hola Ana");
        a.findViewById(R.id.nuevo_sms_enviar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        assertTrue(texts(list.getChildAt(1)).contains("Hola Ana"));
        assertTrue(ownSide(list.getChildAt(1)));
        assertEquals("Dispones de: 9 SMS", ((TextView) a.findViewById(R.id.saldo_label)).getText().toString());
        assertEquals(9, server.smsBalance(MY_MOBILE));

        // from the conversation: the number of its header, in E.164
        a.findViewById(R.id.tipo_1).performClick();
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.nuevo_sms_texto2)).setText("¿Qué tal?");
        a.findViewById(R.id.nuevo_sms_enviar2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) a.findViewById(R.id.saldo_label)).getText().toString().equals("Dispones de: 8 SMS");
            }
        });
        // Index 1 is the conversation's send; index 0 was the form's.
        Map<String, String> sent = server.calls("client_new_sms.php").get(1);
        assertEquals(ANA, sent.get("mobile"));
        assertEquals("Ana", sent.get("name"));
        assertEquals("¿Qué tal?", sent.get("sms_text"));
        assertTrue(texts(list.getChildAt(1)).contains("¿Qué tal?"));
    }

    /**
     * Each click stops at the first failing check, so the fields are fixed one at a time: name
     * empty, mobile empty, a mobile outside Cuba, a mobile not in the +535 format, then text
     * empty. A field's error clears once it passes, and nothing reaches client_new_sms.php until
     * every check passes. A closed server's refusal then shows as a dialog while the form stays
     * open.
     */
    @Test
    public void theChecksStopASendInTheirOrderWithTheirMessagesAndTheServersRefusalShows() {
        MisMensajesActivity a = open(PHONE).get();
        a.findViewById(R.id.button_new_sms).performClick();
        ShadowLooper.idleMainLooper();
        EditText name = a.findViewById(R.id.nuevo_sms_nombre);
        EditText mobile = a.findViewById(R.id.nuevo_sms_celular);
        EditText text = a.findViewById(R.id.nuevo_sms_texto);
        View send = a.findViewById(R.id.nuevo_sms_enviar);

        send.performClick();
        assertEquals("Este campo es obligatorio", name.getError().toString());
        name.setText("Ana");
        send.performClick();
        assertNull(name.getError());
        assertEquals("Este campo es obligatorio", mobile.getError().toString());
        mobile.setText("+34600000001");
        send.performClick();
        assertEquals("Desde esta aplicación sólo se pueden enviar mensajes a Cuba", mobile.getError().toString());
        // The spaces make this Cuban number fail the format check rather than the country check.
        mobile.setText("+53 5111 1111");
        send.performClick();
        assertEquals("El formato del celular no es correcto. Debe comenzar por +535 y tener 11 dígitos", mobile.getError().toString());
        mobile.setText(ANA);
        send.performClick();
        assertNull(mobile.getError());
        assertEquals("Este campo es obligatorio", text.getError().toString());
        assertTrue(server.calls("client_new_sms.php").isEmpty());

        text.setText("Hola");
        server.setClosed(true);
        // Kept so that the refusal is read from a dialog newer than this one.
        Dialog before = ShadowDialog.getLatestDialog();
        send.performClick();
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(waitForDialog(before)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nuevo_sms_view).getVisibility());
    }

    /**
     * With likeRequired set for the device, both the new-SMS button and the conversation send stop
     * at the like dialog. The form never becomes visible and the server records no send.
     */
    @Test
    public void aLikeRequirementStopsSendingWithItsMessage() {
        server.receiveSms("Ana", ANA, MY_MOBILE, "Hola Yuniel");
        server.setLikeRequired(PHONE, true);
        MisMensajesActivity a = open(PHONE).get();
        String like = "Para continuar enviando SMS es necesario que te guste esta app. Puedes darle a ME GUSTA en el botón que encontrarás en la pestaña de AJUSTES.";
        a.findViewById(R.id.button_new_sms).performClick();
        // The dialog is read right after the click with no looper idling, so the like check runs
        // synchronously before any request.
        assertEquals(like, message(ShadowDialog.getLatestDialog()));
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.nuevo_sms_view).getVisibility());

        ListView list = a.findViewById(R.id.table_view);
        a.findViewById(R.id.tipo_1).performClick();
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.nuevo_sms_texto2)).setText("Hola");
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.nuevo_sms_enviar2).performClick();
        // Differing from the earlier dialog shows that a second like dialog was raised for the
        // conversation send, not the one left from the first attempt.
        assertNotEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(like, message(ShadowDialog.getLatestDialog()));
        assertTrue(server.calls("client_new_sms.php").isEmpty());
    }

    /**
     * Tapping a row opens an ActionSheet whose options depend on the row. A received message
     * offers a reply, an own message offers another SMS to the same number, and both offer
     * deletion, which goes through the server and shows its errors.
     */
    @Test
    public void aMessagesSheetDeletesItOrOpensTheFormToReplyOrSendAgain() {
        server.receiveSms("Ana", ANA, MY_MOBILE, "Hola Yuniel");
        final MisMensajesActivity a = open(PHONE).get();
        final ListView list = a.findViewById(R.id.table_view);
        EditText name = a.findViewById(R.id.nuevo_sms_nombre);
        EditText mobile = a.findViewById(R.id.nuevo_sms_celular);

        // a received message: reply
        sheet(a, list, 1, "Responder este SMS");
        assertEquals(View.VISIBLE, a.findViewById(R.id.nuevo_sms_view).getVisibility());
        assertEquals("Ana", name.getText().toString());
        assertEquals(ANA, mobile.getText().toString());
        ((EditText) a.findViewById(R.id.nuevo_sms_texto)).setText("Sí");
        a.findViewById(R.id.nuevo_sms_enviar).performClick();
        // The condition needs the new row and the form hidden again, so the send has finished
        // before row 1, now the own reply, is used.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 3 && a.findViewById(R.id.nuevo_sms_view).getVisibility() != View.VISIBLE;
            }
        });

        // my own message: send again
        name.setText("");
        mobile.setText("");
        sheet(a, list, 1, "Enviar otro SMS a este número");
        assertEquals("Ana", name.getText().toString());
        assertEquals(ANA, mobile.getText().toString());
        // button_back closes the form without sending.
        a.findViewById(R.id.button_back).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.nuevo_sms_view).getVisibility() != View.VISIBLE;
            }
        });

        // delete
        sheet(a, list, 1, "Borrar");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        assertTrue(texts(list.getChildAt(1)).contains("Hola Yuniel"));

        // the delete's error shows the server's error
        server.setClosed(true);
        Dialog before = ShadowDialog.getLatestDialog();
        sheet(a, list, 1, "Borrar");
        Dialog error = waitForDialog(before);
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(error));
        server.setClosed(false);

        // in a conversation, its sheet deletes the message from it
        a.findViewById(R.id.tipo_1).performClick();
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        final ListView chat = a.findViewById(R.id.table_view_chat);
        assertEquals(2, chat.getCount());
        sheet(a, chat, 1, "Borrar");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getCount() == 1 && list.getCount() == 1;
            }
        });
    }

    /**
     * The get-more pane shows the server's figures: 2 SMS per recharge, 3 for a Facebook share
     * with at most 1 post, 1 per shared contact up to 5 a day, and 1 per video up to 3 a day.
     */
    @Test
    public void getMoreSmsShowsTheServersNumbersRewardsAFacebookShareAndOpensARecharge() {
        final MisMensajesActivity a = open(PHONE).get();
        a.findViewById(R.id.saldo_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.consigue_saldo).getVisibility());
        String text = ((TextView) a.findViewById(R.id.texto_consigue_saldo)).getText().toString();
        assertTrue(text.contains("Con cada recarga que hagas te regalamos 2 SMS (sin límite de recargas)."));
        assertTrue(text.contains("Obtienes 3 SMS si compartes esta aplicación en facebook (máximo 1 publicación(es) en tu muro)."));
        assertTrue(text.contains("Obtienes 1 SMS por cada contacto con el que compartas esta app (máximo 5 al día)."));
        assertTrue(text.contains("Obtienes 1 SMS por cada video que veas de uno de nuestros patrocinadores (máximo 3 al día)."));

        // Facebook: the server's word, the share dialog, and its success is reported
        Dialog before = ShadowDialog.getLatestDialog();
        // The Facebook button first calls client_share_request.php with type fb and shows the
        // server's text. Only the positive button then starts FacebookActivity for a result.
        a.findViewById(R.id.consigue_saldo_button_facebook).performClick();
        Dialog go = waitForDialog(before);
        assertEquals("Obtienes 3 SMS si compartes esta aplicación en Facebook.", message(go));
        assertEquals("fb", server.calls("client_share_request.php").get(0).get("type"));
        ((AlertDialog) go).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        // The RESULT_OK intent carries a post_id in the protocol format of the Facebook SDK, so
        // the screen treats the share as posted. It reports to client_share_fb.php once and shows
        // the reward: 10 + 3 gives 13 SMS.
        Bundle posted = new Bundle();
        posted.putString("post_id", "1");
        before = ShadowDialog.getLatestDialog();
        shadowOf(a).receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, posted, null));
        Dialog thanks = waitForDialog(before);
        assertEquals("Has conseguido 3 SMS. Ya dispones de 13 SMS.", message(thanks));
        assertEquals(1, server.calls("client_share_fb.php").size());
        ((AlertDialog) thanks).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) a.findViewById(R.id.saldo_label)).getText().toString().equals("Dispones de: 13 SMS")
                        && a.findViewById(R.id.consigue_saldo).getVisibility() != View.VISIBLE;
            }
        });

        // a recharge
        a.findViewById(R.id.saldo_button).performClick();
        ShadowLooper.idleMainLooper();
        // The recharge button starts NuevaRecargaActivity with an empty mobile extra and finishes
        // this screen.
        a.findViewById(R.id.consigue_saldo_button_recargar).performClick();
        Intent recharge = shadowOf(a).getNextStartedActivity();
        assertEquals(NuevaRecargaActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("", recharge.getStringExtra("mobile"));
        assertTrue(a.isFinishing());
    }

    /**
     * AdColony.failNextRequest is called before open, so the video button shows the no-video
     * dialog. WhatsApp sharing checks for the com.whatsapp package before any
     * client_share_request.php call. Once that package is installed through the shadow package
     * manager, type wu is requested, and the positive button sends an ACTION_SEND intent limited
     * to that package.
     */
    @Test
    public void whatsAppSharesThroughItsAppOnlyWhenInstalledAndWithoutAVideoTheScreenSaysSo() {
        AdColony.failNextRequest();
        MisMensajesActivity a = open(PHONE).get();
        a.findViewById(R.id.saldo_button).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.consigue_saldo_button_video).performClick();
        assertEquals("En estos momentos no disponemos de ningún video para mostrarte. Inténtalo de nuevo más tarde.", message(ShadowDialog.getLatestDialog()));
        a.findViewById(R.id.consigue_saldo_button_whatsapp).performClick();
        assertEquals("Debes instalar WhatsApp para poder compartir.", message(ShadowDialog.getLatestDialog()));
        assertTrue(server.calls("client_share_request.php").isEmpty());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.consigue_saldo_button_whatsapp).performClick();
        Dialog go = waitForDialog(before);
        assertEquals("Obtienes 1 SMS por cada contacto con el que compartas esta app.", message(go));
        assertEquals("wu", server.calls("client_share_request.php").get(0).get("type"));
        ((AlertDialog) go).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // Only the start of the share text is fixed; the parameter value at its end varies, hence
        // startsWith.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba https://www.sms-service.example/app.php?p=wu&c="));
    }

    /**
     * The video reward is claimed when the screen comes back. Restart and resume after the ad show
     * 10 + 1 = 11 SMS and send client_share_video.php with visited 1. A further pause and resume
     * sends nothing more.
     */
    @Test
    public void aWatchedVideoIsReportedOnceOnReturn() {
        ActivityController<MisMensajesActivity> controller = open(PHONE);
        final MisMensajesActivity a = controller.get();
        a.findViewById(R.id.saldo_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.consigue_saldo_button_video).performClick();
        Dialog go = waitForDialog(before);
        assertEquals("Obtienes 1 SMS si ves el video completo.", message(go));
        ((AlertDialog) go).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The ad activity is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdColonyAdActivity.class.getName(), video.getComponent().getClassName());
        tapAd(controller, video);

        before = ShadowDialog.getLatestDialog();
        controller.restart().resume();
        assertEquals("Has conseguido 1 SMS. Ya dispones de 11 SMS.", message(waitForDialog(before)));
        assertEquals("1", server.calls("client_share_video.php").get(0).get("visited"));
        // A second resume must not report again; the call count stays at 1.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.calls("client_share_video.php").size());
    }

    // ---- the app's joins ----

    /** Starts the app on a device (the launcher's init gives it its token), then the SMS screen as TabbarActivity.misMensajes does. */
    static ActivityController<MisMensajesActivity> open(String device) {
        // The app reports ANDROID_ID as its identifier, so writing it before initApp selects which
        // device and mobile the server gives the screen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        initApp();
        // setup runs create, start and resume. The condition on saldo_label being shown holds back
        // the test until the screen's first load has completed.
        final ActivityController<MisMensajesActivity> controller = Robolectric.buildActivity(MisMensajesActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().findViewById(R.id.saldo_label).isShown();
            }
        });
        return controller;
    }

    static void fill(Activity a, String name, String mobile, String text) {
        ((EditText) a.findViewById(R.id.nuevo_sms_nombre)).setText(name);
        ((EditText) a.findViewById(R.id.nuevo_sms_celular)).setText(mobile);
        ((EditText) a.findViewById(R.id.nuevo_sms_texto)).setText(text);
    }

    /** Whether a message row sits on the right, as own messages do. */
    static boolean ownSide(View row) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) row.findViewById(R.id.chat_item_content_with_status).getLayoutParams();
        // The rules array of a RelativeLayout holds a non-zero value at ALIGN_PARENT_RIGHT only
        // when that rule is set.
        return lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    /** Taps a list row and then an option of the ActionSheet it opens. */
    static void sheet(MisMensajesActivity a, ListView list, int position, String option) {
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one; the same number is passed as both position and id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        ShadowLooper.idleMainLooper();
        // The sheet is a fragment found under the tag actionSheet, and its buttons are searched
        // inside its dialog's content view.
        ActionSheet sheet = (ActionSheet) a.getSupportFragmentManager().findFragmentByTag("actionSheet");
        ViewGroup buttons = (ViewGroup) sheet.getDialog().findViewById(android.R.id.content);
        clickText(buttons, option);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first Button whose text equals text exactly. It returns that
     * Button's performClick result, or false when no Button matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
