/*
 * A SimpleRelativeLayout that serves as a viewer container. It hands added viewers to Utils
 * together with its controller and reports each touch-down to that controller.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.SubsectionViewerController;

public class SubsectionViewer extends SimpleRelativeLayout implements IViewerContainer {
    SubsectionViewerController subsectionViewerController;
    
    public SubsectionViewer(Context context) {
        this(context, null);
    }

    /**
     * The controller may be null here or set later through the setter.
     */
    public SubsectionViewer(Context context, SubsectionViewerController subsectionViewerController) {
        super(context);
        this.subsectionViewerController = subsectionViewerController;
        setContentDescription("SubsectionViewer");
    }

    @Override
    public void destroyViewer() {
        
    }

    @Override
    public void addViewer(IViewer iViewer) {
        // Placement and wiring of the child are delegated to Utils, which receives this container
        // and its current controller.
        Utils.addViewerToViewerContainer(iViewer, this, getSubsectionViewerController());
    }
    
    public SubsectionViewerController getSubsectionViewerController() {
        return subsectionViewerController;
    }

    public void setSubsectionViewerController(SubsectionViewerController subsectionViewerController) {
        this.subsectionViewerController = subsectionViewerController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTapped is called without a null check, so a controller must be present before touches
        // arrive. The event then goes on to normal View handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            subsectionViewerController.onTapped();
        }
        return super.onTouchEvent(event);
    }
}
