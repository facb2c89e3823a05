// Stand-in for the photo picker library's entry point (com.ezphotopicker.api.EZPhotoPick): starts
// EZPhotoPickActivity for a result with request code 9067.
package com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;

import com.ezphotopicker.api.models.EZPhotoPickConfig;

public class EZPhotoPick {

    private static final int PHOTO_PICK_REQUEST = 9067;

    public static void startPhotoPickActivity(Activity activity, EZPhotoPickConfig config) {
        Intent intent = new Intent(activity, EZPhotoPickActivity.class);
        intent.putExtra(EZPhotoPickActivity.EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, PHOTO_PICK_REQUEST);
    }
}
