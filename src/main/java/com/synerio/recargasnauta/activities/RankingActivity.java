/*
 * Shows the player ranking of one game, whose name comes from the JSON "data" intent extra and is
 * posted to the server as the "game" parameter. onCreate wires a ListView with an inflated header
 * and an adapter that reads the mPlayers field, decodes the extras, and then calls loadRanking.
 * loadRanking raises the status overlay and queues a POST tagged with the class name. Its
 * listeners lower the overlay, then either show an error dialog or replace mPlayers and refresh
 * the list through composeRanking. The request queue is shared with onStop, which cancels by that
 * tag, and with onDestroy, which stops it.
 */
package com.synerio.recargasnauta.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a game's player ranking, fetched from the server by a POST when the activity is created,
 * and again on return if onStop cancelled it. The result is always RESULT_CANCELED.
 */
public class RankingActivity extends Activity {
    // UI references.
    private RequestQueue requestQueue;



    /**
     * Inflated in onCreate and added as the list's header, so it scrolls with the rows; it holds
     * the no-data message and the header image.
     */
    private View mTableHeaderView;
    private View mNoDataView;
    private ImageView mRankingHeaderImageView;
    private ListView mRanking;
    /**
     * Rows of the ranking in server order, one map of string fields per player; the adapter reads
     * the keys user_name, name, score and player. It starts empty, so the list shows no rows
     * before a response, and each success assigns a new list rather than changing this one.
     */
    private List<Map<String, String>> mPlayers = new ArrayList();


    /**
     * Map decoded from the "data" extra; only its "name" entry is read, as the "game" request
     * parameter.
     */
    private Map<String, String> mData;

    /**
     * Full-screen status overlay; besides showing progress, its visibility tells onRestart whether
     * a load was interrupted.
     */
    private View mStatusView;
    private TextView mStatusMessageView;
    private View mStatusActivityIndicatorView;

    private Button mCerrarButton;

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientUtils.resume(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);

        // Must run before loadRanking, because it creates the request queue and finds the status
        // views that prepareToSend and showProgress use.
        setupActivity();


