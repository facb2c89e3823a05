/*
 * Walks the new-recharge screen from the Recargar tab through the order, the card-holder form,
 * payment and the OK or KO result, against the test server. The helpers act as the user (open,
 * order, pay, type) and as what lies outside the app: gateway posts the payment form the WebView
 * was given and returns the URL the gateway sends back, while MediaStoreOfTheDevice and shot act
 * as the device's media store and camera app. Pages handed to the WebView are read back through
 * page, which decodes the Base64 data the app passed to loadData. Every test starts with open,
 * since each later screen needs the prices it waits for.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerio.recargasnauta.activities.MisRecargasActivity;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New recharge: prices, order, card-holder details, payment through the gateway page, result. */
public class NewRechargeTest extends ServerTest {

    @Test
    public void pricesShowAmountsMethodsFooterTableAndInfo() throws Exception {
        NuevaRecargaActivity a = open();
        // The first dialog after opening is the delivery-time notice.
        assertEquals("Atención", title(ShadowDialog.getLatestDialog()));
        assertEquals("Las recargas llegan a la cuenta Nauta en menos de 24 horas.", message(ShadowDialog.getLatestDialog()));
        Spinner amounts = a.findViewById(R.id.nueva_recarga_cantidad);
        // The spinner's views are rendered straight from its adapter: the first amount shows as
        // 5,5€ and the last as 50,0€.
        assertEquals("5,5€\n", texts(amounts.getAdapter().getView(0, null, amounts)));
        assertEquals("50,0€\n", texts(amounts.getAdapter().getView(amounts.getCount() - 1, null, amounts)));
        Spinner methods = a.findViewById(R.id.nueva_recarga_formapago);
        assertEquals("Tarjeta de crédito o débito\n", texts(methods.getAdapter().getView(0, null, methods)));
        // The second method's label shows its 3,4% surcharge.
        assertEquals("PayPal (+3,4%)\n", texts(methods.getAdapter().getView(1, null, methods)));
        // The footer follows the selected amount: index 0 gives 5 CUC and index 2 gives 25 CUC.
        assertEquals("La cuenta nauta recibe 5 CUC", text(a, R.id.nueva_recarga_footer));
        amounts.setSelection(2);
        // The footer changes only after the selection has been handled, so this waits for the new
        // text instead of reading it at once.
        waitForText(a, R.id.nueva_recarga_footer, "La cuenta nauta recibe 25 CUC");
        assertEquals(View.VISIBLE, a.findViewById(R.id.nueva_recarga_tarifas_container).getVisibility());
        // The price table is shown in a WebView; per amount it lists what is paid and what
        // arrives, for example 10,5€ for 10 CUC.
        String table = page((WebView) a.findViewById(R.id.nueva_recarga_tarifas));
        assertTrue(table, table.contains("<th width='90px'>Reciben</th>"));
        assertTrue(table, table.contains("10,5&euro;</td><td class='row1'><b>10 CUC</b>"));
        assertTrue(table, table.contains("20,5&euro;</td><td class='row0'><b>25 CUC</b>"));
    }

