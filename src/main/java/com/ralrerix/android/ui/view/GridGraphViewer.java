/*
 * Holds a GridGraphViewerController and changes how visibility works for graph content. For graphs
 * and grid graphs, INVISIBLE and VISIBLE keep the view VISIBLE and switch its alpha between near
 * zero and full, mirroring the value on the graph controller's texture viewer; every other case
 * uses the default visibility handling.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GridGraphViewerController;

public class GridGraphViewer extends RelativeLayout implements IViewer {
	GridGraphViewerController gridGraphViewerController;
	/**
	 * Leaves the controller null; setVisibility dereferences it, so it must be set before any
	 * visibility change.
	 */
	public GridGraphViewer(Context ictx) {
		this(ictx, null);		
	}

	public GridGraphViewer(final Context ictx,
			GridGraphViewerController iGridGraphViewerController) {
		super(ictx);
		this.gridGraphViewerController = iGridGraphViewerController;
		setContentDescription("GridGraphViewer");
	}

	@Override
	public void destroyViewer() {
	}
	/**
     * Getter of GridGraphViewerController
     *@return {@link gridGraphViewerController}
     */
	public GridGraphViewerController getGridGraphViewerController() {
		return gridGraphViewerController;
	}
	/**
     * Setter of GridGraphViewerController
     *@param iGridGraphViewerController: {@link gridGraphViewerController}
     */
	public void setGridGraphViewerController(
			GridGraphViewerController iGridGraphViewerController) {
		this.gridGraphViewerController = iGridGraphViewerController;
	}
	
	@Override
	protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) {
		super.onMeasure(iWidthMeasureSpec, iHeightMeasureSpec);
	}
	
	@Override
	public void setVisibility (int iOffset) {
		// Only graph or grid-graph content with VISIBLE or INVISIBLE takes this path; GONE and
		// other content go straight to the default handling.
		if ((gridGraphViewerController.isGraph() || gridGraphViewerController.isGridGraph()) && 
				(iOffset == INVISIBLE || iOffset == VISIBLE)) {
			// graphs stay visible; hiding is done through the alpha value
			super.setVisibility(VISIBLE);
			if (iOffset == INVISIBLE) {
				// Hiding sets alpha 0.005 on this view and, when present, on the texture viewer,
				// so the view stays VISIBLE and laid out.
				setAlpha(0.005f);
				if (gridGraphViewerController.getGraphViewerController() != null) {
					gridGraphViewerController.getGraphViewerController().
							setTextureViewerAlpha(0.005f);
				}
			} else if (iOffset == VISIBLE) {
				setAlpha(1.0f);
				if (gridGraphViewerController.getGraphViewerController() != null) {
					gridGraphViewerController.getGraphViewerController().
							setTextureViewerAlpha(1.0f);
				}
			}
		} else {
			super.setVisibility(iOffset);
		}
	}
}
