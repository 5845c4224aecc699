/*
 * Receives captured images with their size and resolution, or error messages.
 */
package com.android.biomini;

public interface IBioMiniCallback {
    void onCaptureCallback(byte[] capturedimage, int width, int height, int resolution, boolean bfingeron);

    void onErrorOccurred(String msg);
}
