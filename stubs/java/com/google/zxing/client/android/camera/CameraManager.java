// Stand-in for the barcode scanner's camera.CameraManager (a zxing Android fork), written from this project's callers.
// The camera is a device and none is driven here: preview, torch and orientation calls are accepted and do nothing.
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.view.View;

public final class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();

    public static CameraManager get() {
        return INSTANCE;
    }

    public static void SetOrientation(boolean portrait) {
    }

    public static void setCameraDisplayOrientation(Activity activity) {
    }

    public void setPreviewView(View previewView) {
    }

    public void toggleFlashLight(boolean on) {
    }
}
