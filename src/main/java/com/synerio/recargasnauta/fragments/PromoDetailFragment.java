/*
 * Shows one promotion's details and lets the user join it, share it on Facebook, rate the app,
 * open a ranking or launch a game. onStart fills the bound views from the Promocion and requests
 * an AdColony interstitial. The action button posts a join request to the server, and processJoin
 * dispatches on the keys of the reply to a URL, a share, an ad, a rating or a game. A finished
 * share or ad then calls promo_joined, which posts a second join with c=1. Ad progress lives in
 * two stored flags that the ad listener sets and onResume consumes.
 */
package com.synerio.recargasnauta.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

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
import com.bumptech.glide.Glide;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.activities.GameActivity;
import com.synerio.recargasnauta.activities.GamePortraitActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.activities.RankingActivity;
import com.synerio.recargasnauta.model.Promocion;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.synerio.recargasnauta.utils.JSONUtils;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PromoDetailFragment extends BaseFragment {
    @Bind(R.id.image)
    ImageView mImage;
    @Bind(R.id.description)
    TextView mDescription;
    @Bind(R.id.title)
    TextView mTitle;
    @Bind(R.id.footer)
    TextView mFooter;
    @Bind(R.id.button_fb)
    Button mButtonFb;
    @Bind(R.id.button_action)
    Button mButtonAction;
    @Bind(R.id.button_valorar)
    Button mButtonRate;
    @Bind(R.id.action_container)
    LinearLayout mActionContainer;
    @Bind(R.id.ranking_container)
    LinearLayout mRankingContainer;


    /**
     * The promotion shown, set through newInstance or setPromocion and rebuilt from saved state
     * after recreation. Most methods dereference it without a null check.
     */
    private Promocion mPromocion;

    /**
     * The last interstitial that finished loading, or null while none is ready. onActionPressed
     * and detail_ad test it for null to decide whether a video can be shown.
     */
    private AdColonyInterstitial mInterstitial;

    /**
     * Hands the promotion over with a plain setter rather than fragment arguments, so it survives
     * recreation only through onSaveInstanceState and onViewStateRestored.
     */
    public static PromoDetailFragment newInstance(Promocion promo) {
        PromoDetailFragment f = new PromoDetailFragment();
        f.setPromocion(promo);
        return f;
    }

    public void setPromocion(Promocion promo) {
        mPromocion = promo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Constants.LOG_TAG, getClass().getName() + ".onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_promo_detail, null);
        // Assigns the @Bind fields and click handlers through the generated ViewBinder, and must
        // run before any of those fields are used.
        ButterKnife.bind(this, view);

        ((Promociones2Activity) getTabbarActivity()).navigateUp(true);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onStart");

        // Runs on every start, so each return to the fragment destroys any loaded ad and requests
        // a fresh one.
        setupAds();

        mDescription.setText(mPromocion.getDescription());
        mTitle.setText(mPromocion.getTitle());
        // A logo URL from the promotion wins. Otherwise the code picks a bundled logo: the
        // free-recharge code compared case-insensitively, then codes beginning with "Cubacel",
        // then the default logo2.
        if (!TextUtils.isEmpty(mPromocion.getLogo_android())) {
            Glide.with(getContext()).load(mPromocion.getLogo_android()).fitCenter().into(mImage);
        } else {
            if (mPromocion.getCode().equalsIgnoreCase(getString(R.string.recarga_gratis_code))) {
                mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo_gratis));
            } else if (mPromocion.getCode().startsWith("Cubacel")) {
                mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo_cubacel));
            } else {
                mImage.setImageDrawable(ActivityCompat.getDrawable(getTabbarActivity(), R.drawable.logo2));
            }
        }
        // An empty action_button keeps the label the layout already gives the button.
        if (!TextUtils.isEmpty(mPromocion.getAction_button())){
            mButtonAction.setText(mPromocion.getAction_button());
        }
        // Shifts end_date one day forward so the promotion stays open through its whole last day.
        // For example, end_date 10 March 00:00 gives 11 March 00:00, and the promotion counts as
        // ended only from then on.
        Calendar cal = Calendar.getInstance();
        cal.setTime(mPromocion.getEnd_date());
        cal.add(Calendar.DATE, 1);

        // With no call2action, both the action row and the footer are hidden, so the expiry branch
        // below only changes views that may already be hidden.
        mActionContainer.setVisibility(TextUtils.isEmpty(mPromocion.getCall2action()) ? View.GONE : View.VISIBLE);
        mFooter.setVisibility(TextUtils.isEmpty(mPromocion.getCall2action()) ? View.GONE : View.VISIBLE);

        // Once expired, the button stays in place but is disabled and relabelled as ended. The
        // action container keeps whatever visibility the line above set.
        if (cal.getTime().before(new Date())) {
            mFooter.setVisibility(View.GONE);
            mButtonAction.setEnabled(false);
            mButtonAction.setText(R.string.promo_ended);
        }

        // data is a JSON object that is read as string-to-string pairs. Only the exact string "1"
        // under "ranking" reveals the ranking row; the row's initial visibility comes from the
        // layout.
        if (!TextUtils.isEmpty(mPromocion.getData())) {
            String data = mPromocion.getData();
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
            Map<String, String> dataMap = gson.fromJson(data, new TypeToken<HashMap<String, String>>() {
            }.getType());
            if ("1".equals(dataMap.get("ranking"))) {
                mRankingContainer.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onResume");


        // Runs after the user comes back from an interstitial. onOpened or onClicked will have
        // stored promo.mProcessIntertitial as true, and that triggers the follow-up join.
        boolean mIntertitialVisited = ClientUtils.storeBoolean("promo.mIntertitialVisited");
        boolean mProcessIntertitial = ClientUtils.storeBoolean("promo.mProcessIntertitial");
        Log.d(Constants.LOG_TAG, "Restoring process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);
        // detail_ad_completed reaches promo_joined, which reads promo.mIntertitialVisited
        // synchronously before the two lines below reset both flags. The request therefore still
        // carries the visited value.
        if (mProcessIntertitial) {
            detail_ad_completed();
        }
        // Clearing both flags here means a later resume without a new ad does not send the
        // completion join a second time.
        ClientUtils.store("promo.mIntertitialVisited", "false");
        ClientUtils.store("promo.mProcessIntertitial", "false");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onSaveInstanceState: " + outState);

        // Serialises the whole promotion to JSON, because nothing else restores mPromocion when
        // the system recreates the fragment.
        outState.putString("data", JSONUtils.object2json(mPromocion));

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.d(Constants.LOG_TAG, getClass().getName() + ".onViewStateRestored: " + savedInstanceState);

        // Called before onStart, so mPromocion is back in place before onStart reads it. On a
        // first creation savedInstanceState is null and the promotion from newInstance is kept.
        if (savedInstanceState != null) {
            mPromocion = JSONUtils.json2object(savedInstanceState.getString("data"), Promocion.class);
            Log.d(Constants.LOG_TAG, "Promo= " + mPromocion);
        }
    }


    @OnClick(R.id.button_ranking)
    protected void onRankingPressed(View view) {

        Intent i = new Intent(getTabbarActivity(), RankingActivity.class);
        // Passes the raw data JSON unchanged, so RankingActivity parses it on its own.
        i.putExtra("data", mPromocion.getData());
        startActivity(i);
        getTabbarActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);

    }

    @OnClick(R.id.button_fb)
    protected void onFbPressed(View view) {
        Log.d(Constants.LOG_TAG, "Sharing " + mPromocion);
        getTabbarActivity().analytics_event("Share", new HashMap<String, Object>() {
            {
                put("Referer", "Facebook");
                put("Action", "Intent");
            }
        });

        // Built-in share defaults. Each one is replaced below by the matching promotion field when
        // that field is non-empty.
        String desc = "Recarga Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba";
        String picture = "http://www.app-share.example/icono_app.png";
        String name = mPromocion.getTitle();
        String link = "http://goo.gl/vwVHNY";

        desc = TextUtils.isEmpty(mPromocion.getShare_text()) ? desc : mPromocion.getShare_text();
        picture = TextUtils.isEmpty(mPromocion.getShare_image()) ? picture : mPromocion.getShare_image();
        link = TextUtils.isEmpty(mPromocion.getShare_url()) ? link : mPromocion.getShare_url();

        // Keys in the data JSON take precedence over share_text and share_image. For example, a
        // data value of {"description":"X"} shares "X" even when share_text is set.
        if (!TextUtils.isEmpty(mPromocion.getData())) {
            String data = mPromocion.getData();
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
            Map<String, String> dataMap = gson.fromJson(data, new TypeToken<HashMap<String, String>>() {
            }.getType());
            if (dataMap.get("description") != null) {
                desc = dataMap.get("description");
            }
            if (dataMap.get("icon") != null) {
                picture = dataMap.get("icon");
            }
        }
        ((Promociones2Activity) getTabbarActivity()).shareFb(link, picture, name, desc, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                getTabbarActivity().analytics_event("Share", new HashMap<String, Object>() {
                    {
                        put("Referer", "Facebook");
                        put("Action", "Success");
                    }
                });
                Log.d(Constants.LOG_TAG, "Shared FB OK? " + result.getPostId());

                // On a successful share from this button, the user only gets a thank-you dialog
                // and no join request is made; compare detail_share_fb.
                AlertDialog dlg = new AlertDialog.Builder(getTabbarActivity())
                        .setTitle(R.string.gracias)
                        .setMessage(R.string.share_gracias)
                        .setNeutralButton("Aceptar", null)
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


    @OnClick(R.id.button_valorar)
    protected void onRatePressed(View view) {
        getTabbarActivity().analytics_event("Rate", new HashMap<String, Object>() {
            {
                put("Referer", "PromoDetail");
            }
        });

        try {
            // The market: scheme opens the store listing. If no installed app handles it,
            // startActivity throws, and the catch logs the exception instead of crashing.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.synerio.recargasnauta"));
            startActivity(goToMarket);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error", e);
        }
    }

    @OnClick(R.id.button_action)
    protected void onActionPressed(View view) {
        Log.d(Constants.LOG_TAG, "Action: " + mPromocion.getAction_button() + ",ad loaded=" + (mInterstitial != null));

        // An "ad" promotion whose interstitial has not loaded gets an explanation and no request.
        // Every other case, including "ad" with an ad ready, goes on to the join request.
        if ("ad".equals(mPromocion.getAction_button()) && mInterstitial == null) {
            AlertDialog dlg = new AlertDialog.Builder(getTabbarActivity())
                    .setTitle(R.string.video_no_disponible_title)
                    .setMessage(R.string.video_no_disponible_desc)
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } else {

            // Starts the activity's sending state. Both the success listener and the error
            // listener call receivedOk to end it.
            getTabbarActivity().prepareToSend(getString(R.string.sending_data));

            String url = Constants.kRDC_S + "client_promo_join.php";
            StringRequest jRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            getTabbarActivity().receivedOk();
                            Log.d(Constants.LOG_TAG, "Join Response: " + response);
                            final Map<String, Object> map;
                            try {
                                Gson gson = new GsonBuilder().create();
                                map = gson.fromJson(response, new TypeToken<HashMap<String, Object>>() {
                                }.getType());
                                Log.d(Constants.LOG_TAG, "Join completed: " + map);

                                // The reply is checked in a fixed order: "error" just shows the
                                // message, "msg" shows it and waits for a tap, and anything else
                                // is dispatched at once.
                                if (map.containsKey("error")) {
                                    new AlertDialog.Builder(getTabbarActivity())
                                            .setTitle("Error")
                                            .setMessage(map.get("error").toString())
                                            .setNeutralButton("Aceptar", null)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();

                                } else if (map.containsKey("msg")) {
                                    // processJoin runs only from the positive button's handler, so
                                    // closing this dialog any other way ends the flow without
                                    // acting on the reply.
                                    new AlertDialog.Builder(getTabbarActivity())
                                            .setTitle(R.string.atencion)
                                            .setMessage(map.get("msg").toString())
                                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    processJoin(map);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();

                                } else {
                                    processJoin(map);
                                }

                            } catch (Exception e) {
                                // Catches any failure while parsing or reading the reply, for
                                // example non-JSON text or a null JSON body that makes containsKey
                                // throw. The user sees a generic retry message.
                                Log.e(Constants.LOG_TAG, "Cannot parse response: " + response, e);
                                new AlertDialog.Builder(getTabbarActivity())
                                        .setTitle("Error")
                                        .setMessage("En estos momentos no podemos atender tu petición. Inténtalo de nuevo más tarde.")
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP reply arrived, as on a timeout or with
                    // no connection. The status then stays 0 and the content stays empty.
                    getTabbarActivity().receivedOk();
                    String errorContent = "";
                    int statusCode = 0;
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        errorContent = new String(error.networkResponse.data);
                        statusCode = error.networkResponse.statusCode;
                        Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                    }
                    Log.e(Constants.LOG_TAG, "Join promo error " + statusCode + " response: " + errorContent, error);
                    new AlertDialog.Builder(getTabbarActivity())
                            .setTitle("Error")
                            .setMessage("En estos momentos no podemos atender tu petición. Inténtalo de nuevo más tarde.")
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


                // This first join sends only the promo id. The completion request in promo_joined
                // adds c and visited.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("promo", mPromocion.getId());
                    return params;
                }
            };
            // Tags the request with the class name so the queue can cancel this fragment's
            // requests as one group.
            jRequest.setTag(getClass().getName());
            // Sets Volley's default initial timeout, one retry, and a backoff multiplier of 1, so a
            // stalled connection ends in the error dialog.
            jRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1));
            getTabbarActivity().getRequestQueue().add(jRequest);
        }


    }

    /**
     * Only the first key found is acted on, in the order url, share_fb, ad, rate, game. A reply
     * holding both "ad" and "rate" shows the ad, and a reply with none of these keys does nothing.
     */
    private void processJoin(Map<String, Object> map) {
        if (map.containsKey("url")) {
            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(map.get("url").toString()));
            startActivity(i);
        } else if (map.containsKey("share_fb")) {
            detail_share_fb();
        } else if (map.containsKey("ad")) {
            detail_ad();
        } else if (map.containsKey("rate")) {
            detail_rate();
        } else if (map.containsKey("game")) {
            detail_game();
        }

    }

    private void detail_rate() {
        // Passes mButtonAction only to satisfy the signature, since onRatePressed ignores its
        // view.
        onRatePressed(mButtonAction);
    }

    /**
     * Differs from onFbPressed in two ways: it ignores the description and icon keys in data, and
     * on success it records the join through detail_share_fb_completed instead of showing a
     * thank-you dialog.
     */
    private void detail_share_fb() {
        Log.d(Constants.LOG_TAG, "Sharing " + mPromocion);
        getTabbarActivity().analytics_event("Share", new HashMap<String, Object>() {
            {
                put("Referer", "Facebook");
                put("Action", "Intent");
            }
        });

        String desc = "Recarga Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba";
        String picture = "http://www.app-share.example/icono_app.png";
        String name = mPromocion.getTitle();
        String link = "http://goo.gl/vwVHNY";

        desc = TextUtils.isEmpty(mPromocion.getShare_text()) ? desc : mPromocion.getShare_text();
        picture = TextUtils.isEmpty(mPromocion.getShare_image()) ? picture : mPromocion.getShare_image();
        link = TextUtils.isEmpty(mPromocion.getShare_url()) ? link : mPromocion.getShare_url();

        ((Promociones2Activity) getTabbarActivity()).shareFb(link, picture, name, desc, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                getTabbarActivity().analytics_event("Share", new HashMap<String, Object>() {
                    {
                        put("Referer", "Facebook");
                        put("Action", "Success");
                    }
                });
                Log.d(Constants.LOG_TAG, "Shared FB OK? " + result.getPostId());

                // Only a successful share counts as completing the promotion. A cancel or an error
                // is just logged, and nothing is sent to the server.
                detail_share_fb_completed();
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

    private void detail_share_fb_completed() {
        promo_joined();
    }


    /**
     * With empty data no game starts. An "orientation" of exactly "portrait" picks the portrait
     * activity, and any other value, or none, picks GameActivity.
     */
    private void detail_game() {
        if (!TextUtils.isEmpty(mPromocion.getData())) {
            String data = mPromocion.getData();
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
            Map<String, String> dataMap = gson.fromJson(data, new TypeToken<HashMap<String, String>>() {
            }.getType());
            if ("portrait".equals(dataMap.get("orientation"))) {

                Intent i = new Intent(getTabbarActivity(), GamePortraitActivity.class);
                i.putExtra("data", mPromocion.getData());
                startActivity(i);
                getTabbarActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);

            } else {

                Intent i = new Intent(getTabbarActivity(), GameActivity.class);
                i.putExtra("data", mPromocion.getData());
                startActivity(i);
                getTabbarActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
            }
        }
    }

    private void detail_ad() {
        // processJoin can ask for an ad when none is loaded. The user then gets the same "video
        // not available" dialog as in onActionPressed.
        if (mInterstitial == null) {
            AlertDialog dlg = new AlertDialog.Builder(getTabbarActivity())
                    .setTitle(R.string.video_no_disponible_title)
                    .setMessage(R.string.video_no_disponible_desc)
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } else {
            // Resets both flags before showing the ad. The listener sets them again while the ad
            // is on screen, and onResume reads them once the user returns.
            ClientUtils.store("promo.mIntertitialVisited", "false");
            ClientUtils.store("promo.mProcessIntertitial", "false");
            mInterstitial.show();
        }

    }

    private void detail_ad_completed() {
        promo_joined();
    }

    /**
     * Posts the completion join after a share or an ad, with c=1 and the visited flag. The first
     * join request uses the same endpoint.
     */
    private void promo_joined() {
        getTabbarActivity().prepareToSend(getString(R.string.sending_data));

        // Read once here and captured by getParams. The request body therefore keeps this value
        // even though onResume clears the stored flag right after this method returns.
        final boolean mIntertitialVisited = ClientUtils.storeBoolean("promo.mIntertitialVisited");

        String url = Constants.kRDC_S + "client_promo_join.php";
        StringRequest jRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        getTabbarActivity().receivedOk();
                        Log.d(Constants.LOG_TAG, "Promo joined Response: " + response);
                        try {
                            Gson gson = new GsonBuilder().create();
                            Map<String, Object> map = gson.fromJson(response, new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                            Log.d(Constants.LOG_TAG, "Joined completed: " + map);

                            // Destroys the ad that was just used and loads a new one, on every
                            // parsed reply, so a later ad action never reuses it.
                            requestNewInterstitial();

                            if (map.containsKey("error")) {
                                new AlertDialog.Builder(getTabbarActivity())
                                        .setTitle("Error")
                                        .setMessage(map.get("error").toString())
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            } else if (map.containsKey("msg")) {
                                // A "title" key in the reply overrides the default attention
                                // title. Unlike the first join, this branch only informs the user
                                // and triggers nothing further.
                                new AlertDialog.Builder(getTabbarActivity())
                                        .setTitle(map.containsKey("title") ? map.get("title").toString() : getString(R.string.atencion))
                                        .setMessage(map.get("msg").toString())
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            } else {
                                // A reply with neither "error" nor "msg" counts as a successful
                                // join and gets the thank-you message.
                                new AlertDialog.Builder(getTabbarActivity())
                                        .setTitle(R.string.gracias)
                                        .setMessage(R.string.promo_gracias)
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }


                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, "Cannot parse response: " + response, e);
                            new AlertDialog.Builder(getTabbarActivity())
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petición. Inténtalo de nuevo más tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                getTabbarActivity().receivedOk();
                String errorContent = "";
                int statusCode = 0;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    errorContent = new String(error.networkResponse.data);
                    statusCode = error.networkResponse.statusCode;
                    Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e(Constants.LOG_TAG, "Promo joined validation error " + statusCode + " response: " + errorContent, error);
                new AlertDialog.Builder(getTabbarActivity())
                        .setTitle("Error")
                        .setMessage("En estos momentos no podemos atender tu petición. Inténtalo de nuevo más tarde.")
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
                params.put("promo", mPromocion.getId());
                params.put("c", "1");
                // "1" means the stored flag showed the user clicked the ad (onClicked sets it),
                // and "0" means the ad was only opened, or the flow was a share.
                params.put("visited", mIntertitialVisited ? "1" : "0");
                return params;
            }
        };
        jRequest.setTag(getClass().getName());
        jRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1));
        getTabbarActivity().getRequestQueue().add(jRequest);


    }

    /**
     * Created in setupAds and passed to every interstitial request. setupAds must therefore run
     * before requestNewInterstitial.
     */
    private AdColonyInterstitialListener mListener;
    private void setupAds() {
        Log.i(Constants.LOG_TAG, "setupAds");

        mListener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                // From here on, the action button and detail_ad can show this ad. The two flags
                // are only read for logging.
                mInterstitial = adColonyInterstitial;
                boolean mIntertitialVisited = ClientUtils.storeBoolean("promo.mIntertitialVisited");
                boolean mProcessIntertitial = ClientUtils.storeBoolean("promo.mProcessIntertitial");
                Log.d(Constants.LOG_TAG, "********** New Ad loaded. process=" + mProcessIntertitial + ",visited=" + mIntertitialVisited);

            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.e(Constants.LOG_TAG, "Failed to load ad!");
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                Log.d(Constants.LOG_TAG, "********** Ad shown");
                // Marks that an ad reached the screen, so the next onResume sends the completion
                // join.
                ClientUtils.store("promo.mProcessIntertitial", "true");
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                boolean mIntertitialVisited = ClientUtils.storeBoolean("promo.mIntertitialVisited");
                Log.d(Constants.LOG_TAG, "********** Ad dismissed. Visited=" + mIntertitialVisited);

            }

            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
                Log.i(Constants.LOG_TAG, "********** Ad left application");

            }

            @Override
            public void onClicked(AdColonyInterstitial adColonyInterstitial) {
                Log.d(Constants.LOG_TAG, "********** Ad clicked");
                // A click also sets the process flag, so the completion join is sent even if
                // onOpened's write were missed. The visited value becomes "1".
                ClientUtils.store("promo.mIntertitialVisited", "true");
                ClientUtils.store("promo.mProcessIntertitial", "true");
            }
        };
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        Log.i(Constants.LOG_TAG, "Requesting Ad...");

        // Destroys any earlier ad before requesting a new one. mInterstitial stays null until
        // onRequestFilled stores the result, and stays null if the request is not filled.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        mInterstitial = null;
        AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", mListener);
    }



    @Override
    public void onDestroy() {
        Log.d(Constants.LOG_TAG, "CreditsFragment.onDestroy");
        // Releases a loaded interstitial that was never shown when the fragment goes away.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        super.onDestroy();
    }

}