        Log.d(Constants.LOG_TAG, "Creating activity " + getClass().getName());
        // Set up the close button.
        mCerrarButton = (Button) findViewById(R.id.ranking_button_cerrar);
        mCerrarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ranking_cancel();
            }
        });


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because addHeaderView attaches it to the list below.
        mTableHeaderView = inflater.inflate(R.layout.ranking_header, null);


        mNoDataView = mTableHeaderView.findViewById(R.id.no_data);
        mRankingHeaderImageView = (ImageView) mTableHeaderView.findViewById(R.id.ranking_header_image);

        mRanking = (ListView) findViewById(R.id.ranking);
        // The header is added before setAdapter, so the ListView wraps the adapter in a
        // HeaderViewListAdapter; composeRanking relies on that wrapper when it casts.
        mRanking.addHeaderView(mTableHeaderView);
        mRanking.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The count comes from the field on each call, so assigning a new list to mPlayers
                // is seen on the next refresh.
                return mPlayers.size();
            }

            @Override
            public Object getItem(int position) {
                return mPlayers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is, so every view below is set again on each call,
                // including colours.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_ranking, parent, false);
                }
                TextView nameTextView = (TextView) convertView.findViewById(R.id.cell_ranking_name);
                TextView scoreTextView = (TextView) convertView.findViewById(R.id.cell_ranking_score);
                View backgroundView = convertView.findViewById(R.id.cell_ranking_bg);
                View topSeparatorView = convertView.findViewById(R.id.cell_ranking_top_separator);
                View bottomSeparatorView = convertView.findViewById(R.id.cell_ranking_bottom_separator);
                View middleSeparatorView = convertView.findViewById(R.id.cell_ranking_middle_separator);
                // The top separator shows only on the first row, the bottom one only on the last,
                // and the middle one on all rows but the last. With 3 players, row 0 shows top and
                // middle, row 1 middle, and row 2 bottom; with 1 player, row 0 shows top and
                // bottom.
                topSeparatorView.setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
                bottomSeparatorView.setVisibility(((position == mPlayers.size()-1) ? View.VISIBLE : View.GONE));
                middleSeparatorView.setVisibility(((position == mPlayers.size()-1) ? View.GONE : View.VISIBLE));
                Map<String, String> playerData = mPlayers.get(position);
                // The rank is position+1, so position 0 reads "1. ". The user_name field is
                // preferred, and name is used when it is absent.
                if (playerData.get("user_name") != null) {
                    nameTextView.setText(String.valueOf(position+1) + ". " + playerData.get("user_name"));
                }else {
                    nameTextView.setText(String.valueOf(position+1) + ". " + playerData.get("name"));
                }
                scoreTextView.setText(playerData.get("score"));
                // Background
                if (playerData.get("player").equals(ClientUtils.clientInfo().get("identifier_for_vendor"))) {
                    backgroundView.setBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                    nameTextView.setText(String.valueOf(position+1) + ". Esta es tu posición");
                    nameTextView.setTextColor(getResources().getColor(android.R.color.white));
                    scoreTextView.setTextColor(getResources().getColor(android.R.color.white));
                }else {
                    // These colours are reset because the recycled view may last have been the
                    // highlighted row.
                    backgroundView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        nameTextView.setTextColor(getResources().getColor(android.R.color.black));
                        scoreTextView.setTextColor(getResources().getColor(R.color.recargadobleacuba_cubacel));
                }

                return convertView;
            }
        });

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        // The data extra is a JSON object read as a map of strings.
        mData = gson.fromJson(data, new TypeToken<HashMap<String, String>>(){}.getType());


        // promoIcon is the path of a local image file, decoded into the header image view.
        if (intent.getStringExtra("promoIcon") != null) {
            Log.d(Constants.LOG_TAG, "Loading icon " + intent.getStringExtra("promoIcon"));
            Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("promoIcon"));
            mRankingHeaderImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }


        // Called last, because the request's getParams reads mData and the response fills the
        // adapter set up above.
        loadRanking();
    }


    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first
        if (requestQueue != null) {
            // The tag matches the one loadRanking sets. Volley does not deliver cancelled requests
            // to their listeners, so the overlay stays visible, which onRestart uses to reload.
            requestQueue.cancelAll(getClass().getName());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled a ranking still loading; its overlay is still up
        if (getStatusView().getVisibility() == View.VISIBLE) {
            loadRanking();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the close button, so the result and exit animation
        // match.
        ranking_cancel();
    }

    private void setupActivity() {
        ClientUtils.init(this);
        // Each activity instance has its own queue, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        setupStatusElements();

        // The root_node view is optional in the layout; the same lookup guards hideKeyboard.
        if (findViewById(R.id.root_node) != null) {
            // Log clicks on the root node.
            Log.d(Constants.LOG_TAG, "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
                }
            });

        }
    }

    private void setupStatusElements() {
        // Set up the status overlay.
        mStatusView = findViewById(R.id.status_view);
        // Consume touches so the views below the status view can't be pressed
        mStatusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // Returning true consumes every touch while the overlay is shown.
                return true;
            }
        });
        mStatusMessageView = (TextView) findViewById(R.id.status_message);
        mStatusActivityIndicatorView = findViewById(R.id.status_progress_bar);
    }

    /**
     * Shows the overlay with literal text and the spinner; the int overload below does the same
     * with a string resource.
     */
    private void prepareToSend(String hud) {
        // animate and show overlay
        mStatusMessageView.setText(hud);
        mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    private void prepareToSend(int statusString) {
        // animate and show overlay
        mStatusMessageView.setText(statusString);
        mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
        showProgress(true);
    }

    private void receivedError(int error) {
        mStatusActivityIndicatorView.setVisibility(View.GONE);
        mStatusMessageView.setText(error);
        showProgress(false);
    }

    private void receivedMessage(int error) {
        mStatusActivityIndicatorView.setVisibility(View.GONE);
        mStatusMessageView.setText(error);
        showProgress(false);
    }



    /**
     * Only lowers the overlay. Both request listeners call it, so the overlay is gone before any
     * dialog or refreshed list appears.
     */
    private void receivedOk() {

        showProgress(false);
    }

    private void hideKeyboard(){
        // Hides the soft keyboard of the focused view and clears focus, then hands focus to the
        // root node when the layout has one.
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getWindow().getDecorView().clearFocus();
        }
        if (findViewById(R.id.root_node) != null) {
            // Move the focus to the root node.
            Log.d(Constants.LOG_TAG, "[ROOT REQUEST FOCUS]");
            findViewById(R.id.root_node).requestFocus();
        }
    }

    /**
     * Shows or hides the progress overlay.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        hideKeyboard();
        // Keeps the overlay drawn above the list, whose views may have been added later.
        mStatusView.bringToFront();


        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before animating, so a fade-out is seen too. The final state is set
            // only when the animation ends, so after a hide the view reports VISIBLE until the
            // fade finishes.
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


    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private View getStatusView() {
        return mStatusView;
    }



    /**
     * setResult comes before finish so the caller gets RESULT_CANCELED. The exit transition is set
     * right after finish so the screen slides down.
     */
    private void ranking_cancel() {
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();


        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void composeRanking() {


        // The no-data view inside the header appears only when the server returned no players.
        mNoDataView.setVisibility(mPlayers.size() == 0 ? View.VISIBLE : View.GONE);

        // The adapter reads the mPlayers field on every call, so assigning a new list to that
        // field is enough for the redrawn rows to use it. The list is told that the count changed
        // through the adapter that it wraps with the header.
        ((BaseAdapter) ((HeaderViewListAdapter) mRanking.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        // Redraws the rows already on screen so they rebind to the new list.
        mRanking.invalidateViews();
    }

    private void loadRanking() {
        // The overlay blocks the list until one of the listeners lowers it.
        prepareToSend("Cargando...");

        String WEBSERVICE_URL = Constants.kRDC_S + "game_ranking.php";


        StringRequest postRequest = new StringRequest(Request.Method.POST, WEBSERVICE_URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        receivedOk();

                        Log.d(Constants.LOG_TAG, "Response: " + response);

                        try {
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                            // The response is first read as a generic map to check for an "error"
                            // key, whose value is shown as the dialog message.
                            Map<String, Object> myMap = gson.fromJson(response, new TypeToken<HashMap<String, Object>>() {}.getType());

                            if (myMap.get("error") != null) {
                                new AlertDialog.Builder(RankingActivity.this)
                                        .setTitle("Error")
                                        .setMessage((CharSequence)myMap.get("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }else{
                                // On success, the "players" array is taken with org.json and
                                // converted by Gson into a list of string maps that replaces
                                // mPlayers.
                                JSONObject jsonResponse = new JSONObject(response);


                                JSONArray players = jsonResponse.getJSONArray("players");

                                mPlayers = gson.fromJson(players.toString(), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
                                Log.d(Constants.LOG_TAG, "Players: " + mPlayers);
                                composeRanking();
                            }
                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                            new AlertDialog.Builder(RankingActivity.this)
                                    .setTitle("Error")
                                    .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure also lowers the overlay before showing the
                        // generic dialog.
                        receivedOk();

                        Log.d(Constants.LOG_TAG, "Error: " + error);

                        new AlertDialog.Builder(RankingActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers come from ClientUtils and are logged for each request.
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The game's name from the data extra is the only form parameter.
                params.put("game", mData.get("name"));

                return params;
            }

        };

        // This tag lets onStop cancel only this activity's requests.
        postRequest.setTag(getClass().getName());
        // The first argument is the initial timeout in milliseconds, here 0, with the library's
        // default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley runs the request on its own threads and calls the listeners above on the main
        // thread.
        getRequestQueue().add(postRequest);
    }
}
