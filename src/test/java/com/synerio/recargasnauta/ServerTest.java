/*
 * Base class for the app's Robolectric tests. Before each test it starts a new local server,
 * points Constants.kRDC_S at it, sets a fixed ANDROID_ID, clears ClientUtils's kept Activity and
 * grants INTERNET; after each test it stops the server. The static helpers drive the app as
 * Android would: launcher resolves the MAIN/LAUNCHER intent, nextStarted takes each intent the app
 * starts, and launchController builds that activity. waitFor spins the main looper until a
 * condition holds, which is how Volley's answers reach the screen. Other helpers read texts and
 * dialogs, pass results back, pull a list down and click through an ad.
 */
package com.synerio.recargasnauta;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adcolony.sdk.AdColonyAdActivity;
import com.synerio.recargasnauta.activities.InitializerActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in on 127.0.0.1, on a device with an ANDROID_ID.
 * Volley answers through the main looper, so waitFor lets it run until the screen has what it waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * startServer writes this value as ANDROID_ID on every test.
     */
    public static final String DEVICE = "a1b2c3d4e5f60718";

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, so orders placed in one test never appear in another.
        server = StandInServer.start();
        // Set in @Before so that every activity built in the test takes its URLs from this server.
        Constants.kRDC_S = server.url();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // ClientUtils keeps the first Activity it is given; a new test starts with none
        Field context = ClientUtils.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // mContext is static, so it is set with a null target object.
        context.set(null, null);
        // a device grants the manifest's INTERNET at install; the Facebook share dialog checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 10000 ms from the call.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs every task posted to the main looper, including Volley's delivered answers,
                // before the condition is checked.
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) return;
                // The short sleep leaves time for background threads, such as network dispatchers
                // and the server, to move on.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A condition that throws fails the test at once, with the exception kept as the
            // cause.
            throw new AssertionError(e);
        }
        // Reached only when the deadline passes without the condition ever holding.
        fail("condition not met in 10 s");
    }

    /** Waits for a new dialog and gives it. */
    public static Dialog waitForDialog(final Dialog before) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The dialog must differ from before and be showing, so one that was already open
                // or already closed does not count. A null before lets any showing dialog count.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The message of an AlertDialog. */
    public static String message(Dialog dialog) {
        // android.R.id.message is the view AlertDialog puts its message in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Every visible text under a view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    /** The text of the TextView with that id under a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id on an activity's screen. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Lets the main looper run until the view has that visibility. */
    public static void waitForVisibility(final View view, final int visibility) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == visibility;
            }
        });
    }

    /** Gives the phone a SIM of that country. */
    public static void sim(String country) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    /** Starts the activity an intent the app made names, the way Android would; gives its controller. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launchController(Intent intent) {
        try {
            // The intent must name a component, and setup takes the activity through create, start
            // and resume so that it is visible.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            // Thrown only if the component names a class that is not on the test classpath.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity an intent the app made names, the way Android would. */
    public static <T extends Activity> T launch(Intent intent) {
        // T is not checked; a wrong type only fails, with ClassCastException, where the caller
        // assigns the result.
        return ServerTest.<T>launchController(intent).get();
    }

    /** Waits until the app starts its next activity and gives that intent. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Robolectric's getNextStartedActivity removes the intent it returns, so each
                // started activity is taken once and later calls see the next one.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The launcher activity, as the MAIN/LAUNCHER intent resolves it. */
    public static InitializerActivity launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's MAIN/LAUNCHER entry, as on a device.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The launcher's init against the stand-in, which keeps this device's token and starts the promotions; they are
     * not started here, and the activities started so far are forgotten.
     */
    public static void initApp() {
        // nextStarted waits until the init has started the promotions screen, then the clear drops
        // that intent and any others so later tests see only their own.
        launcher();
        nextStarted();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The launcher, its init against the stand-in, then the promotions screen it opens (its list may still be loading). */
    public static ActivityController<Promociones2Activity> startApp() {
        InitializerActivity init = launcher();
        // Launches the screen the init started, and init must have finished itself once it did so.
        ActivityController<Promociones2Activity> promociones = launchController(nextStarted());
        assertTrue(init.isFinishing());
        return promociones;
    }

    /** Waits until the promotions list has its rows. */
    public static void waitForPromotions(final Activity promociones) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = promociones.findViewById(R.id.table_view);
                // The list may not be inflated yet while the screen is still loading, so a missing
                // list counts as not ready.
                return list != null && list.getChildCount() > 0;
            }
        });
    }

    /** The screen started with that intent has finished with that result, which goes back to the one that started it; gives the result's data. */
    public static Intent back(Activity caller, Intent intent, Activity screen, int result) {
        assertTrue(screen.isFinishing());
        assertEquals(result, shadowOf(screen).getResultCode());
        // Hands the result to the caller as the answer to that intent, the way Android delivers
        // onActivityResult.
        shadowOf(caller).receiveResult(intent, result, shadowOf(screen).getResultIntent());
        return shadowOf(screen).getResultIntent();
    }

    /** The video ad AdColony started, in front of that screen (which goes to the background): a tap on the video, then its close button. */
    public static void tapAd(ActivityController<?> behind, Intent video) {
        // The screen behind is stopped before the ad starts, the order Android follows when
        // another activity covers it.
        behind.pause().stop();
        ActivityController<AdColonyAdActivity> ad = Robolectric.buildActivity(AdColonyAdActivity.class, video).setup();
        // Takes the first child of the ad's content view, under which the video and the close
        // button sit.
        ViewGroup root = (ViewGroup) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        root.getChildAt(1).performClick();
        ad.pause().stop().destroy();
    }

    /**
     * Pulls the list down. Robolectric runs a view's animation without calling the view's own onAnimationEnd, which is
     * where SwipeRefreshLayout calls its listener once the spinner is in place; so the listener is called as it would.
     */
    public static void pullDown(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Shows the spinner first, as a real pull does before the listener runs. The listener
            // is read from the private field because the class offers no getter for it.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
