/*
 * Robolectric tests that drive the app's notification paths against the test server. They feed an
 * FCM push straight into MyFcmListenerService, deliver reminder alarms as broadcasts, fire the tap
 * and delete intents a notification carries, open the custom-scheme link and refresh the token.
 * The `foreground` helper rewrites the process list that ActivityManager reports, because the
 * tests expect a posted notification when the process is in the background and a toast when it is
 * in the foreground. Posting, toasts and server calls can land after the triggering call returns,
 * so the helpers poll through `waitFor` instead of asserting at once.
 */
package com.synerio.recargasnauta;

import android.app.ActivityManager;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.synerio.recargasnauta.activities.GameActivity;
import com.synerio.recargasnauta.activities.GamePortraitActivity;
import com.synerio.recargasnauta.activities.InitializerActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.activities.URLSchemeActivity;
import com.synerio.recargasnauta.fragments.CreditsFragment;
import com.synerio.recargasnauta.fragments.PromoDetailFragment;
import com.synerio.recargasnauta.receivers.AlarmReceiver;
import com.synerio.recargasnauta.receivers.NotificationDismissReceiver;
import com.synerio.recargasnauta.services.MyFcmListenerService;
import com.synerio.recargasnauta.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.synerio.recargasnauta.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push, local alarms, opening the promotion, dismissal, deep link, token refresh. */
public class NotificationsTest extends ServerTest {

