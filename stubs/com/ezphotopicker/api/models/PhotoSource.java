// Stand-in for the photo picker library's photo source (com.ezphotopicker.api.models.PhotoSource).
package com.ezphotopicker.api.models;

public enum PhotoSource {
    GALERY,
    CAMERA
}
