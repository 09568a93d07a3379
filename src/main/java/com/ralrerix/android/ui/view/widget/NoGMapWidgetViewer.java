/*
 * Shows a fixed hint layout in place of a map widget: the constructor keeps the controller and
 * gets an inflater, populateWidgetContent inflates the hint into this viewer, and destroyViewer
 * drops both references.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GMapWidgetViewerController;
import com.ralrerix.android.websdk.R;

/**
 * MstrWidget view class.
 */
public class NoGMapWidgetViewer extends WidgetViewer {
	private GMapWidgetViewerController mGMapWidgetViewerController;
	private final int layout_res_id = R.layout.gmap_missing;
	private LayoutInflater mInflater;
	private RelativeLayout container;

	public NoGMapWidgetViewer(Context context, GMapWidgetViewerController gMapWidgetViewerController) {
		super(context, gMapWidgetViewerController);
		mGMapWidgetViewerController = gMapWidgetViewerController;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Create a missing Google Map Configuration hint view
	 */
	@Override
	public void populateWidgetContent() {
		// With a non-null root, inflate attaches the layout's views to this viewer and returns the
		// root itself, so container refers to this viewer.
		this.container = (RelativeLayout) mInflater.inflate(layout_res_id, this);
	}
	
	/**
	 * Destroy the viewer
	 */
	@Override
	public void destroyViewer(){
		mGMapWidgetViewerController = null;
		mInflater = null;
	}
}
