/*
 * Wraps one report node and hands its work to one of two delegates. The constructor checks the
 * node's unit type: a widget or JS visualization gets a WidgetViewerController chosen by
 * visualization style (built-in styles first, then a class named in the vismapping.properties
 * asset and built by reflection, then the generic controller). Any other node gets a
 * GridGraphViewerController. Lifecycle calls (load, populate, align, events, rotation, destroy)
 * branch on isWidget() and go to the matching delegate, and an optional bordered viz container
 * wraps the delegate's viewer. In fit-to-page info windows, three flags track rendering, event
 * handling and measure requests through listeners that setParentController registers and
 * destroyController removes.
 */
package com.ralrerix.android.ui.controller;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.utils.FormatUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * This controller functions as a wrapper for the content of the grid and graph.
 */
public class TemplateViewerController extends ViewerController
implements IViewerController.IAnimationController, InfoWindowViewerController.InfoWindowRenderStatusListener{

    /**
     * The constructor sets exactly one of these two delegates, chosen by isWidget(); the other
     * stays null unless its setter is called, and every forwarding method checks isWidget() so it
     * only touches the one that was set.
     */
    WidgetViewerController widgetViewerController;
    GridGraphViewerController gridGraphViewerController;

    /*
     * for native widget type, can log the data to the server.
     */
    private final static String MAP_WIDGET_STYLE = "AndroidMapStyle";
    private final static String IMAGE_VIEWER_WIDGET_STYLE = "ImageViewerVisualizationStyle";
    private final static String PHOTO_UPLOADER_WIDGET_STYLE = "AndroidPhotoUploaderStyle";
    private final static String ESRIMAP_WIDGET_STYLE = "AndroidESRIMapStyle";
    private final static String MULTIMEDIA_WIDGET_STYLE = "MultimediaStyle";

    /**
     * These public styles, together with the native widget styles above, make up
     * mSupportedVisList, which isD3WidgetAsGrid() and isSupportedD3Widget() use to tell natively
     * rendered styles apart.
     */
    public static final String TIME_SERIES_AJAX_VIZ_STYLE = "TimeSeriesAjaxVisualizationStyle";
    public static final String INTERACTIVE_GRID_AJAX_VIZ_STYLE = "InteractiveGridAjaxVisualizationStyle";
    public static final String MICROCHARTS_VISUALIZATION_STYLE = "MicroChartsVisualizationStyle";
	public static final String HEAT_MAP_VISUALIZATION_STYLE = "HeatMapVisualizationStyle";
	public static final String IMAGE_MAP_STYLE = "AndroidImageMapStyle";
    /**
     * Built only when needVizContainer() is true; its four border widths are used both as the
     * container's padding and to shrink the actual frame in align(), so the view and the layout
     * frame shrink by the same borders.
     */
    protected BorderDrawable vizContainerBackground;
    /**
     * Non-null only while registered with the commander for fit-to-page info window mode; cleared
     * again by removeManipulationListenerForFitToPageInfoWindow().
     */
    protected Commander.ManipulationListener manipulationListener;
    
    /*
     * visualization styles rendered natively, not as customized d3 visualization.
     */
    protected String[] mSupportedVisList=new String[]{IMAGE_MAP_STYLE,MICROCHARTS_VISUALIZATION_STYLE,INTERACTIVE_GRID_AJAX_VIZ_STYLE,HEAT_MAP_VISUALIZATION_STYLE,TIME_SERIES_AJAX_VIZ_STYLE,MULTIMEDIA_WIDGET_STYLE,PHOTO_UPLOADER_WIDGET_STYLE,MAP_WIDGET_STYLE,ESRIMAP_WIDGET_STYLE,IMAGE_VIEWER_WIDGET_STYLE};
    /**
     * Null until prepareD3VizType() loads it from the server; it stays null if that request or the
     * JSON parse fails, and isSupportedD3Widget() then falls back to mSupportedVisList.
     */
    JSONObject widgetStyleAndClassMapping;

    /*
     * The info window rendering flag used for fit to page info window mode to
     * indicate if the info window is rendering. We need to add this flag
     * because requestMeasure() will only set the flag as true at the ancestor
     * in PanelStackViewerController level and can not set the flag to the
     * object which really called requestMeasure(). E.g., If a gridGraph object
     * A is contained in a ModelSliceViewerController B, which is contained in
     * one PanelViewerController C, all in one info window, the requestMeasure()
     * action will only set its ancestor info window object as
     * "isRequestedMeasure" as true and can't set this flag to itself, which
     * called requestMeasure().
     */
    protected boolean infoWindowRendering = false;

    /*
     * The flag indicating handleEvent() has been called in fit to page info
     * window mode. It is used together with infoWindowRendering flag to help
     * identify whether requestMeasure() will finally get called or not. Another
     * issue is we need to know when the info window finished rendering. Because
     * there is one info window finished rendering call when the info window
     * loaded first time and another finished rendering call after info window
     * being refreshed by finish animation action, we need to know if this
     * refresh action has refreshed this gridGraph object or not. handleEvent()
     * can meet our requirement.
     */
    protected boolean handleEventProcessing = false;

    /*
     * Indicate requestMeasure() has been called for this gridGraph object or
     * not.
     */
    protected boolean requestMeasureCalled = false;
    
    
    //flag for customized Native JS Visualization.
    protected boolean isCutomizedVis=false;

    TemplateViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);
        if (isWidget()) {
        	// The cast assumes every widget node is an RWGrid; its visualization style drives both
        	// the asset lookup and the controller choice below.
        	String visStyle = ((RWGrid) this.rwNode).getVisualizationStyle();
        	Properties properties = new Properties();
        	String visclassname = "";
        	// getProperty returns null for a style missing from the asset, and a failed open or
        	// load leaves visclassname as ""; in both cases the reflection branch below is
        	// skipped.
        	AssetManager assets = ((MstrApplication) getCommander().getDocumentViewerActivity().getApplication())
                    .getContext().getAssets();
        	InputStream inputStream = null;
			try {
				inputStream = assets.open("vismapping.properties");
				properties.load(inputStream);
				visclassname =properties.getProperty(visStyle);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the asset stream even when load() throws; a failure
				// while closing is ignored so the constructor goes on.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
        	
        	
        	
            // Built-in styles are tested before the asset mapping, so a mapping entry for one of
            // these styles is never used; the ESRI style reuses the map controller with its flag
            // set to true.
            if (MAP_WIDGET_STYLE.equals(visStyle)) {
                widgetViewerController = new GMapWidgetViewerController(this, false);
            } else if (ESRIMAP_WIDGET_STYLE.equals(visStyle)) {
                widgetViewerController = new GMapWidgetViewerController(
                        this, true
                        );
            } else if (PHOTO_UPLOADER_WIDGET_STYLE.equals(visStyle)) {
                widgetViewerController = new PhotoUploaderController(this);
            } else if (MULTIMEDIA_WIDGET_STYLE.equals(visStyle)) {
                widgetViewerController = new MultimediaWidgetViewerController(
                        this
                        );
            }else if (IMAGE_VIEWER_WIDGET_STYLE.equals(visStyle)) {
                widgetViewerController = new ThumbnailPhotoViewerController(
                        this
                        );
            }
            else if (visclassname!=null&&!visclassname.equals("")){
            	try {
            		Class<?> c = Class.forName(visclassname);
	            	widgetViewerController = (WidgetViewerController) c.newInstance();
	            	widgetViewerController.initWithTemplateViewerController(this);
	            	isCutomizedVis = true;
				} catch (Exception e) {
					e.printStackTrace();
					widgetViewerController = new WidgetViewerController(this);
				}
            }
            else {
                widgetViewerController = new WidgetViewerController(this);
            }
            // Tracking runs once the delegate is chosen, for every widget style; only the styles
            // listed in addNativeWidgetTypeToTrackData produce an event.
            this.addNativeWidgetTypeToTrackData(visStyle);
        } else {
            gridGraphViewerController = new GridGraphViewerController(this);
        }
        // The border drawable is prepared here so that createViewer() and align() can use it
        // later.
        updateVizContainerBackground();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralrerix.android.ui.controller.ViewerController#createViewer()
     */
    @Override
    public void createViewer() {
        // With a container, the container becomes this controller's viewer and gets its background
        // and title before the delegate's viewer is nested inside it; without one, the delegate's
        // viewer itself becomes this controller's viewer.
        if (needVizContainer()) {
            vizContainer = createVizContainer();
            setViewer(vizContainer);
            setVizContainerBackground();
            updateVizTitle();
        } else {
            vizContainer = null;
        }
        IViewer lViewer;
        if (isWidget()) {
            lViewer = getWidgetViewerController().createViewer();
        } else {
            lViewer = getGridGraphViewerController().createViewer();
        }
        // The nearest non-null parent container gets exactly one child from this controller: the
        // viz container when there is one, otherwise the delegate's viewer.
        IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
        if (vizContainer != null) {
            vizContainer.addViewer(lViewer);
            lContainer.addViewer(vizContainer);
        } else {
            setViewer(lViewer);
            lContainer.addViewer(lViewer);
        }
        setElevationInLollipop();
    }

    @Override
    public void setParentController(IViewerContainerController iParentController) {
        // The base call comes first because both registrations below find the info window by
        // walking from the parent to its parent, which is only possible once the parent is set.
        super.setParentController(iParentController);
        this.addInfoWindowRenderStatusListenerIfNeed();
        this.addManipulationListenerForFitToPageInfoWindow();
    }

    @Override
    public void handleEvent(HashMap<String, Object> iEventInfo) {
        // The title is refreshed after the delegate has handled the event, so it shows the node
        // definition's current title.
        if (isWidget()) {
            getWidgetViewerController().handleEvent(iEventInfo);
        } else {
            gridGraphViewerController.handleEvent(iEventInfo);
        }
        updateVizTitle();
    }

    @Override
    public void loadModel() {
        if (isWidget()) {
            getWidgetViewerController().loadModel();
        } else {
            gridGraphViewerController.loadModel();
        }
    }

    @Override
    public void populateViewerContent() {
        if (isWidget()) {
            getWidgetViewerController().populateViewerContent();
        } else {
            gridGraphViewerController.populateViewerContent();
        }
    }

    @Override
    public void measure() {
        // When a viz container is used, the base measurement is skipped entirely.
        if (!needVizContainer()) {
            super.measure();
        }
    }

    @Override
    public void requestMeasure() {
        // Records the request in requestMeasureCalled; setRequestMeasureFlag only keeps it in
        // fit-to-page info window mode.
        super.requestMeasure();
        this.setRequestMeasureFlag(true);
    }

    @Override
    public void align() {
        // The base align runs first, then the frame is pulled in by the container borders, and
        // only then does the delegate align, so the delegate's align runs after the borders have
        // been taken off the frame.
        super.align();
        shrinkActualFrameIfNeed();
        if (isWidget()) {
            getWidgetViewerController().align();
        } else {
            gridGraphViewerController.align();
        }
    }

    @Override
    public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
        // The base class gets false so it never runs the completion; this method makes sure it
        // runs at most once: right away after a widget rotates, or handed to the grid/graph
        // delegate (as null when it must not run).
        super.onDeviceDidRotate(completionRunnable, false);
        if (isWidget()) {
            getWidgetViewerController().onDeviceDidRotate();
            if (shouldRunCompletionRunnable && (completionRunnable != null)) {
                completionRunnable.run();
            }
        } else {
            Runnable lCompletionRunnable = null;
            if (shouldRunCompletionRunnable && (completionRunnable != null)) {
                lCompletionRunnable = completionRunnable;
            }
            gridGraphViewerController.onDeviceDidRotate(lCompletionRunnable);
        }
    }

    @Override
    public void onBlankSpaceTapped() {
        // Only widgets react to taps on blank space; grid/graph nodes ignore them.
        if (isWidget()) {
            this.widgetViewerController.onBlankSpaceTapped();
        }
    }

    @Override
    public void destroyController() {
        // The delegate is torn down first, then both fit-to-page listeners are removed, and the
        // base teardown runs last.
        if (isWidget()) {
            this.widgetViewerController.destroyController();
        } else {
            this.gridGraphViewerController.destoryController();
        }
        this.removeManipulationListenerForFitToPageInfoWindow();
        this.removeInfoWindowRenderStatusListenerIfNeed();
        super.destroyController();
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // IAnimationController interface implementation
    //
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public boolean hasAnimation() {
        // Only grid/graph delegates can animate; for widgets this reports false and
        // startAnimation() does nothing.
        if (!isWidget()) {
            return gridGraphViewerController.isGraphHasAnimation();
        }
        return false;
    }

    @Override
    public void startAnimation() {
        if (!isWidget()) {
            gridGraphViewerController.startGraphAnimation();
        }
    }

    @Override
    public OnAnimationListener getOnAnimationListener() {
        // The listener is only stored and handed back here; this class does not call it itself.
        return animationListener;
    }

    @Override
    public void setOnAnimationListener(OnAnimationListener iListener) {
        animationListener = iListener;
    }

    OnAnimationListener animationListener;

    // /////////////////////////////////////////////////////////////////////////
    //
    // InfoWindowViewerController Info Window Render Status Listener interface
    // implementation
    //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onInfoWindowStartRender(InfoWindowViewerController iInfoWindowController) {
        // Marks that the ancestor info window is rendering, which counts toward
        // isAlreadyRequestedMeasureInFitToPageInfoWindow().
        infoWindowRendering = true;
    }

    @Override
    public void onInfoWindowFininshRender(InfoWindowViewerController iInfoWindowController) {
        // Clearing both flags when rendering ends starts a new cycle: start render, then
        // requestMeasure sets requestMeasureCalled, then finish resets it.
        infoWindowRendering = false;
        this.setRequestMeasureFlag(false);
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Normal public method
    //
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Check if it's fit to page info window mode or not.
     * 
     * @return true for fit to page info window mode, false for other mode.
     */
    public boolean isInFitToPageInfoWindow() {
        // Both conditions must hold: the root controller is in fit-to-page mode, and the
        // grandparent is a PanelStackViewerController acting as an info window. For example, a
        // grid whose parent's parent is such a panel stack gives true, and a grid with no parent
        // gives false.
        boolean isInFitToPageInfoWindow = false;
        if (this.getRootViewerController().isFitToPageMode()) {
            IViewerController ancestorController = this.getParentController() == null
                ? null : this.getParentController().getParentController();
            if ((ancestorController != null) && ancestorController instanceof PanelStackViewerController) {
                isInFitToPageInfoWindow = ((PanelStackViewerController) ancestorController)
                    .isPanelStackAsInfoWindow();
            }
        }
        return isInFitToPageInfoWindow;
    }

    /**
     * This function is only meaningful when it's called after
     * PanelStackViewerController created the InfoWindowViewerController object,
     * so the object is not null.
     */
    public InfoWindowViewerController getInfoWindowAncestor() {
        // Walks the same parent-of-parent path as isInFitToPageInfoWindow() but skips the
        // fit-to-page check; it returns null if any link is missing or the panel stack is not an
        // info window.
        IViewerController parentController = this.getParentController();
        IViewerController ancestorController = parentController == null
            ? null : parentController.getParentController();
        InfoWindowViewerController infoWindowViewerController = (ancestorController != null)
            && ancestorController instanceof PanelStackViewerController
            && ((PanelStackViewerController) ancestorController).isPanelStackAsInfoWindow()
            ? ((PanelStackViewerController) ancestorController).getInfoWindowViewerController()
                : null;
        return infoWindowViewerController;
    }

    /**
     * Example: after onInfoWindowStartRender and then requestMeasure, this is true; once
     * onInfoWindowFininshRender or onManipulationCompleted clears requestMeasureCalled, it is
     * false again.
     */
    public boolean isAlreadyRequestedMeasureInFitToPageInfoWindow() {
        return this.isInFitToPageInfoWindow()
            && (this.infoWindowRendering || this.handleEventProcessing)
            && this.requestMeasureCalled;
    }

    /**
     * True for plain grids, plain graphs and combined grid-graphs; the unit type comes from the
     * node definition.
     */
    public boolean isGridOrGraphOrGridGraph() {
        boolean isGridOrGraph;
        RWNodeDef lNodeDef = this.getRwNode().getNodeDef();
        int lUnitType = lNodeDef.getUnitType();
        isGridOrGraph = (lUnitType == EnumRWUnitTypes.RWUNIT_GRID)
            || (lUnitType == EnumRWUnitTypes.RWUNIT_GRAPH)
            || (lUnitType == EnumRWUnitTypes.RWUNIT_GRIDGRAPH);
        return isGridOrGraph;
    }
    
    /**
     * Both native widgets and JS visualizations count as widgets here, so both go to
     * widgetViewerController.
     */
    public boolean isWidget() {
        RWNodeDef lNodeDef = this.getRwNode().getNodeDef();
        int lUnitType = lNodeDef.getUnitType();
        // isD3WidgetAsGrid() treats only RWUNIT_MOJOVISUALIZATION as a JS widget.
        boolean isNativeWidget = (lUnitType == EnumRWUnitTypes.RWUNIT_WIDGET);
        boolean isJSWidget = (lUnitType == EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION);
        boolean isWidget = isNativeWidget || isJSWidget;
        return isWidget;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Getters/setters
    //
    // /////////////////////////////////////////////////////////////////////////

    public WidgetViewerController getWidgetViewerController() {
        return widgetViewerController;
    }

    /**
     * Only replaces the reference; the previous delegate is not destroyed here.
     */
    public void setWidgetViewerController(WidgetViewerController iWidgetViewerController) {
        widgetViewerController = iWidgetViewerController;
    }

    public GridGraphViewerController getGridGraphViewerController() {
        return gridGraphViewerController;
    }

    public void setGridGraphViewerController(GridGraphViewerController iGridGraphViewerController) {
        gridGraphViewerController = iGridGraphViewerController;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Private help function
    //
    // /////////////////////////////////////////////////////////////////////////

    private void setRequestMeasureFlag(boolean iIsRequestMeasureCalled) {
        // Outside fit-to-page info window mode the flag is left unchanged, so requests made in
        // other modes are never recorded.
        if (this.isInFitToPageInfoWindow()) {
            this.requestMeasureCalled = iIsRequestMeasureCalled;
        }
    }

    /**
     * Registration needs both the fit-to-page mode and an existing info window controller, so it
     * only works after the panel stack has created that controller.
     */
    private void addInfoWindowRenderStatusListenerIfNeed() {
        InfoWindowViewerController infoWindowViewerController = this.getInfoWindowAncestor();
        if ((this.isInFitToPageInfoWindow()) && (infoWindowViewerController != null)) {
            infoWindowViewerController.addInfoWindowRenderListener(this);
        }
    }

    private void removeInfoWindowRenderStatusListenerIfNeed() {
        InfoWindowViewerController infoWindowViewerController = this.getInfoWindowAncestor();
        if ((this.isInFitToPageInfoWindow()) && (infoWindowViewerController != null)) {
            infoWindowViewerController.removeInfoWindowRenderListener(this);
        }
    }

    private void addManipulationListenerForFitToPageInfoWindow() {
        if (this.isInFitToPageInfoWindow()) {
            // handleEventProcessing is set when all event-handling controllers are ready, unless
            // the info window is already rendering (that case is covered by infoWindowRendering).
            // When the manipulation completes, both it and requestMeasureCalled are cleared. The
            // remaining callbacks are not needed for this tracking.
            this.manipulationListener = new Commander.ManipulationListener() {
                @Override
                public void onManipulationCompleted(Manipulation iManipulation) {
                    TemplateViewerController.this.handleEventProcessing = false;
                    TemplateViewerController.this.setRequestMeasureFlag(false);
                }

                @Override
                public void onAllHandleEventViewerControllerReady(
                        ArrayList<IViewerController> iCalledController) {
                    if (!TemplateViewerController.this.infoWindowRendering) {
                        TemplateViewerController.this.handleEventProcessing = true;
                    }
                }

                @Override
                public void onAllHandleEventViewerBackboneReady(
                        ArrayList<IViewerController> iCalledController) {
                    // Empty body
                }

                @Override
                public void onAllHandleEventViewerContentReady(
                        ArrayList<IViewerController> iCalledController) {
                    // Empty body
                }

                @Override
                public void onAllHandleEventGraphAnimationFinished(
                        ArrayList<IViewerController> iCalledController) {
                    // Empty body
                }

                @Override
                public void onAllHandleEventFinished(ArrayList<IViewerController> iCalledController) {
                    // Empty body
                }
            };
            this.getCommander().registerManipulationListener(this.manipulationListener);
        }
    }

    private void removeManipulationListenerForFitToPageInfoWindow() {
        // The null check makes a repeated call do nothing, and clearing the field afterwards
        // prevents unregistering the same listener twice.
        if (this.manipulationListener != null) {
            this.getCommander().unRegisterManipulationListener(this.manipulationListener);
            this.manipulationListener = null;
        }
    }

    /*
     * Add native widget type to data tracking.
     */
    private void addNativeWidgetTypeToTrackData(String iVisStyle) {
        // Only four styles map to a category and event name, so ESRI maps, JS visualizations and
        // custom classes add no tracking data.
        if ((this.getCommander() != null) && (iVisStyle != null)) {
            String category = null;
            String eventName = null;
            if (MAP_WIDGET_STYLE.equals(iVisStyle)) {
                category = "Widget";
                eventName = "Map";
            } else if (PHOTO_UPLOADER_WIDGET_STYLE.equals(iVisStyle)) {
                category = "Transaction";
                eventName = "Photo Uploader";
            } else if (MULTIMEDIA_WIDGET_STYLE.equals(iVisStyle)) {
                category = "Widget";
                eventName = "Multimedia";
            } else if (IMAGE_VIEWER_WIDGET_STYLE.equals(iVisStyle)) {
                category = "Transaction";
                eventName = "Image Viewer";
            }
            if ((category != null) && (eventName != null)) {
                RWNode lRwNode = this.getRwNode();
                Commander lCommander = this.getCommander();
                // The isEventDataAdded check means each node key, layout key, category and event
                // name is recorded once, with a count of 1.
                if (!lCommander.isEventDataAdded(
                            lRwNode.getParentLayoutKey(), lRwNode.getKey(),
                            category, null, eventName
                            )) {
                    lCommander.addTrackEventData(
                            lRwNode.getParentLayoutKey(),
                            lRwNode.getKey(), category, null, eventName, 1L, false
                            );
                }
            }
        }
    }
    
    /**
     * Loads the mapping lazily: the HTTP request runs on an AsyncTask background thread while the
     * calling thread blocks in semaphore.acquire() until the finally block releases it. The
     * release runs whether the request succeeds or throws, so the caller is not left waiting. The
     * release/acquire pair also makes the field written on the background thread visible to the
     * caller. If the load fails, the field stays null and the next call tries again.
     */
    private void prepareD3VizType() {
    	if(widgetStyleAndClassMapping == null) {
	        try {
	            final Semaphore semaphore=new Semaphore(0);

	            AsyncTask<String, Void, String> getPluginVizListTask = new AsyncTask<String, Void, String>() {
	                @Override
	                protected String doInBackground(String... serverURL) {
	                    try {
	                    	// The request targets the server URL passed to execute() and asks for
	                    	// the plugin visualization list through the taskId parameter.
	                    	HttpReq getVisListService = new HttpReq("", serverURL[0], "","", "");
	                    	getVisListService.addParam("taskId", "getPluginVisList");
	                    	SynchronousHttpRequest request = new SynchronousHttpRequest(getVisListService, TemplateViewerController.this.getActivity());
	                    	String result = request.execute();
	                    	widgetStyleAndClassMapping= new JSONObject(result);
	                    	// Deleting these keys means isSupportedD3Widget() treats these styles
	                    	// as unsupported, and getVizClassName() returns null for them.
	                    	String[] excludeVisList=new String[]{"VIHeatMapVisualizationStyle","GraphMatrixVisualizationStyle","ESRIMapVisualizationStyle","GoogleMapVisualizationStyle","NetworkVisualizationStyle","ImageLayoutVisualizationStyle","ReportTimelineAjaxVisualizationStyle","SurveyVisualizationStyle","visAjaxDatePicker"};//remove invalid item.
	                    	for(int i=0;i<excludeVisList.length;i++){
	                    		widgetStyleAndClassMapping.remove(excludeVisList[i]);
	                    	}
	                    } catch (Exception e) {
	            		} finally {
	                    	semaphore.release();
	                    }
	                    return null;
	                }
	            };

	            MstrApplication app = (MstrApplication) this.getCommander().getDocumentViewerActivity().getApplication();
	            getPluginVizListTask.execute(app.getServerUrl());
	            semaphore.acquire();
	        }catch(Exception e) {
	        }
    	}
    }
    @SuppressWarnings("unused")
	public boolean isD3WidgetAsGrid() {
    	
        boolean asD3Grid = true;
        RWNodeDef lNodeDef = this.getRwNode().getNodeDef();
        int unitType = lNodeDef.getUnitType();
        boolean isJSWidget = unitType == EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION;
        // The cast assumes the node is an RWGrid; a style found in mSupportedVisList counts as
        // native even when the unit type is a JS visualization.
        boolean isNativeWidget = Arrays.asList(mSupportedVisList).contains(((RWGrid)this.rwNode).getVisualizationStyle());
        // Example: a JS visualization node styled HeatMapVisualizationStyle gives false because
        // the style is native, and a non-JS node gives false whatever its style; the mapping is
        // still loaded in both cases, which may block on the network.
        prepareD3VizType();
        // True only for an RWUNIT_MOJOVISUALIZATION node whose style is not in mSupportedVisList,
        // is not a key of the server mapping, and did not load a custom class. The mapping is
        // prepared on the line before so isSupportedD3Widget() can see it.
        asD3Grid = (!(isJSWidget) || (isNativeWidget) || isSupportedD3Widget() || isCutomizedVis)?false:true;
        return asD3Grid;
    }
    
    /**
     * Triggers the lazy load and may still return null when the server list could not be fetched
     * or parsed.
     */
    public JSONObject getWidgetStyleAndClassMapping(){
    	prepareD3VizType();
    	return this.widgetStyleAndClassMapping;
    }
    
    /**
     * Accepts two shapes of mapping entry: an object holding the class name under the same style
     * key, as {"S":{"S":"pkg.Cls"}}, or a plain string, as {"S":"pkg.Cls"}; both give "pkg.Cls". A
     * missing key, a wrong type or a null mapping all end up in the catch block and give null.
     */
    public String getVizClassName(String iWidgetStyle){
    	String className = null;
    	try{
			if(this.getWidgetStyleAndClassMapping().optJSONObject(iWidgetStyle) != null) {
				JSONObject visObject = this.getWidgetStyleAndClassMapping().optJSONObject(iWidgetStyle);
			    className =visObject.getString(iWidgetStyle);
			} else {
			    className = this.getWidgetStyleAndClassMapping().getString(iWidgetStyle);
			}
		}catch(Exception ex) {
		}
    	return className;
    }
    
    public boolean isSupportedD3Widget() {
    	// With the mapping loaded, the result is true only if the style is one of its keys;
    	// without it, any style not in mSupportedVisList counts as supported. This method does not
    	// load the mapping itself.
    	return (widgetStyleAndClassMapping != null ? widgetStyleAndClassMapping.has (((RWGrid)this.rwNode).getVisualizationStyle()) : !Arrays.asList(mSupportedVisList).contains(((RWGrid)this.rwNode).getVisualizationStyle()));//if cannot get the widgetStyleAndClassMapping,treat it as supported type. 
      	
    }

    @Override
    public boolean isShowVizTitleBar() {
        // The title bar is shown only on VI dashboards whose node definition asks for one.
        return this.isVIDashboard() && this.rwNode.getNodeDef().hasTitlebar();
    }

    public void updateVizTitle() {
        // Does nothing until a title bar controller exists. After that it copies the template
        // title into both the controller and its viewer, then resets the title format; the cast
        // assumes the node definition is an RWTemplateDef.
        if (!this.isShowVizTitleBar() || (this.vizTitleBarViewerController == null)) {
            return;
        }
        RWTemplateDef lNodeDef = (RWTemplateDef) this.getRwNode().getNodeDef();
        this.vizTitleBarViewerController.setCustomTitle(lNodeDef.getTitle());
        this.vizTitleBarViewerController.getTitleBarViewer().setTitle(lNodeDef.getTitle());
        this.vizTitleBarViewerController.resetTitleFormat();
    }

    public void setVizContainerBackground() {
        // Padding equal to each border width keeps the nested viewer inside the drawn border; it
        // does nothing before createViewer() makes the container or when no background was built.
        if ((this.vizContainer == null) || (this.vizContainerBackground == null)) {
            return;
        }
        this.vizContainer.setBackgroundDrawable(this.vizContainerBackground);
        this.vizContainer.setPadding(
                this.vizContainerBackground.getLeftBorderWidth(),
                this.vizContainerBackground.getTopBorderWidth(),
                this.vizContainerBackground.getRightBorderWidth(),
                this.vizContainerBackground.getBottomBorderWidth());
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParamsforVizChild() {
        // The params class follows the container's child layout: FrameLayout when it has a scroll
        // container, otherwise LinearLayout. The 0 by 0 size is replaced by MATCH_PARENT in both
        // directions, and without a container the result is null.
        ViewGroup.LayoutParams lLayoutParams = null;
        VisualizationPanelViewer vizContainer = this.getVizContainer();
        if (vizContainer != null) {
            if (vizContainer.hasScrollContainer()) {
                lLayoutParams = new FrameLayout.LayoutParams(0, 0);
            } else {
                lLayoutParams = new LinearLayout.LayoutParams(0, 0);
            }
            lLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return lLayoutParams;
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // private helper methods
    //
    // /////////////////////////////////////////////////////////////////////////
    private void updateVizContainerBackground() {
        // The border format is read from the RWGrid node only when a container will be drawn;
        // otherwise the background stays null and both setVizContainerBackground() and
        // shrinkActualFrameIfNeed() skip their work.
        if (this.needVizContainer()) {
            this.vizContainerBackground = new BorderDrawable(this.getContext());
            GridIterator.updateGridContainerBorderFormatInfo(
                    this.vizContainerBackground, (RWGrid) this.getRwNode());
        }
    }

    private void shrinkActualFrameIfNeed() {
        // Each side moves inward by its border width converted to backend units. For example, if
        // left and right borders each convert to 2, a frame spanning 0 to 100 becomes 2 to 98, and
        // the result is stored back with setActualFrame.
        RectF actualFrame = this.getActualFrame();
        if (this.needVizContainer() && (actualFrame != null)
                && (this.vizContainerBackground != null)) {
            actualFrame.left += FormatUtils
                .pixelsToBackendPixelsScaled(this.vizContainerBackground.getLeftBorderWidth(), this);
            actualFrame.top += FormatUtils
                .pixelsToBackendPixelsScaled(this.vizContainerBackground.getTopBorderWidth(), this);
            actualFrame.right -= FormatUtils
                .pixelsToBackendPixelsScaled(this.vizContainerBackground.getRightBorderWidth(), this);
            actualFrame.bottom -= FormatUtils
                .pixelsToBackendPixelsScaled(this.vizContainerBackground.getBottomBorderWidth(), this);
            this.setActualFrame(actualFrame);
        }
    }

}
