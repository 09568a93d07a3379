/*
 * Bridges TextureView surface callbacks to the graph controller. When the surface first appears
 * during initial rendering, it clears the initial flag and releases the controller's render
 * semaphore so a waiting render can go ahead. On every later appearance or size change, it marks
 * the surface available and redraws with animation turned off.
 */
package com.ralrerix.android.ui.view;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GLSurfaceTextureListener implements TextureView.SurfaceTextureListener {
    
    protected GraphViewerController mGraphViewerController = null;
    
    public GLSurfaceTextureListener(GraphViewerController graphViewerController){
        mGraphViewerController = graphViewerController;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("GraphPerformanceTest", "onSurfaceTextureAvailable");
        mGraphViewerController.setSurfaceTextureAvailable(true);
        // Only the first callback of the initial render releases the semaphore; the flag is
        // cleared first, so a second callback takes the redraw branch instead of releasing again.
        if (mGraphViewerController.isInitialRendering())
        {
            mGraphViewerController.setInitialRendering(false);
            mGraphViewerController.mRenderInsSemaphore.release();
        }
        else
        {
            Log.d("GraphPerformanceTest", "Not for initial rendering");
            mGraphViewerController.setGraphAnimationEnable(false);
            mGraphViewerController.DoGraphUpdate();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, so freeing
        // it is left to the code that owns it.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("GraphPerformanceTest", "onSurfaceTextureSizeChanged");
        // A resize is handled like a fresh surface: it is marked available and redrawn at once,
        // without animation.
        mGraphViewerController.setSurfaceTextureAvailable(true);
        mGraphViewerController.setGraphAnimationEnable(false);
        mGraphViewerController.DoGraphUpdate();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }
}
