/*
 * Checks that the test runtime builds the manifest's Application class. It then creates every
 * activity the manifest declares under the app's own package and requires each one either to
 * finish at once or to put at least one view into its content frame. The SIM and init calls run
 * first because the screens after the launcher read what the launcher's init stores.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The build: the Application from the manifest, and each activity of the manifest created with its layout. */
public class BuildTest extends ServerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOfTheManifestShowsItsLayout() throws Exception {
        assertEquals(RecargaNautaApp.class, RuntimeEnvironment.getApplication().getClass());
        // the screens after the launcher read what its init keeps, on a phone with a SIM
        sim("es");
        initApp();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int own = 0;
        for (ActivityInfo info : activities) {
            // The prefix test skips library activities merged into the manifest, so only the app's
            // own screens are counted.
            if (!info.name.startsWith("com.synerio.recargasnauta.")) continue;
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // the extras the screens that start them give (a game promotion's data, a photo file)
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                    .putExtra("data", "{\"name\":\"globos\",\"url\":\"" + server.url() + "games/globos.zip\",\"orientation\":\"landscape\"}")
                    .putExtra("file", "/nonexistent.jpg");
            // Only create runs, so a screen must lay itself out in onCreate to pass.
            Activity activity = Robolectric.buildActivity(type, intent).create().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A screen that finishes while it is being created passes without a layout. The
            // activity's name is the failure message, so a failing screen is named in the report.
            assertTrue(info.name, activity.isFinishing() || content.getChildCount() > 0);
            own++;
        }
        // This count must change whenever an app activity is added to or removed from the
        // manifest.
        assertEquals(15, own);
    }
}
