/*
 * Starts the app under Robolectric and follows its chain of activities until a screen shows a
 * filled table_view list, then dumps that screen as text and as a PNG. current always holds the
 * activity launched last, which the polling callable replaces whenever another start is pending.
 */
package com.synerio.recargasnauta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: `mvn test -Dtest=AppStart`): the Application from the manifest, then the activity that the
 * MAIN/LAUNCHER intent resolves to, against the server stand-in; each activity it starts is started in turn. When the
 * promotions have their answer it prints the texts on the screen and writes target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTest {

    private Activity current;

    @Test
    public void start() throws Exception {
        current = launcher();
        // Each poll launches at most one pending intent and then checks the current activity; a
        // screen without table_view just keeps the polling going.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) current = launch(next);
                RecyclerView list = current.findViewById(R.id.table_view);
                return list != null && list.getChildCount() > 0;
            }
        });
        View window = current.getWindow().getDecorView();
        System.out.println("== " + current.getClass().getSimpleName() + " ==\n" + texts(window));
        // The decor view must already have a size: createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; quality 100 makes no difference for PNG, which is
        // lossless.
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window picture: " + png.getAbsolutePath());
    }
}