    /**
     * Robolectric's application, so the system services taken from it are the shadowed ones whose
     * recorded state the assertions read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Puts the app's process in the foreground or in the background, as ActivityManager reports it. */
    private void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // `setProcesses` replaces the whole list with this single entry named after the package.
        // Any lookup of this package's importance therefore sees exactly the value chosen here.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Waits for the next notification posted and gives it. */
    private Notification nextNotification() {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is taken before waiting so that a notification posted by an earlier step
        // cannot satisfy the wait.
        final int before = shadowOf(manager).size();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).size() > before;
            }
        });
        // The newest notification is the last one in `getAllNotifications`, so that is the one
        // returned.
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** Waits for the next toast shown and gives its texts. */
    private static String nextToast() {
        // Works like `nextNotification`: a toast shown before the call does not count.
        final int before = ShadowToast.shownToastCount();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return texts(ShadowToast.getLatestToast().getView());
    }

    /**
     * Gives the Intent a PendingIntent wraps, as its shadow recorded it, so a test can inspect or
     * launch what a tap or dismissal would send without firing it.
     */
    private static Intent saved(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private static RemoteMessage push(String title, String message, String promoId) {
        // A data-only message with just the three keys. It has no `icon_url`, so no icon fetch
        // follows from it.
        return new RemoteMessage.Builder("recargasnauta@fcm").addData("title", title).addData("message", message).addData("promo_id", promoId).build();
    }

    /** Waits until the promotions show a screen of that type in place of their list. */
    private static void waitForContent(final Promociones2Activity promociones, final Class<? extends Fragment> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // `isInstance` is false on null, so the poll simply continues until the activity
                // has added a fragment under the "content" tag.
                return type.isInstance(promociones.getSupportFragmentManager().findFragmentByTag("content"));
            }
        });
    }

    private void waitForCalls(final String path, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Uses `>=` rather than equality, so extra calls cannot make the wait spin
                // forever.
                return server.calls(path).size() >= count;
            }
        });
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensThePromotion() {
        start();
        foreground(false);
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // `icon_url` points at the test server, which lets the line after the notification check
        // that the icon was fetched exactly once.
        service.onMessageReceived(new RemoteMessage.Builder("recargasnauta@fcm").addData("title", "Conoce nuestras recargas")
                .addData("message", "Descubre cómo recargar a Cuba").addData("promo_id", "101").addData("icon_url", server.url() + "icono.png").build());
        Notification notification = nextNotification();
        assertEquals("Conoce nuestras recargas", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Descubre cómo recargar a Cuba", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, server.calls("icono.png").size());

        // A tap does not open the promotion directly. It goes to InitializerActivity, flagged with
        // `notification` = "1".
        Intent tap = saved(notification.contentIntent);
        assertEquals(InitializerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("notification"));
        launch(tap);
        // Launching the tap intent shows a toast with the title and the message, each followed by
        // a newline.
        assertEquals("Conoce nuestras recargas\nDescubre cómo recargar a Cuba\n", texts(ShadowToast.getLatestToast().getView()));
        // The read receipt reaches the server asynchronously, so the test waits for it before
        // reading its fields.
        waitForCalls("client_notif_read.php", 1);
        Map<String, String> read = server.calls("client_notif_read.php").get(0);
        assertEquals("Conoce nuestras recargas", read.get("title"));
        assertEquals("Descubre cómo recargar a Cuba", read.get("msg"));
        assertEquals("101", read.get("promo_id"));
        // InitializerActivity then starts Promociones2Activity, which is expected to open
        // promotion 101's detail rather than the list.
        Promociones2Activity promociones = launch(nextStarted());
        waitForContent(promociones, PromoDetailFragment.class);
        assertTrue(texts(promociones.findViewById(R.id.content)).contains("Visita nuestra página"));

        // in the foreground the same push shows a toast instead
        foreground(true);
        service.onMessageReceived(push("Conoce nuestras recargas", "Descubre cómo recargar a Cuba", "101"));
        assertEquals("Conoce nuestras recargas\nDescubre cómo recargar a Cuba\n", nextToast());
    }

    @Test
    public void notificationOpensTheFreeRechargeOrTheGame() {
        start();
        // A base tap intent. Each launch below copies it and adds only a different `promo_id`.
        Intent tap = new Intent(app, InitializerActivity.class).putExtra("notification", "1").putExtra("title", "t").putExtra("msg", "m");
        // Id 999999 leads to the credits screen.
        launch(new Intent(tap).putExtra("promo_id", "999999"));
        waitForContent((Promociones2Activity) launch(nextStarted()), CreditsFragment.class);

        // Id 105 goes through Promociones2Activity, which then starts GameActivity.
        launch(new Intent(tap).putExtra("promo_id", "105"));
        launch(nextStarted());
        assertEquals(GameActivity.class.getName(), nextStarted().getComponent().getClassName());
        // an end-of-promotion alarm names the promotion by its negated id
        launch(new Intent(tap).putExtra("promo_id", "-106"));
        launch(nextStarted());
        assertEquals(GamePortraitActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Sends an alarm as Android does, a broadcast to the manifest's AlarmReceiver, and gives that receiver. */
    private AlarmReceiver ring(Intent alarm) {
        // The alarm intent names AlarmReceiver. The loop returns the first AlarmReceiver instance
        // known to the shadow application, so its shadow can be checked, and throws if there is
        // none.
        app.sendBroadcast(alarm);
        for (ShadowApplication.Wrapper registered : shadowOf((Application) app).getRegisteredReceivers()) {
            if (registered.broadcastReceiver instanceof AlarmReceiver) return (AlarmReceiver) registered.broadcastReceiver;
        }
        throw new AssertionError("no AlarmReceiver");
    }

    @Test
    public void alarmShowsTheNotificationOrAToast() {
        launcher();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The reminder is the scheduled alarm whose saved intent has `promo_id` "0". If
            // several match, the last one found wins.
            if ("0".equals(saved(alarm.operation).getStringExtra("promo_id"))) reminder = saved(alarm.operation);
        }
        String body = "Asere, ¡qué bolá! ¿Te embullas con nuestras promociones? Hace mucho que no las revisas...";

        foreground(false);
        AlarmReceiver receiver = ring(reminder);
        Notification notification = nextNotification();
        // Android ends a broadcast, and may end the process, once onReceive returns, unless the receiver holds it with goAsync
        assertTrue(shadowOf(receiver).wentAsync());
        // A completed future shows the receiver called `finish` on its pending result after
        // posting, releasing the broadcast it held.
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        assertEquals("Recargas Nauta", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ticker differs from the title shown in the notification.
        assertEquals("¡Dale!", notification.tickerText.toString());
        Intent tap = saved(notification.contentIntent);
        assertEquals("1", tap.getStringExtra("notification"));
        // The tap intent carries the body as `msg`, so the screen it opens can repeat the text.
        assertEquals(body, tap.getStringExtra("msg"));

        foreground(true);
        ring(reminder);
        assertEquals("Recargas Nauta\n" + body + "\n", nextToast());
    }

    @Test
    public void dismissingTheNotificationSendsTheReceipt() {
        start();
        foreground(false);
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(push("Torre", "Sube a la torre", "106"));
        // The notification's `deleteIntent` is what Android sends when the user swipes it away.
        Intent dismissed = saved(nextNotification().deleteIntent);
        // The receiver is called directly with that intent rather than through a broadcast.
        new NotificationDismissReceiver().onReceive(app, dismissed);
        waitForCalls("client_notif_read.php", 1);
        Map<String, String> read = server.calls("client_notif_read.php").get(0);
        assertEquals("Torre", read.get("title"));
        assertEquals("Sube a la torre", read.get("msg"));
        assertEquals("106", read.get("promo_id"));
    }

    @Test
    public void deepLinkStartsTheApp() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("recargasnauta://app"));
        // `resolveActivity` finds the activity the manifest declares for the recargasnauta scheme.
        // Setting its component makes the launch explicit.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        URLSchemeActivity scheme = launch(link);
        assertEquals(InitializerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The scheme activity only forwards to InitializerActivity and then finishes itself.
        assertTrue(scheme.isFinishing());
    }

    @Test
    public void newTokenIsStoredAndUploaded() {
        start();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("fcm-token-1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the server has recorded the new token for DEVICE, because the upload
                // is asynchronous.
                return "fcm-token-1".equals(server.pushTokenOf(DEVICE));
            }
        });
        // The token must also be saved locally. The default "" makes a missing value fail the
        // assertion.
        assertEquals("fcm-token-1", app.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).getString(Constants.kPROPERTY_REG_ID, ""));
    }
}
