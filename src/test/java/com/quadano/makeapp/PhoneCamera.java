package com.quadano.makeapp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, handing the picture a phone's camera would take (picture) to the app. */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    public static byte[] picture;
    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        shutter.onShutter();
        jpeg.onPictureTaken(picture, camera);
    }
}
