/*
 * Drives the recharge history screen end to end under Robolectric. Each test starts the app
 * through ServerTest's launcher path, which saves the device token. It then posts orders straight
 * to the local server over HTTP with that token, opens the Historial tab and lets the main looper
 * run until the list shows the expected rows. markPaid turns one posted order into a done one, and
 * the rest stay pending. The tests check row contents, the done/pending filter, the swipe menu's
 * recharge-again intent and the screen it opens, the back dialog, and that the screen's Volley
 * threads stop once it is destroyed.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.synerio.recargasnauta.activities.MisRecargasActivity;
import com.synerio.recargasnauta.activities.NuevaRecargaActivity;
import com.synerio.recargasnauta.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge history: list, filter, refresh, recharge again. A tall screen, so every row is on it. */
@Config(qualifiers = "h800dp")
public class RechargeHistoryTest extends ServerTest {

    @Test
    public void listShowsEachRechargeAndPullingDownReloads() throws Exception {
        MisRecargasActivity a = open();
        // The first load must finish, with the list empty, before any order exists; otherwise the
        // rows could come from the first load rather than from the pull-down reload this test
        // checks.
        waitForVisibility(a.findViewById(R.id.table_view_empty), View.VISIBLE);
        // The time is taken just before and just after the reload because the clock can cross a
        // minute boundary while the order is created and listed. The date assertion accepts either
        // of the two strings.
        String before = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        // order returns the server's id for the new order, and markPaid takes that id. Only this
        // first order becomes done; the other two stay pending.
        server.markPaid(order("2", "Ana", "ana@nauta.com.cu", "nauta10"));
        order("3", "Luis", "luis@nauta.com.cu", "");
        order("5", "Eva", "eva@nauta.com.cu", "");

        SwipeRefreshLayout pull = a.findViewById(R.id.pull2refresh);
        pullDown(pull);
        // Waits for three adapter items and three laid-out children; the tall screen qualifier is
        // what lets all three fit.
        rows(a, 3);
        String after = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        assertTrue(!pull.isRefreshing());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.table_view_empty).getVisibility());

        // The newest order comes first: the last one posted is at position 0 and the first one
        // posted is at position 2.
        View eva = row(a, 0);
        assertEquals("Eva", text(eva, R.id.recarga_name));
        assertEquals("eva@nauta.com.cu", text(eva, R.id.recarga_number));
        assertEquals("30,5€", text(eva, R.id.recarga_price));
        assertEquals("2x1", text(eva, R.id.recarga_promocion));
        assertEquals("30.0", text(eva, R.id.recarga_value));
        assertEquals("CUC", text(eva, R.id.recarga_currency));
        // mark gives the drawable resource the result background was inflated from. A pending
        // order shows blue here, and the paid one below shows green.
        assertEquals(R.drawable.circle_blue, mark(eva));
        View luis = row(a, 1);
        assertEquals("+5", text(luis, R.id.recarga_promocion));
        assertEquals("25.0", text(luis, R.id.recarga_value));
        View ana = row(a, 2);
        String date = text(ana, R.id.recarga_date);
        assertTrue(date, date.equals(before) || date.equals(after));
        // The coupon was posted in lower case but the row shows it in upper case.
        assertEquals("NAUTA10", text(ana, R.id.recarga_cupon));
        assertEquals("10,5€", text(ana, R.id.recarga_price));
        assertEquals(View.GONE, ana.findViewById(R.id.recarga_promocion).getVisibility());
        assertEquals("10.0", text(ana, R.id.recarga_value));
        assertEquals(R.drawable.circle_green, mark(ana));
        // An order posted with an empty coupon shows an empty coupon field rather than hiding it.
        assertEquals("", text(eva, R.id.recarga_cupon));
    }

    @Test
    public void filterShowsAllDoneOrPending() throws Exception {
        // startApp's controller holds the promotions activity, which carries the tab bar used to
        // open the history.
        Activity tab = startApp().get();
        server.markPaid(order("2", "Ana", "ana@nauta.com.cu", ""));
        order("3", "Luis", "luis@nauta.com.cu", "");
        // Both orders exist before the screen opens, so its first load already has two rows and no
        // refresh is needed.
        MisRecargasActivity a = history(tab);
        rows(a, 2);
        // tipo_1 keeps only done orders, tipo_2 only pending ones, and tipo_0 all of them. rows
        // waits after each click because the list is refilled, not filtered in place.
        a.findViewById(R.id.tipo_1).performClick();
        rows(a, 1);
        assertEquals("Ana", text(row(a, 0), R.id.recarga_name));
        a.findViewById(R.id.tipo_2).performClick();
        rows(a, 1);
        assertEquals("Luis", text(row(a, 0), R.id.recarga_name));
        a.findViewById(R.id.tipo_0).performClick();
        rows(a, 2);
    }

    @Test
    public void volverARecargarOpensNewRechargeWithTheRowPreselected() throws Exception {
        Activity tab = startApp().get();
        order("3", "Luis", "luis@nauta.com.cu", "nauta10");
        MisRecargasActivity a = history(tab);
        rows(a, 1);
        // Walks up from the app's row view to the list row, then into child 1, the swipe menu, and
        // takes its first item.
        TextView item = (TextView) ((ViewGroup) ((ViewGroup) row(a, 0).getParent()).getChildAt(1)).getChildAt(0);
        assertEquals("Volver a recargar", item.getText().toString());
        item.performClick();
        // Tapping the item both finishes the history screen and queues the intent for the new
        // recharge screen.
        assertTrue(a.isFinishing());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("Luis", intent.getStringExtra("name"));
        assertEquals("luis@nauta.com.cu", intent.getStringExtra("mobile"));
        assertEquals("20", intent.getStringExtra("retail_price"));
        assertEquals("NAUTA10", intent.getStringExtra("cupon"));

        // The current latest dialog is kept so that waitForDialog accepts only a dialog opened by
        // the new screen.
        Dialog before = ShadowDialog.getLatestDialog();
        NuevaRecargaActivity again = (NuevaRecargaActivity) launch(intent);
        // Waiting for the new screen's dialog lets the main looper run its startup work before the
        // form fields are read.
        waitForDialog(before);
        assertEquals("Luis", text(again.getWindow().getDecorView(), R.id.nueva_recarga_nombre));
        assertEquals("luis@nauta.com.cu", text(again.getWindow().getDecorView(), R.id.nueva_recarga_celular));
        assertEquals("NAUTA10", text(again.getWindow().getDecorView(), R.id.nueva_recarga_cupon));
        // The amount spinner is preselected from the intent's extras, here at position 2, and the
        // footer text follows that choice.
        assertEquals(2, ((Spinner) again.findViewById(R.id.nueva_recarga_cantidad)).getSelectedItemPosition());
        assertEquals("La cuenta nauta recibe 25 CUC", text(again.getWindow().getDecorView(), R.id.nueva_recarga_footer));
    }

    @Test
    public void backAsksToLeaveAndNoStays() {
        MisRecargasActivity a = open();
        // The empty view shows only after the first load has ended, so no request is pending when
        // back is pressed.
        waitForVisibility(a.findViewById(R.id.table_view_empty), View.VISIBLE);
        Dialog before = ShadowDialog.getLatestDialog();
        a.onBackPressed();
        AlertDialog leave = (AlertDialog) waitForDialog(before);
        assertEquals("¿Deseas salir de la aplicación?", message(leave));
        // Clicking the negative button closes the dialog without finishing the screen.
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so isFinishing reflects its outcome.
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
    }

    @Test
    public void leavingWhileTheListLoadsKeepsItsAnswerAndClosingStopsTheQueue() throws Exception {
        Activity tab = startApp().get();
        order("3", "Luis", "luis@nauta.com.cu", "");
        ActivityController<MisRecargasActivity> controller;
        // Launch, the first request and pause/stop all happen while this thread holds the server's
        // monitor. The list is checked only after the monitor is released and the screen is
        // brought back.
        synchronized (server) {
            // the server answers once the user has switched to another app
            tab.findViewById(R.id.tabbar_button3).performClick();
            controller = launchController(shadowOf(tab).getNextStartedActivity());
            controller.pause().stop();
        }
        // restart and resume bring the screen back to the front, and the answer that arrived while
        // it was stopped must still fill the list.
        controller.restart().resume();
        rows(controller.get(), 1);
        // status_view going to GONE shows that the late answer also cleared the loading state, not
        // only the rows.
        waitForVisibility(controller.get().findViewById(R.id.status_view), View.GONE);

        // The count is taken while this screen's queue runs, so destroying the screen has to
        // remove exactly its five threads.
        final int dispatchers = dispatchers();
        controller.pause().stop().destroy();
        // Dispatcher threads end asynchronously after the queue is stopped, so the count is polled
        // rather than checked once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dispatchers() == dispatchers - 5;
            }
        });
    }

    // ---- The app's way to the screen ----

    /** Starts the app (its start gets the device's token) and opens the Historial tab. */
    private MisRecargasActivity open() {
        return history(startApp().get());
    }

    private MisRecargasActivity history(Activity tab) {
        // The tab click only records a started intent, and launch starts that activity by hand as
        // Android would.
        tab.findViewById(R.id.tabbar_button3).performClick();
        return (MisRecargasActivity) launch(shadowOf(tab).getNextStartedActivity());
    }

    /** An order this device placed, as the new-recharge screen posts it (see NewRechargeTest); gives its id. */
    private String order(String price, String name, String account, String cupon) throws Exception {
        // Reads the token the launcher's init saved, so order only works after startApp has run.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE)
                .getString(Constants.kTOKEN_KEY, "");
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "client_recharge_new.php").openConnection();
        c.setRequestProperty(Constants.kHEADER_TOKEN, token);
        c.setDoOutput(true);
        // Sends a form body: the price goes as given and the other fields are URL-encoded so
        // characters such as spaces and @ survive.
        c.getOutputStream().write(("top_up_value=" + price + "&name=" + URLEncoder.encode(name, "UTF-8") + "&mobile="
                + URLEncoder.encode(account, "UTF-8") + "&cupon=" + URLEncoder.encode(cupon, "UTF-8")).getBytes("UTF-8"));
        // getInputStream sends the request and throws for an HTTP error status, which fails the
        // test.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1 so the whole JSON answer is kept even when it spans several reads.
        for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
        c.disconnect();
        // The answer must be a JSON object with a string id, and that id is what markPaid takes.
        return new JSONObject(answer.toString("UTF-8")).getString("id");
    }

    /** Waits until the list shows that many rows. */
    private static void rows(final Activity a, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = a.findViewById(R.id.table_view);
                // The child count is checked as well because row reads laid-out children, which
                // can lag behind the adapter.
                return list.getAdapter().getCount() == count && list.getChildCount() == count;
            }
        });
    }

    /** The app's own view of a row (child 0 of the list row; child 1 is its swipe menu). */
    private static View row(Activity a, int position) {
        // The child index matches the adapter position only because every row fits on screen, so
        // none is recycled or scrolled away.
        return ((ViewGroup) ((ListView) a.findViewById(R.id.table_view)).getChildAt(position)).getChildAt(0);
    }

    /** Volley's running cache and network threads, a request queue's five. */
    private static int dispatchers() {
        int n = 0;
        // Counts these threads across the whole process, so other live queues are included. That
        // is why the test compares a difference rather than an absolute number.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof CacheDispatcher || t instanceof NetworkDispatcher) n++;
        return n;
    }

    private static int mark(View row) {
        // Reads which resource the result background was created from, to tell the row's colour.
        return shadowOf(row.findViewById(R.id.recarga_result_bg).getBackground()).getCreatedFromResId();
    }
}
