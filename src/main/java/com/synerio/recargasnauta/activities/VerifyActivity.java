/*
 * Runs a two-step mobile verification. The typed number is formatted live for the SIM's country,
 * checked with libphonenumber, confirmed and posted to a code-request endpoint, after which a code
 * field appears and the next send posts number and code to a validation endpoint. The
 * mCodeRequired flag switches verify_send between the two steps, and the E.164 number saved in the
 * first is reused in the second. Both requests share one Volley queue, while a touch-blocking
 * status overlay covers the form during each call. Success stores the SMS balance and number in
 * the application object and returns them to the caller with RESULT_OK.
 */
package com.synerio.recargasnauta.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyActivity extends Activity {

    private EditText mTextFieldCelular;
    private EditText mTextFieldCodigo;
    private View     mCodigoRow;
    private View     mCodigoSeparator;
    private Button   mCancelarButton;
    private Button   mEnviarButton;
    private View     mStatusView;
    private TextView mStatusMessageView;
    private View     mStatusActivityIndicatorView;
    private RequestQueue requestQueue;
    /**
     * False until the server accepts the code request; present_code sets it to true and nothing
     * sets it back, so from then on every accepted send goes to validate_code instead of the
     * confirmation dialog.
     */
    private Boolean  mCodeRequired = false;
    /**
     * Upper-case ISO region of the SIM, for example "ES"; used as the default region when parsing
     * what the user typed, as the region the parsed number must belong to, and as the formatting
     * region of the text watcher.
     */
    private String   mCountryIsoCode;
    /**
     * Set in verify_send just before the confirmation dialog and read by both requests' getParams
     * as "mobile", so the code request and the validation send the same E.164 string: a "+"
     * followed only by digits.
     */
    private String   mFormmatedNumberE164;
    /**
     * Same number in INTERNATIONAL format, with groups separated for reading; shown as the
     * confirmation dialog's title and, after validation, stored in the application object and
     * returned to the caller.
     */
    private String   mFormmatedNumberInternational;
    private TextView mCountryCode;
    private ImageView mCountryFlag;

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ClientUtils.resume(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setupActivity must follow setContentView because it looks up the status overlay and root
        // views in the inflated layout, and it must precede any send because it creates the
        // request queue.
        setContentView(R.layout.activity_activar_celular);
        setupActivity();

        Log.d(Constants.LOG_TAG, "Creating activity " + this.getClass().getName());

        mEnviarButton = (Button) findViewById(R.id.activar_celular_button_enviar);
        mEnviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_send();
            }
        });
        mCancelarButton = (Button) findViewById(R.id.activar_celular_button_cancelar);
        mCancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_cancel();
            }
        });

        mTextFieldCelular      = (EditText) findViewById(R.id.activar_celular_celular);
        mTextFieldCodigo       = (EditText) findViewById(R.id.activar_celular_codigo);
        mCodigoSeparator       = findViewById(R.id.activar_celular_codigo_separator);
        mCodigoRow             = findViewById(R.id.activar_celular_codigo_row);
        mCountryFlag           = (ImageView) findViewById(R.id.activar_celular_country_image);
        mCountryCode           = (TextView) findViewById(R.id.activar_celular_country_code);

        // Focus is taken first and the keyboard is requested 50 ms later through the view's
        // message queue, so the request runs after onCreate has returned rather than while the
        // window is still being set up.
        mTextFieldCelular.requestFocus();
        mTextFieldCelular.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mTextFieldCelular, 0);
            }
        }, 50);

        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Android reports the SIM country in lower case, for example "es"; libphonenumber expects
        // region codes in upper case, such as "ES".
        mCountryIsoCode = tm.getSimCountryIso().toUpperCase();

        Log.d(Constants.LOG_TAG, "Found country: " + mCountryIsoCode);

        if (!TextUtils.isEmpty(mCountryIsoCode)) {
            // Builds a drawable name such as "flag_es"; getIdentifier gives 0 for a missing
            // drawable and getResourceId gives -1 if the lookup throws, so any value not above 0
            // falls back to the unknown flag.
            int flagId = this.getResourceId("flag_" + mCountryIsoCode.toLowerCase());
            Log.d(Constants.LOG_TAG, "Flag ID: " + flagId);
            if (flagId > 0)
                mCountryFlag.setImageResource(flagId);
            else
                mCountryFlag.setImageResource(R.drawable.flag_unknown);
        } else {
            mCountryFlag.setImageResource(R.drawable.flag_unknown);
        }

        mCountryIsoCode = mCountryIsoCode.toUpperCase();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber exampleNumber;

        // The sample mobile number supplies both the calling code, shown as "(+34)" for "ES", and
        // an INTERNATIONAL-format hint that shows the expected digit grouping.
        exampleNumber = phoneUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);

        // Without a SIM country there is no example number, and the code and hint stay empty.
        if (exampleNumber != null) {
            mCountryCode.setText("(+" + exampleNumber.getCountryCode() + ")");
            mTextFieldCelular.setHint(phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        }

        // The watcher is created once with the SIM region, so digits are grouped by that region's
        // rules as they are typed.
        mTextFieldCelular.addTextChangedListener(
                new PhoneNumberFormattingTextWatcher(mCountryIsoCode)
                                                );

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any code request or validation still in flight, using the tag set when it was
        // queued, and stops the queue. The queue exists from setupActivity on, so the null check
        // only matters if onCreate failed early.
        if (requestQueue != null) {
            requestQueue.cancelAll(this.getClass().getName());
            requestQueue.stop();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back takes the same path as the cancel button, so the keyboard is hidden,
        // RESULT_CANCELED is set and the slide-down exit animation replaces the default
        // transition.
        verify_cancel();
    }

    private int getResourceId(String pVariableName) {
        try {
            return getResources().getIdentifier(pVariableName, "drawable", getPackageName());
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
            return -1;
        }
    }

    private void setupActivity()
    {
        ClientUtils.init(this);
        // One queue per activity instance, stopped in onDestroy; request_code and validate_code
        // reach it through getRequestQueue.
        requestQueue = Volley.newRequestQueue(this);
        setupStatusElements();

        if (this.findViewById(R.id.root_node) != null)  {
            Log.d(Constants.LOG_TAG, "[ROOT FOUND]");
            // Setting a listener also makes the root view clickable; the listener itself only logs
            // the tap.
            this.findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
                }
            });
        }
    }

    private void setupStatusElements()
    {
        mStatusView = findViewById(R.id.status_view);
        // Returning true consumes every touch on the overlay, so while it is shown the fields and
        // buttons beneath it cannot be used; showProgress brings it to the front for that reason.
        mStatusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mStatusMessageView = (TextView) findViewById(R.id.status_message);
        mStatusActivityIndicatorView = findViewById(R.id.status_progress_bar);
    }

    /**
     * Shows the overlay with its spinner and the given text; the String and resource-id overloads
     * differ only in how setText resolves the message.
     */
    private void prepareToSend(String message)
    {
        mStatusMessageView.setText(message);
        mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    private void prepareToSend(int message)
    {
        mStatusMessageView.setText(message);
        mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    /**
     * receivedError and receivedMessage hide the spinner and set the text before fading the
     * overlay out, while receivedOk only fades it out.
     */
    private void receivedError(int msgStatusId)
    {
        mStatusActivityIndicatorView.setVisibility(View.GONE);
        mStatusMessageView.setText(msgStatusId);
        showProgress(false);
    }

    private void receivedMessage(int msgStatusId)
    {
        mStatusActivityIndicatorView.setVisibility(View.GONE);
        mStatusMessageView.setText(msgStatusId);
        showProgress(false);
    }

    /**
     * Every response and error listener calls this first, so the overlay is already fading out
     * when any result dialog appears.
     */
    private void receivedOk()
    {
        showProgress(false);
    }

    /**
     * Dismisses the keyboard of whichever view has focus and clears that focus, then asks the root
     * layout, when the layout has one, to take focus so no text field stays selected.
     */
    private void hideKeyboard()
    {
        View focus = this.getWindow().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            getWindow().getDecorView().clearFocus();
        }
        if (this.findViewById(R.id.root_node) != null)  {
            Log.d(Constants.LOG_TAG, "[ROOT REQUEST FOCUS]");
            this.findViewById(R.id.root_node).requestFocus();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // Runs for both showing and hiding, so the keyboard is dismissed whenever a request starts
        // or ends, and the overlay is raised above the form before any fade.
        hideKeyboard();
        mStatusView.bringToFront();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before animating so a fade-in from alpha 0 can be seen; when hiding,
            // visibility switches to GONE only after the fade to 0 ends.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private View getStatusView() {
        return mStatusView;
    }

    //---[ VerifyActivity ]--------------------------------------------------------------------------

    private void verify_cancel()
    {
        // overridePendingTransition must be called right after finish to replace that finish's
        // exit transition with the slide-down animation.
        hideKeyboard();
        this.setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Returns the launching intent, carrying the extras added in validate_code, as RESULT_OK with
     * the same exit animation as cancelling.
     */
    private void verify_verified(Intent intent)
    {
        this.setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void verify_send()
    {
        hideKeyboard();

        // Errors left from the previous attempt are cleared so only the current check's message is
        // shown.
        mTextFieldCelular.setError(null);
        mTextFieldCodigo.setError(null);

        // Store values at the time of the send attempt.
        String celularstr = mTextFieldCelular.getText().toString();
        // codigostr is only checked for emptiness here; validate_code reads the code field again
        // on its own.
        String codigostr  = mTextFieldCodigo.getText().toString();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;

        // The checks below run in order and the first failure wins: empty number, missing code
        // while one is required, unparseable number, invalid number, non-mobile type, then a
        // region other than the SIM's. Each failure records the field to focus, and only the parse
        // failure uses a dialog instead of a field error. In the code step the disabled number
        // field still holds the number, so all checks run again.
        boolean cancel = false;
        View focusView = null;

        // Check that a celular was entered.
        if (TextUtils.isEmpty(celularstr)) {
            mTextFieldCelular.setError("Este campo es obligatorio");
            focusView = mTextFieldCelular;
            cancel = true;
        }
        else if (mCodeRequired && TextUtils.isEmpty(codigostr))
        {
            mTextFieldCodigo.setError("Este campo es obligatorio");
            focusView = mTextFieldCodigo;
            cancel = true;
        }
        else {
            // Analize the phone number
            try {
                // The SIM region is the default for numbers typed without a "+"; a number written
                // with "+" and a country code parses for any region, but the region check further
                // down still rejects it unless it belongs to the SIM's country.
                number = phoneUtil.parse(celularstr, mCountryIsoCode);
            } catch (NumberParseException e) {
                Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
            }
            // number stays null only when parse threw, since the catch above only logs.
            if (number == null) {
                new AlertDialog.Builder(VerifyActivity.this)
                        .setTitle("Error")
                        .setMessage("Su número de celular no se reconoce como un número de celular válido. Contacte con nosotros para obtener más información.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                focusView = mTextFieldCelular;
                cancel = true;
            }
            else
            {
                if (!phoneUtil.isValidNumber(number)) {

                    mTextFieldCelular.setError("Este no es un número de celular válido para tu país");
                    focusView = mTextFieldCelular;
                    cancel = true;

                } else {
                    // FIXED_LINE_OR_MOBILE is accepted because in some regions libphonenumber
                    // cannot tell fixed and mobile ranges apart; any other type, such as
                    // FIXED_LINE or VOIP, is rejected.
                    PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(number);
                    if ((type != PhoneNumberUtil.PhoneNumberType.MOBILE) &&
                        (type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {

                        mTextFieldCelular.setError("Este número no es de un celular válido");
                        focusView = mTextFieldCelular;
                        cancel = true;

                    } else {
                        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                        // The number's region must be the SIM's region. For example, a +1 number
                        // of Canada gives "CA", and the comparison ignores case.
                        if (!phoneNumberUtil.getRegionCodeForNumber(number).equalsIgnoreCase(mCountryIsoCode)) {

                            mTextFieldCelular.setError("Este no es un número de celular válido para tu país");
                            focusView = mTextFieldCelular;
                            cancel = true;

                        }
                    }
                }
            }
        }

        // focusView is never null here, because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt create and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else if (mCodeRequired) {

            // Validate the received code
            validate_code();

        } else {

            // Ask if format is ok
            String celular = mTextFieldCelular.getText().toString();
            // Both strings come from the same parsed number: the readable INTERNATIONAL form
            // becomes the dialog title, and the E.164 form, the same calling code and national
            // digits with no separators, is what request_code sends.
            mFormmatedNumberInternational = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            mFormmatedNumberE164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            // Only the positive button starts the request; the negative one refocuses the number
            // field and reopens the keyboard, and dismissing the dialog with Back sends nothing.
            AlertDialog dialog = new AlertDialog.Builder(VerifyActivity.this)
                    .setTitle(mFormmatedNumberInternational)
                    .setMessage("Revisa que el número que has introducido es válido para continuar con la activación.")
                    .setPositiveButton("OK, ¡dale!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            request_code();
                        }
                    }).setNegativeButton("Me equivoqué...", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            mTextFieldCelular.requestFocus();
                            mTextFieldCelular.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    keyboard.showSoftInput(mTextFieldCelular, 0);
                                }
                            }, 50);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    private void present_code()
    {
        // Disabling the number field keeps the text that mFormmatedNumberE164 was built from, so
        // the later validation concerns the same number the code was requested for.
        mTextFieldCelular.setEnabled(false);
        mCodeRequired = true;
        mCodigoRow.setVisibility(View.VISIBLE);
        mCodigoSeparator.setVisibility(View.VISIBLE);
        mTextFieldCodigo.requestFocus();
        mTextFieldCodigo.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mTextFieldCodigo, 0);
            }
        }, 50);
    }

    private void request_code()
    {
        prepareToSend("Enviando datos...");

        // The endpoint URL is the prefix in Constants.kRDC_S followed by the script name;
        // validate_code builds its URL the same way.
        String url = Constants.kRDC_S + "client_code_request.php";

        // Volley sends the map from getParams as a form-encoded POST body and calls both listeners
        // on the main thread, which lets them build dialogs and change views directly.
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();

                        Log.d(Constants.LOG_TAG, "Response: " + response);

                        try {

                            // The body must be a flat JSON object: string and number values both
                            // come out as strings, while a nested object or array, or a body that
                            // is not JSON, throws and ends in the generic error dialog of the
                            // catch below.
                            Map<String,String> cfg = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                    .create()
                                    .fromJson(  response,
                                            new TypeToken<HashMap<String,String>>(){}.getType() );

                            // An "error" key shows its text and leaves the form in the number step
                            // so the user can send again; a "msg" key shows it under "title", or
                            // "Atención" when absent, and reveals the code field only when Aceptar
                            // is pressed; with neither key the code field appears at once.
                            if (cfg.get("error") != null) {

                                JSONObject jsonCfg = new JSONObject(response);

                                new AlertDialog.Builder(VerifyActivity.this)
                                        .setTitle("Error")
                                        .setMessage(cfg.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            } else if (cfg.get("msg") != null) {

                                new AlertDialog.Builder(VerifyActivity.this)
                                        .setTitle( (cfg.get("title") != null) ? cfg.get("title") : "Atención" )
                                        .setMessage(cfg.get("msg"))
                                        .setNeutralButton("Aceptar",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Show code view
                                                        present_code();
                                                    }
                                                })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            } else {

                                present_code();

                            }

                        } catch (Exception error) {

                            Log.e(Constants.LOG_TAG, error.getLocalizedMessage(), error);
                            new AlertDialog.Builder(VerifyActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for network failures, timeouts and status codes
                        // outside 2xx; the form stays in the number step, so pressing send again
                        // starts over with the confirmation dialog.
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(VerifyActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + params);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mFormmatedNumberE164);
                // The carrier values come from ClientUtils; like the number, they are read when
                // Volley builds the body, not when the request is queued.
                params.put("carrier_country", ClientUtils.carrierCountry());
                params.put("carrier_prefix", ClientUtils.carrierPrefix());
                return params;
            }
        };
        // Every request carries the activity's class name as its tag, so the cancelAll in onDestroy
        // drops it. Once cancelled, Volley delivers neither listener, so no dialog or result fires
        // after the activity is destroyed.
        jsonRequest.setTag(this.getClass().getName());
        // Sets the initial timeout to 0 while keeping Volley's default retry count and backoff
        // multiplier; validate_code uses the same policy.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(retryPolicy);
        getRequestQueue().add(jsonRequest);
    }

    private void validate_code()
    {
        // The code is captured when validate_code starts, and it is sent together with the E.164
        // number saved during the first step.
        String code = mTextFieldCodigo.getText().toString();

        prepareToSend("Enviando datos...");

        String url = Constants.kRDC_S + "client_code_validation.php";

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();

                        Log.d(Constants.LOG_TAG, "Response: " + response);

                        try {

                            Map<String,String> cfg = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                    .create()
                                    .fromJson(  response,
                                            new TypeToken<HashMap<String,String>>(){}.getType() );

                            // On an "error" key nothing is stored and the form stays in the code
                            // step, so the user can correct the code and send again.
                            if (cfg.get("error") != null) {

                                JSONObject jsonCfg = new JSONObject(response);

                                new AlertDialog.Builder(VerifyActivity.this)
                                        .setTitle("Error")
                                        .setMessage(cfg.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            } else {

                                // The balance starts at 0, takes the application's stored balance
                                // if that is positive, and is then overridden by "saldo_sms" when
                                // the response has that key. For example, a stored 5 and
                                // "saldo_sms":"12" give 12, and a response without the key keeps
                                // 5. A value that is not a number makes parseInt throw, which
                                // leads to the generic error dialog.
                                Integer mySMS = 0;
                                if (((RecargaNautaApp)getApplication()).getMySMS() > 0)
                                    mySMS = ((RecargaNautaApp)getApplication()).getMySMS();
                                // The launching intent is reused as the result data, so the caller
                                // receives its own extras plus saldo_sms and mobile.
                                final Intent intent = VerifyActivity.this.getIntent();
                                if (cfg.containsKey("saldo_sms"))
                                    mySMS = Integer.parseInt("" + cfg.get("saldo_sms"));
                                ((RecargaNautaApp)getApplication()).setMySMS(mySMS);
                                ((RecargaNautaApp)getApplication()).setMyMobile(mFormmatedNumberInternational.replaceAll(" ", ""));
                                // The application object was updated just above, before any
                                // dialog, so the stored balance and number change even if the
                                // result is delayed by a "msg" dialog. setMyMobile gets the
                                // INTERNATIONAL form with only spaces removed; any other
                                // punctuation a region's format uses remains.
                                intent.putExtra("saldo_sms", mySMS);
                                intent.putExtra("mobile", mFormmatedNumberInternational);

                                // A "msg" key delays the result until Aceptar is pressed;
                                // dismissing that dialog with Back leaves the activity open in the
                                // code step.
                                if (cfg.get("msg") != null) {

                                    new AlertDialog.Builder(VerifyActivity.this)
                                            .setTitle( (cfg.get("title") != null) ? cfg.get("title") : "Atención" )
                                            .setMessage(cfg.get("msg"))
                                            .setNeutralButton("Aceptar",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Finish the verification
                                                            verify_verified(intent);
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();

                                } else {

                                    verify_verified(intent);

                                }
                            }

                        } catch (Exception error) {

                            Log.e(Constants.LOG_TAG, error.getLocalizedMessage(), error);
                            new AlertDialog.Builder(VerifyActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        receivedOk();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(VerifyActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + params);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mFormmatedNumberE164);
                params.put("code", code);
                return params;
            }
        };
        jsonRequest.setTag(this.getClass().getName());
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(retryPolicy);
        getRequestQueue().add(jsonRequest);
    }

    //---[ PhoneNumberFormattingTextWatcher ]-------------------------------------------------------

    public class PhoneNumberFormattingTextWatcher implements TextWatcher
    {

        // The formatter
        private AsYouTypeFormatter mFormatter;

        /**
         * Indicate if we want to remove the formatting.
         */
        private boolean mStopFormatting;

        /**
         * Set to true when we are making the change to {@link EditText} ourselves.
         */
        private boolean mSelfChange = false;

        /**
         * Creates a new instance which will use {@code countryCode} to format phone numbers.
         */
        public PhoneNumberFormattingTextWatcher(String countryCode) {
            // The watcher lives inside the activity and, after every user edit, rebuilds the
            // field's whole text through libphonenumber's AsYouTypeFormatter for the given region,
            // keeping the cursor beside the same digit; a null region is rejected here.
            if (countryCode == null) throw new IllegalArgumentException();
            mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // mSelfChange is true while afterTextChanged replaces the text, so the callbacks
            // caused by that replace are skipped; once formatting has stopped, nothing is checked
            // until the field has been emptied.
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // If the user manually deleted any non-dialable characters, stop formatting
            if (count > 0 && hasSeparator(s, start, count)) {
                // Here count is the number of characters about to be removed, and s still holds
                // them, so deleting a space inserted by the formatter finds a separator and stops
                // formatting instead of letting the formatter put the space back.
                stopFormatting();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // If the user inserted any non-dialable characters, stop formatting
            if (count > 0 && hasSeparator(s, start, count)) {
                // Here count is the number of characters just inserted; typing a space or "-" by
                // hand is a separator, so formatting switches off and the user's own punctuation
                // is kept.
                stopFormatting();
            }
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            if (mStopFormatting) {
                // Restart the formatting when all texts were clear.
                mStopFormatting = !(s.length() == 0);
                return;
            }
            if (mSelfChange) {
                // Ignore the change caused by s.replace().
                return;
            }
            // The selection end serves as the cursor; when the text has no selection it is -1, and
            // then no character is marked for the remembered position.
            String formatted = reformat(s, Selection.getSelectionEnd(s));
            // reformat returns null when the text has no dial-string character, for example after
            // deleting everything, and the text is then left unchanged.
            if (formatted != null) {
                // Read before the replace; the position counts characters of the formatted string,
                // including inserted separators, so it can be larger than the cursor index in the
                // raw text.
                int rememberedPos = mFormatter.getRememberedPosition();
                // Set around the replace because replace fires this watcher's callbacks again
                // before returning; without it the watcher would reformat its own output and could
                // take its inserted spaces for user-typed separators.
                mSelfChange = true;
                s.replace(0, s.length(), formatted, 0, formatted.length());
                // The text could be changed by other TextWatcher after we changed it. If we found the
                // text is not the one we were expecting, just give up calling setSelection().
                if (formatted.equals(s.toString())) {
                    Selection.setSelection(s, rememberedPos);
                }
                mSelfChange = false;
            }
        }

        /**
         * Generate the formatted number by ignoring all non-dialable chars and stripping the
         * formatting chars inserted previously.
         */
        private String reformat(CharSequence s, int cursor) {
            // The index of char to the leftward of the cursor.
            int curIndex = cursor - 1;
            String formatted = null;
            // Cleared so the whole text is fed from scratch on every call, independent of earlier
            // input.
            mFormatter.clear();
            // Each dial-string character is fed one step late: it is held in lastNonSeparator and
            // passed on only when the next one is found, so the cursor flag, set once i reaches
            // the character left of the cursor, lands on the last such character at or before the
            // cursor. For "6123" with the cursor at 4, curIndex is 3; '6', '1' and '2' are fed
            // plainly, and '3' is held and fed after the loop with its position remembered.
            char lastNonSeparator = 0;
            boolean hasCursor = false;
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (PhoneNumberUtils.isNonSeparator(c)) {
                    if (lastNonSeparator != 0) {
                        formatted = getFormattedNumber(lastNonSeparator, hasCursor);
                        // Reset after use so only one character carries the remembered position.
                        hasCursor = false;
                    }
                    lastNonSeparator = c;
                }
                if (i == curIndex) {
                    hasCursor = true;
                }
            }
            // Feeds the last held character; formatted then holds the formatter's result for the
            // complete text.
            if (lastNonSeparator != 0) {
                formatted = getFormattedNumber(lastNonSeparator, hasCursor);
            }
            return formatted;
        }

        /**
         * inputDigitAndRememberPosition marks this character so that getRememberedPosition later
         * reports where it ends up in the formatted output.
         */
        private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
            return hasCursor ?
                    mFormatter.inputDigitAndRememberPosition(lastNonSeparator) :
                    mFormatter.inputDigit(lastNonSeparator);
        }

        private void stopFormatting() {
            // afterTextChanged checks this flag first and clears it only when the field is empty,
            // so formatting resumes once all the text has been deleted.
            mStopFormatting = true;
            mFormatter.clear();
        }

        /**
         * Returns {@code true} if one or more separator characters are being used in the
         * {@code count} characters of {@code s} starting at {@code start}.
         */
        private boolean hasSeparator(final CharSequence s, final int start, final int count) {
            // Scans only the changed range from start to start + count; any character
            // PhoneNumberUtils.isNonSeparator rejects, such as a space, "-" or "(", counts as a
            // separator.
            for (int i = start; i < start + count; i++) {
                final char c = s.charAt(i);
                if (!PhoneNumberUtils.isNonSeparator(c)) {
                    return true;
                }
            }
            return false;
        }
    }
}
