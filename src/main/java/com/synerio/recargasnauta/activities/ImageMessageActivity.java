/*
 * Lets the user pick a photo from the gallery or the camera through EZPhotoPick, shows it, and
 * returns its stored file path to the caller. Each picker button clears the current selection,
 * disables send and launches the picker. onActivityResult loads the latest stored bitmap and file
 * name and enables send only if that file exists. mImageFile is the state shared between the
 * picker result and send(). Send puts the path in the "image_file" extra with RESULT_OK; close,
 * back, or send with no file all end with RESULT_CANCELED.
 */
package com.synerio.recargasnauta.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.ezphotopicker.api.EZPhotoPick;
import com.ezphotopicker.api.EZPhotoPickStorage;
import com.ezphotopicker.api.models.EZPhotoPickConfig;
import com.ezphotopicker.api.models.PhotoSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;

public class ImageMessageActivity extends Activity {
    private FloatingActionButton mCamaraButton;
    private FloatingActionButton mGalleryButton;
    private Button mEnviarButton;
    private Button mCerrarButton;
    private ImageView mImageView;

    /**
     * File of the current pick under getFilesDir(); null until a pick succeeds and reset to null
     * by each picker button.
     */
    private File mImageFile;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientUtils.resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_message);

        // Must follow setContentView, because setupActivity looks up root_node in the inflated
        // layout.
        setupActivity();

        Log.d(Constants.LOG_TAG, "Creating activity " + this.getClass().getName());

        mImageView = findViewById(R.id.image);
        mCerrarButton = findViewById(R.id.button_cerrar);
        mEnviarButton = findViewById(R.id.button_enviar);
        mCamaraButton = findViewById(R.id.button_camara);
        mGalleryButton = findViewById(R.id.button_gallery);

        mCerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mEnviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        // Send stays disabled until a picked photo's file is confirmed to exist.
        mEnviarButton.setEnabled(false);

        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing before launching means a cancelled or failed pick leaves no earlier
                // image that could be sent.
                mImageView.setImageBitmap(null);
                mImageFile = null;
                mEnviarButton.setEnabled(false);

                EZPhotoPickConfig config = new EZPhotoPickConfig();
                config.photoSource = PhotoSource.GALERY;
                config.needToExportThumbnail = false;
                config.exportingThumbSize = 120;
                config.exportingSize = 640;
                config.quality = 70;
                config.needToRotateByExif = true;

                // The picked photo comes back through onActivityResult, not here.
                EZPhotoPick.startPhotoPickActivity(ImageMessageActivity.this, config);
            }
        });

        mCamaraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mImageView.setImageBitmap(null);
                mImageFile = null;
                mEnviarButton.setEnabled(false);

                // Same settings as the gallery button except photoSource; change both together to
                // keep the two sources consistent.
                EZPhotoPickConfig config = new EZPhotoPickConfig();
                config.photoSource = PhotoSource.CAMERA;
                config.needToExportThumbnail = false;
                config.exportingThumbSize = 120;
                config.exportingSize = 640;
                config.quality = 70;
                config.needToRotateByExif = true;

                EZPhotoPick.startPhotoPickActivity(ImageMessageActivity.this, config);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: RESULT_CANCELED and the slide-out animation.
        cancel();
    }

    private void setupActivity(){
        ClientUtils.init(this);

        // Add listener for touch
        if (findViewById(R.id.root_node)!=null) {
            Log.d(Constants.LOG_TAG, "[ROOT FOUND]");

            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
                }
            });
        }
    }

    private void cancel(){
        setResult(RESULT_CANCELED);
        finish();
        // Called after finish to replace the default exit animation with a slide down.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void send(){
        // A null file means no successful pick, so the caller gets a cancel result instead of a
        // missing path.
        if (mImageFile!=null){
            // Reuses the launching intent as the result, so extras the caller passed in come back
            // alongside "image_file".
            Intent data = getIntent();
            String path = mImageFile.getAbsolutePath();
            data.putExtra("image_file", path);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
        } else {
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled picker keeps the cleared state set by the button handler.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Only this request code is handled; any other result is ignored.
        switch (requestCode) {
            // Photo picker result
            case 9067:
                try {
                    // 1. Load photo
                    Bitmap photo = null;
                    // The photo is read back from the picker's storage, not from the returned
                    // intent.
                    photo= new EZPhotoPickStorage(this).loadLatestStoredPhotoBitmap();
                    if (photo== null){
                        Log.e(Constants.LOG_TAG, "Picked photo is null!");
                        // Leaves mImageFile null, so send stays disabled.
                        break;
                    }

                    // 2. Show bitmap and keep its stored file
                    mImageView.setImageBitmap(photo);
                    // The stored name is resolved against getFilesDir(); the exists check below
                    // confirms the file is really there.
                    mImageFile = new File(this.getFilesDir(), new EZPhotoPickStorage(this).loadLatestStoredPhotoName());
                    // If the file is missing, mImageFile is non-null but send remains disabled, so
                    // it cannot be sent.
                    if (mImageFile.exists()){
                        mEnviarButton.setEnabled(true);
                        Log.d(Constants.LOG_TAG, "Uri: " + Uri.fromFile(mImageFile).getPath()
                                               + " with size: " + mImageFile.length() +
                                " " + photo.getWidth() + "," + photo.getHeight());
                        // Shown only after a successful pick, to tell the user the image was
                        // reduced.
                        new AlertDialog.Builder(this)
                                .setTitle("Atención")
                                .setMessage("Se ha reducido la calidad de la imagen para optimizar el consumo de datos en Cuba")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    } else {
                        Log.e(Constants.LOG_TAG, "Image file not found! " + mImageFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // The error may occur before send is enabled, in which case the user must pick
                    // again.
                    Log.e(Constants.LOG_TAG, "Error "+ e.getMessage(), e);
                }
                break;
            default:
        }
    }
}
