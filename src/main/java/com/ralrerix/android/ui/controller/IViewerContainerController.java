/*
 * Declares the operations of a viewer controller that holds child controllers: traversals suffixed
 * Downward or Upward, rendering and cancelling of the controller tree, propagation of scale, zoom
 * and on-screen state, child layout-param and frame queries, and child management. It extends
 * IViewerController, so a container is itself a controller and can sit in another container's
 * child list.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;

import java.util.ArrayList;
import java.util.List;

public interface IViewerContainerController extends IViewerController {

    // down ward traverse
    public void createViewerDownward();
    
    public void measureOneRoundIfNeeded(); 
    
    public void measureTwoRoundsIfNeeded(); 
    
    public void traverseControllerBeforeCreateViewerUpward();
    
    public void measureUpward();
    
    public void alignDownward();
    
    public void destroyControllerUpward();
    
    public void populateViewerContentDownward(boolean loadFromRepositoryIfNecessary);
    
    public void clearPopulatedViewerContentUpward();
    
    public void clearLoadedModelUpward();
    
    public void onDeviceDidRotateDownward(Runnable runnable);
    
    public void onDocumentDidZoomDownward(float deltaX, float deltaY);
    public void onScreenRectDidChangedDownward();
    public void onScreenRectDidEndChangeDownward();
    public void setFrameValidDownward(boolean isFrameValid);

    // down ward traverse
    
    public void setPinchZoomFactorDownward(float zoomFactor);
    
    /**
     * Takes a Class object to select descendants and returns the matches as an ArrayList.
     */
    public ArrayList<IViewerController> getDescendantControllersOfClass(Class<?> className);
    
    // Render the ViewerController tree of current controller
    public void renderViewerTree(boolean isAsyncRender, boolean isMarkupOnly, DocumentRender.DocumentRenderCallback callback);
    
    /**
     * Variant of renderViewerTree without the markup-only flag; both report through a
     * DocumentRender.DocumentRenderCallback.
     */
    public void renderViewerTreeContent(boolean isAsyncRender, DocumentRender.DocumentRenderCallback callback);
    
    public IViewerContainerController getControllerToStartMeasure();
    
    // Cancel rendering the ViewerController tree of current controller
    public void cancelRenderingDownward();
    
    public void clearCancellingDownward();
    
    public boolean isProgressivelyShow();
    
    public void setProgressivelyShow(boolean isProgressivelyShow);
    
    public void setRenderScaleRatioDownward(float ratio, boolean ignoreOffScreenControllers);
    
    public boolean isIgnoreOffScreenControllers();
    
    public void setIgnoreOffScreenControllers(boolean isIgnored);
    
    public void setViewerOnScreenValueDownward(boolean isOnScreen);
    
    public void updateViewerOnScreenStatusDownward(RectF actualFrame);

    /**
     * This and the following queries take a child IViewer or controller and return the controller,
     * container, one of three layout-param variants, or its actual frame as a RectF.
     */
    public IViewerController getChildViewerControllerOfViewer(IViewer lastViewer);
    
    public IViewerContainer getViewerContainerForChildController(IViewerController controller);

    public ViewGroup.LayoutParams getLayoutParamsForChildViewer(IViewer viewer);
    
    public RectF getActualFrameOfChildViewer(IViewer viewer);
    
    public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer viewer);
    
    public ViewGroup.LayoutParams getBlankLayoutParamsForChildViewer(IViewer viewer);
    
    /**
     * Takes a source list, a result list to fill and one ViewerControllerChecker; it returns
     * nothing, so matches come back only through the result argument.
     */
    public void getQualifiedControllersInList(List<IViewerController> list, ArrayList<IViewerController> result, IViewerController.ViewerControllerChecker checker);
    
    /**
     * Takes a list of checkers and a list of result lists, filling the results in place rather
     * than returning them.
     */
    public void getQualifiedControllersInSubtree(ArrayList<ArrayList<IViewerController>> results, ArrayList<IViewerController.ViewerControllerChecker> checkerList);
    
    public IViewerController getChildViewerControllerOfClass(Class<?> className);

    // Add the childViewerController to this view controller
    public void addChildController(IViewerController controller);

    public List<IViewerController> getChildControllers();

    // Returns a copy of the current child controllers.
    public List<IViewerController> copyChildControllers();

    public void removeAllChildControllers();

    public void removeChildController(IViewerController controller);

    public int numberOfChildController();

    public boolean shouldOverrideChildViewersStatus();
}
