/*
 * Runs a balance transfer screen that checks a typed mobile number against the country held by the
 * application object, posts it to the server and, depending on the reply, either offers to share
 * or unlocks an amount slider whose upper bound is the stored SMS balance. traspasar_send handles
 * the send button and branches on mSaldoRequired: before present_slider sets it, it validates and
 * confirms the number and then calls validate_number; afterwards it confirms the amount and then
 * calls traspasar_saldo. The three request methods share mFormmatedNumberE164, which is written
 * only in traspasar_send, and they share the overlay helpers that block input while a request
 * runs. Successful transfer or share replies end in traspasar_verified, which hands the updated
 * balance back in the result intent; cancel paths end in traspasar_cancel.
 * PhoneNumberFormattingTextWatcher reformats the number field as the user types, using the same
 * region.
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
import android.widget.SeekBar;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Balance transfer screen. The user enters a mobile number and confirms it, and the server is
 * asked about it (validate_number). The reply either leads to a share offer (recommend) or reveals
 * the amount slider. A second confirmation then sends the amount (traspasar_saldo). Every request
 * carries the class-name tag so onDestroy can cancel it.
 */
public class TraspasarSaldoActivity extends Activity {

  /**
   * Holds the number being validated; it is disabled once the slider appears, so the number
   * confirmed earlier cannot change before the transfer.
   */
  private EditText mTextFieldCelular;
  private TextView mCountryCode;
  private ImageView mCountryFlag;
  /**
   * Progress is the amount to transfer, from 0 up to the SMS balance read in onCreate; 0 counts as
   * no amount chosen.
   */
  private SeekBar mSliderSaldo;
  private View mSliderSeparator;
  private View mSliderRow;
  private TextView mSaldoLabel;
  private Button mEnviarButton;
  private Button mCancelarButton;

  /**
   * Created in setupActivity and used by every request; onDestroy cancels and stops it.
   */
  private RequestQueue requestQueue;

  /**
   * False while the user is still entering the number and true after present_slider, which
   * switches traspasar_send from number confirmation to amount confirmation.
   */
  private Boolean mSaldoRequired = false;
  /**
   * Empty or upper case after onCreate, so it can be used directly as a libphonenumber region and
   * compared with getRegionCodeForNumber.
   */
  private String mCountryIsoCode;
  private String mFormmatedNumberInternational;
  /**
   * Set in traspasar_send from the parsed number and sent as the "mobile" parameter by all three
   * requests; it is read when Volley builds the body, not when the request is created.
   */
  private String mFormmatedNumberE164;

  /**
   * Full-screen overlay with a message and spinner, shown over the form while a request runs.
   */
  private View mStatusView;
  private TextView mStatusMessageView;
  private View mStatusActivityIndicatorView;

