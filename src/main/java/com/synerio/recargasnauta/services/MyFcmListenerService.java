/*
 * Turns Firebase Cloud Messaging callbacks into user-visible alerts. A new token is stored and
 * uploaded through ClientUtils. A data message is copied into a Bundle, and an AsyncTask is posted
 * to the main looper. In the background the task checks whether the app's process is in the
 * foreground and downloads an optional big picture and large icon. Back on the main thread it
 * posts a system notification if the app is in the background, or shows a custom toast if it is in
 * the foreground. A single ForegroundCheckTaskParams object carries the inputs and the background
 * results between the two phases.
 */
package com.synerio.recargasnauta.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.activities.InitializerActivity;
import com.synerio.recargasnauta.receivers.NotificationDismissReceiver;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    public MyFcmListenerService() {
    }

    /**
     * Does nothing for a null or empty token. Otherwise ClientUtils is initialised with the
     * application before the token is stored locally and sent to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(Constants.LOG_TAG, "Refreshed token received");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        if (!TextUtils.isEmpty(token)) {
            // Init ClientUtils
            ClientUtils.init(getApplication());

            // Store Registration Id
            ClientUtils.storeRegistrationId(token);

            // Upload To Server
            ClientUtils.uploadToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();

        try {
            // A message whose data map is empty is only logged as an error and produces neither a
            // notification nor a toast.
            if (message.getData().size() > 0) {
                // GET DATA
                Bundle extras = new Bundle();
                // Each data entry becomes a string extra under its own key. Later code reads
                // "title", "message", "promo_id", "icon_url" and "image_url" from the Bundle, and
                // any key that was not sent reads back as null.
                for (Map.Entry<String,String> entry : message.getData().entrySet()) {
                    String key = entry.getKey();
                    String strVal = entry.getValue();
                    extras.putString(key, strVal);
                }
                Log.d(Constants.LOG_TAG, "Received extras: " + extras.toString());

                // Start the task from the main looper
                ForegroundCheckTaskParams params =
                        new ForegroundCheckTaskParams(extras,
                                getApplicationContext());
                // FirebaseMessagingService delivers messages off the main thread, and
                // AsyncTask.execute must be called on the UI thread, so the task is started
                // through a Handler bound to the main looper.
                Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Download bitmaps and show the notification
                        new ForegroundCheckTask().execute(params);
                    }
                };
                mainHandler.post(myRunnable);
            } else {
                Log.e(Constants.LOG_TAG, "No info found in notification");
            }
        } catch (Throwable e) {
            // Any Throwable raised while copying the data or posting the task is logged and
            // swallowed, so a malformed message never escapes this callback.
            Log.d(Constants.LOG_TAG, "Error parsing FCM message", e);
        }
    }

    /**
     * Carries the extras and context into doInBackground and returns the results to onPostExecute
     * in the same object. Each bitmap stays null when its URL is absent or its download or
     * decoding fails, and the notification code then uses a fallback.
     */
    private static class ForegroundCheckTaskParams {
        Bundle mExtras;
        Context mSender;
        Bitmap mBigPicture;
        Bitmap mBigIcon;
        /**
         * Boxed, but always set at the start of doInBackground, so the unboxing in onPostExecute
         * never sees null.
         */
        Boolean mResult;

        ForegroundCheckTaskParams(Bundle extras, Context sender) {
            mExtras = extras;
            mSender = sender;
        }
    }

    /**
     * A non-static inner class, so onPostExecute and sendToToastManager can call the service's
     * getResources and getSystemService directly.
     */
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

        /**
         * Only the first parameter is used; the caller passes exactly one.
         */
        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
            // Check if we're running
            params[0].mResult = isAppOnForeground(params[0]);

            String iconUrl = params[0].mExtras.getString("icon_url");
            String imageUrl = params[0].mExtras.getString("image_url");

            // Check for big picture.
            if (!TextUtils.isEmpty(imageUrl)) {
                InputStream in = null;
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection;
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();

                    // decodeStream returns null for data it cannot decode, which has the same
                    // effect as a failed download.
                    params[0].mBigPicture = BitmapFactory.decodeStream(in);

                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Error", e);
                } finally {
                    // The stream is closed in finally whether or not decoding succeeded, and any
                    // error raised by close is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Check for large icon
            if (!TextUtils.isEmpty(iconUrl)) {
                InputStream in = null;
                try {
                    URL url = new URL(iconUrl);
                    HttpURLConnection connection;
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();

                    // Same pattern as the big picture; a null result later falls back to the
                    // launcher bitmap.
                    params[0].mBigIcon = BitmapFactory.decodeStream(in);

                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Error", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return params[0];
        }

            /**
             * Returns true if application is in foreground.
             */
            private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
                // Counts the app as foreground only if a process whose name equals the package
                // name has IMPORTANCE_FOREGROUND. A visible but lower-importance state, or a
                // process named with a ":suffix", counts as background.
                ActivityManager activityManager = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

                // No process information available: treat as not in foreground
                if (appProcesses == null)
                    return false;

                final String packageName = params.mSender.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
                        return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(ForegroundCheckTaskParams params) {
                Log.d(Constants.LOG_TAG, "In foreground: " + params.mResult);
                // Background case builds a system notification; foreground case shows a toast
                // instead.
                if (!params.mResult) {
                    NotificationManager mNotificationManager = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The low 32 bits of the current time serve as the PendingIntent request code.
                    // For example, 1,700,000,000,000 ms becomes -807,049,216. With
                    // FLAG_UPDATE_CURRENT, a fresh code keeps each notification's extras from
                    // overwriting those of earlier ones, unless two arrive in the same
                    // millisecond.
                    int int_id = Long.valueOf(System.currentTimeMillis()).intValue();

                    String title = params.mExtras.getString("title");
                    // A missing or empty title is replaced by a fixed default text.
                    if (title == null || title.length() == 0) {
                        title = "CANDELA Y PICAPICA";
                    }
                    String message = params.mExtras.getString("message");
                    // A null message is normalised to "" so the length and substring calls below
                    // cannot throw.
                    if (message == null || message.length() == 0) {
                        message = "";
                    }

                    String promotionId = params.mExtras.getString("promo_id");

                    // Get Name
                    String sharedPrefsName = params.mSender.getPackageName() + "_prefs";
                    String pName = params.mSender.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getString(Constants.kNAME, "");
                    Log.d(Constants.LOG_TAG, "User Name: " + pName);
                    // When a name is stored under Constants.kNAME in the "<package>_prefs"
                    // preferences file and the message has at least two characters, the name is
                    // prefixed and the first letter is lowercased. For example, name X with "Your
                    // balance" gives "X, your balance".
                    if (!TextUtils.isEmpty(pName) && message.length() > 1) {
                        message = pName + ", " + message.substring(0, 1).toLowerCase() + message.substring(1);
                    }

                    Log.d(Constants.LOG_TAG, "Final message: " + message);

                    // Create
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(params.mSender)
                                    .setSmallIcon(R.drawable.ic_launcher3)
                                    .setContentTitle(title)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setContentText(message);
                    // A downloaded picture gives BigPictureStyle with the message as its summary.
                    // Otherwise BigTextStyle lets a long message expand fully.
                    if (params.mBigPicture != null) {
                        Log.d(Constants.LOG_TAG, "Picture found!");
                        NotificationCompat.BigPictureStyle bigPictureStyle =
                                new NotificationCompat.BigPictureStyle();

                        bigPictureStyle.setSummaryText(message);
                        bigPictureStyle.bigPicture(params.mBigPicture);
                        mBuilder.setStyle(bigPictureStyle);
                    } else {
                        Log.d(Constants.LOG_TAG, "Picture *NOT* found!");
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                    }

                    if (params.mBigIcon != null) {
                        Log.d(Constants.LOG_TAG, "ICON found!");
                        mBuilder.setLargeIcon(params.mBigIcon);
                    } else {
                        Log.d(Constants.LOG_TAG, "ICON *NOT* found!");
                        // Decoded from the service's own resources whenever no icon was
                        // downloaded.
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        mBuilder.setLargeIcon(bm);
                    }

                    // DELETE
                    Intent deleteIntent = new Intent(params.mSender, NotificationDismissReceiver.class);
                    // Dismissing the notification broadcasts to NotificationDismissReceiver with
                    // the same title and final message that were shown.
                    deleteIntent.putExtra("title", title);
                    deleteIntent.putExtra("msg", message);

                    // Creates an Intent for the Activity
                    Intent notifyIntent = new Intent(params.mSender, InitializerActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing InitializerActivity and
                    // finishes the activities above it. The "notification" extra set to "1" marks
                    // a launch from a notification.
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notifyIntent.putExtra("title", title);
                    notifyIntent.putExtra("msg", message);
                    notifyIntent.putExtra("notification", "1");

                    // The promotion id is added to both intents only when the message carried one.
                    if (!TextUtils.isEmpty(promotionId)) {
                        deleteIntent.putExtra("promo_id", promotionId);
                        notifyIntent.putExtra("promo_id", promotionId);
                    }

                    // Creates the PendingIntent
                    PendingIntent notifyPendingIntent =
                            PendingIntent.getActivity(
                                    params.mSender,
                                    int_id,
                                    notifyIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            );

                    // Add Delete
                    PendingIntent notifyDeleteIntent =
                            PendingIntent.getBroadcast(
                                    params.mSender,
                                    int_id,
                                    deleteIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            );
                    // The activity and broadcast PendingIntents share int_id but differ in kind,
                    // so neither replaces the other. FLAG_IMMUTABLE is required when targeting
                    // Android 12 and later.
                    mBuilder.setDeleteIntent(notifyDeleteIntent);

                    mBuilder.setContentIntent(notifyPendingIntent);
                    mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));

                    // Build it
                    Notification notification = mBuilder.build();
                    // Auto-cancel removes the notification once it is tapped. The default sound
                    // and vibration are added on top of the explicit notification sound.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                    // The notification id comes from a second clock read, so each message gets its
                    // own entry instead of replacing an earlier one.
                    mNotificationManager.notify((int) System.currentTimeMillis(), notification);
                } else {
                    sendToToastManager(params.mSender, params.mExtras);
                }
            }

            /**
             * Builds the custom toast from the notification layout using the service's inflater.
             * Its title fallback is a different fixed text than the one used by the notification.
             */
            private void sendToToastManager(Context sender, Bundle extras) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.notification, null);

                String title = extras.getString("title");
                if (title == null || title.length() == 0) {
                    title = "SMSGratis";
                }
                String message = extras.getString("message");
                if (message == null || message.length() == 0) {
                    message = "";
                }

                // Get Name
                String sharedPrefsName = sender.getPackageName() + "_prefs";
                String pName = sender.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getString(Constants.kNAME, "");
                Log.d(Constants.LOG_TAG, "User Name: " + pName);
                // Same name personalisation as the notification path, so both alerts read alike.
                if (!TextUtils.isEmpty(pName) && message.length() > 1) {
                    message = pName + ", " + message.substring(0, 1).toLowerCase() + message.substring(1);
                }

                Log.d(Constants.LOG_TAG, "Final message: " + message);

                TextView txtTitle = (TextView) layout.findViewById(R.id.title);
                txtTitle.setText(title);

                TextView txtMessage = (TextView) layout.findViewById(R.id.message);
                txtMessage.setText(message);

                // When the final message is empty no toast is shown, and the inflated layout is
                // simply discarded.
                if (!TextUtils.isEmpty(message)) {
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }

    }
}
