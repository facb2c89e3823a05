/*
 * Base activity for the app's tab screens. Subclasses inherit a five-button tab bar, a status
 * overlay for pending and finished requests, a Volley request queue, Firebase Analytics helpers
 * and a location client. onCreate builds the queue, the analytics instance and the Google API
 * client; onStart and onStop connect and disconnect that client, and onConnected copies the last
 * known location into the application object. Subclasses call setupActivity once their layout is
 * set, then call prepareToSend before a request and receivedError, receivedMessage or receivedOk
 * after it. Session values held on the application object are written to the saved-instance Bundle
 * and read back when the activity is recreated.
 */
package com.synerio.recargasnauta.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.model.Order;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import static com.synerio.recargasnauta.utils.Constants.LOG_TAG;
import static com.synerio.recargasnauta.utils.Constants.kBALANCE;
import static com.synerio.recargasnauta.utils.Constants.kLIKE_REQUIRED;
import static com.synerio.recargasnauta.utils.Constants.kMOBILE;
import static com.synerio.recargasnauta.utils.Constants.kNAME;
import static com.synerio.recargasnauta.utils.Constants.kSALDO;

/**
 * Implements the GoogleApiClient callbacks itself, so the client built in
 * initializeGoogleApiClient reports connection success, suspension and failure back to this
 * activity.
 */
public class TabbarActivity extends FragmentActivity implements ConnectionCallbacks, OnConnectionFailedListener {
    /**
     * Spinner inside the status overlay; it is shown while a request is pending and hidden when an
     * error or message replaces it.
     */
    private View mStatusActivityIndicatorView;

