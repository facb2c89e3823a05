/*
 * Keeps one static context, set by init, which the other methods use to read device, network,
 * carrier and package details, to use one private preferences file, to schedule or cancel alarm
 * notifications and to register for push messages. clientHeaders and clientInfo turn those details
 * into maps that go out with server requests. Push setup runs requestPushNotifications, which
 * re-sends a stored token or asks Firebase for a new one, then stores and uploads it with
 * uploadToken. init must run first: only clientHeaders and clientInfo check for a missing context,
 * and the rest would fail without it.
 */
package com.synerio.recargasnauta.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.synerio.recargasnauta.model.Mensaje;
import com.synerio.recargasnauta.receivers.AlarmReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClientUtils {

    /**
     * Shared by every method; once it holds a non-Application context (e.g. an Activity), init
     * never replaces it.
     */
    private static Context mContext;

    /**
     * Stores the first context given, but lets a later call replace a stored Application context.
     * For example, init(app) then init(activity) keeps the activity, and init(activity) then
     * init(app) also keeps the activity and logs the skip. The ad library is configured only when
     * the newly stored context is an Activity, so an Application-only init leaves ads
     * unconfigured.
     */
    public static void init(Context context) {

        if (mContext != null && !(mContext instanceof Application)) {
            Log.i(Constants.LOG_TAG, "ClientUtils *ALREADY* initialized with " + mContext + ". Skipping " + context);
            return;
        }

        mContext = context;
        Log.i(Constants.LOG_TAG, "ClientUtils initialized with " + mContext);

        if (mContext instanceof Activity) {
            final AdColonyAppOptions appOptions = new AdColonyAppOptions()
                    .setGDPRConsentString("0")
                    .setGDPRRequired(false);

            AdColony.configure ((Activity) mContext, appOptions, Constants.kADCOLONY_APP_ID, Constants.kADCOLONY_ZONE_ID);

        }
    }

    /**
     * Goes through init, so the context changes only when none is set or the stored one is an
     * Application.
     */
    public static void resume(Context context) {
        Log.i(Constants.LOG_TAG, "ClientUtils resuming client...");
        init(context);
    }

    /**
     * Builds request headers: a millisecond timestamp, the package name, a stored token (empty
     * string if never saved), and the DigestUtils.md5 result of device id, name and model joined
     * by '|'. That last value changes whenever any of the three parts changes, e.g. after the
     * device is renamed.
     */
    public static Map<String, String> clientHeaders() {
        if (mContext == null) throw new UnsupportedOperationException("ClientUtils not initialized");

        Map<String, String> headers = new HashMap<String, String>();

        // Same private preferences file that store and storeRegistrationId write to.
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
        headers.put(Constants.kHEADER_TIMESTAMP, "" + System.currentTimeMillis());
        headers.put(Constants.kHEADER_APP, mContext.getPackageName());
        headers.put(Constants.kHEADER_TOKEN, prefs.getString(Constants.kTOKEN_KEY, ""));
        // getDeviceName can return a fallback such as "no-name" or "name-error", and it goes into
        // the digest like a real name.
        headers.put(Constants.kHEADER, DigestUtils.md5(getDeviceId() + "|" + new String(getDeviceName().getBytes(), Charset.forName("UTF8")) + "|" + getDeviceModel()));

        return headers;
    }


    /**
     * Collects device, app, carrier and connection details for logging and sending. A missing
     * package leaves version empty instead of failing. Serial may be null, and carrier and
     * connection values may be empty when the device can't supply them.
     */
    public static Map<String, String> clientInfo() {

        if (mContext == null) throw new UnsupportedOperationException("ClientUtils not initialized");

        PackageManager mgr = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        String version = "";
        try {
            PackageInfo info = mgr.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<String, String>();

        headers.put("locale", Locale.getDefault().toString());
        headers.put("name", getDeviceName()); // May be an error value if the name can't be read
        headers.put("model", getDeviceModel()); // From Android
        headers.put("system_name", "Android");
        headers.put("system_version", Build.VERSION.RELEASE);
        headers.put("serial", getDeviceSerialNumber());
        headers.put("identifier_for_vendor", getDeviceId());
        headers.put("app", packageName);
        headers.put("version", version);
        // "1" only means Play Services is available; it says nothing about whether a push token
        // exists.
        headers.put("push_enabled", checkPlayServices() ? "1" : "0");

        headers.put("carrier_country", carrierCountry());
        headers.put("carrier_prefix", carrierPrefix());
        headers.put("conn_ssid", connectionInfo());
        headers.put("conn_type", connectionType());

        Log.d(Constants.LOG_TAG, "Device info: " + headers);

        return headers;
    }

    /**
     * Reads the static Build.SERIAL field by reflection; any failure, such as the field being
     * absent, is logged and gives null.
     */
    private static String getDeviceSerialNumber() {
        try {
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "[ERROR] Error!", ignored);
            return null;
        }
    }

    /**
     * Returns the Android ID, or "NoAndroidId" if reading it throws.
     */
    private static String getDeviceId() {
        try {
            return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "[ERROR] Error!", ignored);
            return "NoAndroidId";
        }
    }

    /**
     * From API level R (Android 11) on, the name comes from settings. Before that, the Bluetooth
     * adapter is asked: "no-name" when there is no adapter or name, "name-error" when the call
     * throws.
     */
    private static String getDeviceName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getDeviceNameAlt();
        } else {
            try {
                BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                return (null != myDevice && null != myDevice.getName())
                        ? myDevice.getName()
                        : "no-name";
            } catch (Throwable bluetooth) {
                Log.e(Constants.LOG_TAG, bluetooth.getMessage());
            }
            return "name-error";
        }
    }

    /**
     * Tries the global device name, then the secure "bluetooth_name" setting. Returns "name-error"
     * if both are null and "name-android12-error" if reading throws.
     */
    private static String getDeviceNameAlt() {
        try {
            String deviceName = android.provider.Settings.Global.getString(mContext.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
            if (deviceName == null) {
                deviceName = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_name");
            }
            Log.d(Constants.LOG_TAG, "Device name Android12: " + deviceName);
            return (null != deviceName) ? deviceName : "name-error";
        } catch (Throwable bluetooth) {
            Log.e(Constants.LOG_TAG, bluetooth.getMessage(), bluetooth);
        }
        return "name-android12-error";
    }


    /**
     * Avoids repeating the maker: MANUFACTURER "Google" with MODEL "Pixel 5" gives "Google Pixel
     * 5", while MODEL "Google Pixel 5" is kept as is. The prefix test is case-sensitive, so
     * "samsung" with "SAMSUNG-X" gives "Samsung SAMSUNG-X".
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character, e.g. "lge" becomes "Lge". Null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Any status other than SUCCESS counts as unavailable, including ones the user could resolve
     * by updating.
     */
    private static boolean checkPlayServices() {
        // Check device for Play Services APK.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (status != ConnectionResult.SUCCESS) {
            Log.e(Constants.LOG_TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    public static void requestPushNotifications() {
        registerForPush();
    }

    /**
     * A token already in preferences is uploaded again on every call; only an empty stored value
     * starts fetching a new one.
     */
    private static void registerForPush() {
        if (checkPlayServices()) {
            String regid = getRegistrationId();
            Log.d(Constants.LOG_TAG, "Current push_token: " + regid);

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                Log.i(Constants.LOG_TAG, "push_token already registered");
                uploadToken(regid);
            }

        } else {
            Log.e(Constants.LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Reads the token saved by storeRegistrationId; the app version saved next to it is not read
     * here.
     */
    private static String getRegistrationId() {
        final SharedPreferences prefs = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(Constants.kPROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(Constants.LOG_TAG, "Registration not found.");
            return "";
        }

        Log.d(Constants.LOG_TAG, "Already registered for push!");
        return registrationId;
    }

    /**
     * A missing package becomes a RuntimeException instead of a fallback number.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the token with the current version code. commit writes synchronously, so the calling
     * thread waits for the write.
     */
    public static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(Constants.LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.kPROPERTY_REG_ID, regId);
        editor.putInt(Constants.kPROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * The task's background step returns null; the token fetch is started from onPostExecute on
     * the main thread.
     */
    private static void registerInBackground() {
        new RegisterAsyncTask().execute((Void) null);
    }

    /**
     * Subscribes to a topic named after the package, then posts the token with clientHeaders, so
     * init must have run. Each call builds its own queue, and the listeners stop it after the
     * single answer or error.
     */
    public static void uploadToken(final String registrationId) {
        // 0. Subscribe to the FCM topic named after the app package
        String topic = clientInfo().get("app");
        if (topic != null) {
            Log.i(Constants.LOG_TAG, "Subscribing FCM topic: " + topic);
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }

        // 1. Upload the push token to the server, on a queue of its own that stops once answered
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);

        // The address prefix from Constants is joined with a fixed script name.
        String location = Constants.kRDC_S + "client_push" + ".php";

        StringRequest request = new StringRequest(Request.Method.POST, location, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(Constants.LOG_TAG, "Response: " + response);
                // The queue serves only this one request, so stopping it here ends its worker
                // threads.
                requestQueue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(Constants.LOG_TAG, "Error: " + error);
                requestQueue.stop();
            }
        }) {
            // Volley asks for headers when it sends the request, so the timestamp reflects send
            // time, not queue time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers.keySet());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("push_token", registrationId);

                return params;
            }
        };

        request.setTag(ClientUtils.class.getName());
        requestQueue.add(request);
    }

    /**
     * Logs, does no background work, then on the main thread asks Firebase for the current token.
     * The msg logged in onPostExecute is the null returned by doInBackground.
     */
    private static class RegisterAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Log.d(Constants.LOG_TAG, "Start register for push!");
        }

        @Override
        protected String doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.d(Constants.LOG_TAG, "Register push done!. Token: " + msg);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure nothing is stored, so the next requestPushNotifications
                            // fetches again.
                            if (!task.isSuccessful()) {
                                Log.w(Constants.LOG_TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.i(Constants.LOG_TAG, "This is the token : " + token);

                            // The token is stored before upload, so a later
                            // requestPushNotifications finds it and re-sends it even if this
                            // upload fails.
                            if (!TextUtils.isEmpty(token)) {
                                storeRegistrationId(token);
                                uploadToken(token);
                            }
                        }
                    });
        }
    }

    /**
     * Same as the full overload, with no image.
     */
    public static void createNotification(Integer promoId, String action, String title, String body, Date alarmDate) {
        createNotification(promoId, action, title, body, alarmDate, null);
    }

    /**
     * Cancels any earlier alarm for the same id, then schedules a wake-up broadcast to
     * AlarmReceiver at alarmDate carrying the texts. The promo id is the PendingIntent request
     * code, so each promo has at most one alarm. A null promoId fails when unboxed, and a null
     * alarmDate fails at getTime.
     */
    public static void createNotification(Integer promoId, String action, String title, String body, Date alarmDate, String imageUrl) {
        cancelNotification(promoId);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);

        alarmIntent.putExtra("body", body);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("action", action);
        alarmIntent.putExtra("promo_id", "" + promoId);

        // icon_url is added only when a URL is given. Extras don't take part in PendingIntent
        // matching, so cancelNotification still finds this alarm.
        if (!TextUtils.isEmpty(imageUrl)) {
            alarmIntent.putExtra("icon_url", imageUrl);
        }

        // Action and category must equal those in cancelNotification, because the PendingIntent is
        // matched by component, action, category and request code.
        alarmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alarmIntent.setAction("android.media.action.DISPLAY_NOTIFICATION");

        Log.d(Constants.LOG_TAG, "Alarm " + promoId + " with body " + body);
        Log.d(Constants.LOG_TAG, "Alarm at " + alarmDate);

        PendingIntent pi = PendingIntent.getBroadcast(mContext, promoId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // set is inexact on modern Android, so delivery may drift from alarmDate.
        am.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pi);
    }

    /**
     * Rebuilds an intent that matches the scheduled one (extras are ignored in matching) and
     * cancels the alarm with that request code. Cancelling an id that was never scheduled has no
     * effect.
     */
    public static void cancelNotification(Integer promoId) {

        Log.d(Constants.LOG_TAG, "Canceling alarm " + promoId);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
        alarmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alarmIntent.setAction("android.media.action.DISPLAY_NOTIFICATION");
        PendingIntent pi = PendingIntent.getBroadcast(mContext, promoId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    /**
     * Returns the SIM's ISO country code in lower case, e.g. "cu". Returns "" when the SIM has no
     * country or the lookup throws.
     */
    public static String carrierCountry() {
        String country = "";

        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            //Getting ISO country code in lower case format
            country = tm.getSimCountryIso();
            if (!TextUtils.isEmpty(country)) {
                return country.toLowerCase();
            }
            Log.w(Constants.LOG_TAG, "[WARN] No country found for SIMCARD");
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "Error", ex);
        }

        return "";
    }

    /**
     * Maps the SIM country to its calling code as text, e.g. "cu" to "CU" to "53". Gives "" when
     * there is no country; a region the library doesn't know gives "0".
     */
    public static String carrierPrefix() {
        try {
            String country = carrierCountry();
            if (!TextUtils.isEmpty(country)) {
                return "" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase());
            }
            Log.w(Constants.LOG_TAG, "[WARN] No country found for SIMCARD");
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "Error", ex);
        }
        return "";
    }

    /**
     * The name is the DigestUtils.md5Raw result of the audio id's text plus ".m4a", so the same
     * message always maps to the same file.
     */
    public static String getAudioFileName(Mensaje mensaje)
    {
        return DigestUtils.md5Raw("" + mensaje.getAudioId()) + ".m4a";
    }

    /**
     * Places the name in the app's private files directory; the file may not exist yet.
     */
    public static File getAudioFullFileName(Mensaje mensaje)
    {
        String fileName = getAudioFileName(mensaje);
        File file = new File(mContext.getFilesDir(), fileName);
        return file;
    }

    /**
     * Built from the same audio id as getAudioFileName, so a message's image and audio share a
     * base name and differ only in extension.
     */
    public static String getImageFileName(Mensaje mensaje)
    {
        return DigestUtils.md5Raw("" + mensaje.getAudioId()) + ".jpg";
    }

    public static File getImageFullFileName(Mensaje mensaje)
    {
        String fileName = getImageFileName(mensaje);
        File file = new File(mContext.getFilesDir(), fileName);
        return file;
    }

    /**
     * Returns the active network's extra info with every double quote removed. Gives "" when
     * offline, when there is no extra info, or on error.
     */
    public static String connectionInfo() {
        String connected = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            connected = (activeNetwork != null && activeNetwork.getExtraInfo() != null)
                    ? activeNetwork.getExtraInfo()
                    :"";

        } catch (Exception e) {
            Log.d(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        //Remove quotes if any
        String cleanConnected = connected.replaceAll("\"", "");
        Log.d(Constants.LOG_TAG, "Connected: " + cleanConnected);

        return cleanConnected;
    }

    /**
     * Returns the numeric ConnectivityManager type as text, e.g. "1" for Wi-Fi or "0" for mobile.
     * Gives "" when offline or on error.
     */
    public static String connectionType() {
        String connectionType = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            connectionType = (activeNetwork != null)
                    ? "" + activeNetwork.getType()
                    : "";
        } catch (Exception e) {
            Log.d(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        Log.d(Constants.LOG_TAG, "Connected: " + connectionType);
        return connectionType;
    }

    /**
     * Parses a string preference with Boolean rules: only "true", in any case, gives true. A
     * missing or empty value, or any other text, gives false.
     */
    public static boolean storeBoolean(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);

        String value = preferences.getString(key, null);

        if (!TextUtils.isEmpty(value)) {
            return new Boolean(value);
        }

        return false;
    }

    /**
     * Writes synchronously with commit. Uses the same file storeBoolean reads, so store(key,
     * "true") makes storeBoolean(key) return true.
     */
    public static void store(String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * After removal, storeBoolean returns false for that key.
     */
    public static void removeStore(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