    @Test
    public void orderChecksNameAndAccountThenPostsIt() throws Exception {
        NuevaRecargaActivity a = open();
        // Each tap sets an error only on the first field still wrong, checking the name before the
        // account.
        a.findViewById(R.id.nueva_recarga_recargar).performClick();
        assertEquals("Este campo es obligatorio", error(a, R.id.nueva_recarga_nombre));
        type(a, R.id.nueva_recarga_nombre, "Ana");
        a.findViewById(R.id.nueva_recarga_recargar).performClick();
        assertEquals("Este campo es obligatorio", error(a, R.id.nueva_recarga_celular));
        String format = "El formato de la cuenta nauta no es correcto. Debe finalizar con @nauta.com.cu y no debe tener espacios en blanco";
        type(a, R.id.nueva_recarga_celular, "ana@nauta.cu");
        a.findViewById(R.id.nueva_recarga_recargar).performClick();
        assertEquals(format, error(a, R.id.nueva_recarga_celular));
        type(a, R.id.nueva_recarga_celular, "ana gomez@nauta.com.cu");
        a.findViewById(R.id.nueva_recarga_recargar).performClick();
        assertEquals(format, error(a, R.id.nueva_recarga_celular));
        // None of the rejected attempts reach the server.
        assertEquals(0, server.calls("client_recharge_new.php").size());

        // An unknown coupon is dropped with a notice, the order goes on without it, and the coupon
        // row stays hidden.
        Dialog cupon = order(a, 1, "Ana", "ana@nauta.com.cu", "xyz");
        assertEquals("El cupón xyz no es válido. La recarga sigue sin cupón.", message(cupon));
        waitForVisibility(a.findViewById(R.id.nueva_recarga_details), View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.nueva_recarga_details_cupon_container).getVisibility());
        Map<String, String> posted = server.calls("client_recharge_new.php").get(0);
        // Amount index 1 is sent as top_up_value 2, and mobile_ carries the account's part before
        // the @.
        assertEquals("2", posted.get("top_up_value"));
        assertEquals("Ana", posted.get("name"));
        assertEquals("ana@nauta.com.cu", posted.get("mobile"));
        assertEquals("ana", posted.get("mobile_"));
        assertEquals(DEVICE, posted.get("operator"));
    }

    @Test
    public void freeOrderShowsEnhorabuenaAndLeadsToMisRecargas() throws Exception {
        // With the progress at 100 the first amount becomes ¡GRATIS!, and ordering it is sent with
        // is_promo=1.
        server.setProgress(DEVICE, 100);
        NuevaRecargaActivity a = open();
        Spinner amounts = a.findViewById(R.id.nueva_recarga_cantidad);
        assertEquals("¡GRATIS!\n", texts(amounts.getAdapter().getView(0, null, amounts)));
        Dialog free = order(a, 0, "Ana", "ana@nauta.com.cu", "");
        assertEquals("1", server.calls("client_recharge_new.php").get(0).get("is_promo"));
        assertEquals("!Enhorabuena!", title(free));
        assertEquals(a.getString(R.string.recarga_realizada), message(free));
        ((AlertDialog) free).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button this screen starts MisRecargasActivity and finishes itself.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MisRecargasActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cardHolderFieldsAreCheckedThenSent() throws Exception {
        NuevaRecargaActivity a = open();
        // With amount index 2 the server answers with the card-holder form instead of the details,
        // and the code row stays hidden until the server asks for a code.
        order(a, 2, "Ana", "ana@nauta.com.cu", "");
        waitForVisibility(a.findViewById(R.id.nueva_recarga_moreinfo), View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.nueva_recarga_moreinfo_code_row).getVisibility());
        View continuar = a.findViewById(R.id.nueva_recarga_moreinfo_button_continuar);
        // The fields are checked in order: holder, email, then the repeated email, which must
        // match before the email's own format is checked.
        continuar.performClick();
        assertEquals("Este campo es obligatorio", error(a, R.id.nueva_recarga_moreinfo_titular));
        type(a, R.id.nueva_recarga_moreinfo_titular, "Ana Gómez");
        continuar.performClick();
        assertEquals("Este campo es obligatorio", error(a, R.id.nueva_recarga_moreinfo_email));
        type(a, R.id.nueva_recarga_moreinfo_email, "ana@correo.es");
        continuar.performClick();
        assertEquals("Este campo es obligatorio", error(a, R.id.nueva_recarga_moreinfo_repiteemail));
        type(a, R.id.nueva_recarga_moreinfo_repiteemail, "ana@correo.com");
        continuar.performClick();
        assertEquals("El email no coincide", error(a, R.id.nueva_recarga_moreinfo_repiteemail));
        // "ana@correo" matches its repeat but is still rejected as not valid.
        type(a, R.id.nueva_recarga_moreinfo_email, "ana@correo");
        type(a, R.id.nueva_recarga_moreinfo_repiteemail, "ana@correo");
        continuar.performClick();
        assertEquals("El email no es válido", error(a, R.id.nueva_recarga_moreinfo_email));
        // No card-holder request is sent until every field passes.
        assertEquals(0, server.calls("client_moreinfo.php").size());

        type(a, R.id.nueva_recarga_moreinfo_email, "ana@correo.es");
        type(a, R.id.nueva_recarga_moreinfo_repiteemail, "ana@correo.es");
        continuar.performClick();
        waitForVisibility(a.findViewById(R.id.nueva_recarga_details), View.VISIBLE);
        Map<String, String> sent = server.calls("client_moreinfo.php").get(0);
        assertEquals("Ana Gómez", sent.get("titular"));
        assertEquals("ana@correo.es", sent.get("email"));
        // Once accepted, the details show index 2's price of 20,5€.
        assertEquals("20,5€", text(a, R.id.nueva_recarga_details_paga));
    }

    @Test
    public void cardHolderCodeAndCardPhotoWhenTheServerAsks() throws Exception {
        // a camera app on the device
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        // A component that answers ACTION_IMAGE_CAPTURE in the default category, so the app finds
        // a camera to start.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, MediaStore.AUTHORITY);
        NuevaRecargaActivity a = open();
        // With amount index 4 the server also asks for a code sent by email and a photo of the
        // card.
        order(a, 4, "Ana", "ana@nauta.com.cu", "");
        waitForVisibility(a.findViewById(R.id.nueva_recarga_moreinfo), View.VISIBLE);
        type(a, R.id.nueva_recarga_moreinfo_titular, "Ana Gómez");
        type(a, R.id.nueva_recarga_moreinfo_email, "ana@correo.es");
        type(a, R.id.nueva_recarga_moreinfo_repiteemail, "ana@correo.es");
        a.findViewById(R.id.nueva_recarga_moreinfo_button_continuar).performClick();
        Dialog asked = waitForDialog(ShadowDialog.getLatestDialog());
        assertEquals("Te hemos enviado un código a ana@correo.es. Escríbelo para continuar.", message(asked));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nueva_recarga_moreinfo_code_row).getVisibility());
        // Once a code is asked for, the holder's name can no longer be edited.
        assertTrue(!a.findViewById(R.id.nueva_recarga_moreinfo_titular).isEnabled());

        // The order id is needed to read the code the server keeps for this order.
        String id = server.calls("client_moreinfo.php").get(0).get("id");
        // the camera cancelled: the card photo's file is not left in the shared pictures
        a.findViewById(R.id.nueva_recarga_moreinfo_button_continuar).performClick();
        Dialog cancelled = waitForDialog(asked);
        ((AlertDialog) cancelled).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // The file is created and scanned before the camera runs, and a cancelled capture deletes
        // it.
        assertTrue(new File(MediaStoreOfTheDevice.scanned).exists());
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new File(MediaStoreOfTheDevice.scanned).exists());

        // Picks a code that surely differs from the server's: 0001 when the real one is 0000,
        // otherwise 0000.
        type(a, R.id.nueva_recarga_moreinfo_code, server.orderCode(id).equals("0000") ? "0001" : "0000");
        a.findViewById(R.id.nueva_recarga_moreinfo_button_continuar).performClick();
        Dialog photo = waitForDialog(cancelled);
        ((AlertDialog) photo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The wrong code is only reported after the photo has been taken, because code and photo
        // are sent together.
        shot(a);
        Dialog wrong = waitForDialog(photo);
        assertEquals("El código no es correcto.", message(wrong));

        type(a, R.id.nueva_recarga_moreinfo_code, server.orderCode(id));
        a.findViewById(R.id.nueva_recarga_moreinfo_button_continuar).performClick();
        photo = waitForDialog(wrong);
        // The photo prompt is titled with the holder's name.
        assertEquals("Ana Gómez", title(photo));
        ((AlertDialog) photo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shot(a);
        waitForVisibility(a.findViewById(R.id.nueva_recarga_details), View.VISIBLE);
        // The third card-holder request (index 2) follows the first details and the wrong code; it
        // carries the right code and a card image named from the order id.
        assertEquals(server.orderCode(id), server.calls("client_moreinfo.php").get(2).get("code"));
        assertEquals("cardImage" + id + ".jpg", server.calls("client_moreinfo.php").get(2).get("card_image"));
    }

    @Test
    public void unpaidOrderShowsKoWhoseRetryReopensTheFormFilledIn() throws Exception {
        NuevaRecargaActivity a = open();
        order(a, 1, "Ana", "ana@nauta.com.cu", "");
        waitForVisibility(a.findViewById(R.id.nueva_recarga_details), View.VISIBLE);
        assertEquals("Ana", text(a, R.id.nueva_recarga_details_nombre));
        assertEquals("ana@nauta.com.cu", text(a, R.id.nueva_recarga_details_celular));
        assertEquals("10 CUC", text(a, R.id.nueva_recarga_details_recibe));
        // Index 1 pays 10,5€ and delivers 10 CUC.
        assertEquals("10,5€", text(a, R.id.nueva_recarga_details_paga));
        ((Spinner) a.findViewById(R.id.nueva_recarga_formapago)).setSelection(1);
        // The second method adds 3,4%: 10,5 × 1,034 = 10,857, shown as 10,86€; switching back
        // restores 10,5€.
        waitForText(a, R.id.nueva_recarga_details_paga, "10,86€");
        ((Spinner) a.findViewById(R.id.nueva_recarga_formapago)).setSelection(0);
        waitForText(a, R.id.nueva_recarga_details_paga, "10,5€");

        a.findViewById(R.id.nueva_recarga_details_button_pagar).performClick();
        waitForVisibility(a.findViewById(R.id.navigator_node), View.VISIBLE);
        // The first method, at spinner index 0, is sent as payment_method 1.
        assertEquals("1", server.calls("client_recharge_payment.php").get(0).get("payment_method"));
        WebView web = a.findViewById(R.id.navigator_node_web_view);
        // Pagar first shows the terms from the assets; the right button accepts them and loads the
        // gateway form.
        assertEquals("file:///android_asset/terminos.html", shadowOf(web).getLastLoadedUrl());
        a.findViewById(R.id.navigator_node_right_button).performClick();
        String back = gateway(a);
        // The order was not marked paid, so the gateway sends the user back with r=KO.
        assertTrue(back, back.contains("?r=KO"));
        // Handing the return URL to the app's client is what switches the screen to the KO panel.
        web.getWebViewClient().shouldOverrideUrlLoading(web, back);
        waitForVisibility(a.findViewById(R.id.nueva_recarga_ko), View.VISIBLE);

        a.findViewById(R.id.recarga_ko_button_volver_intentar).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // The retry starts a new NuevaRecargaActivity, launched here from its intent, which must
        // come up filled with the name, account and amount.
        NuevaRecargaActivity again = (NuevaRecargaActivity) launch(shadowOf(a).getNextStartedActivity());
        waitForDialog(before);
        assertEquals("Ana", text(again, R.id.nueva_recarga_nombre));
        assertEquals("ana@nauta.com.cu", text(again, R.id.nueva_recarga_celular));
        assertEquals(1, ((Spinner) again.findViewById(R.id.nueva_recarga_cantidad)).getSelectedItemPosition());
        assertEquals("La cuenta nauta recibe 10 CUC", text(again, R.id.nueva_recarga_footer));
    }

    @Test
    public void aFixedFeeIsAddedAndAnotherMethodAfterCancellingPaysWithItsOwnFields() throws Exception {
        NuevaRecargaActivity a = open();
        order(a, 1, "Ana", "ana@nauta.com.cu", "");
        waitForVisibility(a.findViewById(R.id.nueva_recarga_details), View.VISIBLE);
        // The third method adds a fixed fee: 10,5€ becomes 12€, that is 1,5€ more.
        pay(a, 2, "12€");
        // The left button leaves the terms and hides the navigator as INVISIBLE, not GONE.
        a.findViewById(R.id.navigator_node_left_button).performClick();
        waitForVisibility(a.findViewById(R.id.navigator_node), View.INVISIBLE);
        pay(a, 1, "10,86€");
        a.findViewById(R.id.navigator_node_left_button).performClick();
        waitForVisibility(a.findViewById(R.id.navigator_node), View.INVISIBLE);
        pay(a, 0, "10,5€");

        a.findViewById(R.id.navigator_node_right_button).performClick();
        String page = page((WebView) a.findViewById(R.id.navigator_node_web_view));
        // The card method sends the amount in cents, 10,5€ as 1050, with none of the second
        // method's fields such as business.
        assertTrue(page, page.contains("name='Ds_Merchant_Amount' value='1050'"));
        assertFalse(page, page.contains("name='business'"));
    }

    @Test
    public void paidOrderShowsOkWhoseButtonsRechargeShareAndRate() throws Exception {
        NuevaRecargaActivity a = open();
        Dialog cupon = order(a, 1, "Ana", "ana@nauta.com.cu", "nauta10");
        // The coupon typed in lower case is shown in upper case and takes 10%: 10,5€ becomes
        // 9,45€.
        assertEquals("Has utilizado el cupón NAUTA10", message(cupon));
        assertEquals("NAUTA10", text(a, R.id.nueva_recarga_details_cupon));
        assertEquals("9,45€", text(a, R.id.nueva_recarga_details_paga));
        ((Spinner) a.findViewById(R.id.nueva_recarga_formapago)).setSelection(1);
        // With the second method's 3,4%, 9,45 × 1,034 = 9,771, shown as 9,77€.
        waitForText(a, R.id.nueva_recarga_details_paga, "9,77€");
        a.findViewById(R.id.nueva_recarga_details_button_pagar).performClick();
        waitForVisibility(a.findViewById(R.id.navigator_node), View.VISIBLE);
        a.findViewById(R.id.navigator_node_right_button).performClick();
        // The accept button hides after the tap.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.navigator_node_right_button).getVisibility());
        String page = page((WebView) a.findViewById(R.id.navigator_node_web_view));
        // The second method's form sends the amount with a dot and two decimals.
        assertTrue(page, page.contains("name='amount' value='9.77'"));
        // Marking the order paid on the server makes the gateway send the user back with r=OK.
        server.markPaid(server.calls("client_recharge_payment.php").get(0).get("id"));
        String back = gateway(a);
        assertTrue(back, back.contains("?r=OK"));
        WebView web = a.findViewById(R.id.navigator_node_web_view);
        web.getWebViewClient().shouldOverrideUrlLoading(web, back);
        waitForVisibility(a.findViewById(R.id.nueva_recarga_ok), View.VISIBLE);

        a.findViewById(R.id.recarga_ok_button_valorar).performClick();
        // Rating opens the store page of the app's package.
        assertEquals(Uri.parse("market://details?id=com.synerio.recargasnauta"), shadowOf(a).getNextStartedActivity().getData());
        a.findViewById(R.id.recarga_ok_button_compartir).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.recarga_ok_button_nueva_recarga).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NuevaRecargaActivity.class.getName(), next.getComponent().getClassName());
        // A new recharge starts with no extras, so its form is empty, unlike the KO retry.
        assertEquals(null, next.getExtras());
    }

    /** The camera app: takes the photo the app asked for into the file behind its EXTRA_OUTPUT and answers OK. */
    private static void shot(Activity a) throws Exception {
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(MediaStoreOfTheDevice.PHOTO, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The photo is written to the path the app scanned, where the app then looks for it.
        FileOutputStream out = new FileOutputStream(new File(MediaStoreOfTheDevice.scanned));
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        // RESULT_OK with no data, since the photo is already in place.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    /**
     * The device's media store, as far as a camera intent needs it: for an app whose target SDK is below 30 the
     * platform hands a file:// EXTRA_OUTPUT to it (MediaStore.scanFile) and passes the content Uri it gives on.
     */
    public static class MediaStoreOfTheDevice extends ContentProvider {
        /**
         * Every scan is answered with this one content Uri, which shot checks against the camera
         * intent.
         */
        static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
        /**
         * Static so that the test can read the path from outside the provider instance the runtime
         * created; it holds the last path scanned.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg carries the scanned file's path; the content Uri goes back under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, PHOTO);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ---- The app's way to the screen, and what the user does on it ----

    /** Starts the app (its start gets the device's token), opens the Recargar tab and waits for the prices. */
    private NuevaRecargaActivity open() {
        // The Recargar tab starts NuevaRecargaActivity, and the test then launches it from the
        // started intent.
        Activity tab = startApp().get();
        tab.findViewById(R.id.tabbar_button2).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        NuevaRecargaActivity a = (NuevaRecargaActivity) launch(shadowOf(tab).getNextStartedActivity());
        // The notice dialog is the sign that the prices have loaded.
        waitForDialog(before);
        return a;
    }

    /** Fills the form, taps Recargar and "OK, ¡dale!"; gives the dialog the answer shows, if any. */
    private Dialog order(NuevaRecargaActivity a, int amount, String name, String account, String cupon) {
        ((Spinner) a.findViewById(R.id.nueva_recarga_cantidad)).setSelection(amount);
        type(a, R.id.nueva_recarga_nombre, name);
        type(a, R.id.nueva_recarga_celular, account);
        type(a, R.id.nueva_recarga_cupon, cupon);
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.nueva_recarga_recargar).performClick();
        // The confirmation is titled with the account, so the user sees where the recharge goes.
        AlertDialog confirm = (AlertDialog) waitForDialog(before);
        assertEquals(account, title(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer can be a new dialog, the details panel or the card-holder form, and any of
        // them ends the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // && binds tighter than ||, so a new dialog that is showing is one alternative on
                // its own.
                return ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                        || a.findViewById(R.id.nueva_recarga_details).getVisibility() == View.VISIBLE
                        || a.findViewById(R.id.nueva_recarga_moreinfo).getVisibility() == View.VISIBLE;
            }
        });
        // null when the answer opened a panel without any new dialog.
        return ShadowDialog.getLatestDialog() != confirm ? ShadowDialog.getLatestDialog() : null;
    }

    /** Picks the payment method, whose total shows, taps Pagar and waits for the terms. */
    private void pay(final NuevaRecargaActivity a, int method, String total) {
        ((Spinner) a.findViewById(R.id.nueva_recarga_formapago)).setSelection(method);
        // The total must show first, so the tap goes through with the selected method's amount.
        waitForText(a, R.id.nueva_recarga_details_paga, total);
        // Counting before the tap makes the wait need a new payment request, not one from an
        // earlier method.
        final int calls = server.calls("client_recharge_payment.php").size();
        a.findViewById(R.id.nueva_recarga_details_button_pagar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.calls("client_recharge_payment.php").size() > calls && a.findViewById(R.id.navigator_node).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** What the WebView does with the form page the app loaded: posts it to the gateway and gives the URL it returns to. */
    private static String gateway(NuevaRecargaActivity a) throws Exception {
        String page = page((WebView) a.findViewById(R.id.navigator_node_web_view));
        // The form's action is in single quotes; the input pairs are taken in page order below.
        Matcher action = Pattern.compile("<form action='([^']*)'").matcher(page);
        assertTrue(page, action.find());
        StringBuilder form = new StringBuilder();
        Matcher input = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(page);
        while (input.find()) {
            // Each name and value is unescaped from HTML, URL-encoded as UTF-8 and joined with &.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(unescape(input.group(1)), "UTF-8"))
                    .append('=').append(URLEncoder.encode(unescape(input.group(2)), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(unescape(action.group(1))).openConnection();
        // Redirects are not followed, so the Location header still holds the return URL.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // Reading a header sends the request and waits for the response.
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    private static String page(WebView web) throws Exception {
        // The app hands the page to the WebView as Base64 data, so it is decoded back to UTF-8
        // text.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
        return html.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void waitForText(final Activity a, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(a, id));
            }
        });
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a, int id) {
        CharSequence error = ((TextView) a.findViewById(id)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }
}
