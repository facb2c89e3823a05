/*
 * Full-screen viewer for one image file: onCreate reads the path extra, decodes that file into the
 * image_full view and makes that view close the screen when tapped.
 */
package com.synerio.recargasnauta.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.utils.Constants;

/**
 * Shows the photo whose absolute path comes in the "file" extra over the whole screen. A tap on
 * it, or back, closes the screen.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        String file = getIntent().getStringExtra("file");
        Log.d(Constants.LOG_TAG, "Showing image " + file);

        ImageView image = findViewById(R.id.image_full);
        // Without the extra the view keeps what the layout gives it; a path BitmapFactory cannot
        // decode yields a null bitmap, so the view then shows nothing.
        if (file != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(file));
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
