/*
 * Shows and edits the user's profile, lets the user register a mobile number through Firebase
 * phone sign-in, and hosts the legal, help, contact and rating actions of the settings tab.
 * onCreate binds every view and listener, then calls update_settings(). That method copies the
 * name, SMS balance and mobile held on RecargaNautaApp onto the screen and chooses between the
 * activation and transfer controls. Phone activation runs in two halves: activar_celular()
 * launches the Firebase UI sign-in, and onResume() later picks up the signed-in phone, posts it
 * through verifyCode() and signs out of Firebase. Name changes, feedback and the like flag each go
 * out as a Volley POST whose listeners call receivedOk() and read a flat JSON map of strings,
 * showing its "error" or "msg" entries in dialogs. Two overlays, a web view panel and a feedback
 * form, slide over the settings list, and ajustes_back() closes whichever is on top before it
 * offers to exit.
 */
package com.synerio.recargasnauta.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.FormatUtils;
import com.synerio.recargasnauta.utils.ViewUtils;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Settings screen built on TabbarActivity, from which, or from its ancestors, it takes
 * getStatusView(), getRequestQueue(), prepareToSend(), receivedOk(), hideKeyboard(), scrollTop(),
 * analytics_event() and mMyLocation.
 */
public class AjustesActivity extends TabbarActivity {

    /**
     * Request code sent with the Firebase sign-in intent. onActivityResult does not act on it, so
     * the signed-in phone is picked up in onResume instead.
     */
    private static final int RC_SIGN_IN = 123;
    /**
     * Request code for TraspasarSaldoActivity. A RESULT_OK coming back with it refreshes the
     * profile through update_settings().
     */
    private static final int TRASPASAR_RESULT = 2001;
    /**
     * Checked alongside TRASPASAR_RESULT in onActivityResult, where a RESULT_OK with it also
     * triggers update_settings().
     */
    private static final int VERIFY_RESULT = 2002;

    private ScrollView mAjustesView;
    private EditText mFeedbackTextFieldNombre;
    private EditText mFeedbackTextFieldEmail;
    private EditText mFeedbackTextFieldRepite;
    private EditText mFeedbackTextFieldTexto;
    private ScrollView mFeedbackView;
    private TextView mAjustesLabelVersion;
    private Button mAjustesButtonTerminos;
    private Button mAjustesButtonAyuda;
    private Button mAjustesButtonContactar;
    private Button mAjustesButtonCross;
    private Button mAjustesButtonValorar;
    private Button mFeedbackButtonEnviar;
    /**
     * Overlay panel shared by the terms, privacy and help pages. ajustes_back() and
     * navigator_right() slide it down and hide it.
     */
    private View mPaymentView;
    /**
     * Web view inside mPaymentView. Each page action loads its own URL here, replacing whatever
     * the previous action showed.
     */
    private WebView mPaymentWebView;
    private Button mPaymentButtonAceptarCerrar;
    private Button mPaymentButtonCancelar;
    private ImageButton mButtonBack;
    private TextView mMyName;
    private TextView mMySaldo;
    private TextView mMyMobile;
    private View mMobileSeparator;
    private View mMobileContainer;
    private View mSaldoContainer;
    private View mSaldoSeparator;
    private View mNombreContainer;
    /**
     * Footer shown together with mActivarButton, and only while no mobile is stored.
     */
    private View mActivarFooter;
    private Button mTraspasarButton;
    private Button mActivarButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated before any findViewById call below, because those lookups need
        // the inflated view tree.
        setContentView(R.layout.activity_ajustes);
        setupActivity();

        mAjustesView = (ScrollView) findViewById(R.id.ajustes_details);
        mPaymentView = findViewById(R.id.navigator_node);

