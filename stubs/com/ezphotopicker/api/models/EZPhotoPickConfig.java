// Stand-in for the photo picker library's settings (com.ezphotopicker.api.models.EZPhotoPickConfig).
// Used by the stand-in: photoSource, exportingSize (longest side in pixels, 0 keeps the size) and
// quality (JPEG, 0-100). needToExportThumbnail, exportingThumbSize and needToRotateByExif are
// accepted but not acted on.
package com.ezphotopicker.api.models;

import java.io.Serializable;

public class EZPhotoPickConfig implements Serializable {

    public PhotoSource photoSource;
    public boolean needToExportThumbnail;
    public int exportingThumbSize;
    public int exportingSize;
    public int quality;
    public boolean needToRotateByExif;
}
