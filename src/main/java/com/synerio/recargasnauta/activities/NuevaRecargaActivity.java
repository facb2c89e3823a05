package com.synerio.recargasnauta.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.model.Order;
import com.synerio.recargasnauta.model.PaymentMethod;
import com.synerio.recargasnauta.model.Price;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.ViewUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class NuevaRecargaActivity extends TabbarActivity {

    /**
     * Meta tag placed in the head of the generated checkout page, so that a console dump of that
     * page can be told apart from the pages the gateway returns later.
     */
    private final static String AUTHOR = "<meta http-equiv=\"author\" content=\"local.topup-site.example\">";
    /**
     * Substring of `AUTHOR` searched for in console dumps; a dump that contains it is this
     * activity's own form page, so any "?r=OK" or "?r=KO" inside it (for example in a hidden
     * return-URL field) is ignored.
     */
    private final static String AUTHOR_INNER = "local.topup-site.example";
    /**
     * Request code for the contacts picker; `onActivityResult` compares against it to parse a
     * picked contact's phone number and name.
     */
    private final static int CONTACT_PICKER_RESULT = 1001;
    /**
     * Request code for the camera intent fired by `pickPhoto`; a successful result resubmits the
     * more-info form, and a cancelled one deletes the placeholder file.
     */
    private final static int TAKE_PHOTO_RESULT = 1002;

    /**
     * What the user typed for the current attempt (name, account, coupon, chosen price id, promo
     * flag, session). It is replaced by a fresh instance whenever the form is reset or prefilled.
     */
    private Order mOrder;
    /**
     * Display hints from the "info" object of the price response. The code reads "f" (divisor for
     * received amounts), "d" (unit label), "l" (column header), "msg" (notice text) and "progress"
     * (threshold for free prices).
     */
    private Map<String, Object> mInfo = new HashMap<String, Object>();
    /**
     * Backing list of the amount spinner; the spinner position maps straight to an index in this
     * list, so it must be replaced together with the adapter.
     */
    private List<Price> mPrices = new ArrayList<Price>();
    /**
     * Backing list of the payment-method spinner, indexed by spinner position in the same way.
     */
    private List<PaymentMethod> mPaymentMethods = new ArrayList<PaymentMethod>();

    private Boolean mCompleted = Boolean.FALSE;
    /**
     * Set by `payment_ok` or `payment_ko` when the payment panel slides away; TRUE records that
     * the last attempt ended on the OK result.
     */
    private Boolean mPaymentResult = Boolean.FALSE;
    /**
     * FALSE while the payment panel shows the terms page. The first right-button press flips it
     * and loads the checkout form; later presses close the panel with a result.
     */
    private Boolean mTermsAccepted = Boolean.FALSE;
    /**
     * TRUE once the server has asked for a verification code; it makes the code field mandatory
     * and adds "code" to the more-info POST.
     */
    private Boolean mMoreInfoCodeRequired = Boolean.FALSE;
    /**
     * Set from the "card-image" flag of the order reply; the Continuar button asks for a card
     * photo only when this and the code flag are both TRUE.
     */
    private Boolean mMoreInfoImageRequired = Boolean.FALSE;

    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    private ImageButton mButtonBack;

    private ImageView mNuevaRecargaHeaderImage;
    private TextView mNuevaRecargaFooter;

    private EditText mNuevaRecargaTextFieldNombre;
    private EditText mNuevaRecargaTextFieldCelular;
    private EditText mNuevaRecargaTextFieldCupon;
    private Spinner mNuevaRecargaComboCantidad;
    private Spinner mNuevaRecargaComboFormaPago;
    private WebView mNuevaRecargaWebViewPriceList;
    private Button mNuevaRecargaButtonRecargar;

    private ImageView mMoreInfoHeaderImage;

    private EditText mMoreInfoTextFieldTitular;
    private EditText mMoreInfoTextFieldEmail;
    private EditText mMoreInfoTextFieldRepiteEmail;
    private EditText mMoreInfoTextFieldCode;
    private View     mMoreInfoCodeRow;
    private View     mMoreInfoCodeRowSeparator;

    private Button mMoreInfoButtonContinuar;

    private ImageView mDetailsHeaderImage;

    private TextView mDetailsLabelNombre;
    private TextView mDetailsLabelCelular;
    private TextView mDetailsLabelCupon;
    private TextView mDetailsLabelRecibe;
    private TextView mDetailsLabelPaga;
    private View     mDetailsContainerCupon;
    private View     mDetailsContainerSeparator;

    private Button mDetailsButtonPagar;

    private ImageView mResultOKHeaderImage;

    private Button mResultOKButtonNuevaRecarga;
    private Button mResultOKButtonCompartirApp;
    private Button mResultOKButtonValorarApp;

    private ImageView mResultKOHeaderImage;

    private Button mResultKOButtonVolverIntentar;

    private ScrollView mDetailsView;
    private ScrollView mMoreInfoView;
    private View mPaymentView;
    private ScrollView mResultKOView;
    private ScrollView mResultOKView;

    private WebView mPaymentWebView;
    private Button mPaymentButtonAceptarCerrar;
    private Button mPaymentButtonCancelar;

    /**
     * Result marker, either "finalizada?r=OK" or "finalizada?r=KO", set when the gateway flow
     * reaches a return URL; null means no result has been seen yet.
     */
    private String mPaymentUrl;
    /**
     * Payment method currently selected in the spinner; its type and fee drive the total shown on
     * the details screen, and its id is what gets sent to the server.
     */
    private PaymentMethod mFormaPago;
    /**
     * All server-side order data as strings: the order's own post data merged with every field
     * returned by the create, more-info and payment calls. Later replies overwrite earlier keys.
     */
    private Map<String, String> mOrderData;
    /**
     * Path of the card photo file while one exists; it is reset to null every time the file is
     * deleted, so a non-null value means a photo may still be uploaded.
     */
    private String mImagePath;

    /**
     * Prefill values taken from the launching intent's extras ("name", "mobile", "cupon",
     * "top_up_value", "retail_price"). They are applied once after the price list loads and then
     * cleared.
     */
    private Map<String, String> mRechargeAgainData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup and the share callback are wired before the extras are read, so
        // `onActivityResult` can always hand results to `mCallbackManager`.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_recarga);
        setupActivity();
        setupFacebook();

        Bundle extras = getIntent().getExtras();
        // Each key is copied only when present, so `nuevarecarga_updateFromData` can tell a
        // matching price id from a matching retail price by which key exists.
        if (extras != null) {
            mRechargeAgainData = new HashMap<String, String>();
            if (extras.getString("name") != null) {
                mRechargeAgainData.put("name", extras.getString("name"));
            }
            if (extras.getString("mobile") != null) {
                mRechargeAgainData.put("mobile", extras.getString("mobile"));
            }
            if (extras.getString("cupon") != null) {
                mRechargeAgainData.put("cupon", extras.getString("cupon"));
            }
            if (extras.getString("top_up_value") != null) {
                mRechargeAgainData.put("top_up_value", extras.getString("top_up_value"));
            }
            if (extras.getString("retail_price") != null) {
                mRechargeAgainData.put("retail_price", extras.getString("retail_price"));
            }

            Log.d(Constants.LOG_TAG, "Found extras: " + mRechargeAgainData);
        }

        mDetailsView = (ScrollView) findViewById(R.id.nueva_recarga_details);
        mMoreInfoView = (ScrollView) findViewById(R.id.nueva_recarga_moreinfo);
        mPaymentView = findViewById(R.id.navigator_node);
        mResultKOView = (ScrollView) findViewById(R.id.nueva_recarga_ko);
        mResultOKView = (ScrollView) findViewById(R.id.nueva_recarga_ok);

        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nuevarecarga_back();
            }
        });

        /**
         * Nueva Recarga
         */
        mNuevaRecargaHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_header_image);
        mNuevaRecargaFooter = (TextView) findViewById(R.id.nueva_recarga_footer);
        mNuevaRecargaTextFieldNombre = (EditText) findViewById(R.id.nueva_recarga_nombre);
        mNuevaRecargaTextFieldCelular = (EditText) findViewById(R.id.nueva_recarga_celular);
        mNuevaRecargaTextFieldCupon = (EditText) findViewById(R.id.nueva_recarga_cupon);
        mNuevaRecargaComboCantidad = (Spinner) findViewById(R.id.nueva_recarga_cantidad);
        // Returning false lets the spinner still open after the keyboard has been hidden.
        mNuevaRecargaComboCantidad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });
        mNuevaRecargaComboCantidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The order stores the selected price's id as its top-up value, not the amount;
                // `nuevarecarga_updateFromData` relies on this when it matches a prefilled
                // "top_up_value" against `price.getId()`.
                mOrder.setTop_up_value(Integer.valueOf("" + mPrices.get(i).getId()));
                mOrder.setPromo(isFree(mPrices.get(i)));

                // The received amount is the price's top-up value divided by info "f" and
                // truncated to an int, then followed by `recibeLabel`. For example, 25 with f="2"
                // shows "12" plus the label; without "f" the raw value is shown.
                mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                                            (mInfo.get("f") != null ?
                                             ((int) (mPrices.get(i).getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) :
                                             mPrices.get(i).getTop_up_value())
                                            + recibeLabel(mPrices.get(i)));
                Log.d(Constants.LOG_TAG, "Selected price: " + mPrices.get(i) + ", is_promo=" + isFree(mPrices.get(i)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mNuevaRecargaComboFormaPago = (Spinner) findViewById(R.id.nueva_recarga_formapago);
        mNuevaRecargaComboFormaPago.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });
        mNuevaRecargaComboFormaPago.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mFormaPago = mPaymentMethods.get(i);

                Log.d(Constants.LOG_TAG, "Selected paymentmethod: " + mFormaPago);

                // The total is recomputed only after an order exists, because
                // "retail_price_description" comes from the server reply; before then, choosing a
                // method just records it.
                if (mOrderData != null) {
                    String rp = mOrderData.get("retail_price_description");
                    Log.d(Constants.LOG_TAG, "Changing price: " + rp);

                    Float price = 0f;
                    // The description is expected to end in a single currency character, which is
                    // cut off before parsing; for example "10€" gives 10.0.
                    price = Float.valueOf(rp.substring(0, rp.length() - 1));

                    Float fee = 0f;

                    // Calculate total
                    Float finalPrice;
                    // Type 1 treats the fee as a fraction of the price: price 10 with fee 0.05
                    // gives 10.5. Any other type adds the fee as a flat amount: fee 0.5 gives 10.5
                    // as well.
                    if (1 == mFormaPago.getType()) {
                        fee = mFormaPago.getFee();
                        finalPrice = price + fee * price;
                    } else {
                        fee = mFormaPago.getFee();
                        finalPrice = price + fee;
                    }

                    // At most two decimals are kept and any '.' is turned into ','; for example
                    // 10.5 is shown as "10,5€".
                    DecimalFormat format = new DecimalFormat();
                    format.setMaximumFractionDigits(2);

                    String paga = format.format(finalPrice) + "€";
                    paga = paga.replace('.', ',');
                    mDetailsLabelPaga.setText(paga);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mNuevaRecargaWebViewPriceList = (WebView) findViewById(R.id.nueva_recarga_tarifas);
        mNuevaRecargaButtonRecargar = (Button) findViewById(R.id.nueva_recarga_recargar);
        mNuevaRecargaButtonRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nuevarecarga_checkMobile();
            }
        });

        /**
         * More Info
         */
        mMoreInfoHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_moreinfo_header_image);
        mMoreInfoTextFieldTitular = (EditText) findViewById(R.id.nueva_recarga_moreinfo_titular);
        mMoreInfoTextFieldEmail = (EditText) findViewById(R.id.nueva_recarga_moreinfo_email);
        mMoreInfoTextFieldRepiteEmail = (EditText) findViewById(R.id.nueva_recarga_moreinfo_repiteemail);
        mMoreInfoTextFieldCode = (EditText) findViewById(R.id.nueva_recarga_moreinfo_code);
        mMoreInfoCodeRow = findViewById(R.id.nueva_recarga_moreinfo_code_row);
        mMoreInfoCodeRowSeparator = findViewById(R.id.nueva_recarga_moreinfo_code_row_separator);

        mMoreInfoButtonContinuar = (Button) findViewById(R.id.nueva_recarga_moreinfo_button_continuar);
        mMoreInfoButtonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMoreInfoCodeRequired && mMoreInfoImageRequired) {
                    new AlertDialog.Builder(NuevaRecargaActivity.this)
                            .setTitle(mMoreInfoTextFieldTitular.getText().toString())
                            .setMessage("Haz una foto de la tarjeta que utilizarás para pagar donde se vea claramente que el nombre del" +
                                    " titular es el que nos has indicado")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    pickPhoto();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    moreinfo_continuar();
                }
            }
        });

        /**
         * Details
         */
        mDetailsHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_details_header_image);
        mDetailsLabelNombre = (TextView)  findViewById(R.id.nueva_recarga_details_nombre);
        mDetailsLabelCelular = (TextView)  findViewById(R.id.nueva_recarga_details_celular);
        mDetailsLabelCupon = (TextView)  findViewById(R.id.nueva_recarga_details_cupon);
        mDetailsLabelRecibe = (TextView)  findViewById(R.id.nueva_recarga_details_recibe);
        mDetailsLabelPaga = (TextView)  findViewById(R.id.nueva_recarga_details_paga);
        mDetailsContainerCupon = findViewById(R.id.nueva_recarga_details_cupon_container);
        mDetailsContainerSeparator = findViewById(R.id.nueva_recarga_details_cupon_separator);
        mDetailsButtonPagar = (Button)  findViewById(R.id.nueva_recarga_details_button_pagar);
        mDetailsButtonPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                details_savePaymentMethod();
            }
        });

        /**
         * Payment view
         */
        mPaymentWebView = (WebView)  findViewById(R.id.navigator_node_web_view);
        // JavaScript is needed both for the auto-submit script in the generated checkout form and
        // for the console-log probe injected after each page load.
        mPaymentWebView.getSettings().setJavaScriptEnabled(true);
        mPaymentWebView.getSettings().setDomStorageEnabled(true);
        // Receives the page dumps produced by the probe in `onPageFinished`. Messages starting
        // with "MAGIC" are consumed; a result is recorded only when the dump is not this
        // activity's own page and contains "?r=OK" or "?r=KO". In that case the right button is
        // relabelled "Cerrar" so the user can close the panel with that result.
        mPaymentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(Constants.LOG_TAG, "ConsoleMessage: " + consoleMessage.message());
                if (consoleMessage.message().startsWith("MAGIC")) {
                    // If payment url, then ok
                    if (consoleMessage.message().indexOf(AUTHOR_INNER) == -1 &&
                            consoleMessage.message().indexOf("?r=OK") != -1) {
                        Log.d(Constants.LOG_TAG, "Found OK URL!");
                        mPaymentButtonAceptarCerrar.setText("Cerrar");
                        mPaymentUrl = "finalizada?r=OK";
                    } else if (consoleMessage.message().indexOf(AUTHOR_INNER) == -1 &&
                            consoleMessage.message().indexOf("?r=KO") != -1) {
                        Log.d(Constants.LOG_TAG, "Found KO URL!");
                        mPaymentButtonAceptarCerrar.setText("Cerrar");
                        mPaymentUrl = "finalizada?r=KO";
                    }
                    return true;
                }
                return false;
            }
        });
        mPaymentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // Each navigation shows the loading status, and `onPageFinished` hides it again.
                prepareToSend("Cargando...");
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "WebViewClient.WebView finished: " + s);
                // Logs "MAGIC" followed by the page's full html markup to the console, which
                // routes the page content into `onConsoleMessage` above for result detection.
                webView.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                Log.d(Constants.LOG_TAG, "WebView load url: " + s);

                if (s.indexOf("?r=OK") != -1) {
                    Log.d(Constants.LOG_TAG, "Found OK URL!");
                    mPaymentUrl = "finalizada?r=OK";
                } else if (s.indexOf("?r=KO") != -1) {
                    Log.d(Constants.LOG_TAG, "Found KO URL!");
                    mPaymentUrl = "finalizada?r=KO";
                }

                if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=OK") != -1) {
                    Log.d(Constants.LOG_TAG, "Order ok: " + mOrder.toString() + ", order data: " + mOrderData);
                    analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentOK");}}, mOrderData, mOrder);
                    // The analytics price is the description up to the euro sign; for example
                    // "12.5€" gives 12.5. The order id and top-up value must also parse as
                    // integers.
                    String roPrice = mOrderData.get("retail_price_description");
                    roPrice = roPrice.substring(0, roPrice.indexOf("€"));
                    analytics_charge(new Integer(mOrderData.get("id")),
                                     new Integer(mOrderData.get("top_up_value")),
                                     new Float(roPrice),
                                     "EUR",
                                     mOrderData.get("mobile"),
                                     mOrderData);
                    payment_ok();
                    return true;
                }
                if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=KO") != -1) {
                    analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentKO");}}, mOrderData, mOrder);
                    payment_ko();
                    return true;
                }
                return false;
            }
        });
        mPaymentButtonAceptarCerrar = (Button) findViewById(R.id.navigator_node_right_button);
        // The right button serves three purposes: it accepts the terms on the first press, then it
        // cancels or closes, and its final press decides OK or KO through `navigator_right`.
        mPaymentButtonAceptarCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigator_right();
            }
        });
        mPaymentButtonCancelar = (Button) findViewById(R.id.navigator_node_left_button);
        mPaymentButtonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentTermsCancel");}}, mOrderData, mOrder);
                navigator_left();
            }
        });

        // RESULT OK
        mResultOKHeaderImage = (ImageView) findViewById(R.id.recarga_ok_header_image);
        mResultOKButtonNuevaRecarga = (Button) findViewById(R.id.recarga_ok_button_nueva_recarga);
        mResultOKButtonNuevaRecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "RechargeAgainOK");}}, mOrderData, mOrder);
                nuevarecarga_nuevaRecarga();
            }
        });
        mResultOKButtonCompartirApp = (Button) findViewById(R.id.recarga_ok_button_compartir);
        mResultOKButtonCompartirApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("Share", new HashMap<String, Object>() {{put("Referer", "Recarga");}}, mOrderData, mOrder);
                result_ok_compartir();
            }
        });
        mResultOKButtonValorarApp = (Button) findViewById(R.id.recarga_ok_button_valorar);
        mResultOKButtonValorarApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("Rate", new HashMap<String, Object>() {{put("Referer", "Recarga");}}, mOrderData, mOrder);
                result_ok_valorar();
            }
        });

        mResultKOHeaderImage = (ImageView) findViewById(R.id.recarga_ko_header_image);
        mResultKOButtonVolverIntentar = (Button) findViewById(R.id.recarga_ko_button_volver_intentar);
        mResultKOButtonVolverIntentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "RechargeAgainKO");}}, mOrderData, mOrder);
                nuevarecarga_rechargeAgain();
            }
        });

        // Resets the form and creates the first `mOrder` before any request is made; the price
        // list is still empty here, so the footer shows the generic prompt until the load
        // finishes.
        nuevarecarga_setCompleted(Boolean.TRUE);
        nuevarecarga_loadPriceList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the more-info step is saved, recognised by the more-info layer being visible while
        // details is invisible. Other states are not written to the bundle, so after recreation
        // the screen starts from the entry form.
        if (mMoreInfoView.getVisibility() == View.VISIBLE &&
            mDetailsView.getVisibility() == View.INVISIBLE) {
            Log.d(Constants.LOG_TAG, "More info view!");
            savedInstanceState.putBoolean("moreinfo", Boolean.TRUE);
            savedInstanceState.putBoolean("moreinfocode", mMoreInfoCodeRow.getVisibility() == View.VISIBLE);
            savedInstanceState.putSerializable("order", mOrder);
            // Save Order Data
            Bundle bundleOrderData = new Bundle();
            // Each `mOrderData` entry is copied into a nested Bundle of strings and rebuilt as a
            // HashMap on restore.
            Set<String> keys = mOrderData.keySet();
            for (String key : keys) {
                bundleOrderData.putString(key, mOrderData.get(key));
            }
            savedInstanceState.putBundle("orderdata", bundleOrderData);
        }

        Log.d(Constants.LOG_TAG, "Current order: " + mOrder);
        Log.d(Constants.LOG_TAG, "Current order data: " + mOrderData);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the more-info layer on top, restores whether the code row was showing, and puts
        // the fields back in the locked state they had when a code was requested.
        if (savedInstanceState.getBoolean("moreinfo")) {
            Log.d(Constants.LOG_TAG, "Restoring moreinfo view!");
            mButtonBack.setVisibility(View.VISIBLE);
            scrollTop(mMoreInfoView);
            mMoreInfoView.bringToFront();
            mMoreInfoView.setVisibility(View.VISIBLE);
            mMoreInfoCodeRow.setVisibility(savedInstanceState.getBoolean("moreinfocode") ? View.VISIBLE : View.GONE);
            mMoreInfoCodeRowSeparator.setVisibility(savedInstanceState.getBoolean("moreinfocode") ? View.VISIBLE : View.GONE);
            if (mMoreInfoCodeRow.getVisibility() == View.VISIBLE) {
                mMoreInfoTextFieldTitular.setEnabled(false);
                mMoreInfoTextFieldEmail.setEnabled(false);
                mMoreInfoTextFieldRepiteEmail.setEnabled(false);
                mMoreInfoCodeRequired = Boolean.TRUE;
            }
            mOrder = (Order) savedInstanceState.getSerializable("order");
            Bundle bundleOrderData = savedInstanceState.getBundle("orderdata");
            Iterator i = bundleOrderData.keySet().iterator();
            mOrderData = new HashMap<String, String>();
            while (i.hasNext()) {
                String key = (String) i.next();
                mOrderData.put(key, bundleOrderData.getString(key));
            }
            // The price list is fetched again because `mPrices`, `mPaymentMethods` and `mInfo` are
            // not part of the saved state.
            nuevarecarga_loadPriceList();
        }

        Log.d(Constants.LOG_TAG, "Restored order: " + mOrder);
        Log.d(Constants.LOG_TAG, "Restored order data: " + mOrderData);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(Constants.LOG_TAG, "NuevaRecarga.OnStart");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The in-screen back navigation is skipped while the status view (the loading indicator)
        // is visible.
        if (getStatusView().getVisibility() != View.VISIBLE) {
            nuevarecarga_back();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handed to the share callback manager first, so share-dialog results are processed
        // whatever request code came back.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CONTACT_PICKER_RESULT) {

                Cursor cursor = null;
                try {
                    Uri result = data.getData();
                    Log.d(Constants.LOG_TAG, "Got a contact result: " + result.toString());

                    // get the contact id from the Uri
                    String id = result.getLastPathSegment();

                    // The contact id is the last path segment of the picked contact URI, and the
                    // phone rows for that contact are queried by it. Only the first row's number
                    // is used.
                    cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            new String[]{id}, null);

                    int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                    String number = null;
                    if (cursor.moveToFirst()) {
                        number = cursor.getString(phoneIdx);
                        Log.d(Constants.LOG_TAG, "Got: " + number);
                    } else {
                        Log.w(Constants.LOG_TAG, "No results");
                    }

                    // The display name is read from the same first row; it may come from a
                    // different column index than the number.
                    phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String name = null;
                    if (phoneIdx != -1) {
                        name = cursor.getString(phoneIdx);
                        Log.d(Constants.LOG_TAG, "Got: " + name);
                    } else {
                        Log.w(Constants.LOG_TAG, "No results for name");
                    }

                    if (number != null) {
                        number = number.trim();
                        // Spaces and dashes are removed and a leading "0053" becomes "+53". The
                        // number is accepted only if it then starts with "+535" and is exactly 11
                        // characters long; for example "0053 5xxx-xxxx" turns into "+535" followed
                        // by seven digits, which is 11 characters. Anything else shows a format
                        // warning and leaves the field unchanged.
                        number = number.replaceAll(" ", "").replaceAll("-", "");
                        if (number.startsWith("0053")) {
                            number = number.replaceFirst("0053", "+53");
                        }
                        if (number.startsWith("+535") && number.length() == 11) {
                            mNuevaRecargaTextFieldCelular.setText(number);
                        } else {
                            new AlertDialog.Builder(NuevaRecargaActivity.this)
                                    .setTitle("Atención")
                                    .setMessage("El formato del celular no es correcto. Debe comenzar por +535 y tener 11 dígitos")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }

                    if (name != null) {
                        mNuevaRecargaTextFieldNombre.setText(name);
                    }

                } catch (Exception e) {
                    // Any failure here (no data, a missing column, a cursor problem) is only
                    // logged, and the fields keep their previous values; the cursor is closed in
                    // every case.
                    Log.e(Constants.LOG_TAG, "Failed to get data", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } else if (requestCode == TAKE_PHOTO_RESULT) {
                moreinfo_continuar();
            }
        } else {
            Log.w(Constants.LOG_TAG, "Warning: activity result not ok");
            // Clean the card photo of a cancelled camera
            if (requestCode == TAKE_PHOTO_RESULT && mImagePath != null) {
                File file = new File(mImagePath);
                file.delete();
                mImagePath = null;
            }
        }
    }

    private void setupFacebook() {
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);

        // A successful share shows a thank-you dialog; cancel and error are only logged.
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(Constants.LOG_TAG, "Shared FB OK");
                new AlertDialog.Builder(NuevaRecargaActivity.this)
                        .setTitle("¡Oooo yeah!")
                        .setMessage("Muchas gracias por compartir la app. Recuerda valorarla si te gustan nuestras promociones.")
                        .setPositiveButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }

            @Override
            public void onCancel() {
                Log.d(Constants.LOG_TAG, "Share FB Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(Constants.LOG_TAG, "Share FB Error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Creates a placeholder file named after the order id in the public pictures folder and asks
     * the camera to write the photo into it. The result is handled in `onActivityResult`, which
     * resubmits the more-info form. If no camera app can handle the intent, the placeholder is
     * deleted and an error dialog is shown.
     */
    private void pickPhoto() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/recargadobleacuba/";
        File folder = new File(path);
        folder.mkdirs();
        // The order id must already be in `mOrderData`, which holds once `nuevarecarga_saveOrder`
        // has succeeded; the photo prompt is only reachable from the more-info step that follows
        // it.
        mImagePath = path + "cardImage" + mOrderData.get("id") + ".jpg";
        Log.d(Constants.LOG_TAG, "Camara picture to: " + mImagePath);
        Log.d(Constants.LOG_TAG, "Another path: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
        File file = new File(mImagePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
        }
        Uri outputFileUri = Uri.fromFile(file);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, TAKE_PHOTO_RESULT);
        } else {
            file.delete();
            mImagePath = null;
            new AlertDialog.Builder(NuevaRecargaActivity.this)
                    .setTitle("Error")
                    .setMessage("No se puede acceder a la cámara para hacer la foto. Contacta con nosotros para obtener más información.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Restarts this activity with the last order's name, account, price id and coupon as extras,
     * then finishes the current one, so the new instance prefills the form through
     * `mRechargeAgainData` once its price list loads. An absent coupon is passed as an empty
     * string.
     */
    private void nuevaRecargaWithData() {
        Log.d(Constants.LOG_TAG, "Going nueva recarga with data...");
        Intent intent = new Intent(NuevaRecargaActivity.this, NuevaRecargaActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("name", mOrderData.get("name"));
        bundle.putString("mobile", mOrderData.get("mobile"));
        bundle.putString("top_up_value", mOrderData.get("top_up_value"));
        bundle.putString("cupon", mOrderData.get("cupon") != null ? mOrderData.get("cupon") : "");

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    /**
     * Fetches prices, payment methods and display info, rebuilds both spinners and the HTML price
     * table, picks the header image and notice, and finally applies any pending prefill data.
     * Prefill must come last because it looks up positions in `mPrices`.
     */
    private void nuevarecarga_loadPriceList() {
        prepareToSend("Cargando precios...");

        String endpoint = Constants.kRDC_S + "client_prices.php";
        StringRequest request = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Response: " + response);

                try {
                    // A reply containing the quoted key "error" is treated as a server error and
                    // its message is shown; anything else must parse as an object with "prices",
                    // "methods" and "info", or the catch block shows the generic "not active"
                    // dialog.
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject jsonObject = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this)
                                .setTitle("Error")
                                .setMessage(jsonObject.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        JSONObject responseObject = new JSONObject(response);
                        JSONArray prices = responseObject.getJSONArray("prices");
                        JSONArray paymentMethods = responseObject.getJSONArray("methods");
                        JSONObject info = responseObject.getJSONObject("info");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

                        mPrices = gson.fromJson(prices.toString(), new TypeToken<List<Price>>(){}.getType());
                        mPaymentMethods = gson.fromJson(paymentMethods.toString(), new TypeToken<List<PaymentMethod>>(){}.getType());
                        // Info is parsed as string values, so numeric hints such as "f" and
                        // "progress" are parsed from text each time they are used.
                        mInfo = gson.fromJson(info.toString(), new TypeToken<Map<String, String>>(){}.getType());

                        Log.d(Constants.LOG_TAG, "Prices: " + mPrices);
                        Log.d(Constants.LOG_TAG, "Methods: " + mPaymentMethods);
                        Log.d(Constants.LOG_TAG, "Info: " + mInfo);

                        // A new adapter is needed because `mPrices` was replaced by a new list and
                        // the old adapter still points at the old one.
                        mNuevaRecargaComboCantidad.setAdapter(new CantidadSpinnerAdapter(NuevaRecargaActivity.this));
                        mNuevaRecargaComboCantidad.setSelection(0);
                        if (mPrices != null && mPrices.size() > 0) {
                            mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                                    (mInfo.get("f") != null ?
                                            ((int) (mPrices.get(0).getTop_up_value() / Float.parseFloat("" + mInfo.get("f"))))
                                            : mPrices.get(0).getTop_up_value())
                                    + recibeLabel(mPrices.get(0)));
                        } else {
                            mNuevaRecargaFooter.setText("Introduce los datos de tu recarga");
                        }
                        mNuevaRecargaComboFormaPago.setAdapter(new PaymentMethodSpinnerAdapter(NuevaRecargaActivity.this));

                        // Only the first price decides which promotion applies: the regular
                        // promotion is checked before the extra one, and both use the alternate
                        // header image and show info "msg" or a default notice. Without a
                        // promotion, info "msg" is shown if present and the default header is
                        // used.
                        if (isPromotion()) {
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_cubacel));
                            new AlertDialog.Builder(NuevaRecargaActivity.this)
                                    .setTitle("Atención")
                                    .setMessage(mInfo.get("msg") != null ? "" + mInfo.get("msg") : "La RECARGA DOBLE de Cubacel está activa")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else if (isPromotionExtra()) {
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_cubacel));
                            new AlertDialog.Builder(NuevaRecargaActivity.this)
                                    .setTitle("Atención")
                                    .setMessage(mInfo.get("msg") != null ? "" + mInfo.get("msg") : "La PROMOCIÓN de CUBACEL está activa. ¡Saldo de regalo en cada recarga!")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            if (mInfo != null && mInfo.get("msg") != null) {
                                new AlertDialog.Builder(NuevaRecargaActivity.this)
                                        .setTitle("Atención")
                                        .setMessage("" + mInfo.get("msg"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo2));
                        }

                        nuevarecarga_createHTMLList();

                        // Recharge Again
                        if (mRechargeAgainData != null) {
                            nuevarecarga_updateFromData();
                        }
                    }
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                    new AlertDialog.Builder(NuevaRecargaActivity.this)
                            .setTitle("Error")
                            .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Error: " + error);
                new AlertDialog.Builder(NuevaRecargaActivity.this)
                        .setTitle("Error")
                        .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }) {
            /**
             * Passing headers
             * @return The headers
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        request.setTag(this.getClass().getName());
        // Sets the initial timeout to 0 with Volley's default retry count and backoff; the same
        // policy is used for every request in this activity.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    /**
     * Unit text appended to every received amount: info "d" when present, otherwise the price's
     * own top-up currency.
     */
    private String recibeLabel(Price price) {
        if (mInfo.get("d") != null) {
            return "" + mInfo.get("d");
        } else {
            return price.getTop_up_currency();
        }
    }

    /**
     * Builds the price table as a standalone HTML page: one row per price with the paid amount (or
     * a bold free label when `isFree` holds) and the received amount computed the same way as the
     * footer. Rows alternate the row0 and row1 classes through `i % 2`, with `i` advanced once per
     * row in the second cell.
     */
    private void nuevarecarga_createHTMLList() {
        StringBuilder sb = new StringBuilder();
        sb.append("<center style='padding-top:5px'>" +
                "<table style='border: 1px #67ae55 solid;width: 140px;height: 140px' cellpadding='0' cellspacing='0'>" +
                "<tr>" +
                "<th width='50px' style='padding-left:2px;'>Pagas</th>" +
                "<th width='90px'>" + (mInfo.get("l") != null ? mInfo.get("l") : "Reciben") + "</th>" +
                "</tr>");

        int i = 0;
        for (Price price : mPrices) {
            sb.append("<tr>" +
                    "<td class='row" + (i % 2) + "' style='padding-left:2px;'>" + (isFree(price) ? "<b>¡GRATIS!</b>" : ("" + price.getRetail_price()).replace('.',',') + "&euro;") + "</td>" +
                    "<td class='row" + (i++ % 2) + "'><b>" + (mInfo.get("f") != null ?
                                                               ((int) (price.getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) :
                                                               price.getTop_up_value()) + recibeLabel(price) + "</b></td>" +
                    "</tr>");
        }

        String html = "<!DOCTYPE html> " +
                "<html> " +
                "<head> " +
                "<meta http-equiv='Content-Type' content='text/html;charset=utf-8'> " +
                "<style>" +
                "* {" +
                "box-sizing: border-box;" +
                "} " +
                "th{" +
                "background-color: #67ae55;" +
                "color: #fff;" +
                "} " +
                "th,td{" +
                "text-align:left;" +
                "font-size:11px;" +
                "padding:1px;" +
                "font-family:'Verdana'" +
                "} " +
                ".row0{" +
                "background-color: #d8f9cf;" +
                "} " +
                ".row1{" +
                "}" +
                "</style>" +
                "</head> " +
                "<body style='height: 100%; border: 0px #0f0 solid; padding: 0; width: 100% !important; -webkit-text-size-adjust: 100%; margin: 0; -ms-text-size-adjust: 100%;'>" +
                sb.append("</table></center>") +
                "</body>" +
                "</html>";

        try {
            // Base64 is used so characters such as '#', '%' and the non-ASCII labels reach the
            // WebView unchanged, which the "base64" argument to `loadData` then declares.
            html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
        }
        mNuevaRecargaWebViewPriceList.loadData(html, "text/html; charset=utf-8", "base64");
        findViewById(R.id.nueva_recarga_tarifas_container).setVisibility(View.VISIBLE);
    }

    /**
     * When called with TRUE, starts a new `mOrder`, clears the three text fields, selects the
     * first amount and sets the footer from the first price or the generic prompt if none are
     * loaded.
     */
    private void nuevarecarga_setCompleted(Boolean completed) {
        mCompleted = completed;
        if (mCompleted) {
            mOrder = new Order();

            mNuevaRecargaTextFieldNombre.setText("");
            mNuevaRecargaTextFieldCelular.setText("");
            mNuevaRecargaTextFieldCupon.setText("");
            mNuevaRecargaComboCantidad.setSelection(0);
            if (mPrices != null && mPrices.size() > 0) {
                mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                        (mInfo.get("f") != null ?
                                (((int) (mPrices.get(0).getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) + recibeLabel(mPrices.get(0)))
                                : (mPrices.get(0).getTop_up_value() + recibeLabel(mPrices.get(0)))));
            } else {
                mNuevaRecargaFooter.setText("Introduce los datos de tu recarga");
            }
        }
    }

    /**
     * Applies the prefill extras to the freshly loaded list. A "top_up_value" is matched against
     * price ids, or else a "retail_price" against the integer part of each retail price; if
     * nothing matches, position 0 is kept. The footer is recomputed for the chosen price, and the
     * data is cleared so it is applied only once.
     */
    private void nuevarecarga_updateFromData() {
        mOrder = new Order();

        mNuevaRecargaTextFieldNombre.setText(mRechargeAgainData.get("name"));
        mNuevaRecargaTextFieldCelular.setText(mRechargeAgainData.get("mobile"));
        mNuevaRecargaTextFieldCupon.setText(mRechargeAgainData.get("cupon") != null ? mRechargeAgainData.get("cupon") : "");
        if (mRechargeAgainData.get("top_up_value") != null) {
            int position = 0;
            int index = 0;
            for (Price price : mPrices) {
                Log.d(Constants.LOG_TAG, "id: " + price.getId() + " vs " + mRechargeAgainData.get("top_up_value"));
                if (price.getId().equals(mRechargeAgainData.get("top_up_value"))) {
                    position = index;
                    break;
                }
                index++;
            }
            mNuevaRecargaComboCantidad.setSelection(position);
            mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                    (mInfo.get("f") != null ?
                            ("" + ((int) (mPrices.get(position).getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) +
                                    recibeLabel(mPrices.get(position)))
                            : (mPrices.get(position).getTop_up_value() + recibeLabel(mPrices.get(position)))));
        } else if (mRechargeAgainData.get("retail_price") != null) {
            int position = 0;
            int index = 0;
            for (Price price : mPrices) {
                // The comparison uses the integer part only; for example a prefilled "10" matches
                // a retail price of 10.5 if that is the first such price in the list.
                Log.d(Constants.LOG_TAG, "price: " + price.getRetail_price().intValue() + " vs " + Integer.valueOf(mRechargeAgainData.get("retail_price")));
                if (price.getRetail_price().intValue() == Integer.valueOf(mRechargeAgainData.get("retail_price")).intValue()) {
                    position = index;
                    break;
                }
                index++;
            }
            mNuevaRecargaComboCantidad.setSelection(position);
            mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                    (mInfo.get("f") != null ?
                            (((int) (mPrices.get(position).getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) + recibeLabel(mPrices.get(position)))
                            : (mPrices.get(position).getTop_up_value() + recibeLabel(mPrices.get(position)))));
        } else {
            mNuevaRecargaComboCantidad.setSelection(0);
            mNuevaRecargaFooter.setText("La cuenta nauta recibe " +
                    (mInfo.get("f") != null ?
                            (((int) (mPrices.get(0).getTop_up_value() / Float.parseFloat("" + mInfo.get("f")))) + recibeLabel(mPrices.get(0)))
                            : (mPrices.get(0).getTop_up_value() + recibeLabel(mPrices.get(0)))));
        }

        mRechargeAgainData = null;
    }

    /**
     * Validates the cardholder step and posts it as multipart form data, with the card photo
     * attached when one exists. The reply decides the next step: "tpv" moves on to the details
     * screen, "code" locks the fields and asks for a verification code, and anything else clears
     * the fields. Only the first failing check is flagged and focused.
     */
    private void moreinfo_continuar() {
        hideKeyboard();

        mMoreInfoTextFieldTitular.setError(null);
        mMoreInfoTextFieldEmail.setError(null);
        mMoreInfoTextFieldRepiteEmail.setError(null);

        String titular = mMoreInfoTextFieldTitular.getText().toString();
        String email = mMoreInfoTextFieldEmail.getText().toString();
        String emailRepite = mMoreInfoTextFieldRepiteEmail.getText().toString();
        String code = mMoreInfoTextFieldCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(titular)) {
            mMoreInfoTextFieldTitular.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldTitular;
            cancel = true;
        } else if (mMoreInfoCodeRequired && TextUtils.isEmpty(code)) {
            mMoreInfoTextFieldCode.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldCode;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            mMoreInfoTextFieldEmail.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldEmail;
            cancel = true;
        } else if (TextUtils.isEmpty(emailRepite)) {
            mMoreInfoTextFieldRepiteEmail.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldRepiteEmail;
            cancel = true;
        } else if (!email.equals(emailRepite)) {
            mMoreInfoTextFieldRepiteEmail.setError("El email no coincide");
            focusView = mMoreInfoTextFieldRepiteEmail;
            cancel = true;
        } else {
            String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Matcher matcher = Pattern.compile(regex).matcher(email);

            if (!matcher.matches()) {
                mMoreInfoTextFieldEmail.setError("El email no es válido");
                focusView = mMoreInfoTextFieldEmail;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            prepareToSend("Enviando datos...");

            // The boundary includes the current time and is used both in the Content-Type header
            // and by the entity builder, so both sides of the request agree on it.
            String boundary = "recargadobleacuba-" + System.currentTimeMillis();

            final MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.setBoundary(boundary);

            String endpoint = Constants.kRDC_S + "client_moreinfo.php";
            StringRequest request = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    receivedOk();
                    Log.d(Constants.LOG_TAG, "Response: " + response);

                    try {
                        if (response.indexOf("\"error\"") != -1) {
                            JSONObject jsonObject = new JSONObject(response);
                            new AlertDialog.Builder(NuevaRecargaActivity.this)
                                    .setTitle("Error")
                                    .setMessage(jsonObject.getString("error"))
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

                            Map<String, String> o = gson.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
                            if (o.get("tpv") != null) {
                                // A reply without "cupon" removes any coupon left from earlier
                                // data, and the old "tpv" is dropped so only the new reply's value
                                // survives the merge.
                                if (o.get("cupon") == null) {
                                    mOrderData.remove("cupon");
                                }
                                mOrderData.remove("tpv");
                                mOrderData.putAll(o);
                                Log.d(Constants.LOG_TAG, "Order Data: " + mOrderData);
                                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "MoreInfo");}}, mOrderData, mOrder);
                                nuevarecarga_details();
                            } else {
                                if (o.get("msg") != null) {
                                    new AlertDialog.Builder(NuevaRecargaActivity.this)
                                            .setTitle("Atención")
                                            .setMessage(o.get("msg"))
                                            .setNeutralButton("Aceptar", null)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                                if (o.get("code") != null) {
                                    mMoreInfoTextFieldTitular.setEnabled(false);
                                    mMoreInfoTextFieldEmail.setEnabled(false);
                                    mMoreInfoTextFieldRepiteEmail.setEnabled(false);
                                    mMoreInfoCodeRow.setVisibility(View.VISIBLE);
                                    mMoreInfoCodeRowSeparator.setVisibility(View.VISIBLE);
                                    mMoreInfoCodeRequired = Boolean.TRUE;
                                } else {
                                    mMoreInfoTextFieldTitular.setText("");
                                    mMoreInfoTextFieldEmail.setText("");
                                    mMoreInfoTextFieldRepiteEmail.setText("");
                                    mMoreInfoTextFieldCode.setText("");
                                }
                            }

                            // Clean
                            if (mImagePath != null) {
                                File file = new File(mImagePath);
                                file.delete();
                                mImagePath = null;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                        new AlertDialog.Builder(NuevaRecargaActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    receivedOk();
                    Log.d(Constants.LOG_TAG, "Error: " + error);
                    // Clean
                    if (mImagePath != null) {
                        File file = new File(mImagePath);
                        file.delete();
                        mImagePath = null;
                    }
                    new AlertDialog.Builder(NuevaRecargaActivity.this)
                            .setTitle("Error")
                            .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "multipart/form-data; boundary=" + boundary;
                }
                /**
                 * Passing headers
                 * @return The headers
                 * @throws AuthFailureError
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ClientUtils.clientHeaders();
                    // Order calls carry the session twice, once in the timestamp header and once
                    // in the cookie alongside the cookie-acceptance flag; both come from
                    // `mOrder.getSession()`.
                    headers.put(Constants.kHEADER_TIMESTAMP, mOrder.getSession());

                    headers.put("Referer", "https://www.topup-site.example");
                    headers.put("Cookie", "cookieaccept=yes; " + Constants.kRDC_CK + "=" + mOrder.getSession());

                    Log.d(Constants.LOG_TAG, "Header: " + headers.keySet());
                    return headers;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // The photo is attached only if the file exists and is non-empty; a
                    // placeholder the camera never filled is skipped. Its file name, the last
                    // segment of the path, is also sent as a text field under the same
                    // "card_image" name.
                    if (mImagePath != null) {
                        File file = new File(mImagePath);
                        if (file.exists() && file.length() > 0) {
                            String[] q = mImagePath.split("/");
                            int idx = q.length - 1;
                            File f = new File(mImagePath);
                            FileBody fileBody = new FileBody(f);
                            reqEntity.addPart("card_image", fileBody);
                            reqEntity.addTextBody("card_image", q[idx]);
                        } else {
                            Log.d(Constants.LOG_TAG, "File " + mImagePath + " does not exist or length is 0");
                        }
                    } else {
                        Log.d(Constants.LOG_TAG, "Card image not found");
                    }

                    // Form fields are added to the same multipart entity after the photo, and the
                    // whole entity is written into memory as the request body.
                    Map<String, String> params = getParams();
                    if (params != null && params.size() > 0) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            reqEntity.addTextBody(entry.getKey(), entry.getValue());
                        }
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        reqEntity.build().writeTo(bos);
                    } catch (IOException e) {
                        Log.e(Constants.LOG_TAG, e.getMessage(), e);
                    }
                    return bos.toByteArray();
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The code field is sent only after the server has asked for it; the id links
                    // this step to the order created by `nuevarecarga_saveOrder`.
                    params.put("id", mOrderData.get("id"));
                    params.put("titular", titular);
                    params.put("email", email);
                    if (mMoreInfoCodeRequired) {
                        params.put("code", code);
                    }
                    return params;
                }
            };
            request.setTag(this.getClass().getName());
            request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue().add(request);

        }
    }

    /**
     * Checks that the name and account are filled in, and that the account has no spaces and
     * contains the required domain suffix. If so, it copies the three fields into `mOrder` and
     * asks for confirmation before `nuevarecarga_saveOrder` runs. The coupon is optional and is
     * copied as typed.
     */
    private void nuevarecarga_checkMobile() {
        hideKeyboard();

        mNuevaRecargaTextFieldNombre.setError(null);
        mNuevaRecargaTextFieldCelular.setError(null);

        String nombre = mNuevaRecargaTextFieldNombre.getText().toString();
        String celular = mNuevaRecargaTextFieldCelular.getText().toString();
        String cupon = mNuevaRecargaTextFieldCupon.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(nombre)) {
            mNuevaRecargaTextFieldNombre.setError("Este campo es obligatorio");
            focusView = mNuevaRecargaTextFieldNombre;
            cancel = true;
        } else if (TextUtils.isEmpty(celular)) {
            mNuevaRecargaTextFieldCelular.setError("Este campo es obligatorio");
            focusView = mNuevaRecargaTextFieldCelular;
            cancel = true;
        } else if (celular.indexOf(" ") != -1 || celular.indexOf("@nauta.com.cu") == -1) {
            mNuevaRecargaTextFieldCelular.setError("El formato de la cuenta nauta no es correcto. Debe finalizar con @nauta.com.cu y no debe tener espacios en blanco");
            focusView = mNuevaRecargaTextFieldCelular;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mOrder.setName(nombre);
            mOrder.setMobile(celular);
            mOrder.setCupon(cupon);
            Log.d(Constants.LOG_TAG, "Order: " + mOrder.postData(getApplication()));

            new AlertDialog.Builder(NuevaRecargaActivity.this)
                    .setTitle(celular)
                    .setMessage("Revisa que la cuenta Nauta que has introducido es correcta ya que si te equivocas no se admitirán devoluciones.\n\n" +
                                "Ten en cuenta que el usuario de la cuenta Nauta puede no coincidir con la dirección de correo electrónico de Nauta. " +
                                "Por ejemplo el correo podría ser ana@nauta.cu y la cuenta de usuario de Nauta podría ser anab.gomez@nauta.com.cu")
                    .setPositiveButton("OK, ¡dale!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            nuevarecarga_saveOrder();
                        }
                    })
                    .setNegativeButton("Me equivoqué...", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mNuevaRecargaTextFieldCelular.requestFocus();
                            // The keyboard request is posted 50 ms later instead of right away,
                            // after focus has moved back to the account field.
                            mNuevaRecargaTextFieldCelular.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(mNuevaRecargaTextFieldCelular, 0);
                                }
                            }, 50);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Sends the selected payment method for the existing order. Only a reply containing "tpv"
     * moves on to the payment panel, after removing the old "tpv" and "paypal" values so that
     * stale gateway settings cannot survive the merge. Other replies and network errors are only
     * logged, apart from an explicit error message.
     */
    private void details_savePaymentMethod() {
        prepareToSend("Enviando datos...");

        String endpoint = Constants.kRDC_S + "client_recharge_payment.php";
        StringRequest request = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Response: " + response);

                try {
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject jsonObject = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this)
                                .setTitle("Error")
                                .setMessage(jsonObject.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else if (response.indexOf("\"tpv\"") != -1) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

                        Map<String, String> o = gson.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
                        mOrderData.remove("tpv");
                        mOrderData.remove("paypal");
                        mOrderData.putAll(o);
                        Log.d(Constants.LOG_TAG, "Order Data: " + mOrderData);
                        analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "Details");}}, mOrderData, mOrder);
                        details_pagar();
                    } else {
                        Log.e(Constants.LOG_TAG, "TPV *NOT* found");
                    }
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Error: " + error);
            }
        }) {
            /**
             * Passing headers
             * @return The headers
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", mOrderData.get("id"));
                // Needs `mFormaPago`, which the payment spinner's selection listener sets; the id
                // is sent as text.
                params.put("payment_method", "" + mFormaPago.getId());
                return params;
            }
        };
        request.setTag(this.getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    /**
     * Creates the order on the server from `mOrder.postData`. A reply with "is_free" ends the flow
     * with a congratulation dialog; any other reply rebuilds `mOrderData` from the order's post
     * data plus the reply, records whether a card image is required, and goes to the more-info
     * step if "moreinfo" is present, otherwise to details.
     */
    private void nuevarecarga_saveOrder() {
        prepareToSend("Enviando datos...");

        String endpoint = Constants.kRDC_S + "client_recharge_new.php";
        StringRequest request = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Response: " + response);

                try {
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject jsonObject = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this)
                                .setTitle("Error")
                                .setMessage(jsonObject.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

                        Map<String, String> o = gson.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
                        if (o.containsKey("is_free")) {
                            new AlertDialog.Builder(NuevaRecargaActivity.this)
                                    .setTitle("!Enhorabuena!")
                                    .setMessage(getString(R.string.recarga_realizada))
                                    .setPositiveButton(R.string.dale, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Delay one second
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse("market://details?id=com.synerio.recargasnauta"));
                                                        startActivity(i);
                                                    } catch (Exception e) {
                                                        Log.e(Constants.LOG_TAG, "Error", e);
                                                    }
                                                }
                                            }, 1000);
                                            misRecargas();
                                        }
                                    })
                                    .setNegativeButton(R.string.luego, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            misRecargas();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            if (o.get("msg") != null) {
                                new AlertDialog.Builder(NuevaRecargaActivity.this)
                                        .setTitle("Atención")
                                        .setMessage(o.get("msg"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                            Log.d(Constants.LOG_TAG, "Order Data: " + mOrderData);
                            // A new map replaces the previous attempt's data, so nothing from an
                            // earlier order remains before the new reply is merged in.
                            mOrderData = new HashMap<String, String>();
                            mOrderData.putAll(mOrder.postData(getApplication()));

                            if ("1".equals(o.get("card-image"))) {
                                mMoreInfoImageRequired = Boolean.TRUE;
                            } else {
                                mMoreInfoImageRequired = Boolean.FALSE;
                            }
                            if (o.get("cupon") == null) {
                                mOrderData.remove("cupon");
                            }
                            mOrderData.putAll(o);
                            if (mOrderData.get("moreinfo") != null) {
                                nuevarecarga_moreinfo();
                            } else {
                                nuevarecarga_details();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                    new AlertDialog.Builder(NuevaRecargaActivity.this)
                            .setTitle("Error")
                            .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(Constants.LOG_TAG, "Error: " + error);
                new AlertDialog.Builder(NuevaRecargaActivity.this)
                        .setTitle("Error")
                        .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Returns the standard form-encoded body built from `getParams` and logs it first.
                byte[] body = super.getBody();
                Log.d(Constants.LOG_TAG, "Post body for new: " + new String(body));
                return body;
            }

            /**
             * Passing headers
             * @return The headers
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                headers.put(Constants.kHEADER_TIMESTAMP, mOrder.getSession() );

                headers.put("Referer", "https://www.topup-site.example");
                headers.put("Cookie", "cookieaccept=yes; " + Constants.kRDC_CK + "=" + mOrder.getSession());

                Log.d(Constants.LOG_TAG, "Header: " + headers.keySet());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return mOrder.postData(getApplication());
            }
        };
        request.setTag(this.getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    private void nuevarecarga_nuevaRecarga() {
        nuevaRecarga();
    }

    private void nuevarecarga_rechargeAgain() {
        nuevaRecargaWithData();
    }

    /**
     * Opens the system contact picker with the same request code as `CONTACT_PICKER_RESULT`, so
     * the reply is parsed by the contact branch of `onActivityResult`.
     */
    private void nuevarecarga_contact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 1001);
    }

    private void result_ok_valorar() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.synerio.recargasnauta"));
            startActivity(i);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error", e);
        }
    }

    private void result_ok_compartir() {
        // Builds a link share with a fixed title, description, link and image, and shows it
        // through the dialog registered in `setupFacebook`.
        ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://goo.gl/vwVHNY"))
                        .setImageUrl(Uri.parse("http://www.mobile-app.example/icono_app.png"))
                        .setContentTitle("RecargasNauta App")
                        .setContentDescription("Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba")
                        .build();
        mShareDialog.show(this, content);
    }

    /**
     * Closes whichever layer is on top, checking them in stacking order: the payment panel first,
     * then a result screen (which starts a new top-up), then details, then more-info. When none of
     * these is showing, it asks whether to leave the app, unless the status view is visible.
     */
    private void nuevarecarga_back() {
        if (mPaymentView.getVisibility() == View.VISIBLE) {
            Animation slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            slideOutDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPaymentView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            findViewById(R.id.navigator_node).startAnimation(slideOutDown);
        } else if (mResultOKView.getVisibility() == View.VISIBLE ||
                mResultKOView.getVisibility() == View.VISIBLE) {
            nuevaRecarga();
        } else if (mDetailsView.getVisibility() == View.VISIBLE) {
            // When details sits above a visible more-info layer, the back button stays, because
            // more-info still needs it.
            if (mMoreInfoView.getVisibility() != View.VISIBLE) {
                ViewUtils.fadeOut(mButtonBack, 250);
            }
            Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDetailsView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mDetailsView.startAnimation(slideOutRight);
        } else if (mMoreInfoView.getVisibility() == View.VISIBLE) {
            ViewUtils.fadeOut(mButtonBack, 250);

            Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMoreInfoView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mMoreInfoView.startAnimation(slideOutRight);
        } else {
            if (getStatusView().getVisibility() != View.VISIBLE) {
                new AlertDialog.Builder(NuevaRecargaActivity.this)
                        .setTitle("Atención")
                        .setMessage("¿Deseas salir de la aplicación?")
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }
    }

    /**
     * On the first press it accepts the terms and loads the checkout form; for a form with the
     * "paypal" flag the button is hidden, so the flow can only end through a detected return URL.
     * On later presses the recorded marker decides: "?r=OK" records the charge and shows the OK
     * screen, and anything else, including no marker at all, shows the KO screen.
     */
    private void navigator_right() {
        if (mTermsAccepted) {
            if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=OK") != -1) {
                Log.d(Constants.LOG_TAG, "Order ok: " + mOrder.toString() + ", order data: " + mOrderData);
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentOK");}}, mOrderData, mOrder);
                String roPrice = mOrderData.get("retail_price_description");
                roPrice = roPrice.substring(0, roPrice.indexOf("€"));
                analytics_charge(new Integer(mOrderData.get("id")),
                        new Integer(mOrderData.get("top_up_value")),
                        new Float(roPrice),
                        "EUR",
                        mOrderData.get("mobile"),
                        mOrderData);
                payment_ok();
            } else {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentKO");}}, mOrderData, mOrder);
                payment_ko();
            }
        } else {
            analytics_event("NuevaRecarga", new HashMap<String, Object>() {{put("Action", "PaymentTermsAccepted");}}, mOrderData, mOrder);
            mTermsAccepted = Boolean.TRUE;
            mPaymentButtonAceptarCerrar.setText("Cancelar");
            mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
            payment_loadOrderHTML();
            if (!TextUtils.isEmpty(mOrderData.get("paypal")) && 1 == Integer.valueOf(mOrderData.get("paypal"))) {
                mPaymentButtonAceptarCerrar.setVisibility(View.INVISIBLE);
            } else {
                mPaymentButtonAceptarCerrar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The OK result view is made visible when the slide-down starts, so it is already beneath the
     * departing payment panel; the panel itself is hidden when the animation ends.
     */
    private void payment_ok() {
        Animation slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideOutDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mButtonBack.setVisibility(View.INVISIBLE);
                mResultOKView.setVisibility(View.VISIBLE);
                mResultKOView.setVisibility(View.INVISIBLE);
                mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
                mPaymentResult = Boolean.TRUE;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.navigator_node).startAnimation(slideOutDown);
    }

    /**
     * Mirrors `payment_ok`: it reveals the KO view under the sliding panel and records a FALSE
     * result.
     */
    private void payment_ko() {
        Animation slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideOutDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mButtonBack.setVisibility(View.INVISIBLE);
                mResultOKView.setVisibility(View.INVISIBLE);
                mResultKOView.setVisibility(View.VISIBLE);
                mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
                mPaymentResult = Boolean.FALSE;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.navigator_node).startAnimation(slideOutDown);
    }

    /**
     * Closes the payment panel without touching the result views or the terms flag; the details
     * screen stays underneath.
     */
    private void navigator_left() {
        Animation slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideOutDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.navigator_node).startAnimation(slideOutDown);
    }

    /**
     * Fills the summary from `mOrderData`, resets the payment spinner to its first entry and
     * computes the total with `mFormaPago`'s fee rule (percentage for type 1, flat otherwise). It
     * then shows any applied coupon and slides the layer in. `mOrderData` must already hold
     * "name", "mobile", "top_up_value_description" and "retail_price_description".
     */
    private void nuevarecarga_details() {
        mDetailsLabelNombre.setText(mOrderData.get("name"));
        mDetailsLabelCelular.setText(mOrderData.get("mobile"));
        mDetailsLabelRecibe.setText(mOrderData.get("top_up_value_description"));

        mNuevaRecargaComboFormaPago.setSelection(0);
        String rp = mOrderData.get("retail_price_description");
        Log.d(Constants.LOG_TAG, "Changing price: " + rp);

        Float price = 0f;
        price = Float.valueOf(rp.substring(0, rp.length() - 1));

        Float fee = 0f;

        // Calculate total
        Float finalPrice;
        if (1 == mFormaPago.getType()) {
            fee = mFormaPago.getFee();
            finalPrice = price + fee * price;
        } else {
            fee = mFormaPago.getFee();
            finalPrice = price + fee;
        }
        // Log analytics for the order
        HashMap<String,Object> analEventVal = new HashMap<String, Object>() {{
            put("Action", "Order");
        }};
        // The analytics event gets a copy of the order data whose "retail_price" is the
        // fee-inclusive total, so `mOrderData` itself keeps the server's value.
        Map<String,String> newData = new HashMap<String, String>();
        newData.putAll(mOrderData);
        newData.put("retail_price", "" + finalPrice);
        analytics_event("NuevaRecarga", analEventVal, newData, mOrder);

        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);

        String paga = format.format(finalPrice) + "€";
        paga = paga.replace('.', ',');
        mDetailsLabelPaga.setText(paga);


        if (mOrderData.get("cupon") != null) {
            mDetailsLabelCupon.setText(mOrderData.get("cupon"));

            mDetailsContainerSeparator.setVisibility(View.VISIBLE);
            mDetailsContainerCupon.setVisibility(View.VISIBLE);

            new AlertDialog.Builder(NuevaRecargaActivity.this)
                    .setTitle("Enhorabuena")
                    .setMessage("Has utilizado el cupón " + mOrderData.get("cupon"))
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } else {
            mDetailsLabelCupon.setText(mOrderData.get("cupon"));

            mDetailsContainerSeparator.setVisibility(View.GONE);
            mDetailsContainerCupon.setVisibility(View.GONE);
        }

        ViewUtils.fadeIn(mButtonBack, 250);
        mDetailsView.bringToFront();
        Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDetailsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mDetailsView.startAnimation(slideOutRight);
    }

    /**
     * Slides in the more-info layer with every field cleared, editable and the code row hidden, so
     * each new order starts this step from scratch.
     */
    private void nuevarecarga_moreinfo() {
        ViewUtils.fadeIn(mButtonBack, 250);
        mMoreInfoView.bringToFront();
        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideInLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMoreInfoTextFieldTitular.setText("");
                mMoreInfoTextFieldEmail.setText("");
                mMoreInfoTextFieldRepiteEmail.setText("");
                mMoreInfoTextFieldTitular.setEnabled(true);
                mMoreInfoTextFieldEmail.setEnabled(true);
                mMoreInfoTextFieldRepiteEmail.setEnabled(true);
                mMoreInfoTextFieldCode.setText("");
                mMoreInfoCodeRequired = Boolean.FALSE;
                mMoreInfoCodeRow.setVisibility(View.GONE);
                mMoreInfoCodeRowSeparator.setVisibility(View.GONE);
                mMoreInfoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMoreInfoView.startAnimation(slideInLeft);
    }

    /**
     * Puts the result views under the payment panel and the panel on top, loads the bundled terms
     * page, shows both buttons and resets the terms flag and the result marker before sliding the
     * panel up.
     */
    private void details_pagar() {
        mResultKOView.bringToFront();
        mResultOKView.bringToFront();
        mPaymentView.bringToFront();

        mPaymentWebView.loadUrl("file:///android_asset/terminos.html");

        mPaymentButtonAceptarCerrar.setText("Aceptar");
        mPaymentButtonCancelar.setText("Cancelar");

        mPaymentButtonCancelar.setVisibility(View.VISIBLE);
        mPaymentButtonAceptarCerrar.setVisibility(View.VISIBLE);

        mTermsAccepted = Boolean.FALSE;
        mPaymentUrl = null;

        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPaymentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.navigator_node).startAnimation(slideIn);
    }

    /**
     * Builds a hidden-field form posted to the "tpv" URL, which submits itself as soon as it
     * loads. With "paypal" set to 1 the field set is fixed and filled from the matching order-data
     * keys; otherwise every order-data key containing "Ds_" is copied as-is. Every value goes
     * through `htmlAttr`, and the `AUTHOR` meta tag marks the page as the app's own.
     */
    private void payment_loadOrderHTML() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(mOrderData.get("paypal")) && 1 == Integer.valueOf(mOrderData.get("paypal"))) {
            sb.append("<input type='hidden' name='cmd' value='_xclick'>");
            sb.append("<input type='hidden' name='business' value='" + htmlAttr(mOrderData.get("business")) + "'>");
            sb.append("<input type='hidden' name='currency_code' value='" + htmlAttr(mOrderData.get("currency"))+ "'>");
            sb.append("<input type='hidden' name='item_name' value='Recarga " + htmlAttr(mOrderData.get("item_name")) + "'>");
            sb.append("<input type='hidden' name='address_override' value='0'>");
            sb.append("<input type='hidden' name='no_note' value='1'>");
            sb.append("<input type='hidden' name='no_shipping' value='1'>");
            sb.append("<input type='hidden' name='custom' value='" + htmlAttr(mOrderData.get("custom"))+"'>");
            sb.append("<input type='hidden' name='amount' value='" + htmlAttr(mOrderData.get("amount"))+"'>");
            sb.append("<input type='hidden' name='return' value='" + htmlAttr(mOrderData.get("ok_url"))+"'>");
            sb.append("<input type='hidden' name='cancel_return' value='" + htmlAttr(mOrderData.get("cancel_url")) + "'>");
        } else {
            Set<String> keys = mOrderData.keySet();
            for (String key : keys) {
                String value = mOrderData.get(key);

                if (key.indexOf("Ds_") != -1) {
                    sb.append("<input type='hidden' name='" + htmlAttr(key) + "' value='" + htmlAttr(value) + "'>");
                }
            }
        }

        String html = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" + AUTHOR + " " +
                "<meta http-equiv='Content-Type' content='text/html;charset=utf-8'> " +
                " " +
                "</head> " +
                "<body style='font-family: sans-serif; color: #ffffff; background: #6598e4'>" +
                "<center><br><br><h1>Espere...</h1></center> " +
                "<form action='" + htmlAttr(mOrderData.get("tpv")) + "' method='post' id='checkout'>" +
                sb +
                "</form>" +
                "<script> document.forms[0].submit(); </script> " +
                "</body> " +
                "</html>";


        Log.d(Constants.LOG_TAG, "HTML: " + html);
        try {
            html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
        }
        mPaymentWebView.loadData(html, "text/html; charset=utf-8", "base64");
    }

    /**
     * Encodes a value for use inside a single-quoted HTML attribute; a missing value is written as
     * the text "null".
     */
    private String htmlAttr(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * TRUE only when prices are loaded and the first one has a positive promotion value; the
     * header image and notice in the price loader depend on this.
     */
    private Boolean isPromotion() {
        if (mPrices.size() > 0) {
            return mPrices.get(0).getPromotion() > 0;
        }
        return Boolean.FALSE;
    }

    private Boolean isPromotionExtra() {
        if (mPrices.size() > 0) {
            return mPrices.get(0).getPromotion_extra() > 0;
        }
        return Boolean.FALSE;
    }

    /**
     * A price counts as free only if it is flagged free and info "progress" is at least 100; for
     * example "100" or "120" qualify, "99.5" does not, and a missing "progress" never does.
     */
    private boolean isFree(Price price) {
        if (!mInfo.containsKey("progress")) {
            return false;
        }

        return price.isFree() && Float.parseFloat(mInfo.get("progress").toString()) >= 100f;
    }

    /**
     * Shows payment-method descriptions from `mPaymentMethods` by position, with the closed
     * spinner right-aligned in the accent colour.
     */
    class PaymentMethodSpinnerAdapter extends ArrayAdapter<PaymentMethod> {

        private Context context;

        public PaymentMethodSpinnerAdapter(Context context) {
            super(context, R.layout.spinner_textview, mPaymentMethods);
            Log.d(Constants.LOG_TAG, "Payment methods size: " + mPaymentMethods.size());
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_selected_item, null);
            }
            ((TextView)convertView.findViewById(R.id.texto)).setTextColor(getResources().getColor(R.color.recargadobleacuba_cubacel));
            ((TextView)convertView.findViewById(R.id.texto)).setText(mPaymentMethods.get(position).getDescription());
            ((TextView) convertView.findViewById(R.id.texto)).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(Constants.LOG_TAG, "Dropdown view " + position + " with " + convertView);
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_list_item, parent, false);
            }
            // Asking the root layout for focus while the drop-down is built takes focus away from
            // the text fields.
            findViewById(R.id.root_node).requestFocus();
            ((TextView)convertView.findViewById(R.id.texto)).setText(mPaymentMethods.get(position).getDescription());
            return convertView;
        }
    }

    /**
     * Shows each price as its retail amount with ',' as the decimal sign and a euro sign, or a
     * bold free label when `isFree` holds, in both the closed spinner and the drop-down.
     */
    class CantidadSpinnerAdapter extends ArrayAdapter<Price> {

        private Context context;

        public CantidadSpinnerAdapter(Context context) {
            super(context, R.layout.spinner_textview, mPrices);
            Log.d(Constants.LOG_TAG, "Prices size: " + mPrices.size());
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_selected_item, null);
            }
            ((TextView)convertView.findViewById(R.id.texto)).setTextColor(getResources().getColor(R.color.recargadobleacuba_cubacel));
            ((TextView)convertView.findViewById(R.id.texto)).setText(isFree(mPrices.get(position)) ? Html.fromHtml("<b>¡GRATIS!</b>") :
                    (mPrices.get(position).getRetail_price() + "€").replace('.', ',')
            );
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(Constants.LOG_TAG, "Dropdown view " + position + " with " + convertView);
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_list_item, parent, false);
            }
            findViewById(R.id.root_node).requestFocus();

            ((TextView)convertView.findViewById(R.id.texto)).setText(isFree(mPrices.get(position)) ? Html.fromHtml("<b>¡GRATIS!</b>") :
                    (mPrices.get(position).getRetail_price() + "€").replace('.', ',')
            );
            return convertView;
        }
    }
}
