/*
 * A RelativeLayout for one widget that holds its context, its controller and a frame rectangle for
 * subclasses. The content, frame, layout, cleanup, connectivity and teardown methods have empty
 * bodies here, so calling them on this class changes nothing.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.view.IViewer;

public class WidgetViewer extends RelativeLayout implements IViewer {
	
	protected Context mContext;
	/**
	 * Package-private; code outside the package reaches it through getWidgetViewerController.
	 */
	WidgetViewerController mWidgetViewerController;
	protected RectF mActualFrame;
	
	@Override
	public void destroyViewer(){
		
	}
	
	public WidgetViewer(Context context, WidgetViewerController widgetViewerController){
		super(context);
		mContext = context;
		mWidgetViewerController = widgetViewerController;
	}

	public void populateWidgetContent(){
		
	}
	

	public void updateFrame() {

	}

	public void recreateLayout() {

	}
	
	public void cleanViews(){
		
	}
	
	public void onConnectivityDidChange(boolean isOnline){
		
	}
	
	public WidgetViewerController getWidgetViewerController(){
		return mWidgetViewerController;
	}
	
	/**
	 * Passes every touch event to RelativeLayout unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		return super.dispatchTouchEvent(ev);
	}
}
