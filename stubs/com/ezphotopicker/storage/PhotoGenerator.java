// Stand-in for the photo picker library's bitmap loader (com.ezphotopicker.storage.PhotoGenerator).
package com.ezphotopicker.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class PhotoGenerator {

    public PhotoGenerator(Context context) {
    }

    /**
     * Decodes the image file at path. maxSize 0 keeps its size; a larger value scales it down so
     * its longest side is at most maxSize. Throws IOException when the file cannot be decoded.
     */
    public Bitmap generatePhotoWithValue(String path, int maxSize) throws IOException {
        Bitmap photo = BitmapFactory.decodeFile(path);
        if (photo == null) {
            throw new IOException("Cannot decode " + path);
        }
        int longest = Math.max(photo.getWidth(), photo.getHeight());
        if (maxSize > 0 && longest > maxSize) {
            float scale = (float) maxSize / longest;
            photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
        }
        return photo;
    }
}
