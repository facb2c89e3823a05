/*
 * Shows the user's progress toward a reward as a percentage bar and lets them raise it by watching
 * AdColony interstitial ads. onStart starts loading an ad through setupAds and posts to
 * client_progress.php for the current value. Tapping the video card posts to
 * client_share_request.php and then shows the loaded ad. The ad listener writes two flags to
 * ClientUtils' store when the ad is opened or clicked; onResume reads them, reports completion to
 * client_share_video.php when needed, and resets them. Progress and completion replies end in
 * updateProgress, which reveals the button that opens NuevaRecargaActivity once the value reaches
 * 100.
 */
package com.synerio.recargasnauta.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.DigestUtils;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.victor.loading.rotate.RotateLoading;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreditsFragment extends BaseFragment {

    /**
     * These fields are protected rather than private because the generated
     * CreditsFragment$$ViewBinder assigns them directly. They are null until ButterKnife.bind runs
     * in onCreateView.
     */
    @Bind(R.id.progress_bar_2)      protected AnimateHorizontalProgressBar mProgressBar;
    @Bind(R.id.progreso)            protected TextView                     mProgressTextView;
    @Bind(R.id.progress_desc)       protected TextView                     mProgressDesc;
    @Bind(R.id.progress_button)     protected Button                       mProgressButton;

    @Bind(R.id.button_video)        protected CardView                     mImageBg;
    @Bind(R.id.button_video_image)  protected ImageView                    mImage;
    @Bind(R.id.loading)             protected RotateLoading                mLoading;
    @Bind(R.id.loading_ad)          protected RotateLoading                mLoadingAd;

    /**
     * This holds the ad handed back by onRequestFilled. A non-null value means an ad is ready to
     * show, so onVideoPressed, setupAds and requestNewInterstitial all branch on it. It is
     * destroyed and cleared after a completion is acknowledged and in onDestroy.
     */
    private   AdColonyInterstitial         mInterstitial;
    /**
     * setupAds creates this listener, and every requestInterstitial call reuses it, so it must be
     * set before requestNewInterstitial runs.
     */
    private   AdColonyInterstitialListener mListener;

    /**
     * This is the last percentage shown, never above 100 after updateProgress. The completion
     * reply falls back to it when it carries no progress.
     */
    private float mProgress = 0f;

    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreateView");

        View view = inflater.inflate(R.layout.fragment_credits, null);

        // Binding must happen before the lines below, because they dereference the bound views.
        ButterKnife.bind(this, view);

        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
        // The format gives two decimals, so the starting value 0 shows as "0.00%". The decimal
        // separator follows the device locale, for example "0,00%".
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

        ((Promociones2Activity) getTabbarActivity()).navigateUp(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The ad request starts here, before the progress request, so both load in parallel.
        // setupAds does nothing if an ad from an earlier start is still held.
        setupAds();

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onStart.");

        // This spinner runs until either listener of the progress request fires. While it runs,
        // onVideoPressed ignores taps.
        mLoading.start();
        String url = Constants.kRDC_S + "client_progress.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLoading.stop();
                Log.d(Constants.LOG_TAG, "Progress response: " + response);

                try {
                    // The reply is parsed into a generic map. Gson turns JSON numbers into Double,
                    // so a progress of 42.5 arrives as the Double 42.5.
                    Map<String, Object> param = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>(){}.getType());

                    Log.d(Constants.LOG_TAG, "Progress completed: " + param);

                    // The value defaults to 0, so an error reply, a missing key or an unparsable
                    // value all reset the bar to 0.
                    float progress = 0f;
                    if (param.containsKey("error")) {
                        new AlertDialog.Builder(getTabbarActivity())
                                .setTitle("Error")
                                .setMessage(param.get("error").toString())
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        if (param.containsKey("progress")) {
                            try {
                                // The value goes through toString because it may be a Double or a
                                // String. For example, 42.5 becomes "42.5" and then 42.5f.
                                progress = Float.valueOf(param.get("progress").toString());
                            } catch (Exception e) {
                                Log.w(Constants.LOG_TAG, e.getMessage(), e);
                            }
                        } else {
                            Log.d(Constants.LOG_TAG, "No progress received");
                        }
                    }

                    // This runs after the error dialog as well, which is why the bar shows 0 in
                    // that case.
                    updateProgress(progress);

                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Cannot parse response: " + response, e);
                    new AlertDialog.Builder(getTabbarActivity())
                            .setTitle("Error")
                            .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoading.stop();

                // networkResponse is null when no response arrived at all. The log then shows code
                // 0 and an empty body.
                String response = "";
                int code = 0;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    response = new String(error.networkResponse.data);
                    code = error.networkResponse.statusCode;
                    Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e(Constants.LOG_TAG, "AD completed error " + code + " response: " + response, error);
                new AlertDialog.Builder(getTabbarActivity())
                    .setTitle("Error")
                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers come from ClientUtils.clientHeaders unchanged. All three requests in
                // this class send the same header set.
                Map<String, String> parameters = ClientUtils.clientHeaders();

                Log.d(Constants.LOG_TAG, "Header: " + parameters);

                return parameters;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters  = new HashMap<>();

                // The progress request posts only the client info fields. The completion and share
                // requests add their own keys to the same base.
                parameters.putAll(ClientUtils.clientInfo());

                return parameters;
            }
        };

        // The tag is the class name, so Volley's cancelAll with that tag would match any of this
        // fragment's three requests.
        request.setTag(getClass().getName());
        // This replaces Volley's default initial timeout with 0 ms and keeps its default retry
        // count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request queue belongs to the host activity, so responses can arrive after this
        // fragment has left. updateProgress checks isAdded for that reason.
        getTabbarActivity().getRequestQueue().add(request);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onResume.");

        // Both flags are written by the ad listener's onOpened and onClicked callbacks and by
        // videoAvailable before each show. Here "visited" is only logged.
        boolean restoring_mIntertitialVisited = ClientUtils.storeBoolean("credits.mIntertitialVisited");
        boolean restoring_mProcessIntertitial = ClientUtils.storeBoolean("credits.mProcessIntertitial");

        Log.d(Constants.LOG_TAG, "Restoring process ad: " + restoring_mProcessIntertitial + ", Visited: " + restoring_mIntertitialVisited);

        // mismensajes_share_vi_completed reads the visited flag synchronously, so it sees the
        // stored value before the two resets below clear it.
        if (restoring_mProcessIntertitial) {
            mismensajes_share_vi_completed();
        }

        // Resetting both flags keeps a later resume from reporting the same ad a second time.
        ClientUtils.store("credits.mIntertitialVisited", "false");
        ClientUtils.store("credits.mProcessIntertitial", "false");
    }

    /**
     * Creates the shared ad listener and asks for an ad. The callbacks update mInterstitial, the
     * video card colour, the ad spinner and the two stored flags.
     */
    private void setupAds() {
        Log.i(Constants.LOG_TAG, "setupAds");

        // This return skips both creating the listener and requesting, so an ad loaded earlier is
        // kept across onStart calls.
        if (mInterstitial != null) {
            Log.w(Constants.LOG_TAG, "No ADS to setup!");
            return;
        }

        mListener = new AdColonyInterstitialListener() {

            // Ad passed back in request filled callback, ad can now be shown
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                // Storing the ad here is what makes a later tap on the video card go to
                // videoAvailable instead of the "not available" dialog.
                mInterstitial = adColonyInterstitial;

                boolean restoring_mIntertitialVisited = ClientUtils.storeBoolean("credits.mIntertitialVisited");
                boolean restoring_mProcessIntertitial = ClientUtils.storeBoolean("credits.mProcessIntertitial");

                Log.d(Constants.LOG_TAG, "********** New Ad loaded. process=" + restoring_mProcessIntertitial + ",visited=" + restoring_mIntertitialVisited);

                // The callback can arrive after the fragment is detached. Without this check,
                // getResources and the bound views would be used on a detached fragment.
                if (isAdded()) {
                    mLoadingAd.stop();

                    // Green marks the card as ready. requestNewInterstitial sets it back to grey
                    // while a request is in flight.
                    mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                }
            }

            // Ad request was not filled
            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.e(Constants.LOG_TAG, "Failed to load ad!");

                // The card stays grey and mInterstitial stays null, so a tap shows the "not
                // available" dialog until a later request succeeds.
                if (isAdded()) {
                    mLoadingAd.stop();
                }
            }

            // Ad started, mark it to be processed on resume
            @Override
            public void onOpened(AdColonyInterstitial ad) {
                Log.d(Constants.LOG_TAG, "********** Ad shown");
                // Setting this flag is what makes the next onResume report completion to the
                // server.
                ClientUtils.store("credits.mProcessIntertitial", "true");
            }

            // Ad dismissed
            @Override
            public void onClosed(AdColonyInterstitial ad) {
                // This callback only logs. The stored flags are left for onResume to read and
                // reset.
                boolean restoring_mIntertitialVisited = ClientUtils.storeBoolean("credits.mIntertitialVisited");
                Log.d(Constants.LOG_TAG, "********** Ad dismissed. Visited=" + restoring_mIntertitialVisited);
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
                Log.i(Constants.LOG_TAG, "********** Ad left application");
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                Log.d(Constants.LOG_TAG, "********** Ad clicked");
                // A click counts as shown and also as visited, which
                // mismensajes_share_vi_completed sends as visited=1.
                ClientUtils.store("credits.mProcessIntertitial", "true");
                ClientUtils.store("credits.mIntertitialVisited", "true");
            }
        };

        requestNewInterstitial();
    }

    /**
     * Starts a load only when no ad is held. Callers that want a fresh ad must first clear
     * mInterstitial, as the completion handler does.
     */
    private void requestNewInterstitial() {

        if (mInterstitial != null) {
            return;
        }

        Log.i(Constants.LOG_TAG, "Requesting Ad...");

        mInterstitial = null;
        // The card turns grey and the spinner starts. onRequestFilled undoes both, and
        // onRequestNotFilled stops only the spinner.
        mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_grey));
        mLoadingAd.start();
        // The result arrives asynchronously on mListener, either as onRequestFilled or as
        // onRequestNotFilled.
        AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", mListener);
    }

    /**
     * Reports the viewed ad to the server, replaces the spent ad with a fresh request and shows
     * the returned progress. onResume calls it when the stored process flag is true.
     */
    private void mismensajes_share_vi_completed() {

        Log.d(Constants.LOG_TAG, "mismensajes_share_vi_completed");

        // prepareToSend is paired with receivedOk, which both the success and the error listener
        // call first.
        getTabbarActivity().prepareToSend(getString(R.string.sending_data));

        // The flag is read now and captured as a final string, because onResume clears it right
        // after this method returns. For example, a clicked ad is sent as "1".
        final String visited  = ClientUtils.storeBoolean("credits.mIntertitialVisited") ? "1" : "0";

        Log.d(Constants.LOG_TAG, "Share vi completed. Visited=" + visited);

        String url = Constants.kRDC_S + "client_share_video.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                getTabbarActivity().receivedOk();

                Log.d(Constants.LOG_TAG, "Share AD response: " + response);

                try {
                    Map<String, String> param = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());

                    Log.d(Constants.LOG_TAG, "AD completed: " + param);

                    // Asks for a new ad once the completion is acknowledged; the shown one cannot
                    // play again, so it is dropped first.
                    if (mInterstitial != null) {
                        mInterstitial.destroy();
                    }
                    mInterstitial = null;
                    requestNewInterstitial();

                    // Unlike the progress request in onStart, a missing or bad value here keeps
                    // the current progress instead of resetting it to 0.
                    float progress = mProgress;
                    if (param.containsKey("progress")) {
                        try {
                            progress = Float.valueOf(param.get("progress").toString());
                        } catch (Exception e) {
                            Log.w(Constants.LOG_TAG, e.getMessage(), e);
                        }
                    } else {
                        Log.d(Constants.LOG_TAG, "No progress received");
                    }

                    // When a message is present, the title falls back to the enhorabuena string.
                    // The bar changes only when the positive button is pressed.
                    if (param.containsKey("msg")) {
                        new AlertDialog.Builder(getTabbarActivity())
                            .setTitle(param.containsKey("title") ? param.get("title").toString() : getString(R.string.enhorabuena))
                            .setMessage(param.get("msg").toString())
                            .setPositiveButton(R.string.dale, new DialogInterface.OnClickListener()
                            {
                                // The local progress is reassigned in the try block, so the
                                // anonymous listener cannot capture it directly. init copies the
                                // value into this field and returns the listener itself.
                                float progress;
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    updateProgress(progress);
                                }

                                private DialogInterface.OnClickListener init(float _progress) {
                                    progress = _progress;
                                    return this;
                                }
                            }.init(progress))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    } else {
                        updateProgress(progress);
                    }
                } catch (Exception e) {
                    // Parse failures land here after the ad refresh may already have run, because
                    // the refresh precedes the progress handling in the try block.
                    Log.e(Constants.LOG_TAG, "Cannot parse response: " + response, e);
                    new AlertDialog.Builder(getTabbarActivity())
                            .setTitle("Error")
                            .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // This clears the sending state started by prepareToSend. On error the spent ad is
                // not replaced, and mInterstitial still holds it.
                getTabbarActivity().receivedOk();

                String response = "";
                int code = 0;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    response = new String(error.networkResponse.data);
                    code = error.networkResponse.statusCode;
                    Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e(Constants.LOG_TAG, "AD completed error " + code + " response: " + response, error);
                new AlertDialog.Builder(getTabbarActivity())
                    .setTitle("Error")
                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = ClientUtils.clientHeaders();

                Log.d(Constants.LOG_TAG, "Header: " + parameters);

                return parameters;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters  = new HashMap<>();

                parameters.putAll(ClientUtils.clientInfo());
                // visited is the value captured from the store before onResume reset it.
                parameters.put("visited", visited);
                parameters.put("is_promo", "1");

                return parameters;
            }
        };

        request.setTag(getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getTabbarActivity().getRequestQueue().add(request);
    }

    /**
     * Clamps the value to at most 100, animates the bar and updates the label, description and
     * continue button. For example, 42.57 sets the bar to 42, the text to "42.57%" and hides the
     * button, while 130 becomes 100, shows the button and turns the card green.
     */
    private void updateProgress(float progress) {
        // Network callbacks may outlive the view. This return skips the update when the fragment
        // is no longer attached.
        if (!isAdded()) {
            return;
        }
        Log.d(Constants.LOG_TAG, "Current progress is " + mProgress);
        // Only the upper end is clamped. Values below 0 pass through unchanged.
        mProgress = Math.min(progress, 100);
        // intValue truncates toward zero, so the bar moves in whole steps while the text keeps two
        // decimals.
        mProgressBar.setProgressWithAnim(Float.valueOf(mProgress).intValue());
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

        // The exact comparison works for any input of 100 or more, since Math.min has already
        // turned it into exactly 100.0f.
        if (mProgress == 100) {
            mProgressDesc.setText(getString(R.string.completado));
            mProgressButton.setVisibility(View.VISIBLE);
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
        } else {
            mProgressDesc.setText(getString(R.string.completa));
            mProgressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens NuevaRecargaActivity and finishes the host activity. no_anim is used for both enter
     * and exit, so the switch has no visible transition.
     */
    @OnClick(R.id.progress_button)
    protected void onCompletedPressed(View v) {
        Intent intent = new Intent(getTabbarActivity(), NuevaRecargaActivity.class);
        startActivity(intent);
        getTabbarActivity().finish();
        getTabbarActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    /**
     * Shows the loaded ad after the server agrees, or a "video not available" dialog when no ad is
     * held.
     */
    @OnClick(R.id.button_video)
    protected void onVideoPressed(View v) {

        // Taps are ignored while the progress request from onStart is still loading.
        if (mLoading.isStart()) {
            return;
        }

        if (mInterstitial != null) {
            videoAvailable();
        } else {
            // This dialog has no buttons, so the user closes it by dismissing it.
            new AlertDialog.Builder(getTabbarActivity())
                    .setTitle(getString(R.string.video_no_disponible_title))
                    .setMessage(getString(R.string.video_no_disponible_desc))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Asks client_share_request.php whether an ad may be shown. An "error" key blocks it;
     * otherwise the ad plays at once, or after the user confirms a "msg" dialog. A reply that
     * cannot be parsed shows the generic error.
     */
    private void videoAvailable() {
        getTabbarActivity().prepareToSend(getString(R.string.loading_data));
        final String url = Constants.kRDC_S + "client_share_request.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                getTabbarActivity().receivedOk();
                Log.d(Constants.LOG_TAG, "Response request video: " + response);

                try {
                    Map<String, Object> param = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>(){}.getType());
                    Log.d(Constants.LOG_TAG, "Request video: " + param);

                    if (param.containsKey("error")) {
                        new AlertDialog.Builder(getTabbarActivity())
                                .setTitle("Error")
                                .setMessage(param.get("error").toString())
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        if (param.containsKey("msg")) {
                            new AlertDialog.Builder(getTabbarActivity())
                                    .setTitle(R.string.tenemos_video)
                                    .setMessage(param.get("msg").toString())
                                    .setPositiveButton(R.string.dale, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Both flags are cleared just before show, so only
                                            // callbacks from this showing can set them for the
                                            // next onResume.
                                            ClientUtils.store("credits.mIntertitialVisited", "false");
                                            ClientUtils.store("credits.mProcessIntertitial", "false");
                                            mInterstitial.show();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            ClientUtils.store("credits.mIntertitialVisited", "false");
                            ClientUtils.store("credits.mProcessIntertitial", "false");
                            mInterstitial.show();
                        }
                    }
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Cannot parse response: " + response, e);
                    new AlertDialog.Builder(getTabbarActivity())
                            .setTitle("Error")
                            .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getTabbarActivity().receivedOk();

                String response = "";
                int code = 0;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    response = new String(error.networkResponse.data);
                    code = error.networkResponse.statusCode;
                    Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e(Constants.LOG_TAG, "Request video error " + code + " response: " + response, error);

                new AlertDialog.Builder(getTabbarActivity())
                    .setTitle("Error")
                    .setMessage("En estos momentos no podemos atender tu petici\u00f3n. Int\u00e9ntalo de nuevo m\u00e1s tarde.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = ClientUtils.clientHeaders();

                Log.d(Constants.LOG_TAG, "Header: " + parameters);

                return parameters;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters  = new HashMap<>();
                // c carries the MD5 of identifier_for_vendor and a carries the app value.
                final String ur = "https://www.recharge-app.example/app.php?p="+ "ad" +"&c="+ DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"))+"&a="+ ClientUtils.clientInfo().get("app");

                // The full client info is sent along with type "ad", is_promo "1" and the built
                // url, and the completion request uses the same is_promo value.
                parameters.putAll(ClientUtils.clientInfo());
                parameters.put("type", "ad");
                parameters.put("is_promo", "1");
                parameters.put("url", ur);

                return parameters;
            }
        };

        request.setTag(getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getTabbarActivity().getRequestQueue().add(request);
    }

    /**
     * This releases a held ad before the fragment's own teardown. An ad whose completion was
     * already acknowledged was destroyed and cleared earlier.
     */
    @Override
    public void onDestroy() {

        Log.d(Constants.LOG_TAG, "CreditsFragment.onDestroy");

        if (mInterstitial != null) {
            mInterstitial.destroy();
        }

        super.onDestroy();
    }
}