    private Button mPromocionesButton;
    private Button mRecargaButton;
    private Button mHistoricoButton;
    private Button mMensajesButton;
    private Button mAjustesButton;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Last known device location from the most recent onConnected. It stays null until then, or
     * when the fused provider has no fix.
     */
    protected Location mMyLocation;
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Created in onCreate and stopped in onDestroy; subclasses reach it through getRequestQueue.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "Pausing activity " + this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each string is stored only when it is non-null, so onRestoreInstanceState reads a
        // missing key as null and leaves that application field unchanged. The SMS count and the
        // like flag are always stored.
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState: " + this.getClass().getName());
        RecargaNautaApp theApp = (RecargaNautaApp) getApplication();
        if (theApp.getSendBalanceCountry() != null) {
            outState.putString(kBALANCE, theApp.getSendBalanceCountry());
        }
        if (theApp.getMyMobile() != null) {
            outState.putString(kMOBILE, theApp.getMyMobile());
        }
        if (theApp.getMyName() != null) {
            outState.putString(kNAME, theApp.getMyName());
        }
        outState.putInt(kSALDO, theApp.getMySMS());
        outState.putBoolean(kLIKE_REQUIRED, theApp.getLikeRequired());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState: " + this.getClass().getName());
        RecargaNautaApp theApp = (RecargaNautaApp) getApplication();
        if (savedInstanceState.getString(kNAME) != null) {
            theApp.setMyName(savedInstanceState.getString(kNAME));
        }
        if (savedInstanceState.getString(kBALANCE) != null) {
            theApp.setSendBalanceCountry(savedInstanceState.getString(kBALANCE));
        }
        if (savedInstanceState.getString(kMOBILE) != null) {
            theApp.setMyMobile(savedInstanceState.getString(kMOBILE));
        }
        // getInt and getBoolean fall back to 0 and false when the key is absent, so these two
        // fields are always overwritten, unlike the strings above.
        theApp.setMySMS(savedInstanceState.getInt(kSALDO));
        theApp.setLikeRequired(savedInstanceState.getBoolean(kLIKE_REQUIRED));
        Log.d(LOG_TAG, "Restored settings: " + theApp);
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "Resuming activity " + this.getClass().getName());
        super.onResume();
        ClientUtils.resume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue must exist before any subclass adds a request to it; onDestroy cancels its
        // tagged requests and stops it.
        requestQueue = Volley.newRequestQueue(this);
        Log.d(LOG_TAG, "Creating activity " + this.getClass().getName());
        ClientUtils.init(this);
        // Builds the client and starts a first connect. onStart connects again and depends on the
        // client this call creates.
        initializeGoogleApiClient();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        // Paired with disconnect in onStop, so the location client is connected only while the
        // activity is visible.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only Volley requests tagged with this class name are cancelled. Requests with other tags
        // keep running until the queue's threads stop.
        if (requestQueue != null) {
            requestQueue.cancelAll(this.getClass().getName());
            requestQueue.stop();
        }
    }

    /**
     * Back is ignored. Tab switches already call finish() on the activity being left, so the
     * previous tab's activity is not kept behind this one.
     */
    @Override
    public void onBackPressed() {
        // Nothing!
    }

    /**
     * Subclasses must call this after their layout is set. The tab bar and status views are looked
     * up by id and used without null checks, so calling it earlier, or with a layout that lacks
     * them, throws. The listener on the optional root_node only logs, but it makes that view
     * clickable.
     */
    protected void setupActivity() {
        setupTabbarButtons();
        setupStatusElements();
        if (findViewById(R.id.root_node) != null) {
            Log.d(LOG_TAG, "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "[ROOT CLICK]");
                }
            });
        }
    }

    /**
     * smoothScrollTo animates the scroll instead of jumping to the top.
     */
    protected void scrollTop(ScrollView mScrollView) {
        Log.d(LOG_TAG, "Scroll up");
        mScrollView.smoothScrollTo(0, 0);
    }

    protected void setupTabbarButtons() {
        this.mPromocionesButton = findViewById(R.id.tabbar_button1);
        this.mRecargaButton = findViewById(R.id.tabbar_button2);
        this.mHistoricoButton = findViewById(R.id.tabbar_button3);
        this.mMensajesButton = findViewById(R.id.tabbar_button4);
        // The messages tab is hidden, yet it still gets a listener below and is disabled when the
        // current screen is MisMensajesActivity.
        this.mMensajesButton.setVisibility(View.GONE);
        this.mAjustesButton = findViewById(R.id.tabbar_button5);

        // Disables the button for the tab this subclass already shows, so tapping it cannot
        // restart the same screen. A subclass that is not one of these five leaves all buttons
        // enabled.
        if (this instanceof Promociones2Activity) {
            this.mPromocionesButton.setEnabled(false);
        } else if (this instanceof NuevaRecargaActivity) {
            this.mRecargaButton.setEnabled(false);
        } else if (this instanceof MisRecargasActivity) {
            this.mHistoricoButton.setEnabled(false);
        } else if (this instanceof MisMensajesActivity) {
            this.mMensajesButton.setEnabled(false);
        } else if (this instanceof AjustesActivity) {
            this.mAjustesButton.setEnabled(false);
        }
        this.mPromocionesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promociones();
            }
        });
        this.mRecargaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nuevaRecarga();
            }
        });
        this.mHistoricoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                misRecargas();
            }
        });
        this.mMensajesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                misMensajes();
            }
        });
        this.mAjustesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajustes();
            }
        });
    }

    /**
     * Each tab method starts its target activity, finishes this one and passes no_anim for both
     * enter and exit. Switching tabs therefore looks like an in-place swap, and the old tab is not
     * left in the back stack.
     */
    protected void promociones() {
        Log.d(LOG_TAG, "Going promos...");
        Intent myOffers = new Intent(this, Promociones2Activity.class);
        startActivity(myOffers);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    protected void nuevaRecarga() {
        Log.d(LOG_TAG, "Going nueva recarga...");
        Intent topUpNuevaRecarga = new Intent(this, NuevaRecargaActivity.class);
        startActivity(topUpNuevaRecarga);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    protected void misMensajes() {
        Log.d(LOG_TAG, "Going mis mensajes...");
        Intent myMessages = new Intent(this, MisMensajesActivity.class);
        startActivity(myMessages);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    protected void ajustes() {
        Log.d(LOG_TAG, "Going mis ajustes...");
        Intent ajustes = new Intent(this, AjustesActivity.class);
        startActivity(ajustes);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    protected void misRecargas() {
        Log.d(LOG_TAG, "Going mis recargas...");
        Intent charges = new Intent(this, MisRecargasActivity.class);
        startActivity(charges);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    protected void setupStatusElements() {
        this.mStatusView = findViewById(R.id.status_view);
        // Returning true consumes every touch on the overlay, so views underneath cannot be tapped
        // while it covers them.
        this.mStatusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.mStatusMessageView = findViewById(R.id.status_message);
        this.mStatusActivityIndicatorView = findViewById(R.id.status_progress_bar);
    }

    /**
     * Assigned in setupStatusElements. Both stay null until setupActivity runs, and the overlay
     * methods below use them directly.
     */
    private TextView mStatusMessageView;
    private View mStatusView;

    /**
     * Shows the overlay with the spinner and the given text before a request; the int overload
     * takes a string resource id instead.
     */
    public void prepareToSend(String msg) {
        this.mStatusMessageView.setText(msg);
        this.mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    public void prepareToSend(int msgId) {
        this.mStatusMessageView.setText(msgId);
        this.mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    /**
     * receivedError and receivedMessage behave the same: both hide the spinner, show the text and
     * fade the overlay out.
     */
    public void receivedError(int msgId) {
        this.mStatusActivityIndicatorView.setVisibility(View.GONE);
        this.mStatusMessageView.setText(msgId);
        showProgress(false);
    }

    public void receivedMessage(int msgId) {
        this.mStatusActivityIndicatorView.setVisibility(View.GONE);
        this.mStatusMessageView.setText(msgId);
        showProgress(false);
    }

    /**
     * Fades the overlay out without changing its text or spinner visibility; the next
     * prepareToSend resets both.
     */
    public void receivedOk() {
        showProgress(false);
    }

    /**
     * Hides the soft keyboard only when some view has focus. It then moves focus to root_node, if
     * the layout has one, so no text field keeps focus.
     */
    public void hideKeyboard() {
        View theView = getWindow().getCurrentFocus();
        if (theView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(theView.getWindowToken(), 0);
            getWindow().getDecorView().clearFocus();
        }
        if (findViewById(R.id.root_node) != null) {
            Log.d(LOG_TAG, "[ROOT REQUEST FOCUS]");
            findViewById(R.id.root_node).requestFocus();
        }
    }

    /**
     * Shows or hides the status overlay.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Runs on every show and every hide, so starting or finishing a request always closes the
        // keyboard.
        hideKeyboard();
        mStatusView.bringToFront();
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The overlay is made visible before the fade so a fade-in from alpha 0 can be seen.
            // When hiding, the listener sets GONE only after the fade reaches 0, so the overlay
            // then stops taking space and touches.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    protected View getStatusView() {
        return mStatusView;
    }

    /**
     * Short form for events without an order. It passes an empty transaction map and a new Order,
     * so the Action branches below read null values from the map.
     */
    public void analytics_event(String eventDescription, Map<String, Object> eventData) {
        Map<String, String> transactionData = new HashMap<>();
        Order transactionOrder = new Order();
        analytics_event(eventDescription, eventData, transactionData, transactionOrder);
    }

    /**
     * Sends a Firebase event only when eventData's Action is "Order" (logged as VIEW_ITEM) or
     * "PaymentTermsAccepted" (logged as ADD_TO_CART); any other action is only logged. Every
     * failure, including a missing Action or an unparsable price, is caught and logged, so this
     * method never throws to its caller.
     */
    public void analytics_event(String eventDescription, Map<String, Object> eventData, Map<String, String> transactionData, Order transactionOrder) {
        try {
            Log.d(LOG_TAG, "Event params: " + eventData);
            Log.d(LOG_TAG, "Event order: " + transactionOrder.postData(getApplication()));
            Log.d(LOG_TAG, "Event Data: " + transactionData);

            if (eventData.get("Action").equals("Order")) {
                Bundle transactionItem = new Bundle();
                transactionItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + transactionData.get("top_up_value"));
                transactionItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "Recarga nauta ID=" + transactionData.get("top_up_value"));
                // new Double parses the retail_price string, so "4.50" gives 4.5. A null or
                // non-numeric value throws and ends in the catch below.
                transactionItem.putDouble(FirebaseAnalytics.Param.PRICE, new Double(transactionData.get("retail_price")));
                transactionItem.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, new Double(transactionData.get("retail_price")));
                bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{transactionItem});
                Log.d(LOG_TAG, "Analytics Data: " + bundle);
                this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            } else if (eventData.get("Action").equals("PaymentTermsAccepted")) {
                Bundle transactionItem = new Bundle();
                transactionItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + transactionData.get("top_up_value"));
                transactionItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "Recarga nauta ID=" + transactionData.get("top_up_value"));
                // The price is the text before the euro sign, so "12.99€" gives "12.99" and then
                // 12.99. Without the sign, indexOf returns -1, substring throws and the catch
                // below handles it.
                String currency = transactionData.get("retail_price_description");
                currency = currency.substring(0, currency.indexOf("\u20ac"));
                transactionItem.putDouble(FirebaseAnalytics.Param.PRICE, new Double(currency));
                transactionItem.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, new Double(currency));
                bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{transactionItem});
                Log.d(LOG_TAG, "Analytics Data: " + bundle);
                this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
    }

    /**
     * Logs a PURCHASE with the given transaction id and currency. The float price is widened to
     * double, so 9.99f is sent as about 9.98999977. A null price throws and is caught and logged.
     */
    protected void analytics_charge(Integer id, Integer top_up_value, Float price, String currency, String description, Map<String, String> transactionData) {
        try {
            Bundle transactionItem = new Bundle();
            transactionItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + top_up_value);
            transactionItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "Recarga nauta ID=" + top_up_value);
            transactionItem.putDouble(FirebaseAnalytics.Param.PRICE, price.floatValue());
            transactionItem.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + id);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, price.floatValue());
            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{transactionItem});
            Log.d(LOG_TAG, "Charged Event: " + bundle);
            this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
    }

    ////////////////////////////////////////////////////////
    // GPS
    ////////////////////////////////////////////////////////

    private void initializeGoogleApiClient() {
        // The null check keeps a single client per activity instance, even if this method is
        // called again.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            Log.d(LOG_TAG, "Connecting google location...");
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // getLastLocation returns a cached fix and can be null, for example when location is off
        // or no fix exists yet. The application object is updated only with non-null results, so
        // an earlier location is kept.
        mMyLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mMyLocation != null) {
            Log.d(LOG_TAG, "myLocation: " + mMyLocation.getLatitude() + "," + mMyLocation.getLongitude());
            ((RecargaNautaApp) getApplication()).myLocation = mMyLocation;
        } else {
            Log.d(LOG_TAG, "myLocation is NULL");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure are only logged: mMyLocation keeps its previous value and no
        // retry happens here.
        Log.v(LOG_TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.v(LOG_TAG, "onConnectionFailed");
    }

    ////////////////////////////////////////////////////////
    // Drawable helper
    ////////////////////////////////////////////////////////

    protected int getResourceId(String pVariableName) {
        try {
            return getResources().getIdentifier(pVariableName, "drawable", getPackageName());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            return 0;
        }
    }
}
