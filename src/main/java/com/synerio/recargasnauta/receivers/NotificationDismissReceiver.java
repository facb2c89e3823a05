/*
 * On each dismissal broadcast it builds a form from the intent's title, msg and promo_id extras
 * and sends it in a Volley POST with the client headers. The answer and any error are only written
 * to the log, and onReceive returns as soon as the request is queued.
 */
package com.synerio.recargasnauta.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs when the user dismisses a notification built by AlarmReceiver or MyFcmListenerService. It
 * posts the same read receipt as InitializerActivity (client_notif_read.php with title, msg and
 * promo_id) and only logs the outcome.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app may have been started just for this broadcast, so ClientUtils may be empty.
        ClientUtils.init(context.getApplicationContext());

        // Extras are read with "" defaults, as in InitializerActivity.
        Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : Bundle.EMPTY;
        // Final so the anonymous request can read it in getParams; a missing extra becomes an
        // empty string, so all three keys are always sent.
        final Map<String, String> data = new HashMap<>();
        data.put("title", extras.getString("title", ""));
        data.put("msg", extras.getString("msg", ""));
        data.put("promo_id", extras.getString("promo_id", ""));

        Log.d(Constants.LOG_TAG, "Notification dismissed: " + data);

        String url = Constants.kRDC_S + "client_notif_read.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                Log.d(Constants.LOG_TAG, "Dismissed notification Response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // This local String hides the outer data map inside this method.
                String data = "";
                int code = 0;
                // A timeout or lost connection gives no networkResponse, so the log then shows
                // code 0 and an empty body; a body is decoded with the platform's default charset.
                if (error.networkResponse != null && error.networkResponse.data != null)
                {
                    data = new String(error.networkResponse.data);
                    code = error.networkResponse.statusCode;
                }

                Log.e(Constants.LOG_TAG, "Dismissed notification error " + code + " response: " + data, error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = ClientUtils.clientHeaders();

                Log.d(Constants.LOG_TAG, "Header: " + headers);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // A fresh copy on each call, so whatever Volley does with the returned map never
                // changes data.
                Map<String, String> params = new HashMap<>();
                params.putAll(data);
                return params;
            }
        };
        sr.setTag(getClass().getName());
        // Initial timeout 0 ms, one retry, multiplier 1: the retry keeps the same 0 ms timeout, so
        // at most two attempts are made.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // A new queue for each broadcast, built on the application context because the context
        // passed to onReceive is only meant for the length of that call.
        Volley.newRequestQueue(context.getApplicationContext()).add(sr);
    }
}
