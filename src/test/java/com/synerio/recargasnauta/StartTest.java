/*
 * Covers app start-up with Robolectric: the launcher's init request to the server, its failure and
 * retry paths, init across leaving and returning, and the tab bar moving between screens. Each
 * screen is reached by launching the intent the previous one started, and the promotions list is
 * awaited wherever that screen appears. Dialogs are picked up by comparing them with one captured
 * before the action.
 */
package com.synerio.recargasnauta;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.synerio.recargasnauta.activities.AjustesActivity;
import com.synerio.recargasnauta.activities.InitializerActivity;
import com.synerio.recargasnauta.activities.MisRecargasActivity;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;
import com.synerio.recargasnauta.activities.Promociones2Activity;
import com.synerio.recargasnauta.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher initialises the client against the server stand-in and opens the promotions; tab bar. */
public class StartTest extends ServerTest {

    /** The launcher, init against the stand-in, then the promotions screen with its list loaded. */
    static Promociones2Activity start() {
        Promociones2Activity promociones = startApp().get();
        waitForPromotions(promociones);
        return promociones;
    }

    /**
     * The init call sends the device identifier with push_enabled 0 and stores a non-empty token
     * in preferences. It leaves the app with an empty name, zero SMS and no like requirement, and
     * the promotions list then loads nine items.
     */
    @Test
    public void startInitialisesAndListsThePromotions() {
        Promociones2Activity promociones = start();

        Map<String, String> info = server.calls("client_init.php").get(0);
        assertEquals(DEVICE, info.get("identifier_for_vendor"));
        assertEquals("0", info.get("push_enabled"));
        String token = promociones.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).getString(Constants.kTOKEN_KEY, "");
        assertFalse(token.isEmpty());
        RecargaNautaApp app = (RecargaNautaApp) promociones.getApplication();
        assertEquals("", app.getMyName());
        assertEquals(0, (int) app.getMySMS());
        assertFalse(app.getLikeRequired());
        // no Play services here: no push token is asked for or uploaded
        assertTrue(server.calls("client_push.php").isEmpty());

        RecyclerView list = promociones.findViewById(R.id.table_view);
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(0)).startsWith("Recarga gratis\n"));
        assertTrue(texts(list.getChildAt(1)).startsWith("Juega a Globos\n"));
    }

    @Test
    public void initFailsShowsItsDialogAndRetries() throws Exception {
        server.setClosed(true);
        InitializerActivity init = launcher();
        Dialog closed = waitForDialog(null);
        assertEquals("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde.", message(closed));
        final View retry = init.findViewById(R.id.initializer_try_again_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        ((AlertDialog) closed).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // unreachable: a port that nobody listens on
        ServerSocket socket = new ServerSocket(0);
        // Saved so it can be put back, since kRDC_S is a static that later tests also use.
        String url = Constants.kRDC_S;
        Constants.kRDC_S = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        retry.performClick();
        Dialog unreachable = waitForDialog(closed);
        assertTrue(message(unreachable), message(unreachable).startsWith("Error: java.net.ConnectException"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The condition needs the button both visible and fully opaque before the next
                // retry is clicked.
                return retry.getVisibility() == View.VISIBLE && retry.getAlpha() == 1f;
            }
        });
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Constants.kRDC_S = url;
        server.setClosed(false);
        retry.performClick();
        Promociones2Activity promociones = launch(nextStarted());
        assertTrue(init.isFinishing());
        waitForPromotions(promociones);
    }

    @Test
    public void leavingWhileTheInitIsPendingInitialisesOnReturn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<InitializerActivity> init;
        // The synchronized block on server spans both the launch and the stop; after it, restart
        // and resume must still lead on to the promotions.
        synchronized (server) {
            // the server answers once the user has switched to another app
            init = launchController(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            init.pause().stop();
        }
        init.restart().resume();
        waitForPromotions(launch(nextStarted()));
    }

    @Test
    public void tabBarSwitchesScreensAndBackAsksToLeave() {
        Promociones2Activity promociones = start();
        assertFalse(promociones.findViewById(R.id.tabbar_button1).isEnabled());

        promociones.findViewById(R.id.tabbar_button2).performClick();
        assertTrue(promociones.isFinishing());
        NuevaRecargaActivity nueva = launch(nextStarted());
        assertFalse(nueva.findViewById(R.id.tabbar_button2).isEnabled());

        nueva.findViewById(R.id.tabbar_button3).performClick();
        assertTrue(nueva.isFinishing());
        MisRecargasActivity mis = launch(nextStarted());
        assertFalse(mis.findViewById(R.id.tabbar_button3).isEnabled());

        mis.findViewById(R.id.tabbar_button5).performClick();
        assertTrue(mis.isFinishing());
        AjustesActivity ajustes = launch(nextStarted());
        assertFalse(ajustes.findViewById(R.id.tabbar_button5).isEnabled());

        ajustes.findViewById(R.id.tabbar_button1).performClick();
        assertTrue(ajustes.isFinishing());
        promociones = launch(nextStarted());
        waitForPromotions(promociones);
        Dialog before = ShadowDialog.getLatestDialog();
        promociones.onBackPressed();
        AlertDialog leave = (AlertDialog) waitForDialog(before);
        assertEquals("¿Deseas salir de la aplicación?", message(leave));
        assertEquals("Sí", leave.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(promociones.isFinishing());
    }
}
