/*
 * Decodes downloaded image bytes into a bitmap and shows it in an ImageView on the UI thread,
 * hiding an optional progress bar first. It is the callback handed to an image request: success
 * decodes the bytes, scaled to a target size only when both dimensions were given, and failure
 * passes null. The view is held through a weak reference, and the activity supplies the UI thread.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageService;

import java.lang.ref.WeakReference;

public class PhotoViewerImageGetter implements DataService.DataServiceCallback {

    private final WeakReference<ImageView> imageViewReference;

    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Boxed so that null means "no target size"; only the four-argument constructor sets them.
     */
    private Integer reqWidth;
    private Integer reqHeight;

    public PhotoViewerImageGetter(ImageView imageView, Activity activity) {
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.activity = activity;
    }

    public PhotoViewerImageGetter(ImageView imageView, Activity activity, int reqWidth, int reqHeight) {
        this(imageView, activity);
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onServiceSuccess(DataRequest request, byte[] data) {
        Bitmap bitmap = null;
        // Both dimensions must be present for the sized decode; with either missing, the
        // two-argument overload is used.
        if (reqWidth != null && reqHeight != null) {
            bitmap = ImageService.decodeBitmap(data, reqWidth, reqHeight);
        }
        else {
            bitmap = ImageService.decodeBitmap(data, null);
        }
        setImageBitmap(bitmap);
    }

    @Override
    public void onServiceFailure(DataRequest request, String errormessage) {
        // A null bitmap still hides the progress bar but leaves the image view unchanged.
        setImageBitmap(null);
    }

    public void setImageBitmap(final Bitmap bitmap) {

        // View changes must happen on the UI thread, and runOnUiThread either runs this block at
        // once or posts it there.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressBar!=null && progressBar.getVisibility()==View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (imageViewReference != null && bitmap != null) {
                    final ImageView imageView = imageViewReference.get();
                    // If the view has already been collected, the result is dropped.
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

}
