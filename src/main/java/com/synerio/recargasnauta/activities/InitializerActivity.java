/*
 * Runs the startup screen: it schedules a reminder notification 21 days ahead, reports an opened
 * push notification to the server, builds a hidden six-page tutorial strip, and posts the client's
 * info to client_init.php. Both requests go through one Volley queue and are tagged with the class
 * name, so onStop can cancel them together and onRestart can resend the init if it was cancelled.
 * A response carrying a token stores it, asks for push registration and opens
 * Promociones2Activity, optionally after a message dialog. Any other outcome shows an error dialog
 * and the retry button.
 */
package com.synerio.recargasnauta.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.synerio.recargasnauta.utils.ViewUtils;
import com.synerio.recargasnauta.views.CustomHorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializerActivity extends Activity
{
    /**
     * Single queue for both requests; it is created in onCreate before any request is added, and
     * onStop uses it to cancel by tag.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Latest init request as returned by add; onRestart reads it to tell whether onStop cancelled
     * it. Null until initializeClient first runs.
     */
    private Request<String> mInitRequest = null;
    /**
     * Retry button, no-connection label and progress bar are toggled as a group by
     * connectionAnimation and connectionErrorAnimation.
     */
    private Button mConnectAgainButton = null;
    private TextView mConnectLabel = null;
    private ProgressBar mConnectProgressView = null;
    /**
     * Holds the tutorial scroll view; it is set invisible at the end of onCreate and only
     * surfboard fades it in.
     */
    private LinearLayout mSurfboard = null;
    private CustomHorizontalScrollView mHorizontalScrollView = null;

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initializer);

        //
        // Init
        //
        ClientUtils.init(this);

        //
        // Reminder Unvisited Notification
        //
        unvisitedNotification();

        //
        // Request Queue
        //
        mRequestQueue = Volley.newRequestQueue(this);

        //
        // Check notification
        //
        if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("notification", "")))
        {
            // Runs only when the launching intent has a non-empty "notification" extra. Its title,
            // msg and promo_id become the POST params of client_notif_read.php, and a missing
            // extra becomes an empty string.
            String promoID = getIntent().getExtras().getString("promo_id", "");
            final Map<String, String> data = new HashMap<>();
            data.put("title", getIntent().getExtras().getString("title", ""));
            data.put("msg", getIntent().getExtras().getString("msg", ""));
            data.put("promo_id", promoID);

            // A non-empty promo id is written under key promo_id in the preferences file named by
            // clientInfo's "app" value; apply saves it asynchronously.
            Log.d(Constants.LOG_TAG, "PromoID=" + promoID);
            //
            // Save promoID
            //
            if (!TextUtils.isEmpty(promoID))
                getApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).edit().putString("promo_id", promoID).apply();

            String url = Constants.kRDC_S + "client_notif_read.php";
            // The result is only logged; nothing else in the activity waits on this request.
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response)
                {
                    Log.d(Constants.LOG_TAG, "Dismissed action Response: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Without a network response, as when no connection is made, data and code
                    // keep "" and 0 so the log line still prints.
                    String data = "";
                    int code = 0;
                    if (error.networkResponse != null && error.networkResponse.data != null)
                    {
                        data = new String(error.networkResponse.data);
                        code = error.networkResponse.statusCode;
                        Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                    }

                    Log.e(Constants.LOG_TAG, "Dismissed completed error " + code+ " response: " + data, error);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    // Sends the ClientUtils client headers, whereas the init request sends only a
                    // timestamp header.
                    Map<String, String> headers = ClientUtils.clientHeaders();

                    Log.d(Constants.LOG_TAG, "Header: " + headers);

                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Copies the final data map built above, which the anonymous request captures.
                    Map<String, String> params = new HashMap<>();
                    params.putAll(data);
                    return params;
                }
            };
            // The class-name tag lets onStop cancel this request together with the init request.
            sr.setTag(getClass().getName());
            // Arguments are initial timeout in milliseconds, maximum retries and backoff
            // multiplier: 0 ms, 1 retry, 1.0.
            sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            mRequestQueue.add(sr);

        }

        //
        // Connect AgainActionButton
        //
        mConnectAgainButton = findViewById(R.id.initializer_try_again_button);
        // Retry shows the progress bar again and reposts the init; each tap sends a new request.
        mConnectAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                connectionAnimation();
                initializeClient();
            }
        });

        mConnectLabel = findViewById(R.id.initializer_no_connection_label);
        mConnectProgressView = findViewById(R.id.initializer_loading_progress);

        // Display size in pixels. Every tutorial page and the start button get exactly one screen,
        // and the width is passed to the scroll view.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();

        Log.d(Constants.LOG_TAG, "Size: ("+width+","+height+")");

        // The 6 matches the six pages added to the container below.
        mHorizontalScrollView = new CustomHorizontalScrollView(this, 6, width);
        mHorizontalScrollView.setHorizontalScrollBarEnabled(false);
        mSurfboard = findViewById(R.id.surfboard);
        mSurfboard.addView(mHorizontalScrollView);

        //
        // Container
        //
        LinearLayout container = new LinearLayout(this);
        // LinearLayout defaults to horizontal orientation, so the pages sit side by side; on a
        // 1080-pixel-wide screen page 4 starts at x = 3 × 1080 = 3240.
        container.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        //
        // Tutorial pages
        //
        View page = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page1, null);
        // Inflating with a null parent drops the layout's own root layout attributes, so each page
        // is given explicit full-screen params.
        page.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        View page2 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page2, null);
        page2.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        View page3 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page3, null);
        page3.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        View page4 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page4, null);
        page4.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        View page5 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page5, null);
        page5.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        View page6 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_initializer_page6, null);
        page6.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        container.addView(page);
        container.addView(page2);
        container.addView(page3);
        container.addView(page4);
        container.addView(page5);
        container.addView(page6);

        // Transparent full-screen button laid over the last page, so a tap anywhere on page six
        // starts the app. It is added through a FrameLayout cast, so page six's root must be a
        // FrameLayout.
        Button startButton = new Button(this);
        startButton.setWidth(width);
        startButton.setHeight(height);
        startButton.setGravity(Gravity.CENTER);
        startButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startAppWithAnimation();
            }
        });

        ((FrameLayout) page6).addView(startButton);
        mHorizontalScrollView.addView(container);

        // The tutorial stays hidden; the visible flow is the progress bar and the init request.
        mSurfboard.setVisibility(View.INVISIBLE);

        Log.d(Constants.LOG_TAG, "onCreate.Notification Extras: " + getIntent().getExtras());
        // Any extras at all are passed on, but showNotification only shows a toast when "msg" is
        // non-empty.
        if (getIntent().getExtras() != null)
        {
            showNotification(getIntent().getExtras());
        }

        //
        // Set Default Locale
        //
        Locale.setDefault(new Locale("es", ""));
        // Shows the progress bar, then sends the init; both run last so every view used by the
        // callbacks already exists.
        connectionAnimation();
        initializeClient();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Called when the running activity receives a new intent. Unlike onCreate it only shows
        // the toast; it neither reports the notification nor saves a promo id.
        super.onNewIntent(intent);

        Log.d(Constants.LOG_TAG, "onNewIntent.Notification Extras: " + intent.getExtras());
        if (intent.getExtras() != null)
        {
            showNotification(intent.getExtras());
        }
    }

    private void showNotification(Bundle msg)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Custom view with title and message text fields, used as the toast's content.
        View customView = inflater.inflate(R.layout.notification, null);

        String title = msg.getString("title");
        // With no title in the extras, the app name is used. With no "msg", no toast is shown
        // at all.
        if (null == title || title.length() == 0)
            title = "RecargasNauta";
        String message = msg.getString("msg");
        if (null == message || message.length() == 0)
            message = "";

        ((TextView) customView.findViewById(R.id.title)).setText(title);
        ((TextView) customView.findViewById(R.id.message)).setText(message);

        if (!TextUtils.isEmpty(message))
        {
            // Long, vertically centred toast built on the application context with the inflated
            // view.
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(customView);
            toast.show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Log.d(Constants.LOG_TAG, "InitializerActivity.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels every request tagged with this class name. A pending init response is dropped,
        // and with it the token save, the dialogs and the move to Promociones2Activity; onRestart
        // sends the init again.
        mRequestQueue.cancelAll(getClass().getName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resends only when the previous init was cancelled; after a completed or failed init
        // nothing is sent, and the retry button stays as it was.
        if (mInitRequest != null && mInitRequest.isCanceled())
            initializeClient();
    }

    /**
     * Label and button are faded out only when the button is visible, as after a failure; the
     * progress bar fades in over 250 ms either way.
     */
    private void connectionAnimation()
    {
        if (mConnectAgainButton.getVisibility() == View.VISIBLE)
        {
            ViewUtils.fadeOut(mConnectLabel, 250);
            ViewUtils.fadeOut(mConnectAgainButton, 250);
        }
        ViewUtils.fadeIn(mConnectProgressView, 250);
    }

    /**
     * Reverses connectionAnimation: shows the retry controls and hides the progress bar, each over
     * 250 ms.
     */
    private void connectionErrorAnimation()
    {
        ViewUtils.fadeIn(mConnectLabel, 250);
        ViewUtils.fadeIn(mConnectAgainButton, 250);
        ViewUtils.fadeOut(mConnectProgressView, 250);
    }

    private void initializeClient()
    {
        String url = Constants.kRDC_S + "client_init.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(Constants.LOG_TAG, "Response init: " + response);
                // Defaults before parsing: no error, no message, and "Atención" as the message
                // dialog title unless the response supplies a title.
                String error = null;
                String msg = null;
                String title = "Atención";

                RecargaNautaApp app = (RecargaNautaApp) getApplication();

                String token = null;
                try
                {
                    // An empty body skips parsing and leaves token null, which leads to the
                    // generic error dialog. Fields are applied one by one, so a JSONException
                    // keeps the earlier ones; for example a non-integer kSALDO throws before the
                    // token is read, and that response counts as a failure.
                    if (!TextUtils.isEmpty(response))
                    {
                        JSONObject data = new JSONObject(response);
                        if (data.has(Constants.kNAME)) app.setMyName(data.getString(Constants.kNAME));
                        if (data.has(Constants.kMOBILE)) app.setMyMobile(data.getString(Constants.kMOBILE));
                        // Like is required only when the value equals 1; any other integer sets it
                        // to false.
                        if (data.has(Constants.kLIKE_REQUIRED)) app.setLikeRequired(1 == data.getInt(Constants.kLIKE_REQUIRED));
                        if (data.has(Constants.kSALDO)) app.setMySMS(data.getInt(Constants.kSALDO));
                        if (data.has(Constants.kBALANCE)) app.setSendBalanceCountry(data.getString(Constants.kBALANCE));

                        if (data.has(Constants.kTOKEN)) token = data.getString(Constants.kTOKEN);
                        if (data.has("error")) error = data.getString("error");
                        if (data.has("msg")) msg = data.getString("msg");
                        if (data.has("title")) title = data.getString("title");

                        Log.d(Constants.LOG_TAG, "Token user received: " + (token != null));
                    }
                }
                catch (JSONException e)
                {
                    Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                }
                // Success depends on the token alone; an "error" field in the same response is
                // ignored when a token is present.
                if (null != token)
                {
                    //
                    // Save User Token
                    //
                    SharedPreferences sharedPref = getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(Constants.kTOKEN_KEY, token);
                    // commit writes synchronously, so the token is already stored when push
                    // registration is requested and the next screen opens.
                    editor.commit();

                    ClientUtils.requestPushNotifications();

                    if (null != msg)
                    {
                        // With a message, the app starts only after "Aceptar" is tapped.
                        new AlertDialog.Builder(InitializerActivity.this).setTitle(title).setMessage(msg).setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startAppWithAnimation();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else
                        startAppWithAnimation();
                }
                else
                {
                    // Shows the server's error text if present, otherwise a fixed message. In both
                    // cases the retry controls reappear.
                    if (null != error)
                    {
                        new AlertDialog.Builder(InitializerActivity.this).setTitle("Error").setMessage(error).setNeutralButton("Aceptar", null).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else
                    {
                        new AlertDialog.Builder(InitializerActivity.this).setTitle("Error").setMessage("No se puede inicializar la aplicación").setNeutralButton("Aceptar", null).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    connectionErrorAnimation();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Volley errors, such as a failed connection or an HTTP error status, show the
                // error's message and the retry controls.
                Log.d(Constants.LOG_TAG, "Error login: " + error);

                new AlertDialog.Builder(InitializerActivity.this).setTitle("Error").setMessage("Error: " + error.getMessage()).setNeutralButton("Aceptar", null).setIcon(android.R.drawable.ic_dialog_info).show();

                connectionErrorAnimation();
            }

        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // The only header is the current time in milliseconds, as a decimal string.
                Map<String, String> headers = new HashMap<>();

                headers.put(Constants.kHEADER_TIMESTAMP, "" + System.currentTimeMillis());

                Log.d(Constants.LOG_TAG, "Header: " + headers);

                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // Every ClientUtils.clientInfo() entry is sent as a form parameter.
                params.putAll(ClientUtils.clientInfo());

                return params;
            }
        };
        sr.setTag(getClass().getName());
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // add returns the same request; keeping it lets onRestart check isCanceled.
        mInitRequest = mRequestQueue.add(sr);
    }

    /**
     * finish removes this screen from the back stack. The transition override fades the new
     * activity in while this one has no exit animation.
     */
    private void startAppWithAnimation()
    {
        Intent intent = new Intent(InitializerActivity.this, Promociones2Activity.class);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
    }

    /**
     * Fades the tutorial strip in over 250 ms.
     */
    private void surfboard()
    {
        ViewUtils.fadeIn(mSurfboard, 250);
    }

    private void unvisitedNotification()
    {
        Date visitedNotificationDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(visitedNotificationDate);
        // 21 days, in minutes
        cal.add(Calendar.MINUTE, 60 * 24 * 21);
        Date visitedNotificationFireDate = cal.getTime();

        // Runs on each onCreate, so every launch sets the reminder for 30240 minutes (21 days)
        // after the launch time, with 0 passed as the first argument.
        ClientUtils.createNotification(
                0,
                "¡Dale!",
                "Recargas Nauta",
                "Asere, ¡qué bolá! ¿Te embullas con nuestras promociones? Hace mucho que no las revisas...",
                visitedNotificationFireDate
        );
    }
}
