/*
 * Turns an incoming broadcast's extras into feedback for the user. onReceive calls goAsync and
 * hands the extras and context to ForegroundCheckTask. In the background, that task checks whether
 * the app's process is in the foreground and downloads the optional image_url and icon_url bitmaps
 * into a shared params object. Back on the main thread, onPostExecute posts a system notification
 * with dismiss and open intents when the app is not in the foreground, or shows a custom toast
 * when it is. In both cases it then finishes the pending result.
 */
package com.synerio.recargasnauta.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.synerio.recargasnauta.utils.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    // Keeps the broadcast, and so the process, alive until onPostExecute has shown the notification
    private PendingResult mPendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync must be called inside onReceive; the pending result stays open until the end of
        // onPostExecute, which the inner task reaches through this instance's field.
        mPendingResult = goAsync();
        sendNotification(context, intent);
    }

    private void sendNotification(Context context, Intent intent) {
        Bundle msg;
        // Missing extras fall back to Bundle.EMPTY, so the later getString calls return null
        // instead of failing on a null bundle.
        if(intent.getExtras() != null) {
            msg = intent.getExtras();
        } else {
            msg = Bundle.EMPTY;
        }
        new ForegroundCheckTask().execute(new ForegroundCheckTaskParams[]{new ForegroundCheckTaskParams(msg, context)});
    }

    /**
     * Carries the inputs into the task and its outputs back to onPostExecute: the foreground flag
     * and two bitmaps. A bitmap left null means its download was skipped or failed.
     */
    private static class ForegroundCheckTaskParams {
        Context mSender;
        Bundle mExtras;
        Bitmap mBigPicture;
        Bitmap mBigIcon;
        Boolean mResult;

        ForegroundCheckTaskParams(Bundle extras, Context sender) {
            this.mExtras = extras;
            this.mSender = sender;
        }
    }
    /**
     * A non-static inner class, so that onPostExecute can reach the receiver's mPendingResult.
     */
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {
        private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
            // Foreground means that some running process named after the package has
            // IMPORTANCE_FOREGROUND. A null process list counts as background, so the notification
            // path is taken.
            ActivityManager activityManager = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            String packageName = params.mSender.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
            // The foreground check runs off the main thread, before the downloads, and its result
            // chooses the branch in onPostExecute.
            params[0].mResult = isAppOnForeground(params[0]);
            String icon_url = params[0].mExtras.getString("icon_url");
            String url = params[0].mExtras.getString("image_url");

            // The two downloads run one after another. Any exception is logged and leaves that
            // bitmap null, and the stream is closed in finally whatever happens.
            if (!TextUtils.isEmpty(url)) {
                InputStream in = null;
                try {
                    URL lurl = new URL(url);
                    HttpURLConnection lurlConnection = (HttpURLConnection) lurl.openConnection();
                    lurlConnection.setDoInput(true);
                    lurlConnection.connect();
                    in = lurlConnection.getInputStream();
                    // decodeStream can also return null for data it cannot decode, which
                    // onPostExecute treats like a missing picture.
                    params[0].mBigPicture = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Error", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // The icon download follows the same steps as the picture; a missing icon falls back
            // to the launcher drawable later.
            if (!TextUtils.isEmpty(icon_url)) {
                InputStream in = null;
                try {
                    URL lurl = new URL(icon_url);
                    HttpURLConnection lurlConnection = (HttpURLConnection) lurl.openConnection();
                    lurlConnection.setDoInput(true);
                    lurlConnection.connect();
                    in = lurlConnection.getInputStream();
                    params[0].mBigIcon = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Error", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(ForegroundCheckTaskParams params) {
            // Runs on the main thread, where both the notification and the toast are posted.
            Log.d(Constants.LOG_TAG, "In foreground: " + params.mResult);
            if(!params.mResult) {
                NotificationManager mNM = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);

                // The millisecond clock, truncated to an int, is the request code for both
                // PendingIntents, so notifications posted at different milliseconds get distinct
                // PendingIntents instead of overwriting each other's extras under
                // FLAG_UPDATE_CURRENT.
                int requestCode = Long.valueOf(System.currentTimeMillis()).intValue();

                String title = params.mExtras.getString("title");
                String message = params.mExtras.getString("body");
                String promo = params.mExtras.getString("promo_id");
                // Reads the user name from the preferences file named after the package; the empty
                // default turns off the personalisation below.
                String prefs = params.mSender.getPackageName() + "_prefs";
                SharedPreferences sp = params.mSender.getSharedPreferences(prefs, Context.MODE_PRIVATE);
                String name = sp.getString(Constants.kNAME, "");
                Log.d(Constants.LOG_TAG, "User Name: " + name);
                String new_message = message;
                // With a stored name N and a body longer than one character, the first letter is
                // lowercased and the name is put in front, so "Hello there" becomes "N, hello
                // there". A null or one-character body is left unchanged.
                if (!TextUtils.isEmpty(name) && new_message != null && new_message.length() > 1) {
                    String message_start = new_message.substring(0, 1).toLowerCase();
                    new_message = name + ", " + message_start + new_message.substring(1);
                }
                Log.d(Constants.LOG_TAG, "Final message: " + new_message);

                String ticker = params.mExtras.getString("action");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(params.mSender)
                        .setSmallIcon(R.drawable.ic_launcher3)
                        .setContentTitle(title)
                        .setTicker(ticker)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(new_message);

                // A downloaded picture gives an expanded image with the message as its summary;
                // otherwise the full message is shown as expandable text.
                if (params.mBigPicture != null) {
                    Log.d(Constants.LOG_TAG, "Picture found!");
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    style.setSummaryText(new_message);
                    style.bigPicture(params.mBigPicture);
                    mBuilder.setStyle(style);
                } else {
                    Log.d(Constants.LOG_TAG, "Picture *NOT* found!");
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(new_message));
                }

                if (params.mBigIcon != null) {
                    Log.d(Constants.LOG_TAG, "ICON found!");
                    mBuilder.setLargeIcon(params.mBigIcon);
                } else {
                    Log.d(Constants.LOG_TAG, "ICON *NOT* found!");
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(params.mSender.getResources(), R.drawable.ic_launcher));
                }

                // Dismissing the notification sends a broadcast to NotificationDismissReceiver
                // with the title, the personalised message and any promo_id.
                Intent dismissIntent = new Intent(params.mSender, NotificationDismissReceiver.class);
                dismissIntent.putExtra("title", title);
                dismissIntent.putExtra("msg", new_message);

                Intent resultIntent = new Intent(params.mSender, InitializerActivity.class);
                // Tapping opens InitializerActivity, reusing an instance already on top and
                // clearing the activities above it. It receives the title, the message, any
                // promo_id and notification set to "1".
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.putExtra("title", title);
                resultIntent.putExtra("msg", new_message);
                resultIntent.putExtra("notification", "1");

                if (!TextUtils.isEmpty(promo)) {
                    dismissIntent.putExtra("promo_id", promo);
                }

                if (!TextUtils.isEmpty(promo)) {
                    resultIntent.putExtra("promo_id", promo);
                }

                // FLAG_IMMUTABLE fixes the extras at creation. The two PendingIntents share
                // requestCode but are of different kinds, one a broadcast and one an activity.
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(params.mSender, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(params.mSender, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setDeleteIntent(deletePendingIntent);

                mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));
                mBuilder.setContentIntent(resultPendingIntent);
                Notification notification = mBuilder.build();
                // FLAG_AUTO_CANCEL removes the notification once it is tapped; the default sound
                // and vibration are added on top of the explicit sound URI.
                notification.flags |= Notification.FLAG_AUTO_CANCEL; /* auto cancel after click */
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                // The notification id is again the truncated clock, so posts made at different
                // milliseconds appear as separate entries rather than updating an earlier one.
                mNM.notify((int) System.currentTimeMillis(), notification);
            } else {
                // In the foreground no notification is posted. Instead, a custom layout with the
                // title and the unpersonalised body is shown as a long toast, centred vertically.
                LayoutInflater inflater = (LayoutInflater) params.mSender.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.notification, null);
                String title = params.mExtras.getString("title");
                String message = params.mExtras.getString("body");
                TextView titleTV = (TextView) layout.findViewById(R.id.title);
                titleTV.setText(title);
                TextView messageTV = (TextView) layout.findViewById(R.id.message);
                messageTV.setText(message);

                // An empty or missing body suppresses the toast even when a title exists.
                if(!TextUtils.isEmpty(message)) {
                    Toast toast = new Toast(params.mSender);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }
            // Reached on both branches, this completes the broadcast that goAsync kept open.
            mPendingResult.finish();
        }
    }
}
