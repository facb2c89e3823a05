// Stand-in for the photo picker library's storage (com.ezphotopicker.api.EZPhotoPickStorage): picked
// photos are JPEG files directly in context.getFilesDir(); the latest one's name is kept in the
// shared preferences file "ezphotopick".
package com.ezphotopicker.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ezphotopicker.storage.PhotoGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EZPhotoPickStorage {

    private static final String KEY_LATEST_NAME = "latest_photo_name";

    private final Context mContext;

    public EZPhotoPickStorage(Context context) {
        mContext = context;
    }

    void storePhoto(Bitmap photo, int quality) throws IOException {
        String name = "ezphotopick_" + System.currentTimeMillis() + ".jpg";
        FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name));
        try {
            photo.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
        getPreferences().edit().putString(KEY_LATEST_NAME, name).commit();
    }

    /** Null when no photo was stored yet. */
    public String loadLatestStoredPhotoName() {
        return getPreferences().getString(KEY_LATEST_NAME, null);
    }

    /** Null when no photo was stored yet; IOException when the stored file cannot be decoded. */
    public Bitmap loadLatestStoredPhotoBitmap() throws IOException {
        String name = loadLatestStoredPhotoName();
        if (name == null) {
            return null;
        }
        return new PhotoGenerator(mContext).generatePhotoWithValue(new File(mContext.getFilesDir(), name).getAbsolutePath(), 0);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("ezphotopick", Context.MODE_PRIVATE);
    }
}
