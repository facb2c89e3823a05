// Stand-in for the photo picker library's picking activity: fires ACTION_PICK (gallery) or
// ACTION_IMAGE_CAPTURE (camera, whose answer is the small "data" bitmap), scales the picked image
// so its longest side is at most exportingSize, stores it through EZPhotoPickStorage and returns
// RESULT_OK; a cancelled or unreadable pick returns RESULT_CANCELED. It has no views of its own.
package com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.ezphotopicker.api.models.EZPhotoPickConfig;
import com.ezphotopicker.api.models.PhotoSource;

import java.io.IOException;
import java.io.InputStream;

public class EZPhotoPickActivity extends Activity {

    static final String EXTRA_CONFIG = "ezphotopick_config";

    private static final int PICK_REQUEST = 1;

    private EZPhotoPickConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = (EZPhotoPickConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (savedInstanceState == null) {
            Intent intent;
            if (mConfig.photoSource == PhotoSource.CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            startActivityForResult(intent, PICK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                Bitmap photo;
                if (data.getData() != null) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    try {
                        photo = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } else {
                    photo = data.getParcelableExtra("data");
                }
                if (photo != null) {
                    int longest = Math.max(photo.getWidth(), photo.getHeight());
                    if (mConfig.exportingSize > 0 && longest > mConfig.exportingSize) {
                        float scale = (float) mConfig.exportingSize / longest;
                        photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
                    }
                    new EZPhotoPickStorage(this).storePhoto(photo, mConfig.quality);
                    setResult(RESULT_OK);
                }
            } catch (IOException e) {
                Log.e("EZPhotoPick", "Cannot read the picked photo", e);
            }
        }
        finish();
    }
}