        // The like button records the like on the server and opens the page in a browser. The
        // request is asynchronous, so the page opens without waiting for the reply.
        findViewById(R.id.me_gusta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requires_like(true);
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/RecargasNauta"));
                    startActivity(myIntent);
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Error", e);
                }
            }
        });
        findViewById(R.id.ajustes_button_recargas_gratis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes_recargas_gratis();
            }
        });
        findViewById(R.id.ajustes_button_privacidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes_privacidad();
            }
        });

        mActivarFooter = findViewById(R.id.activar_footer);

        mTraspasarButton = (Button) findViewById(R.id.ajustes_button_traspasar);
        mTraspasarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                traspasar_saldo();
            }
        });

        mActivarButton = (Button) findViewById(R.id.ajustes_button_activar);
        mActivarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activar_celular();
            }
        });

        mMyName = (TextView) findViewById(R.id.mi_nombre);
        mMySaldo = (TextView) findViewById(R.id.mi_saldo);
        mMyMobile = (TextView) findViewById(R.id.mi_celular);
        mSaldoContainer = findViewById(R.id.mi_saldo_container);
        mMobileContainer = findViewById(R.id.mi_celular_container);
        mSaldoSeparator = findViewById(R.id.mi_saldo_separator);
        mMobileSeparator = findViewById(R.id.mi_celular_separator);
        mNombreContainer = findViewById(R.id.mi_nombre_container);
        // Tapping the name row opens a one-line input dialog. The name is uploaded only if it is
        // non-empty and differs from the stored one, so accepting an empty field or the same name
        // sends nothing.
        mNombreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText txtUrl = new EditText(AjustesActivity.this);
                txtUrl.setLines(1);
                new AlertDialog.Builder(AjustesActivity.this)
                        .setTitle("Tu nombre")
                        .setMessage("Introduce tu nombre o apodo")
                        .setView(txtUrl)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String newName = txtUrl.getText().toString();
                                        if (!TextUtils.isEmpty(newName) && !newName.equals(((RecargaNautaApp) getApplication()).getMyName())) {
                                            upload_settings(newName);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        });

        // Fills the profile rows from RecargaNautaApp. It must come after the lookups above,
        // because it touches mActivarButton, mTraspasarButton, the footer and all the containers
        // and separators.
        update_settings();

        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes_back();
            }
        });

        mAjustesLabelVersion = (TextView) findViewById(R.id.ajustes_details_version);
        // The version label is read from the same map returned by ClientUtils.clientInfo() that
        // verifyCode() later posts in full.
        mAjustesLabelVersion.setText(ClientUtils.clientInfo().get("version"));

        mAjustesButtonTerminos = (Button) findViewById(R.id.ajustes_button_terminos);
        mAjustesButtonTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes_terminos();
            }
        });

        mAjustesButtonAyuda = (Button) findViewById(R.id.ajustes_button_ayuda);
        mAjustesButtonAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes_ayuda();
            }
        });

        mAjustesButtonContactar = (Button) findViewById(R.id.ajustes_button_contactar);
        mAjustesButtonContactar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact button offers help first: "Sí" opens the help page in the web panel,
                // and "No" opens the feedback form.
                new AlertDialog.Builder(AjustesActivity.this)
                        .setTitle("Atenci\u00f3n")
                        .setMessage("\u00bfNecesitas saber c\u00f3mo funciona la aplicaci\u00f3n?")
                        .setPositiveButton("S\u00ed", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ajustes_ayuda();
                                    }
                                })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ajustes_contactar();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });

        mAjustesButtonValorar = (Button) findViewById(R.id.ajustes_button_valorar);
        mAjustesButtonValorar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double-brace initialisation creates an anonymous HashMap subclass holding only
                // the Referer entry sent with the Rate analytics event.
                HashMap<String, Object> map = new HashMap<String, Object>() {{
                    put("Referer", "Settings");
                }};
                analytics_event("Rate", map);
                ajustes_valorar();
            }
        });

        mPaymentWebView = (WebView) findViewById(R.id.navigator_node_web_view);
        mPaymentButtonAceptarCerrar = (Button) findViewById(R.id.navigator_node_right_button);
        mPaymentButtonAceptarCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator_right();
            }
        });
        // The panel's right button always reads "Cerrar" and only closes the panel. The left
        // button is hidden, so this button and ajustes_back() are the only ways out of the panel.
        mPaymentButtonAceptarCerrar.setText("Cerrar");
        mPaymentButtonAceptarCerrar.setVisibility(View.VISIBLE);
        mPaymentButtonCancelar = (Button) findViewById(R.id.navigator_node_left_button);
        mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
        mFeedbackView = (ScrollView) findViewById(R.id.feedback);
        mFeedbackTextFieldNombre = (EditText) findViewById(R.id.feedback_nombre);
        mFeedbackTextFieldEmail = (EditText) findViewById(R.id.feedback_email);
        mFeedbackTextFieldRepite = (EditText) findViewById(R.id.feedback_repite_email);
        mFeedbackTextFieldTexto = (EditText) findViewById(R.id.feedback_texto);
        mFeedbackButtonEnviar = (Button) findViewById(R.id.feedback_enviar);
        mFeedbackButtonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback_enviar();
            }
        });

        // The feedback form starts hidden behind the visible settings list until
        // ajustes_contactar() reveals it.
        mFeedbackView.setVisibility(View.INVISIBLE);
        mAjustesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs again when the Firebase sign-in activity closes, and that is where a newly
        // verified phone is handled.
        Log.d(Constants.LOG_TAG, "Firebase session=" + FirebaseAuth.getInstance().getCurrentUser());
        // Verification runs only when Firebase holds a user and no mobile is stored yet. In every
        // other case the screen is refreshed and any Firebase session is signed out.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && TextUtils.isEmpty(((RecargaNautaApp) getApplication()).getMyMobile())) {
            // The Firebase phone number is normalised to E.164, using the upper-cased carrier
            // country as the default region.
            String phone = FormatUtils.formatPhoneE164(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber(), ClientUtils.carrierCountry().toUpperCase());
            String fireToken = "YOUR_CONSUMER_KEY";
            // Builds the single credential entry that verifyCode() merges into its POST body. The
            // key is spelled as a char array and the value is fireToken. The map always holds this
            // one entry, so only an empty phone skips the block below.
            Map<String, String> credentials = new HashMap<String, String>() {{
                put(String.valueOf(new char[]{'o', 'a', 'u', 't', 'h', '_', 'c', 'o', 'n', 's', 'u', 'm', 'e', 'r', '_', 'k', 'e', 'y'}), fireToken);
            }};
            if (!TextUtils.isEmpty(phone) && !credentials.isEmpty()) {
                // Example: if carrierPrefix() returns "53", a phone starting "+53" goes on to
                // verifyCode(), while one starting "+34" shows the error and signs out.
                if (!phone.startsWith("+" + ClientUtils.carrierPrefix())) {
                    // TextUtils.replace swaps each placeholder in the first array for the value at
                    // the same index in the second, giving the number and the expected calling
                    // code in the message.
                    String error = TextUtils.replace("Tu n\u00famero de tel\u00e9fono [PHONE] m\u00f3vil debe comenzar por +[CALLING_CODE].", new String[]{"[PHONE]", "[CALLING_CODE]"}, new String[]{phone, ClientUtils.carrierPrefix()}).toString();
                    new AlertDialog.Builder(AjustesActivity.this)
                            .setTitle("Error")
                            .setMessage(error)
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    // After a number from the wrong country the user is signed out, so the
                    // Firebase flow has to be run again.
                    clearCredentials();
                } else {
                    // verifyCode() signs out of Firebase itself once the server answers, whether
                    // the answer is a success or an error.
                    verifyCode(phone, credentials);
                }
            }
        } else {
            // Covers both a user who is not signed in and one who already has a mobile. The screen
            // is refreshed, and any leftover Firebase session is dropped.
            update_settings();
            clearCredentials();
        }
    }

    /**
     * Signs the Firebase UI session out. The current user is logged before and after the call, and
     * AuthUI's signOut completes asynchronously, so the second log line may still show the old
     * user.
     */
    private void clearCredentials() {
        Log.d(Constants.LOG_TAG, "Clearing firebase session");
        AuthUI.getInstance().signOut(this);
        Log.d(Constants.LOG_TAG, "Firebase session=" + FirebaseAuth.getInstance().getCurrentUser());
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(Constants.LOG_TAG, "Ajustes.OnStart");
    }

    @Override
    public void onBackPressed() {
        // The overlay and exit logic of ajustes_back() runs only when the status view is not
        // showing.
        super.onBackPressed();
        if (getStatusView().getVisibility() != View.VISIBLE)
            ajustes_back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(Constants.LOG_TAG, "Ajustes.onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        Log.d(Constants.LOG_TAG, "data: " + data + ", " + ((data != null) ? data.getExtras() : "no data"));
        // Writes every extra of the returned intent to the debug log with its class name, for any
        // request code.
        if ((data != null) && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                Object value = data.getExtras().get(key);
                Log.d(Constants.LOG_TAG, String.format("%s %s (%s)", key, (value != null) ? value.toString() : "", (value != null) ? value.getClass().getName() : ""));
            }
        }
        // Only an OK result carrying the transfer or verify code refreshes the profile. RC_SIGN_IN
        // and any non-OK result are only logged.
        if (resultCode == RESULT_OK) {
            if ((requestCode == TRASPASAR_RESULT) || (requestCode == VERIFY_RESULT)) {
                update_settings();
            }
        } else {
            Log.w(Constants.LOG_TAG, "Warning: activity result not ok (" + resultCode + ") for request code " + requestCode);
        }
    }

    /**
     * Opens the balance transfer screen for a result and slides it up over this one.
     * update_settings() runs when it returns RESULT_OK.
     */
    private void traspasar_saldo() {
        startActivityForResult(new Intent(AjustesActivity.this, TraspasarSaldoActivity.class), TRASPASAR_RESULT);
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
    }

    /**
     * Activation requires a SIM. getSimCountryIso() gives the SIM's ISO country code, and
     * libphonenumber is asked for an example mobile number of that region. An empty code, or a
     * region with no example, gives null and shows the no-SIM dialog instead of starting sign-in.
     */
    private void activar_celular() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String simCountryFound = telephonyManager.getSimCountryIso();
        Log.d(Constants.LOG_TAG, "Found country: " + simCountryFound);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Example: a SIM reporting "cu" is upper-cased to "CU", and if the library has a mobile
        // example for that region, verifyWithFirebase() runs.
        Phonenumber.PhoneNumber phoneNumber = TextUtils.isEmpty(simCountryFound) ? null : phoneUtil.getExampleNumberForType(simCountryFound.toUpperCase(), PhoneNumberUtil.PhoneNumberType.MOBILE);
        if (phoneNumber != null) {
            verifyWithFirebase();
        } else {
            new AlertDialog.Builder(AjustesActivity.this)
                    .setTitle("Error")
                    .setMessage("Esta aplicaci\u00f3n s\u00f3lo funciona en un tel\u00e9fono m\u00f3vil con una tarjeta SIM insertada.\n\nRevisa que tenga una tarjeta SIM insertada o contacta con nosotros para obtener m\u00e1s informaci\u00f3n.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Starts the Firebase UI sign-in with phone verification as the only provider and Smart Lock
     * disabled. The verified number is consumed in onResume(), not in onActivityResult().
     */
    private void verifyWithFirebase() {
        // Build firebase auth phone intent.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setProviders(Arrays.asList(
                                new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()
                        ))
                        .setIsSmartLockEnabled(false)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Posts the new name and the saved language preference to client_update.php. On success the
     * name returned by the server, or the typed one if the server returns none, is shown and
     * stored on the app.
     */
    private void upload_settings(final String name) {
        // Paired with the receivedOk() call that opens both listeners below, so it is matched
        // whether the request succeeds or fails.
        prepareToSend(getString(R.string.sending_data));

        String url = Constants.kRDC_S + "client_update.php";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Response: " + response);
                        try {
                            // Parses the body as a flat map of strings, so the date format has no
                            // effect here. A body that Gson cannot read as such a map ends in the
                            // catch below with the generic error dialog.
                            Map<String, String> map = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            // A non-null "error" wins over every other key and is shown as sent.
                            // Nothing is stored in that case.
                            if (map.get("error") != null) {
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Error")
                                        .setMessage(map.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else {
                                // The server's "name" wins over the typed one. Either way the app
                                // copy is set from the label's text, so the screen and the stored
                                // name always match.
                                if (map.get("name") != null) {
                                    mMyName.setText(map.get("name"));
                                } else {
                                    mMyName.setText(name);
                                }
                                ((RecargaNautaApp) getApplication()).setMyName("" + mMyName.getText());
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Atenci\u00f3n")
                                        .setMessage("Tus datos se han actualizado correctamente")
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage() , e);
                            new AlertDialog.Builder(AjustesActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(AjustesActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt from ClientUtils.clientHeaders() each time Volley asks for
                // them.
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                // The language falls back to "es" when the preferences file named after
                // clientInfo()'s "app" entry has no "language" value.
                params.put("language", getApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("language", "es"));
                return params;
            }
        };
        // Tagging with the class name groups this screen's requests, and Volley can cancel all
        // requests that share a tag.
        strReq.setTag(getClass().getName());
        // Passes 0 as the initial timeout and keeps Volley's default retry count and backoff
        // multiplier. Every request in this class uses the same policy.
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // Add request to the RequestQueue.
        getRequestQueue().add(strReq);
    }

    /**
     * Copies name, SMS balance and mobile from RecargaNautaApp into the labels, turning null into
     * an empty string, then switches the layout on whether a mobile is stored. Without a mobile
     * only the activation button and footer show. With one, the balance and mobile rows show and
     * the activation controls hide.
     */
    private void update_settings() {
        RecargaNautaApp app = (RecargaNautaApp) getApplication();
        mMyName.setText((((RecargaNautaApp) getApplication()).getMyName() != null) ? ((RecargaNautaApp) getApplication()).getMyName() : "");
        mMySaldo.setText((((RecargaNautaApp) getApplication()).getMySMS() != null) ? ("" + ((RecargaNautaApp) getApplication()).getMySMS()) : "");
        mMyMobile.setText((((RecargaNautaApp) getApplication()).getMyMobile() != null) ? ("" + ((RecargaNautaApp) getApplication()).getMyMobile()) : "");
        // The test uses isEmpty, so an empty-string mobile counts as not activated, exactly like
        // null.
        if (TextUtils.isEmpty(((RecargaNautaApp) getApplication()).getMyMobile())) {
            mActivarButton.setVisibility(View.VISIBLE);
            mActivarFooter.setVisibility(View.VISIBLE);
            mTraspasarButton.setVisibility(View.GONE);
            mSaldoSeparator.setVisibility(View.GONE);
            mMobileSeparator.setVisibility(View.GONE);
            mSaldoContainer.setVisibility(View.GONE);
            mMobileContainer.setVisibility(View.GONE);
        } else {
            mSaldoSeparator.setVisibility(View.VISIBLE);
            mMobileSeparator.setVisibility(View.VISIBLE);
            mSaldoContainer.setVisibility(View.VISIBLE);
            mMobileContainer.setVisibility(View.VISIBLE);
            mActivarButton.setVisibility(View.GONE);
            mActivarFooter.setVisibility(View.GONE);
            // Transfer is offered only with a positive SMS balance and a non-empty send-balance
            // country. For example, a balance of 0 hides it even when the country is set.
            mTraspasarButton.setVisibility(((app.getMySMS() > 0) && !TextUtils.isEmpty(app.getSendBalanceCountry())) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the app's store page through the market scheme. When no app handles that scheme,
     * startActivity throws and the error is only logged.
     */
    private void ajustes_valorar() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.synerio.recargasnauta"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error", e);
        }
    }

    /**
     * Validates the contact form and posts it to client_feedback.php. Checks run in a fixed order
     * and stop at the first failure, so only one field carries an error at a time. The email
     * format is tested last, after the message is known to be non-empty.
     */
    private void feedback_enviar() {
        hideKeyboard();

        // Old error marks are cleared first, so a field the user has corrected no longer shows its
        // previous message.
        mFeedbackTextFieldNombre.setError(null);
        mFeedbackTextFieldEmail.setError(null);
        mFeedbackTextFieldRepite.setError(null);
        mFeedbackTextFieldTexto.setError(null);

        String name = mFeedbackTextFieldNombre.getText().toString();
        String email = mFeedbackTextFieldEmail.getText().toString();
        String repeat = mFeedbackTextFieldRepite.getText().toString();
        String message = mFeedbackTextFieldTexto.getText().toString();

        boolean cancel = false;
        View focusView = null;

        final Pattern EMAIL_PATTERN = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        if (TextUtils.isEmpty(name)) {
            mFeedbackTextFieldNombre.setError("Este campo es obligatorio");
            focusView = mFeedbackTextFieldNombre;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            mFeedbackTextFieldEmail.setError("Este campo es obligatorio");
            focusView = mFeedbackTextFieldEmail;
            cancel = true;
        } else if (TextUtils.isEmpty(repeat)) {
            mFeedbackTextFieldRepite.setError("Este campo es obligatorio");
            focusView = mFeedbackTextFieldRepite;
            cancel = true;
        } else if (!email.equals(repeat)) {
            mFeedbackTextFieldRepite.setError("El email no coincide");
            focusView = mFeedbackTextFieldRepite;
            cancel = true;
        } else if (TextUtils.isEmpty(message)) {
            mFeedbackTextFieldTexto.setError("Este campo es obligatorio");
            focusView = mFeedbackTextFieldTexto;
            cancel = true;
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            mFeedbackTextFieldEmail.setError("El email no es v\u00e1lido");
            focusView = mFeedbackTextFieldEmail;
            cancel = true;
        }

        // focusView is set in every branch that sets cancel, so requestFocus is never called on
        // null.
        if (cancel) {
            focusView.requestFocus();
        } else {
            prepareToSend("Enviando datos...");

            String url = Constants.kRDC_S + "client_feedback.php";
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            receivedOk();
                            Log.d(Constants.LOG_TAG, "Response: " + response);
                            try {
                                // Same flat-map parsing as the other requests. An unreadable body
                                // lands in the catch and shows the generic error.
                                Map<String, String> map = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                                }.getType());
                                if (map.get("error") != null) {
                                    new AlertDialog.Builder(AjustesActivity.this)
                                            .setTitle("Error")
                                            .setMessage(map.get("error"))
                                            .setNeutralButton("Aceptar", null)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(AjustesActivity.this)
                                            .setTitle("Muchas gracias")
                                            .setMessage((map.get("msg") != null) ? map.get("msg") : "Tu opini\u00f3n nos importa mucho, no dejes de comunicarte con nosotros. En breve nos pondremos en contacto contigo en respuesta al tema que nos planteas.")
                                            .setNeutralButton("Aceptar", null)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                    // After a successful send the thanks dialog shows, either the
                                    // server's "msg" or the fixed text, and ajustes_back() closes
                                    // the topmost overlay, which is normally the feedback form.
                                    ajustes_back();
                                }
                            } catch (Exception e) {
                                Log.e(Constants.LOG_TAG, e.getLocalizedMessage() , e);
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Error")
                                        .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            receivedOk();
                            Log.d(Constants.LOG_TAG, "Error: " + error);
                            new AlertDialog.Builder(AjustesActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ClientUtils.clientHeaders();
                    Log.d(Constants.LOG_TAG, "Header: " + headers);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // name, email and message are the values captured when the button was pressed,
                    // not read again from the fields.
                    Map<String, String> params = new HashMap<>();
                    params.put("name", name);
                    params.put("email", email);
                    params.put("question", message);
                    // is_mobile is always "1". Latitude and longitude are added only when
                    // mMyLocation is non-null, so the server can receive the form without them.
                    params.put("is_mobile", "1");
                    if (mMyLocation != null) {
                        params.put("latitude", "" + mMyLocation.getLatitude());
                        params.put("longitude", "" + mMyLocation.getLongitude());
                    }
                    return params;
                }
            };
            strReq.setTag(getClass().getName());
            strReq.setRetryPolicy(
                    new DefaultRetryPolicy(
                            0,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
            // Add request to the RequestQueue.
            getRequestQueue().add(strReq);
        }
    }

    /**
     * Loads the bundled terms page into the shared web panel and slides the panel up. The panel
     * becomes visible when the animation starts, so it appears already sliding.
     */
    private void ajustes_terminos()
    {
        // bringToFront puts the panel above the settings list and the feedback form in drawing
        // order.
        mPaymentView.bringToFront();
        mPaymentWebView.loadUrl("file:///android_asset/terminos.html");

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0)
            {
                mPaymentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {}
        });

        mPaymentView.startAnimation(slideUp);
    }

    /**
     * Same as ajustes_terminos, but with the bundled privacy page.
     */
    private void ajustes_privacidad() {
        mPaymentView.bringToFront();
        mPaymentWebView.loadUrl("file:///android_asset/privacidad.html");

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                mPaymentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });

        mPaymentView.startAnimation(slideUp);
    }

    /**
     * Loads the remote help page into the web panel. The URL carries the app name from
     * clientInfo(), the saved language (default "es") and the current time in milliseconds, which
     * makes every URL distinct.
     */
    private void ajustes_ayuda() {
        mPaymentView.bringToFront();
        String lang = getApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("language", "es");
        String url = "http://www.app.example/" + ClientUtils.clientInfo().get("app") + ".html?lang=" + lang + "&ts=" + System.currentTimeMillis();
        url = url.replaceAll("https", "http");
        Log.d(Constants.LOG_TAG, "Loading " + url);
        // A plain WebViewClient keeps link navigation inside the web view instead of handing it to
        // a browser.
        mPaymentWebView.setWebViewClient(new WebViewClient());
        mPaymentWebView.loadUrl(url);

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0)
            {
                mPaymentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {}
        });

        mPaymentView.startAnimation(slideUp);
    }

    /**
     * Opens the feedback form. The name and both email fields are reset while the message text is
     * left as it was; the form is then scrolled to its top, the back button fades in, and the form
     * slides in from the side.
     */
    private void ajustes_contactar() {
        mFeedbackTextFieldNombre.setText("");
        mFeedbackTextFieldEmail.setText("");
        mFeedbackTextFieldRepite.setText("");
        scrollTop(mFeedbackView);
        // The back button shows only while the form is open, and ajustes_back() fades it out
        // again.
        ViewUtils.fadeIn(mButtonBack, 250L);
        mFeedbackView.bringToFront();

        Animation slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                mFeedbackView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });

        mFeedbackView.startAnimation(slideLeft);
    }

    /**
     * Tries to open the other app through its custom scheme. If nothing handles it, the app's
     * store page opens instead, and a failure there is only logged.
     */
    private void ajustes_cross() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("recargadoble://app")));
        } catch (Exception e) {
            Log.w(Constants.LOG_TAG, "Cannot open RECARGA DOBLE!!!");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.synerio.recargadobleacuba"));
                startActivity(intent);
            } catch (Exception e1) {
                Log.e(Constants.LOG_TAG, "Error", e1);
            }
        }
    }

    /**
     * Opens the developer's store listing in whatever handles the https link. A failure is only
     * logged.
     */
    private void ajustes_recargas_gratis() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=www.recargadobleacuba.com"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error", e);
        }
    }

    /**
     * Back closes one layer per call. A visible web panel slides down first; otherwise a visible
     * feedback form slides out; otherwise, unless the status view is showing, an exit confirmation
     * appears.
     */
    private void ajustes_back() {
        if (mPaymentView.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Visibility changes at the end of the animation, so the panel stays drawn
                    // while sliding out. Checks made during the slide still see it as visible.
                    mPaymentView.setVisibility(View.INVISIBLE);
                }
            });

            mPaymentView.startAnimation(slideDown);
        } else if (mFeedbackView.getVisibility() == View.VISIBLE) {
            // The back button fades out with the form, matching the fade-in in
            // ajustes_contactar().
            ViewUtils.fadeOut(mButtonBack, 250L);
            Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slideRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mFeedbackView.setVisibility(View.INVISIBLE);
                    // Scrolling back to the top after hiding leaves the form at its start for the
                    // next opening.
                    scrollTop(mFeedbackView);
                }
            });

            mFeedbackView.startAnimation(slideRight);
        } else if (getStatusView().getVisibility() != View.VISIBLE) {
            // "Sí" finishes the activity, and "No" only dismisses the dialog.
            new AlertDialog.Builder(this)
                .setTitle("Atenci\u00f3n")
                .setMessage("\u00bfDeseas salir de la aplicaci\u00f3n?")
                .setPositiveButton("S\u00ed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setNegativeButton("No", null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
        }
    }

    /**
     * Close handler for the web panel's right button. It performs the same slide-down as
     * ajustes_back(), and does nothing if the panel is not visible.
     */
    private void navigator_right()
    {
        if (mPaymentView.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mPaymentView.setVisibility(View.INVISIBLE);
                }
            });

            mPaymentView.startAnimation(slideDown);
        }
    }

    /**
     * Clears the like-required flag on the app before sending, so the flag is cleared even if the
     * request fails. It then posts to client_like_required.php and shows the server's "error", or
     * failing that its "msg". With neither, nothing is shown.
     */
    private void requires_like(final Boolean like) {

        ((RecargaNautaApp) getApplication()).setLikeRequired(false);

        prepareToSend(getString(R.string.sending_data));

        String url = Constants.kRDC_S + "client_like_required.php";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Response: " + response);
                        try {
                            Map<String, String> map = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            if (map.get("error") != null) {
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Error")
                                        .setMessage(map.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else if (map.get("msg") != null) {
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Atenci\u00f3n")
                                        .setMessage(map.get("msg"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage() , e);
                            new AlertDialog.Builder(AjustesActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(AjustesActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // A like of true is sent as "0" and false as "1". The only caller in this class
                // passes true.
                params.put("like", (like)?"0":"1");
                return params;
            }
        };
        strReq.setTag(getClass().getName());
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // Add request to the RequestQueue.
        getRequestQueue().add(strReq);
    }

    /**
     * Sends the verified mobile to client_code_validation.php with everything from clientInfo()
     * and the credential entries. On success the SMS balance and mobile are stored on the app and
     * the screen switches to the activated layout. Both the success and error paths sign out of
     * Firebase first.
     */
    private void verifyCode(final String mobile, final Map<String, String> params) {

        prepareToSend(getString(R.string.sending_data));

        String url = Constants.kRDC_S + "client_code_validation.php";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();
                        // Signing out before parsing drops the Firebase session whatever the body
                        // contains.
                        clearCredentials();
                        Log.d(Constants.LOG_TAG, "Response: " + response);
                        try {
                            Map<String, String> map = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            if (map.get("error") != null) {
                                new AlertDialog.Builder(AjustesActivity.this)
                                        .setTitle("Error")
                                        .setMessage(map.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else {
                                // Starts from the stored balance, turning any value of zero or
                                // less into 0.
                                Integer smsLeft = (((RecargaNautaApp) getApplication()).getMySMS() > 0) ? ((RecargaNautaApp) getApplication()).getMySMS() : 0;
                                // getIntent() is this activity's own launch intent, so the extras
                                // put on it below stay there for any later getIntent() read.
                                Intent intent = getIntent();
                                if (map.containsKey("saldo_sms")) {
                                    // saldo_sms may arrive as a decimal string. "12.0" parses to
                                    // 12.0 and intValue() gives 12, while a value that is not a
                                    // number falls into the catch.
                                    smsLeft = Double.valueOf("" + map.get("saldo_sms")).intValue();
                                }
                                ((RecargaNautaApp) getApplication()).setMySMS(smsLeft);
                                ((RecargaNautaApp) getApplication()).setMyMobile(mobile.replaceAll(" ", ""));
                                // The stored mobile has its spaces removed, while the "mobile"
                                // extra keeps the number exactly as passed in.
                                intent.putExtra("saldo_sms", smsLeft);
                                intent.putExtra("mobile", mobile);
                                // With a server "msg", the layout refresh waits until the dialog
                                // is accepted. Without one it happens at once.
                                if (map.get("msg") != null) {
                                    new AlertDialog.Builder(AjustesActivity.this)
                                            .setTitle((map.get("title") != null) ? map.get("title") : "Atenci\u00f3n")
                                            .setMessage(map.get("msg"))
                                            .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    update_settings();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                } else {
                                    update_settings();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage() , e);
                            new AlertDialog.Builder(AjustesActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        receivedOk();
                        // The error path also signs out, so a failed check needs a fresh Firebase
                        // sign-in.
                        clearCredentials();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(AjustesActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Insertion order sets precedence: clientInfo() entries go in first, then
                // "mobile", then the credential entries. A later put replaces an earlier one with
                // the same key.
                Map<String, String> body = new HashMap<>();
                body.putAll(ClientUtils.clientInfo());
                body.put("mobile", mobile);
                body.putAll(params);
                return body;
            }
        };
        // Uses the same tag and retry policy as the other requests in this class.
        strReq.setTag(getClass().getName());
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // Add request to the RequestQueue.
        getRequestQueue().add(strReq);
    }
}
