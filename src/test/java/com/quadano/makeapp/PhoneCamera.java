package com.quadano.makeapp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, handing the picture a phone's camera would take (picture) to the app; while
 * busy, or for a camera id that is not there, opening fails as on a phone.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    public static byte[] picture;
    public static boolean busy;
    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        // While busy, every open fails. A negative id always fails, and any other id is passed to
        // ShadowCamera.
        if (busy || cameraId < 0) throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Runs the shutter and then the jpeg callback at once on the caller's thread. raw is never
        // called, shutter must not be null, and the app gets null if picture was never set.
        shutter.onShutter();
        jpeg.onPictureTaken(picture, camera);
    }
}
