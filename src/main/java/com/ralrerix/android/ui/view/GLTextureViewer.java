/*
 * TextureView that hosts the graph surface and connects its surface lifecycle to a
 * GraphViewerController through GLSurfaceTextureListener.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GLTextureViewer extends TextureView {

	protected GraphViewerController mGraphViewerController = null;
	

	public GLTextureViewer(Context context)
	{
	    this(context, null);
	}
	
	public GLTextureViewer(Context context, GraphViewerController graphViewerController) {
		super(context);
        mGraphViewerController = graphViewerController;
        
        // Without a controller, for example through the one-argument constructor, no surface
        // listener is attached, so surface events never reach a controller.
        if (mGraphViewerController != null) {
            setSurfaceTextureListener(new GLSurfaceTextureListener(mGraphViewerController));
        }
        setContentDescription("GLTextureViewer");
	}
	


}
