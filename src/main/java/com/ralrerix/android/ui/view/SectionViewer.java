/*
 * Holds child viewers for a controller and hands each addViewer call to Utils along with that
 * controller; it marks itself a layout viewer when the controller is a LayoutViewerController or a
 * subclass of it.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.IViewerContainerController;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.LayoutViewerController;

/**
 * Implements section viewer based on <code>ViewGroup</code>, this viewer is used to display viewers which use relative position.
 */
public class SectionViewer extends SimpleRelativeLayout implements IViewerContainer{
	IViewerController viewerController;
	boolean isLayoutViewer;
	public SectionViewer(final Context context) {
		this(context, null);
	}
	public SectionViewer(final Context context, IViewerController viewerController) {
		super(context);
		this.viewerController = viewerController;
		// A null controller leaves the layout-viewer flag false.
		if(viewerController != null && LayoutViewerController.class.isAssignableFrom(viewerController.getClass()))
			setLayoutViewer(true);
    	// The content description is fixed here; later calls to setLayoutViewer or
    	// setViewerController do not change it.
    	this.setContentDescription(String.format("SectionViewer%s", (isLayoutViewer()?"(LayoutViewer)" : "")));
	}
	
	@Override
	public void destroyViewer() {
		
	}
	@Override
	public void addViewer(IViewer iViewer) {
		// The controller must implement IViewerContainerController, or this cast throws
		// ClassCastException.
		Utils.addViewerToViewerContainer(iViewer, this, (IViewerContainerController)getViewerController());
	}
	
	public IViewerController getViewerController() {
		return viewerController;
	}
	public LayoutViewerController getLayoutViewerControllerIfItIs() {
		// The flag and the controller can be changed separately through the setters, so this cast
		// holds only while they still agree.
		return isLayoutViewer()?(LayoutViewerController)getViewerController():null;
	}
	public void setViewerController(IViewerController viewerController) {
		this.viewerController = viewerController;
	}
	public boolean isLayoutViewer() {
		return isLayoutViewer;
	}
	public void setLayoutViewer(boolean isLayoutViewer) {
		this.isLayoutViewer = isLayoutViewer;
	}
	
}
