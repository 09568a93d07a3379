/*
 * A relative layout that holds viewers for one PanelViewerController. addViewer hands each viewer,
 * this layout and the controller to a shared utility. A touch that starts on the layout tells the
 * controller it was tapped.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.PanelViewerController;

public class PanelViewer extends SimpleRelativeLayout implements IViewerContainer {
    PanelViewerController panelViewerController;

    public PanelViewer(Context context) {
        // This leaves the controller null, so setPanelViewerController must run before any touch
        // reaches onTouchEvent.
        this(context, null);
    }
    
    public PanelViewer(Context context, PanelViewerController panelViewerController) {
    	super(context);
    	this.panelViewerController = panelViewerController;
        setContentDescription("PanelViewer");
    }

    @Override
    public void destroyViewer() {}
    
    @Override
    public void addViewer(IViewer iViewer) {
    	Utils.addViewerToViewerContainer(iViewer, this, getPanelViewerController());
    }

    /**
     * Get the {@code PanelViewerController} that stands for this {@code PanelViewer}.
     * 
     * @return the PanelViewerController
     */
    public PanelViewerController getPanelViewerController() {
        return panelViewerController;
    }
    
    /**
     * Change the {@code PanelViewerController} that this {@code PanelViewer} will be associated with.
     * 
     * @param newPVC
     */
    public void setPanelViewerController(PanelViewerController newPVC) {
        panelViewerController = newPVC;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first finger down counts as a tap; the event still goes on to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            panelViewerController.onTapped();
        }
        return super.onTouchEvent(event);
    }
}