  protected void onPause() {
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
    ClientUtils.resume(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_traspasar_saldo);

    // Must come after setContentView, because it looks up the status views and root node in the
    // inflated layout.
    setupActivity();

    Log.d(Constants.LOG_TAG, "Creating activity " + getClass().getName());

    mEnviarButton = (Button) findViewById(R.id.traspasar_saldo_button_enviar);
    mEnviarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        traspasar_send();
      }
    });
    mCancelarButton = (Button) findViewById(R.id.traspasar_saldo_button_cancelar);
    mCancelarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        traspasar_cancel();
      }
    });

    mTextFieldCelular = (EditText) findViewById(R.id.traspasar_saldo_celular);
    mSliderSaldo = (SeekBar) findViewById(R.id.traspasar_saldo_slider);
    // The slider cannot go above the balance held by the application object, so the user cannot
    // pick more than it records.
    mSliderSaldo.setMax(((RecargaNautaApp) getApplication()).getMySMS());
    mSliderSaldo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keeps the amount label in step with the slider, including progress changes not made by
        // the user.
        mSaldoLabel.setText("" + progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    mSliderSeparator = findViewById(R.id.traspasar_saldo_codigo_separator);
    mSliderRow = findViewById(R.id.traspasar_saldo_codigo_row);
    mCountryFlag = (ImageView) findViewById(R.id.traspasar_saldo_country_image);
    mCountryCode = (TextView) findViewById(R.id.traspasar_saldo_country_code);
    mSaldoLabel = (TextView) findViewById(R.id.traspasar_saldo_saldo);
    mSaldoLabel.setText("0");

    //Open keyboard for number editing
    mTextFieldCelular.requestFocus();
    // The short delay gives the field time to take focus before the keyboard is asked to show for
    // it.
    mTextFieldCelular.postDelayed(new Runnable() {
      @Override
      public void run() {
          InputMethodManager keyboard = (InputMethodManager)
                  getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.showSoftInput(mTextFieldCelular, 0);
      }
    }, 50);

    // The country comes from the application object; an empty or missing code leads to the unknown
    // flag and an empty region below.
    mCountryIsoCode = ((RecargaNautaApp) getApplication()).getSendBalanceCountry();

    Log.d(Constants.LOG_TAG, "Found country: "+mCountryIsoCode);

    //Set country flag
    if (!TextUtils.isEmpty(mCountryIsoCode)) {
      // Drawables follow the pattern flag_ plus the lower-case ISO code, for example "ES" gives
      // flag_es; a missing drawable yields 0 and falls back to flag_unknown.
      int id = getResourceId("flag_" + mCountryIsoCode.toLowerCase());
      Log.d(Constants.LOG_TAG, "Flag ID: "+ id);
      if(id>0) mCountryFlag.setImageResource(id);
      else mCountryFlag.setImageResource(R.drawable.flag_unknown);
    }
    else {
      mCountryFlag.setImageResource(R.drawable.flag_unknown);
    }

    //Set format
    mCountryIsoCode = TextUtils.isEmpty(mCountryIsoCode) ? "" : mCountryIsoCode.toUpperCase();
    // From here mCountryIsoCode is empty or upper case; with an empty region the example lookup
    // returns null, so neither the code label nor the hint is set.
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber example = phoneNumberUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
    // The hint shows the region's example mobile number in international format, so the user sees
    // the expected shape. Without a country there is none, and the code and hint stay empty.
    if (example != null) {
      mCountryCode.setText("(+" + example.getCountryCode() + ")");
      mTextFieldCelular.setHint(phoneNumberUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
    }
    // The watcher gets the same region as validation, so the as-you-type grouping matches what
    // parse expects later.
    mTextFieldCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mCountryIsoCode));

    mTextFieldCelular.setEnabled(true);
    mTextFieldCelular.requestFocus();
    // The slider row starts hidden; only present_slider shows it, once the server has accepted the
    // number.
    mSliderRow.setVisibility(View.GONE);
    mSliderSeparator.setVisibility(View.GONE);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops queued and in-flight requests with this tag, so no response handler runs after the
    // activity is destroyed. Every request below must use the same tag to be covered.
    if (requestQueue != null) {
      requestQueue.cancelAll(getClass().getName());
      // Stopping the queue ends its dispatcher threads, which would otherwise keep running after
      // the activity is gone.
      requestQueue.stop();
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same path as the cancel button, so the caller always gets
    // RESULT_CANCELED and the slide-out animation.
    traspasar_cancel();
  }

  //Obtener id del recurso por string la manera factible
  private int getResourceId(String res){
    try {
      // getIdentifier returns 0 when no drawable has that name, and the catch returns -1; the
      // caller treats anything not above 0 as missing.
      return getResources().getIdentifier(res, "drawable", getPackageName());
    }
    catch(Exception e) {
      Log.e(Constants.LOG_TAG,"Error: "+e.getMessage(),e);
      return -1;
    }
  }

  private void setupActivity() {
    // Per-activity client setup in ClientUtils, done before any request is queued.
    ClientUtils.init(this);
    // One queue per activity instance, so onDestroy can stop it without touching other screens.
    this.requestQueue = Volley.newRequestQueue(this);
    this.setupStatusElements();
    //Esto es una trampa para devolver el foco del teclado al root node
    if(findViewById(R.id.root_node) != null)
    {
      Log.d(Constants.LOG_TAG, "[ROOT FOUND]");
      // Registering a click listener makes the root clickable, so taps on empty space land on it;
      // the handler only logs.
      findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
        }
      });
    }
  }

  private void setupStatusElements() {
    mStatusView = findViewById(R.id.status_view);
    // Returning true consumes every touch on the overlay, so the form underneath cannot be used
    // while a request is running.
    mStatusView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        //Block touch propagation
        return true;
      }
    });
    mStatusMessageView = (TextView) findViewById(R.id.status_message);
    mStatusActivityIndicatorView = findViewById(R.id.status_progress_bar);
  }

  /**
   * Both overloads set the overlay text, show the spinner and fade the overlay in; the request
   * methods call the String version before queuing.
   */
  private void prepareToSend(String msg) {
    mStatusMessageView.setText(msg);
    mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
    showProgress(true);
  }

  private void prepareToSend(int resid) {
    mStatusMessageView.setText(resid);
    mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
    showProgress(true);
  }

  /**
   * Sets the text and hides the spinner, then fades the whole overlay out, so the message only
   * shows during the fade.
   */
  private void receivedError(int resid) {
    mStatusActivityIndicatorView.setVisibility(View.GONE);
    mStatusMessageView.setText(resid);
    showProgress(false);
  }

  private void receivedMessage(int resid) {
    mStatusActivityIndicatorView.setVisibility(View.GONE);
    mStatusMessageView.setText(resid);
    showProgress(false);
  }

  /**
   * Hides the overlay without changing its text; every response and error handler calls it first,
   * so the dialogs they open are not covered.
   */
  private void receivedOk() {
    showProgress(false);
  }

  private void hideKeyboard() {
    View view = this.getWindow().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      // Clearing focus after hiding the keyboard stops the focused field from reopening it.
      this.getWindow().getDecorView().clearFocus();
    }
    //Esto es una trampa para devolver el foco del teclado al root node
    if(findViewById(R.id.root_node) != null)
    {
      Log.d(Constants.LOG_TAG, "[ROOT REQUEST FOCUS]");
      // Gives focus to the root view, if the layout has one, so no input field keeps it.
      findViewById(R.id.root_node).requestFocus();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    //Hide keyboard
    hideKeyboard();
    mStatusView.bringToFront();

    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    // for very easy animations. If available, use these APIs to fade-in
    // the progress spinner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // The overlay is made visible even when hiding, so the fade-out to alpha 0 can be seen
      // before it becomes GONE.
      mStatusView.setVisibility(View.VISIBLE);
      mStatusView.animate().setDuration(shortAnimTime).alpha(
              show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Runs when the fade ends; GONE on hide stops the invisible overlay from taking layout
          // space or touches.
          mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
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

  /**
   * Ends the screen with RESULT_CANCELED and no data; the pending transition must be set right
   * after finish to replace the default exit animation.
   */
  private void traspasar_cancel() {
    //Hide keyboard
    hideKeyboard();
    setResult(Activity.RESULT_CANCELED);
    finish();
    overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
  }

  /**
   * Ends the screen with RESULT_OK and the given intent, which carries the updated "saldo_sms"
   * extra from the server reply.
   */
  private void traspasar_verified(Intent intent) {
    setResult(Activity.RESULT_OK, intent);
    finish();
    overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
  }

  /**
   * Runs in two phases keyed on mSaldoRequired. In both, the number is checked first: non-empty,
   * parsable for the region, valid, mobile and in the same region. The amount must then be
   * non-zero once the slider is shown. Any failure sets an error and focuses the field; otherwise
   * a confirmation dialog calls validate_number or traspasar_saldo.
   */
  private void traspasar_send() {
    //Hide keyboard
    hideKeyboard();

    //Reset errors.
    mTextFieldCelular.setError(null);
    // Errors left from a previous attempt are cleared, so only problems found in this pass show.
    mSaldoLabel.setError(null);

    // Store values at the time of the send attempt.
    String celular = mTextFieldCelular.getText().toString();

    boolean cancel = false;
    View focusView = null;
    Phonenumber.PhoneNumber number = null;
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    // Check for a valid phone number.
    if (TextUtils.isEmpty(celular)) {
      mTextFieldCelular.setError("Este campo es obligatorio");
      focusView = mTextFieldCelular;
      cancel = true;
    }
    //Si el saldo es obligatorio y no se ha elegido ninguno
    else if (mSaldoRequired && mSliderSaldo.getProgress()==0) {
      // Only reached once the slider is shown; an amount of 0 is rejected before the number is
      // parsed again.
      mSaldoLabel.setError("Este campo es obligatorio");
      focusView = mSliderSaldo;
      cancel = true;
    }
    else {
      try{
        // A number starting with '+' is parsed by its own country code; a national number, for
        // example one without '+', is read using mCountryIsoCode, and with an empty region it
        // throws, which leads to the dialog below.
        number = phoneNumberUtil.parse(celular,mCountryIsoCode);
      }catch(NumberParseException e)
      {
        Log.e(Constants.LOG_TAG,"Error: "+e.getMessage(),e);
        number = null;
      }
      // Parse failure gets a dialog rather than a field error, since the text could not be read as
      // a phone number at all.
      if(number==null)
      {
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage("El n\u00famero de celular no se reconoce como un n\u00famero de celular v\u00e1lido. " +
                        "Contacte con nosotros para obtener m\u00e1s informaci\u00f3n.")
                .setNeutralButton("Aceptar", null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
        focusView = mTextFieldCelular;
        cancel = true;
      }
      else if (!phoneNumberUtil.isValidNumber(number)) {
        // Parsed but not a valid number in its region, for example with too few digits.
        mTextFieldCelular.setError("El n\u00famero de celular no es v\u00e1lido para el pa\u00eds que se muestra");
        focusView = mTextFieldCelular;
        cancel = true;
      }
      else {
        //Check number type
        PhoneNumberUtil.PhoneNumberType numberType = phoneNumberUtil.getNumberType(number);
        // FIXED_LINE_OR_MOBILE is accepted as well, because some regions cannot tell the two apart
        // from the number alone.
        if (numberType != PhoneNumberUtil.PhoneNumberType.MOBILE && numberType != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
          mTextFieldCelular.setError("El n\u00famero no es de un celular v\u00e1lido");
          focusView = mTextFieldCelular;
          cancel = true;
        }
        // A number of another region is rejected, e.g. "+52 …" when the country is "ES", or a
        // +1 number of the US when it is "CA".
        String regionCode = phoneNumberUtil.getRegionCodeForNumber(number);
        //Check country
        if (!mCountryIsoCode.equalsIgnoreCase(regionCode)) {
          // Runs even after a type error and can overwrite that message; a null region, for a
          // number that belongs to no single region, also fails this check.
          mTextFieldCelular.setError("El n\u00famero de celular no es v\u00e1lido para el pa\u00eds que se muestra");
          focusView = mTextFieldCelular;
          cancel = true;
        }
      }
    }

    // Every branch that sets cancel also sets focusView, so it is never null here.
    if (cancel) {
      // There was an error;
      focusView.requestFocus();
    }
    else if(mSaldoRequired){
      // The variable is reused only as the dialog title, for example progress 25 gives the title
      // "25"; the transfer itself reads the slider again.
      celular = "" + mSliderSaldo.getProgress();
      new AlertDialog.Builder(this)
              .setTitle(celular)
              .setMessage("Revisa que el saldo que has introducido es correcto para continuar el traspaso.")
              .setPositiveButton("Ok, \u00a1DALE!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  traspasar_saldo();
                }
              })
              .setNegativeButton("Me equivoqu\u00e9...", null)
              .setIcon(android.R.drawable.ic_dialog_info).show();
    }
    else {
      // Both formats come from the parsed number: the international one is shown for confirmation,
      // and E.164 is the form sent to the server.
      celular = mTextFieldCelular.getText().toString();
      mFormmatedNumberInternational = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
      mFormmatedNumberE164 = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
      new AlertDialog.Builder(this)
              .setTitle(mFormmatedNumberInternational)
              .setMessage("Revisa que el n\u00famero que has introducido es v\u00e1lido para continuar con el traspaso de saldo.")
              .setPositiveButton("Ok, \u00a1DALE!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  validate_number();
                }
              })
              .setNegativeButton("Me equivoqu\u00e9...", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  mTextFieldCelular.requestFocus();
                  // After "Me equivoqué" the keyboard is reopened on the number field with the
                  // same short delay used in onCreate.
                  mTextFieldCelular.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      InputMethodManager keyboard = (InputMethodManager)
                              getSystemService(Context.INPUT_METHOD_SERVICE);
                      keyboard.showSoftInput(mTextFieldCelular, 0);
                    }
                  }, 50);
                }
              })
              .setIcon(android.R.drawable.ic_dialog_info).show();
    }
  }

  /**
   * Called after the server accepts the number. It locks the number field, shows the amount row
   * and sets mSaldoRequired, so the next send confirms an amount.
   */
  private void present_slider() {

    //Mostrar controles de valor y desactivar el campo de celular
    mTextFieldCelular.setEnabled(false);
    mSaldoRequired = true;
    mSliderRow.setVisibility(View.VISIBLE);
    mSliderSeparator.setVisibility(View.VISIBLE);
    //Dar el foco al slider
    mSliderSaldo.requestFocus();
  }

  private void recommend() {

    prepareToSend(getString(R.string.sending_data));
    // Endpoint is the base from Constants with the script name appended.
    String endpoint = Constants.kRDC_S; endpoint += "client_balance_share.php";

    //Make request for balance sharing
    StringRequest req = new StringRequest(Request.Method.POST, endpoint , new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        receivedOk();
        Log.d(Constants.LOG_TAG,"Response: "+response);
        try {
          GsonBuilder gsonBuilder = new GsonBuilder();
          gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
          Gson gson = gsonBuilder.create();
          Type type = new TypeToken<HashMap<String, String>>(){}.getType();
          // Gson returns null for an empty body, and myMap.get then throws; that lands in the
          // catch below and shows the generic error dialog.
          Map<String, String> myMap = gson.fromJson(response, type);
          //Comprobar error
          if(myMap.get("error")!=null) {
            JSONObject responseObj = new JSONObject(response);
            new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                    .setMessage(myMap.get("error"))
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
          }
          else {
            // Starts from the stored balance, with negative values clamped to 0, for example -3
            // becomes 0; a "saldo_sms" in the reply replaces it.
            Integer saldo_sms = ((RecargaNautaApp) getApplication()).getMySMS();
            saldo_sms = saldo_sms > 0 ? ((RecargaNautaApp) getApplication()).getMySMS() : 0;
            final Intent intent = getIntent();
            if (myMap.containsKey("saldo_sms")) {
              // A non-numeric value, or a key present with a null value (which becomes the string
              // "null"), throws NumberFormatException and goes to the generic error dialog.
              saldo_sms = Integer.parseInt(myMap.get("saldo_sms") + "");
            }
            ((RecargaNautaApp) getApplication()).setMySMS(saldo_sms);
            // The extra is put on the intent that started this activity, and that intent is
            // returned as the result data.
            intent.putExtra("saldo_sms", saldo_sms);
            if (myMap.get("msg") != null) {
              new AlertDialog.Builder(TraspasarSaldoActivity.this)
                      .setTitle(myMap.get("title") != null ? myMap.get("title") : "Atenci\u00f3n")
                      .setMessage(myMap.get("msg"))
                      .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // When the server sends a message, the screen closes only after the user
                          // acknowledges it.
                          traspasar_verified(intent);
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_info).show();
            }
            else {
              traspasar_verified(intent);
            }
          }
        }
        catch(Exception e)
        {
          Log.e(Constants.LOG_TAG, e.getLocalizedMessage(),e);
          new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                  .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                  .setNeutralButton("Aceptar", null)
                  .setIcon(android.R.drawable.ic_dialog_info).show();
        }
      }

    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // The overlay is hidden on network errors too, so the error dialog stays reachable and the
        // form stays usable for a retry.
        receivedOk();
        Log.d(Constants.LOG_TAG,"Error: "+error);
        //Informar
        new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                .setNeutralButton("Aceptar", null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
      }
    }) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> params = ClientUtils.clientHeaders();
        Log.d(Constants.LOG_TAG,"Header: "+ params);
        return params;
      }

      @Override
      protected Map<String,String> getParams()
      {
        Map<String,String> params = new HashMap<String, String>();
        // Uses the E.164 number confirmed in traspasar_send; no amount is sent for sharing.
        params.put("mobile",mFormmatedNumberE164);
        return params;
      }
    };
    // The class-name tag is what onDestroy cancels by, so requests without it would outlive the
    // activity.
    req.setTag(getClass().getName());
    // Passes 0 as the timeout in milliseconds and allows at most one retry, with the default
    // backoff multiplier.
    req.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    getRequestQueue().add(req);

  }

  /**
   * Asks the server about the confirmed number. An "error" key shows its text and leaves the form
   * unchanged. A "msg" with share "1" offers recommend or cancel, a "msg" without it shows the
   * slider after acknowledgment, and a reply with neither shows the slider directly.
   */
  private void validate_number() {

    prepareToSend(getString(R.string.sending_data));
    String endpoint = Constants.kRDC_S; endpoint += "client_balance_request.php";

    //Make request for balance
    StringRequest req = new StringRequest(Request.Method.POST, endpoint , new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        receivedOk();
        Log.d(Constants.LOG_TAG,"Response: "+response);
        try {
          GsonBuilder gsonBuilder = new GsonBuilder();
          gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
          Gson gson = gsonBuilder.create();
          Type type = new TypeToken<HashMap<String, String>>(){}.getType();
          Map<String, String> myMap = gson.fromJson(response, type);
          // Only the exact string "1" enables sharing; a missing key or any other value does not.
          Boolean share = "1".equals(myMap.get("share"));
          //Comprobar error
          if(myMap.get("error")!=null) {
            JSONObject responseObj = new JSONObject(response);
            new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                    .setMessage(myMap.get("error"))
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
          }
          else if(myMap.get("msg")!=null) {
            // In share mode the slider is never shown; the user either asks the server to share or
            // leaves the screen.
            if (share) {
              new AlertDialog.Builder(TraspasarSaldoActivity.this)
                      .setTitle( myMap.get("title")!=null ? myMap.get("title") : "Atenci\u00f3n")
                      .setMessage(myMap.get("msg"))
                      .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          traspasar_cancel();
                        }
                      })
                      .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Sends a share request for the same number; its reply closes the screen
                          // with the updated balance.
                          recommend();
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_info).show();
            }
            else{
              new AlertDialog.Builder(TraspasarSaldoActivity.this)
                      .setTitle(myMap.get("title") != null ? myMap.get("title") : "Atenci\u00f3n")
                      .setMessage(myMap.get("msg"))
                      .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // The slider is shown only when the user taps Aceptar on this message.
                          present_slider();
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_info).show();
            }
          }
          else {
            // No error and no message means the number is accepted as it is.
            present_slider();
          }
        }
        catch(Exception e)
        {
          Log.e(Constants.LOG_TAG, e.getLocalizedMessage(),e);
          new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                  .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                  .setNeutralButton("Aceptar", null)
                  .setIcon(android.R.drawable.ic_dialog_info).show();
        }
      }

    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        receivedOk();
        Log.d(Constants.LOG_TAG,"Error: "+error);
        //Informar
        new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                .setNeutralButton("Aceptar", null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
      }
    }) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> params = ClientUtils.clientHeaders();
        Log.d(Constants.LOG_TAG,"Header: "+ params);
        return params;
      }

      @Override
      protected Map<String,String> getParams()
      {
        Map<String,String> params = new HashMap<String, String>();
        params.put("mobile",mFormmatedNumberE164);
        return params;
      }
    };
    req.setTag(getClass().getName());
    req.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    getRequestQueue().add(req);

  }

  /**
   * Sends the amount for the confirmed number. A successful reply updates the stored balance and
   * closes the screen with RESULT_OK; an "error" key shows its text and keeps the screen open.
   */
  private void traspasar_saldo() {

    // Read once when the transfer starts and captured by getParams, so moving the slider
    // afterwards does not change the posted amount.
    String saldo = "" + mSliderSaldo.getProgress();
    prepareToSend(getString(R.string.sending_data));
    String endpoint = Constants.kRDC_S; endpoint += "client_balance_send.php";

    //Make request for balance transfer
    StringRequest req = new StringRequest(Request.Method.POST, endpoint , new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        receivedOk();
        Log.d(Constants.LOG_TAG,"Response: "+response);
        try {
          GsonBuilder gsonBuilder = new GsonBuilder();
          gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
          Gson gson = gsonBuilder.create();
          Type type = new TypeToken<HashMap<String, String>>(){}.getType();
          Map<String, String> myMap = gson.fromJson(response, type);
          //Comprobar error
          if(myMap.get("error")!=null) {
            JSONObject responseObj = new JSONObject(response);
            new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                    .setMessage(myMap.get("error"))
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
          }
          else {
            Integer saldo_sms = ((RecargaNautaApp) getApplication()).getMySMS();
            saldo_sms = saldo_sms > 0 ? ((RecargaNautaApp) getApplication()).getMySMS() : 0;
            final Intent intent = getIntent();
            if (myMap.containsKey("saldo_sms")) {
              saldo_sms = Integer.parseInt(myMap.get("saldo_sms") + "");
            }
            ((RecargaNautaApp) getApplication()).setMySMS(saldo_sms);
            intent.putExtra("saldo_sms", saldo_sms);
            if (myMap.get("msg") != null) {
              new AlertDialog.Builder(TraspasarSaldoActivity.this)
                      .setTitle(myMap.get("title") != null ? myMap.get("title") : "Atenci\u00f3n")
                      .setMessage(myMap.get("msg"))
                      .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          traspasar_verified(intent);
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_info).show();
            }
            else {
              traspasar_verified(intent);
            }
          }
        }
        catch(Exception e)
        {
          Log.e(Constants.LOG_TAG, e.getLocalizedMessage(),e);
          new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                  .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                  .setNeutralButton("Aceptar", null)
                  .setIcon(android.R.drawable.ic_dialog_info).show();
        }
      }

    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        receivedOk();
        Log.d(Constants.LOG_TAG,"Error: "+error);
        //Informar
        new AlertDialog.Builder(TraspasarSaldoActivity.this).setTitle("Error")
                .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntelo de nuevo m\u00e1s tarde.")
                .setNeutralButton("Aceptar", null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
      }
    }) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> params = ClientUtils.clientHeaders();
        Log.d(Constants.LOG_TAG,"Header: "+ params);
        return params;
      }

      @Override
      protected Map<String,String> getParams()
      {
        Map<String,String> params = new HashMap<String, String>();
        params.put("mobile",mFormmatedNumberE164);
        // The amount is posted as a decimal integer string, for example "25".
        params.put("balance",saldo);
        return params;
      }
    };
    req.setTag(getClass().getName());
    req.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    getRequestQueue().add(req);

  }

  /**
   * Formats the field as the user types with libphonenumber's AsYouTypeFormatter for one region.
   * It stops formatting once the user types or deletes separator characters, and starts again only
   * after the field is emptied.
   */
  public class PhoneNumberFormattingTextWatcher implements TextWatcher {
    /**
     * True while afterTextChanged replaces the text itself, so the change events caused by that
     * replacement are ignored.
     */
    private boolean mSelfChange = false;
    /**
     * Set when the user edits separators by hand; while true the text is left exactly as typed.
     */
    private boolean mStopFormatting;
    private AsYouTypeFormatter mFormatter;

    /**
     * A null code is rejected; an empty string is passed through to libphonenumber as the region.
     */
    public PhoneNumberFormattingTextWatcher(String countryCode) {
      if (countryCode == null) throw new IllegalArgumentException();
      mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Here count is the number of characters about to be replaced, so this catches the user
      // deleting a separator such as a space or dash.
      if (!mSelfChange && !mStopFormatting
              && count > 0 && hasSeparator(s, start, count)) {
        stopFormatting();
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Here count is the number of characters just inserted, so this catches the user typing or
      // pasting a separator.
      if (!mSelfChange && !mStopFormatting
              && count > 0 && hasSeparator(s, start, count)) {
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
      // Ignores the event fired by our own replace call below.
      if (mSelfChange) {
        return;
      }
      // The selection end is the cursor, so the formatter can report where the cursor belongs in
      // the new text.
      String formatted = reformat(s, Selection.getSelectionEnd(s));
      if (formatted != null) {
        // This is where the digit left of the cursor ended up in the formatted string, used to put
        // the cursor back after the text changes.
        int rememberedPos = mFormatter.getRememberedPosition();
        mSelfChange = true;
        // The flag is set before replace because replace fires this watcher again.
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
     * Rebuilds the formatted text from scratch by feeding every dialable character, such as
     * digits, '+', '*' and '#', into a cleared formatter and skipping separators. Each character
     * is fed one step late, so the cursor flag set at curIndex applies to the nearest dialable
     * character at or before it. Returns null when there is none.
     */
    private String reformat(CharSequence s, int cursor) {
      // The index of char to the leftward of the cursor.
      int curIndex = cursor - 1;
      String formatted = null;
      // The formatter is stateful, so it must be cleared before the whole text is fed in again.
      mFormatter.clear();
      char lastNonSeparator = 0;
      boolean hasCursor = false;
      int len = s.length();

      for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        if (PhoneNumberUtils.isNonSeparator(c)) {
          if (lastNonSeparator != 0) {
            formatted = getFormattedNumber(lastNonSeparator, hasCursor);
            hasCursor = false;
          }
          lastNonSeparator = c;
        }
        // Example: "612" with the cursor at 3 gives curIndex 2; '6' and '1' are fed plainly and
        // '2' is fed after the loop with its position remembered.
        if (i == curIndex) {
          hasCursor = true;
        }
      }
      // The last dialable character is still pending after the loop and must be fed here, or the
      // final digit would be missing.
      if (lastNonSeparator != 0) {
        formatted = getFormattedNumber(lastNonSeparator, hasCursor);
      }
      // Null, for example on empty text or text made only of separators, makes afterTextChanged
      // leave the text untouched.
      return formatted;
    }

    /**
     * Only the digit next to the cursor is fed with position tracking; the rest use plain
     * inputDigit.
     */
    private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
      return hasCursor ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator)
              : mFormatter.inputDigit(lastNonSeparator);
    }

    /**
     * Clearing drops the digits already fed, so formatting starts fresh when it is turned back on.
     */
    private void stopFormatting() {
      mStopFormatting = true;
      mFormatter.clear();
    }

    /**
     * Checks only the range [start, start + count) and returns true at the first character that is
     * not dialable.
     */
    private boolean hasSeparator(final CharSequence s, final int start, final int count) {
      for (int i = start; i < start + count; i++) {
        char c = s.charAt(i);
        if (!PhoneNumberUtils.isNonSeparator(c)) {
          return true;
        }
      }
      return false;
    }
  }

}
