/*
 * Fetches a list of Recarga records from the server with a Volley POST and shows them in a
 * swipe-menu list. Each row gives the date, price, number, name, coupon, a coloured result dot and
 * a value that may be adjusted for a promotion or shown in hours. loadData stores the parsed list
 * in mAllRecargas, and filterData copies into mRecargas only the records matching the segment
 * chosen in mTipoRecarga, then tells the adapter to redraw. The adapter and swipe menu read only
 * mRecargas, so both new data and a new filter must go through filterData. Swiping a row opens
 * NuevaRecargaActivity prefilled from that record and closes this screen.
 */
package com.synerio.recargasnauta.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.model.Recarga;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.synerio.recargasnauta.utils.JSONUtils;
import com.synerio.recargasnauta.utils.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A row position always means a position in mRecargas, the filtered subset, never in mAllRecargas.
 */
public class MisRecargasActivity extends TabbarActivity {
    /**
     * Filter mode set by the segmented control: 0 keeps every record, 1 keeps only records whose
     * result is 1, and 2 keeps records whose result is null or 0.
     */
    private Integer mTipoSelected = 0;
    private List<Recarga> mRecargas = new ArrayList<Recarga>();
    /**
     * Stays null until the first successful response is parsed; while it is null, filterData
     * leaves the empty view and list background as they were.
     */
    private List<Recarga> mAllRecargas = null;
    private ImageView mHeaderImage;
    private View mTableViewEmpty;
    private com.baoyz.swipemenulistview.SwipeMenuListView mTableView;
    private SegmentedGroup mTipoRecarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_recargas);
        setupActivity();

        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        // A pull-to-refresh reloads without the status view, since the refresh spinner already
        // shows progress; both loadData listeners stop the spinner.
        SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pull2refresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        mTableView = (com.baoyz.swipemenulistview.SwipeMenuListView) findViewById(R.id.table_view);
        // SwipeMenuListView wraps this adapter in its own SwipeMenuAdapter, which is why
        // filterData unwraps it before calling notifyDataSetChanged.
        mTableView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRecargas.size();
            }

            @Override
            public Object getItem(int i) {
                return mRecargas.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View cellView, ViewGroup viewGroup) {
                // Rows are recycled: a cell is inflated only when there is none to reuse, so every
                // field below must be set on every call, including the promotion label's and
                // separators' visibility.
                if (cellView == null) {
                    LayoutInflater inflater = (LayoutInflater)MisRecargasActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cellView = inflater.inflate(R.layout.cell_recarga, viewGroup, false);
                }

                TextView date = (TextView)cellView.findViewById(R.id.recarga_date);
                TextView price = (TextView)cellView.findViewById(R.id.recarga_price);
                TextView number = (TextView)cellView.findViewById(R.id.recarga_number);
                TextView name = (TextView)cellView.findViewById(R.id.recarga_name);
                TextView cupon = (TextView)cellView.findViewById(R.id.recarga_cupon);
                View result = cellView.findViewById(R.id.recarga_result_bg);
                TextView promocion = (TextView)cellView.findViewById(R.id.recarga_promocion);
                TextView valor = (TextView)cellView.findViewById(R.id.recarga_value);
                TextView moneda = (TextView)cellView.findViewById(R.id.recarga_currency);

                Recarga cell = mRecargas.get(i);
                // Creation dates show as day/month/year and 24-hour time in the device's default
                // locale and time zone.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                date.setText(dateFormat.format(cell.getCreation_date()));
                // The price gets a euro sign and its decimal point becomes a comma, so a retail
                // price of 10.5 displays as 10,5€.
                price.setText((""+cell.getRetail_price()+"€").replace('.', ','));
                number.setText(cell.getNumber());
                name.setText(cell.getName());

                if (JSONUtils.isNull(cell.getCupon()) || cell.getCupon() == null || cell.getCupon().length() <= 0)
                    cupon.setText("");
                else
                    cupon.setText(cell.getCupon());

                // A result of exactly 1 gets a green dot; any other value, or null, gets a blue
                // one.
                if (cell.getResult() != null && 1 == Integer.valueOf(cell.getResult())) {
                    ViewUtils.setBackground(result, MisRecargasActivity.this.getResources().getDrawable(R.drawable.circle_green));
                } else {
                    ViewUtils.setBackground(result, MisRecargasActivity.this.getResources().getDrawable(R.drawable.circle_blue));
                }

                // With no hours factor (null or 0) the value is shown as an amount in the record's
                // currency; otherwise it is divided by the hours factor, truncated to a whole
                // number and shown with an h. suffix.
                if (cell.getHoras() == null || (cell.getHoras() != null && cell.getHoras() == 0f)) {
                    // A promotion flag of 1 takes precedence over promotion_extra and doubles the
                    // value, labelled 2x1; otherwise a positive promotion_extra is added and shown
                    // as a plus label.
                    if (cell.getPromotion() != null && 1 == Integer.valueOf(cell.getPromotion())) {
                        promocion.setText("2x1");
                        promocion.setVisibility(View.VISIBLE);

                        valor.setText("" + cell.getValue() * 2);
                        moneda.setText(cell.getCurrency());
                    } else if (cell.getPromotion_extra() != null && Integer.valueOf(cell.getPromotion_extra()) > 0) {
                        promocion.setText("+" + cell.getPromotion_extra());
                        promocion.setVisibility(View.VISIBLE);

                        valor.setText("" + (cell.getValue() + cell.getPromotion_extra()));
                        moneda.setText(cell.getCurrency());
                    } else {
                        promocion.setText("");
                        promocion.setVisibility(View.GONE);

                        valor.setText("" + (cell.getValue() * 1));
                        moneda.setText(cell.getCurrency());
                    }
                } else {
                    if (cell.getPromotion() != null && 1 == Integer.valueOf(cell.getPromotion())) {
                        promocion.setText("2x1");
                        promocion.setVisibility(View.VISIBLE);

                        // For example a value of 10 with 2x1 and hours 2.5 gives (int)(20 / 2.5) =
                        // 8 h.
                        valor.setText((int) (cell.getValue() * 2 / cell.getHoras()) + " h.");
                    } else if (cell.getPromotion_extra() != null && Integer.valueOf(cell.getPromotion_extra()) > 0) {
                        // The label converts the extra to hours on its own, so with value 10,
                        // extra 5 and hours 2.5 the label reads +2 and the total (10 + 5) / 2.5
                        // reads 6 h.
                        promocion.setText("+" + (int) (cell.getPromotion_extra() / cell.getHoras()));
                        promocion.setVisibility(View.VISIBLE);

                        valor.setText((int) ((cell.getValue() + cell.getPromotion_extra()) / cell.getHoras()) + " h.");
                    } else {
                        promocion.setText("");
                        promocion.setVisibility(View.GONE);

                        valor.setText((int) (cell.getValue() * 1 / cell.getHoras()) + " h.");
                    }
                }

                // The last row swaps the inner separator for the second one; every other row shows
                // the inner one.
                if (i == MisRecargasActivity.this.mRecargas.size() - 1) {
                    cellView.findViewById(R.id.separator).setVisibility(View.GONE);
                    cellView.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
                } else {
                    cellView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    cellView.findViewById(R.id.separator2).setVisibility(View.GONE);
                }

                return cellView;
            }
        });

        // Returning false lets the swipe menu close after the click; recargar_otravez also
        // finishes this activity.
        mTableView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int i, SwipeMenu swipeMenu, int i1) {
                Recarga cell = mRecargas.get(i);
                Log.d(Constants.LOG_TAG, "Selected recarga: " + cell);

                recargar_otravez(cell);

                return false;
            }
        });

        // Each row gets one swipe item, 90 dp wide as converted by dp2px, that starts the repeat
        // top-up.
        mTableView.setMenuCreator(new com.baoyz.swipemenulistview.SwipeMenuCreator() {
            @Override
            public void create(com.baoyz.swipemenulistview.SwipeMenu swipeMenu) {
                com.baoyz.swipemenulistview.SwipeMenuItem item = new com.baoyz.swipemenulistview.SwipeMenuItem(MisRecargasActivity.this.getApplicationContext());
                item.setBackground(R.color.recargadobleacuba_cubacel);
                item.setWidth(MisRecargasActivity.this.dp2px(90));
                item.setTitle("Volver a recargar");
                item.setTitleSize(18);
                item.setTitleColor(Color.WHITE);
                swipeMenu.addMenuItem(item);
            }
        });

        mTableViewEmpty = findViewById(R.id.table_view_empty);

        mTipoRecarga = (SegmentedGroup) findViewById(R.id.tipo_recarga);
        mTipoRecarga.setTintColor(-1, getResources().getColor(R.color.recargadobleacuba));
        mTipoRecarga.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.tipo_2)
                    mTipoSelected = 2;
                else if (i == R.id.tipo_1)
                    mTipoSelected = 1;
                else if (i == R.id.tipo_0)
                    mTipoSelected = 0;

                Log.d(Constants.LOG_TAG, "NEw selected: " + mTipoSelected);

                filterData();
            }
        });
        // If this changes the checked button the listener fires, so filterData runs before any
        // data exists; with mAllRecargas still null it only clears mRecargas and redraws.
        mTipoRecarga.check(R.id.tipo_0);

        // Passing true makes the first load call prepareToSend with a loading message.
        loadData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The exit confirmation is only offered when the status view is not visible.
        if (getStatusView().getVisibility() != View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setTitle("Atención")
                    .setMessage("¿Deseas salir de la aplicación?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * POSTs with the client headers and no form fields and handles the reply in one of three ways:
     * a body without the quoted key error is parsed as a JSON array of Recarga into mAllRecargas
     * and filtered; a body with it is read as an object whose error text is shown; any exception
     * while handling shows a generic message. Both listeners first call receivedOk and stop the
     * spinner, so the progress UI clears whatever the outcome.
     */
    private void loadData(Boolean showStatusView) {
        if (showStatusView)
            prepareToSend("Cargando...");

        String kURL = Constants.kRDC_S + "client_misrecargas.php";
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, kURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MisRecargasActivity.this.receivedOk();

                SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pull2refresh);
                pullToRefresh.setRefreshing(false);

                Log.d(Constants.LOG_TAG, "Response: " + response);

                try {
                    // The error case is found by a substring search for the quoted key, not by
                    // parsing, so any body containing "error" in quotes takes this branch.
                    if (response.indexOf("\"error\"") == -1) {
                        // no hay error

                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new GsonServerDateAdapter())
                                .create();
                        // Date fields are read through GsonServerDateAdapter, and the result
                        // replaces mAllRecargas entirely.
                        MisRecargasActivity.this.mAllRecargas = gson.fromJson(response, new TypeToken<List<Recarga>>(){}.getType());
                        Log.d(Constants.LOG_TAG, "Recargas: " + mAllRecargas);

                        MisRecargasActivity.this.filterData();
                    } else {
                        // If the body is not a JSON object with an error string, JSONObject or
                        // getString throws and the catch shows the generic message.
                        JSONObject json = new JSONObject(response);
                        new AlertDialog.Builder(MisRecargasActivity.this)
                                .setTitle("Error")
                                .setMessage(json.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } catch (Exception e) {
                    (new AlertDialog.Builder(MisRecargasActivity.this))
                            .setTitle("Error")
                            .setMessage("En estos momentos no podemos atender su petición. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                    Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley network and HTTP failures arrive here and show a different message from
                // the parse-failure one.
                MisRecargasActivity.this.receivedOk();

                SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pull2refresh);
                pullToRefresh.setRefreshing(false);

                Log.d(Constants.LOG_TAG, "Error: " + error);
                (new AlertDialog.Builder(MisRecargasActivity.this))
                        .setTitle("Error")
                        .setMessage("En estos momentos la recarga no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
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
                return new HashMap<>();
            }
        };
        // Tagging with the class name lets requests from this screen be cancelled as a group
        // through RequestQueue.cancelAll.
        jsObjRequest.setTag(this.getClass().getName());

        // A 0 ms initial timeout, one retry and a backoff multiplier of 1, so a failed attempt is
        // retried once with the same timeout.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        RequestQueue queue = getRequestQueue();
        queue.add(jsObjRequest);
    }

    /**
     * Opens NuevaRecargaActivity with the record's name and number, the retail price truncated to
     * a whole number (10.5 becomes "10"), and the coupon only when non-empty; this activity then
     * finishes, and both transitions use no_anim.
     */
    private void recargar_otravez(Recarga recarga) {
        Intent intent;

        intent = new Intent(this, NuevaRecargaActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("name", recarga.getName());
        bundle.putString("mobile", recarga.getNumber());
        bundle.putString("retail_price", ""+(recarga.getRetail_price().intValue()));

        if (!JSONUtils.isNull(recarga.getCupon()) && recarga.getCupon() != null && recarga.getCupon().length() > 0)
            bundle.putString("cupon", ""+recarga.getCupon());

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    /**
     * Rebuilds mRecargas as a new list so the adapter, which reads the field on every call, picks
     * it up after the redraw; the empty view and background follow whether mAllRecargas has any
     * records at all.
     */
    private void filterData() {
        Log.d(Constants.LOG_TAG, "Selected: " + mTipoSelected);

        mRecargas = new ArrayList<Recarga>();

        if (mAllRecargas != null) {
            for (Recarga mAllRecarga : mAllRecargas) {
                if (mTipoSelected == 2) {
                    // Mode 2 skips any record with a non-null, non-zero result, keeping null and
                    // 0; mode 1 skips null results and anything but 1.
                    if (mAllRecarga.getResult() != null && Integer.valueOf(mAllRecarga.getResult()) != 0)
                        continue;
                } else if (mTipoSelected == 1) {
                    if (mAllRecarga.getResult()==null || 1 != Integer.valueOf(mAllRecarga.getResult()))
                        continue;
                }

                mRecargas.add(mAllRecarga);
            }

            if (mAllRecargas.size() == 0) {
                mTableViewEmpty.setVisibility(View.VISIBLE);
                mTableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                mTableViewEmpty.setVisibility(View.INVISIBLE);
                mTableView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }

        ((BaseAdapter)((com.baoyz.swipemenulistview.SwipeMenuAdapter)mTableView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels, rounding to nearest: 90 dp at density 2.0 gives (int)(180 + 0.5) =
     * 180, and at density 1.5 gives (int)(135 + 0.5) = 135.
     */
    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
