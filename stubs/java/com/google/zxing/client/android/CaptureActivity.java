// Stand-in for the barcode scanner's CaptureActivity (a zxing Android fork), written from this project's callers. The
// camera is a device: no frames arrive, so handleDecode runs only when a decoded Result is handed to it. A decode beeps
// (if playBeep) and goes to handleBarcode, whose result it returns; finishWithSuccess returns the text in extra "res".
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "CaptureActivity";
    protected boolean playBeep = true;

    public boolean handleDecode(Result rawResult, Bitmap barcode) {
        if (playBeep) new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        return handleBarcode(rawResult.getText(), false);
    }

    /** Returns true when the activity finishes with this barcode. */
    protected boolean handleBarcode(String barcode, boolean finishImmediately) {
        finishWithSuccess(barcode);
        return true;
    }

    protected void setResult(String result) {
        setResult(RESULT_OK, new Intent().putExtra("res", result));
    }

    public void finishWithSuccess(String result) {
        setResult(result);
        finish();
    }

    public void reportError(Exception e) {
        Log.e(TAG, "Barcode capture error", e);
    }

    public void hideMultiElementSelectionButtons() {
        // this capture screen has no multi-element selection buttons
    }

    /** Top margin of the preview surface: the status bar height. */
    public int getSurfaceMarginTop() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
