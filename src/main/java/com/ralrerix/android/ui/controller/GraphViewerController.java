/*
 * Drives one graph cell on Android. It fetches graph data for a template slice through
 * RequestHelper and parses the returned JSON into a JSONGraph. It then shows the graph either by
 * invalidating a canvas-drawn GraphViewer or by asking the backend to render into the
 * SurfaceTexture of a GLTextureViewer, with a GraphTextViewer layered on top. Most requests report
 * back through callbacks, and the calling thread blocks on a fresh Semaphore until they do, which
 * is why the shown callers start loadModel and drawInTextureView on new threads. Shared boolean
 * flags park an update that arrives during a render or a backend-model change and replay it
 * afterwards, while selection and info-window highlights are kept as HighLightedArea lists drawn
 * by a HighLightViewer inside the GraphViewer.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.mainpulation.GraphSelectionManipulation;
import com.ralrerix.android.ui.view.GLTextureViewer;
import com.ralrerix.android.ui.view.GraphJSONStringParser;
import com.ralrerix.android.ui.view.GraphTextViewer;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.HighLightViewer;
import com.ralrerix.android.ui.view.HighLightedArea;
import com.ralrerix.android.ui.view.JSONGraph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Viewer Controller class for graph viewer
 */
public class GraphViewerController extends IBasicViewerController.DefaultBasicViewerController implements Commander.BackendModelUpdateListener{
    /**
     * Last point sent for selection; DoDeselection sends it once more and then clears it.
     */
    protected Point mCurPoint;
    protected GridGraphViewerController gridGraphViewerController;
    protected Commander commander;
    /**
     * Frame of the graph within its parent, copied from GridGraphViewerController; for a report
     * taller than it is wide, loadModel and syncActualFrame pull its bottom up.
     */
    protected RectF actualFrame;
    protected boolean mIsModelLoaded;
    protected GraphViewer mGraphViewer;
    protected RWNode rwNode;
    protected TemplateViewerController templateViewerController;
    protected GLTextureViewer mGLTextureViewer;
    protected GraphTextViewer mGraphTextViewer;
    protected IViewerController.HandleEventCallback mHandleEventCallback;
    /**
     * Passed to every backend data and render request; handleEvent sets it when the data changes
     * after the first rendering.
     */
    protected boolean mIsDataChanged;
    protected boolean mIsNeedReloadGraphData;
    private boolean mIsUseMultThreadToParserGraphJSON;
    protected JSONGraph mChart;
    private boolean mIsNeedAnimation;
    protected boolean mIsReadyForDrawing;
    protected int mParsedGraphUnitIndex;
    protected int mParsedUnitRenderInsIndex;
    protected boolean mRenderInsUpdated;
    protected ArrayList<HighLightedArea> mHighLightedAreas;
    protected ArrayList<HighLightedArea> mInitHighLightedAreas;
    protected boolean mIsTooltipMode;
    private boolean mIsTextNeedToUpdated;
    //////////////////////////////////////////////////GraphUpdate
    protected boolean mIsGraphTobeClosed;
    protected String mHighLightedAreaJSON;
    /**
     * True while no backend render is in flight; drawInTextureView clears it for the length of a
     * render, and DoGraphUpdate defers itself while it is false.
     */
    protected boolean mIsRenderGraphRequestBack;
    /**
     * Records that DoGraphUpdate was deferred; drawInTextureView calls DoGraphUpdate again when it
     * finds this set after a render.
     */
    protected boolean mHasGraphUpdateRunnable;
    /**
     * drawInTextureView renders only while this is true and resets it after each render, so every
     * render needs DoGraphUpdate, handleEvent or setSurfaceTextureAvailable to set it first.
     */
    protected boolean mIsSurfaceTextureAvailable;
    /**
     * While true, handleEvent does not reload, and the OpenGL load builds the texture and text
     * viewers; it changes only through setInitialRendering.
     */
    private boolean mIsInitialRendering;
    /**
     * Highlighted area list for sub document parts
     */
    public Map<String,ArrayList<HighLightedArea>> mInfoHighLightedAreas;
    protected boolean mHasTarget;
    protected String mTargetKey;
    protected PointF mSelectedObjectCenter;
    protected HighLightViewerController mGraphHighLightViewerController;
    protected GraphTooltipViewerController mGraphTooltipViewerController;
    /**
     * Stays -1 until the canvas branch of loadModel stamps the start of a parse in milliseconds.
     */
    private double mParseStartTime = -1;
    public final int mMaxGraphJSONStringToParserInSingleThread = 50000000;
    /**
     * Starts with zero permits, so each acquire blocks until something releases one. It is shared
     * by loadModel's waits for viewer setup and text redraw, by getParsedGraphRenderInsIndex, and
     * by destroyController, which releases permits so a closing graph does not leave a thread
     * waiting.
     */
    public final Semaphore mRenderInsSemaphore = new Semaphore(0);
    /**
     * One DoGraphUpdate pass: fetch and parse fresh data, then render it into the texture; both
     * steps block on request semaphores, so DoGraphUpdate runs this on a new thread.
     */
    protected Runnable mGraphUpdateRunnable= new Runnable() {
        @Override
        public void run() {
            loadModel();
            drawInTextureView();
        }
    };
    /**
     * Registered listener list
     */
    private List<InfoWindowViewerController> mRegisteredListenersInfoWidowControllers;
    /**
     * Info Window listener
     */
    private InfoWindowViewerController.DefaultInfoWindowStatusListener mInfoWindowListener;
    /**
     * Halves of the graph JSON, split at the "FormatList" key by loadModel's multi-thread branch;
     * both are set back to null before each canvas-branch parse.
     */
    private String mFormatListString;
    private String mUnitListString;

    /**
     * Kept so that a texture viewer created later by hPopulateViewerContent gets an alpha that was
     * set before the viewer existed.
     */
    private float mTextureViewCurrentAlpha = 1.0f;

    /**
     * GraphViewerController constructor
     *
     * @param gridGraphViewerController GridGraphViewerController
     */
    public GraphViewerController(GridGraphViewerController gridGraphViewerController){
        this.gridGraphViewerController = gridGraphViewerController;
        this.templateViewerController = gridGraphViewerController.getTemplateViewerController();
        this.commander = gridGraphViewerController.getTemplateViewerController().getCommander();
        this.rwNode = gridGraphViewerController.getTemplateViewerController().getRwNode();
        this.mGLTextureViewer = null;
        this.mGraphTextViewer = null;
        this.mHandleEventCallback = null;
        this.mIsNeedReloadGraphData = false;
        this.mIsUseMultThreadToParserGraphJSON = false;
        this.mChart = new JSONGraph();
        this.mIsNeedAnimation = true;
        // -1 means no graph unit or render instruction has been parsed yet.
        mParsedGraphUnitIndex = -1;
        mParsedUnitRenderInsIndex = -1;
        mRenderInsUpdated = false;
        mIsTooltipMode = false;
        mIsTextNeedToUpdated = false;
        mIsGraphTobeClosed = false;
        // Starts true so the first DoGraphUpdate or drawInTextureView is not treated as waiting on
        // a render already in flight.
        mIsRenderGraphRequestBack = true;
        mHasGraphUpdateRunnable = false;
        mIsSurfaceTextureAvailable = false;
        mIsInitialRendering = true;
        mSelectedObjectCenter = null;

        // Animation starts on unless the commander disables it; handleEvent turns it back on for
        // data changes and onDeviceDidRotate turns it off.
        mIsNeedAnimation = commander.isDisableAnimation ? false : true;
        // Makes onWillUpdateBackendModel and onFinishUpdateBackendModel reach this controller;
        // destroyController removes the registration.
        commander.registerAsBackendModelUpdateListener(this);
    }

    /**
     * create the graphviewer
     */
    public void createViewer() {
        // Builds the container view and places it at the graph frame; every other view in this
        // class is added to it as a child, and canvas drawing invalidates it.
        mGraphViewer = new GraphViewer(getCommander().getDocumentViewerActivity(), this);
        actualFrame = new RectF(gridGraphViewerController.getGraphFrame());
        gridGraphViewerController.syncActualFrameToViewer(mGraphViewer, actualFrame);
        mIsModelLoaded = false;
        mIsDataChanged = false;
        // When an info window opened from a selection is about to show, a copy of the current
        // highlights is stored under its node key. When that window is dismissed, exactly those
        // areas are removed from the highlight and any others stay.
        mInfoWindowListener = new InfoWindowViewerController.DefaultInfoWindowStatusListener() {
            @Override
            public void onInfoWindowWillShow(InfoWindowViewerController iInfoWindowViewerController) {

                mInfoHighLightedAreas.put(iInfoWindowViewerController.getRwNode().getKey(), getHighLightedAreas());
            }

            @Override
            public void onInfoWindowWillDismiss(InfoWindowViewerController iInfoWindowViewerController) {
                ClearHighLight(mInfoHighLightedAreas.get(iInfoWindowViewerController.getRwNode().getKey()));
            }
        };
        // Must exist before the listener above fires, which happens only after
        // registerInfoWindowListener has attached it.
        mInfoHighLightedAreas = new HashMap<String, ArrayList<HighLightedArea>>();
        // Created on first use by registerInfoWindowListener.
        mRegisteredListenersInfoWidowControllers = null;
    }

    /**
     * aligning the frame of GraphViewerController
     */
    @Override
    public void align() {
        // The frame is refreshed every time, but the tooltip, highlight and resize work runs only
        // when the viewer's layout params differ from it, so repeated calls with an unchanged
        // frame do little.
        actualFrame = new RectF(gridGraphViewerController.getGraphFrame());
        if (mGraphViewer != null && !IsCurrentFrameSameWithActualFrame(actualFrame)) {
            Log.d("GraphPerformanceTest", "align");
            // The tooltip state is saved before closing it so that loadModel or drawInTextureView
            // can reopen it at the new size.
            mIsTooltipMode = IsTooltipMode();
            if (mIsTooltipMode)
                DismissTooltip();
            ClearHighLight();
            syncActualFrame();
        }
    }

    /**
     * get the graph element center by given row name and column name.
     *
     * @param iRowNames row name
     * @param iColNames column name
     * @return Point center
     */
    public Point GetDataPointCenter(ArrayList<String> iRowNames, ArrayList<String> iColNames) {
        // (-1, -1) comes back unchanged when the request fails, throws or is interrupted.
        final Point lCenter = new Point(-1, -1);
        // The callback releases this semaphore, so the acquire below blocks the calling thread
        // until the response has been parsed.
        final Semaphore semaphore = new Semaphore(0);
        try {

            RequestHelper.getGraphElementCenter((MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), (RWTemplateDef) rwNode.getNodeDef(),
                    ((RWGrid) rwNode).getSliceID(), iRowNames.size(), iRowNames, iColNames.size(), iColNames,
                    new RequestTransport.Callback() {
                        public void reportProgress(int iVal) {
                        }

                        public void returnResponse(String iRes, boolean iSuccess) {
                            if (iSuccess) {
                                // Each run of decimal digits is read as a number and stored when a
                                // non-digit ends it: the first into x, any later one into y. For
                                // "[120,45]" the comma stores 120 in x and the closing bracket
                                // stores 45 in y. A minus sign counts as a separator, and digits
                                // at the very end of the reply are never stored.
                                int len = iRes.length();
                                int lNum = 0;
                                boolean lFoundNum = false;
                                for (int i = 0; i < len; i++) {
                                    if (iRes.charAt(i) >= '0' && iRes.charAt(i) <= '9') {
                                        lFoundNum = true;
                                        lNum = lNum * 10 + iRes.charAt(i) - '0';
                                    } else {
                                        if (lFoundNum) {
                                            if (lCenter.x == -1)
                                                lCenter.x = lNum;
                                            else
                                                lCenter.y = lNum;
                                            lFoundNum = false;
                                            lNum = 0;
                                        } else
                                            continue;
                                    }
                                }
                            }
                            // Released after a failed request too, so the waiting thread always
                            // resumes.
                            semaphore.release();
                        }
                    });
            semaphore.acquire();
        } catch (Exception ex) {
            Log.d("Exception", "Get Data Point Center exception   " + ex.getMessage());
            return lCenter;
        }
        return lCenter;
    }

    /**
     * Walks from the template controller up through each parent; any hidden ancestor, or the lack
     * of a root controller, makes the graph count as not visible.
     */
    private boolean areAncestorsVisible() {
        boolean lIsVisible = true;
        IViewerController lAncestorController = templateViewerController;
        RootViewerController lRootViewerController = templateViewerController.getRootViewerController();
        if (lRootViewerController != null) {
            for (;
                 lAncestorController != null; lAncestorController = lAncestorController.getParentController()) {
                if (!lAncestorController.isViewerVisible()) {
                    lIsVisible = false;
                    break;
                }
            }
        } else
            lIsVisible = false;
        return lIsVisible;
    }

    // for incremental rendering, after get all data, redraw and update

    /**
     * get the graphviewer data
     *
     * @param eventInfo eventInfo
     */
    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
        // The callback carried by this event replaces any earlier one; it is cleared again once
        // all phases have been reported.
        mHandleEventCallback = null;
        if(eventInfo != null) {
            mHandleEventCallback = (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
        }

        // A reload happens only after the first rendering, with the viewer attached to a window,
        // the template model loaded and every ancestor visible. Otherwise the callback is told at
        // once that all phases are done, so the caller does not wait.
        if (!mIsInitialRendering && mGraphViewer.isViewOnWindow() && templateViewerController.isModelLoaded() && areAncestorsVisible()) {
            mIsDataChanged = true;
            mIsTooltipMode = IsTooltipMode();
            if (mIsTooltipMode)
                DismissTooltip();
            ClearHighLight();

            // Marking the surface available and turning on animation lets the next
            // drawInTextureView render the changed data with animation; loadModel goes to a new
            // thread because it blocks on request semaphores.
            mIsSurfaceTextureAvailable = true;
            mIsNeedAnimation = true;
            new Thread(new Runnable() {
                public void run() {
                    loadModel();
                }
            }).start();
        } else {
            if (mHandleEventCallback != null) {
                mHandleEventCallback.notifyAllHandleEventPhases(getTemplateViewerController());
                mHandleEventCallback = null;
            }
        }
    }

    /**
     * update graph frame when rotation
     * @param completionRunnable Runnable
     */
    public void onDeviceDidRotate(Runnable completionRunnable) {
        // Animation is turned off so the resized graph is redrawn without it. The resize runs only
        // when the template frame is valid and the frame actually changed, and completionRunnable
        // runs in every case.
        actualFrame = new RectF(gridGraphViewerController.getGraphFrame());
        mIsNeedAnimation = false;
        if (templateViewerController.isFrameValid && mGraphViewer != null && !IsCurrentFrameSameWithActualFrame(actualFrame)) {
            Log.d("GraphPerformanceTest", "onDeviceDidRotate");
            mIsTooltipMode = IsTooltipMode();
            if (mIsTooltipMode)
                DismissTooltip();
            ClearHighLight();
            syncActualFrame();
        }
        if (completionRunnable != null)
            completionRunnable.run();
    }


    /**
     * Reload and redraw the graph.
     */
    public void DoGraphUpdate() {
        // if the current backend mode will change
        if (mIsBackendModelWillChange) {
            // Parked until onFinishUpdateBackendModel, which clears this and calls the method
            // again.
            mPendingOnBackendToUpdateGraph = true;
        } else {
            // Only one render at a time: while drawInTextureView has a request out, the update is
            // recorded in mHasGraphUpdateRunnable and replayed when that render finishes.
            if (mIsRenderGraphRequestBack) {
                Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate Start");
                // Makes the canvas branch of loadModel refetch even when data is cached, and lets
                // drawInTextureView render.
                mIsNeedReloadGraphData = true;
                mIsSurfaceTextureAvailable = true;
                mHasGraphUpdateRunnable = false;
                new Thread(mGraphUpdateRunnable).start();
            } else {
                Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate wait");
                mHasGraphUpdateRunnable = true;
            }
        }
    }

    /**
     * updating the graph viewer when animation
     */
    public void startGraphAnimation() {
        Log.d("GraphPerformanceTest", "startGraphAnimation");

        // Canvas drawing only needs the animation flag and an invalidate; OpenGL drawing blocks on
        // a backend request, so it runs on a new thread.
        if (!mIsUseOpenGLRendering) {
            mGraphViewer.setGraphAnimationEnable(true);
            mGraphViewer.invalidate();
        } else
            new Thread(new Runnable() {
                public void run() {
                    drawInTextureView();
                }
            }).start();
    }


    /**
     * handle the graph selection
     *
     * @param x x-axis
     * @param y y-axis
     */
    public void HandleGraphSelection(int x, int y) {
        // The backend is asked which areas lie at (x, y). With a target, the areas are
        // highlighted, info windows for the target key get the highlight listener, and a selection
        // manipulation runs. Without one, open info windows are dismissed and DoDeselection sends
        // the same point once more. Failed replies and exceptions leave the state unchanged.
        try {
            mCurPoint = new Point(x, y);
            RequestHelper.getSelectHighLightArea((MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), (RWTemplateDef) rwNode.getNodeDef(),
                    ((RWGrid) rwNode).getSliceID(), x, y, new RequestTransport.Callback() {
                        public void reportProgress(int iVal) {}

                        public void returnResponse(String iRes, boolean iSuccess) {

                            if (iSuccess) {
                                GraphViewerController.this.mHighLightedAreaJSON = iRes;
                                GraphViewerController.this.hParserHighLightedArea();
                                if (GraphViewerController.this.mHasTarget) {
                                    GraphViewerController.this.hHighLightSelectedArea();
                                    GraphViewerController.this.registerInfoWindowListener(GraphViewerController.this.mTargetKey);
                                    GraphViewerController.this.hApplySelectionAction(GraphViewerController.this.mCurPoint);
                                } else {
                                    GraphViewerController.this.DismissInfoWindows();
                                    GraphViewerController.this.DoDeselection();
                                }
                            }
                        }
                    });
        } catch (Exception e1) {}

    }

    /**
     * update the tip text for the clicked point
     *
     * @param x x-axis
     * @param y y-axis
     */
    public void UpdateTooltip(int x, int y) {
        // The tooltip controller is created on first use.
        if (mGraphTooltipViewerController == null)
            mGraphTooltipViewerController = new GraphTooltipViewerController(this);
        mGraphTooltipViewerController.UpdateTooltip(x, y);
    }


    /**
     * get all higtlighted areas for graph
     *
     * @return high lighted areas list
     */
    public ArrayList<HighLightedArea> getHighLightedAreas() {
        // A shallow copy: callers can keep the list while later selections replace
        // mHighLightedAreas, but the area objects themselves are shared.
        return (mHighLightedAreas == null) ? null : (ArrayList<HighLightedArea>) mHighLightedAreas.clone();
    }

    /**
     * load data from backend
     */
    @Override
    public void loadModel() {
        // Two paths. With OpenGL rendering, data is fetched with getGraphDataReady and parsed, and
        // drawing is left to drawInTextureView. With canvas rendering, data is fetched only when
        // missing or a reload is pending, parsed into mChart, and the GraphViewer is invalidated.
        // The handle-event callback is told about readiness on success and after a failed fetch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transparency check can switch mIsUseOpenGLRendering off, so it runs before the
            // branch below reads that flag; on older versions the default OpenGL path is kept.
            checkGraphBackgroundTransparent();
        }
        final Semaphore semaphore;
        if (mIsUseOpenGLRendering) {
            // The size is fixed on the first load only, with -1 meaning unset. For a report taller
            // than it is wide, the height becomes width*width/height: a 400x800 frame gives
            // 400*400/800 = 200. The graph is then 400x200, and the bottom of actualFrame moves up
            // to match.
            if (mGraphWidth == -1 || mGraphHeight == -1) {
                if (rwNode.getRWDocModel().isReport()) {
                    if (actualFrame.height() > actualFrame.width()) {
                        float lActualHeight = actualFrame.width() * actualFrame.width() / actualFrame.height();
                        actualFrame.bottom = actualFrame.top + lActualHeight;
                        mGraphWidth = (int) actualFrame.width();
                        mGraphHeight = (int) lActualHeight;
                    } else {
                        mGraphWidth = (int) actualFrame.width();
                        mGraphHeight = (int) actualFrame.height();
                    }
                } else {
                    mGraphWidth = (int) actualFrame.width();
                    mGraphHeight = (int) actualFrame.height();
                }
            }
            semaphore = new Semaphore(0);
            try {
                // Cleared until the reply arrives. The callback and the delayed check below share
                // mLoadSpinnerLock, so the spinner is added only if no reply came within 300 ms,
                // and an arriving reply removes any spinner already shown.
                mIsLoadModelRequestBack = false;
                RequestHelper.getGraphDataReady(getCommander().getDocumentViewerActivity(), (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), rwNode.getRWDocModel().getMessageID(),
                        (RWTemplateDef) rwNode.getNodeDef(), ((RWGrid) rwNode).getSliceID(), rwNode.getRWDocModel().isReport(), templateViewerController , mIsNeedAnimation, mIsDataChanged,
                        new RequestTransport.Callback() {
                            public void reportProgress(int iVal) {}

                            public void returnResponse(String iRes, boolean iSuccess) {
                                synchronized (mLoadSpinnerLock) {
                                        mIsLoadModelRequestBack = true;
                                        ((RWGrid) rwNode).setGraphData(iRes);
                                        setLoadModelSuccess(iSuccess);
                                        RemoveLoadingSpinner();
                                }
                                semaphore.release();
                            }
                        });

                    getGraphViewer().postDelayed(new Runnable() {
                        public void run() {
                            synchronized ( mLoadSpinnerLock ) {
                                if ( !mIsLoadModelRequestBack )
                                    AddLoadingSpinner();
                            }
                        }
                    }, 300);

                // Blocks this worker until the callback has stored the data, which it does even on
                // failure; a null result is turned into an exception so the catch below reports
                // content-ready and stops.
                semaphore.acquire();
                if (((RWGrid) rwNode).getGraphData() == null) {
                    throw new Exception("Load model return data is null");
                }
                // On the first load the texture and text viewers are created on the UI thread, and
                // this thread waits for a permit on mRenderInsSemaphore before parsing.
                if (mIsInitialRendering && !mIsSurfaceTextureAvailable) {
                    getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hPopulateViewerContent();
                        }
                    });
                    mRenderInsSemaphore.acquire();
                }
            } catch (Exception ex) {
                Log.d("Exception", "Load model exception   " + ex.getMessage());
                if (getHandleEventCallback() != null && !mIsUseMultThreadToParserGraphJSON)
                    getHandleEventCallback().notifyHandleEventPhasesToViewerContentReady(getTemplateViewerController());
                return;
            }
            // mChart is reused: it is reset and bound to this controller again before the parser
            // fills it.
            mChart.Reset();
            mChart.SetGraphViewerController(this);

            boolean paserSuccessed = false;

            try {
                // isReadyForDrawing reports false while the parser fills mChart.
                setIsReadyForDrawing(false);
                if (((RWGrid) rwNode).getGraphData() != null) {
                    InputStream JSONGraphStream = new ByteArrayInputStream(((RWGrid) rwNode).getGraphData().getBytes());
                    GraphJSONStringParser mJSONPaser = new GraphJSONStringParser(JSONGraphStream, this);
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   parser json begin");
                    paserSuccessed = mJSONPaser.readJSONGraphStream();
                    // The parsed graph type is recorded for tracking, once per node and label.
                    addGraphTypeToTrackData(GetJSONGraph().GraphType);
                }
                setIsReadyForDrawing(true);
                // After a successful parse of a graph that is still open, the text viewer is
                // flagged and redrawn, and this thread waits on mRenderInsSemaphore before
                // clearing the flag; destroyController releases a permit while the flag is set, so
                // closing the graph ends this wait.
                if (paserSuccessed && !mIsGraphTobeClosed) {
                    if (mGraphTextViewer != null) {
                        mIsTextNeedToUpdated = true;
                        mGraphTextViewer.postInvalidate();
                        mRenderInsSemaphore.acquire();
                        mIsTextNeedToUpdated = false;
                    }
                }
            } catch (Exception ex) {
                Log.d("Exception", Thread.currentThread().getName() + "Parser json Exception catch :  " + ex.getMessage());
                if (getHandleEventCallback() != null)
                    getHandleEventCallback().notifyHandleEventPhasesToViewerContentReady(getTemplateViewerController());
                return;
            }
            if (getHandleEventCallback() != null)
                getHandleEventCallback().notifyHandleEventPhasesToViewerContentReady(getTemplateViewerController());
        } else {
            // Canvas path: data is refetched only when none is cached or DoGraphUpdate asked for a
            // reload. A fetch already waiting on its reply (mIsLoadModelRequestBack false) makes
            // this call return without doing anything.
            if (((RWGrid) rwNode).getGraphData() == null || mIsNeedReloadGraphData) {
                if (!mIsLoadModelRequestBack)
                    return;
                mIsLoadModelRequestBack = false;
                mIsModelLoaded = false;
                semaphore = new Semaphore(0);
                try {
                    RequestHelper.getGraphDataBySlice(getCommander().getDocumentViewerActivity(), (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), rwNode.getRWDocModel().getMessageID(),
                            (RWTemplateDef) rwNode.getNodeDef(), ((RWGrid) rwNode).getSliceID(), rwNode.getRWDocModel().isReport(), templateViewerController,
                            mIsNeedAnimation, mIsDataChanged, new RequestTransport.Callback() {
                                public void reportProgress(int iVal) {}

                                public void returnResponse(String iRes, boolean iSuccess) {
                                    // Data is stored only on success. A failed refetch with
                                    // earlier data cached keeps and parses that data again; only
                                    // when nothing is cached does the null check below throw.
                                    if (iSuccess) {
                                        ((RWGrid) rwNode).setGraphData(iRes);
                                    }
                                    semaphore.release();
                                }
                            });
                    semaphore.acquire();
                    if (((RWGrid) rwNode).getGraphData() == null)
                        throw new Exception();
                } catch (Exception e1) {
                    // The flag is restored so later loads are not blocked, and the callback gets
                    // every phase at once because no drawing follows.
                    mIsLoadModelRequestBack = true;
                    if (getHandleEventCallback() != null) {
                        getHandleEventCallback().notifyAllHandleEventPhases(getTemplateViewerController());
                        mHandleEventCallback = null;
                    }
                    return;
                }
            }
            // Reopens a tooltip that was open before a resize or data change, now that fresh data
            // is present.
            if (mIsTooltipMode)
                HandleTooltipAfterRotation();
            boolean paserSuccessed = false;

            try {
                mParseStartTime = System.currentTimeMillis();
                if (mChart == null)
                    mChart = new JSONGraph();
                else
                    mChart.Reset();
                mChart.SetGraphViewerController(this);
                mIsReadyForDrawing = false;
                mFormatListString = null;
                mUnitListString = null;

                // The flag is cleared here, so the single-stream parse below is the branch taken
                // and the final content-ready notification is not skipped.
                mIsUseMultThreadToParserGraphJSON = false;

                if (mIsUseMultThreadToParserGraphJSON) {
                    if (getHandleEventCallback() != null)
                        getHandleEventCallback().notifyHandleEventPhasesToViewerContentReady(getTemplateViewerController());
                    mChart.SetEnableIncrementalRender(true);
                    // The JSON is split at the "FormatList" key. For {"U":1,"FormatList":2} the
                    // index points at F, so the unit part is everything before the comma plus a
                    // closing brace, {"U":1}, and the format part is an opening brace plus the
                    // rest from the quote, {"FormatList":2}. The split relies on a comma and quote
                    // standing directly before the key.
                    int lSeperateIndex = ((RWGrid) rwNode).getGraphData().indexOf("FormatList");
                    // An index of 0 or -1 means no split, and the whole string is parsed as unit
                    // data.
                    if (lSeperateIndex > 0) {
                        mUnitListString = ((RWGrid) rwNode).getGraphData().substring(0, lSeperateIndex - 2) + "}";
                        mFormatListString = "{" + ((RWGrid) rwNode).getGraphData().substring(lSeperateIndex - 1);
                    } else {
                        mUnitListString = ((RWGrid) rwNode).getGraphData();
                    }
                    if (mUnitListString != null)
                        new Thread(new Runnable() {
                            public void run() {
                                double lUnitThreadStartTime = System.currentTimeMillis();
                                InputStream JSONGraphStream = new ByteArrayInputStream(mUnitListString.getBytes());
                                GraphJSONStringParser mJSONPaser = new GraphJSONStringParser(JSONGraphStream, GraphViewerController.this);
                                try {
                                    mJSONPaser.readJSONGraphStream();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                double lFormatThreadEndTime = System.currentTimeMillis();
                                Log.d("GraphPerformanceTest", "GraphUnitListThreadTime = " + String.valueOf(lFormatThreadEndTime - lUnitThreadStartTime));
                                Log.d("GraphPerformanceTest", "Mult-Thread JSONParserTime = " + String.valueOf(System.currentTimeMillis() - mParseStartTime));
                            }
                        }).start();

                    if (mFormatListString != null) {
                        InputStream JSONGraphStream = new ByteArrayInputStream(mFormatListString.getBytes());
                        paserSuccessed = new GraphJSONStringParser(JSONGraphStream, this).readJSONGraphStream();
                    }
                    setIsReadyForDrawing(true);
                } else {
                    InputStream JSONGraphStream = new ByteArrayInputStream(((RWGrid) rwNode).getGraphData().getBytes());
                    paserSuccessed = new GraphJSONStringParser(JSONGraphStream, this).readJSONGraphStream();
                    setIsReadyForDrawing(true);
                }
            } catch (Exception e1) {
                return;
            }

            // A failed parse drops the chart, so GetJSONGraph then returns null rather than a
            // partly filled chart.
            if (!paserSuccessed)
                mChart = null;
            // Marks the load as finished and allows the next fetch.
            mIsModelLoaded = true;
            mIsNeedReloadGraphData = false;
            mIsLoadModelRequestBack = true;

            if (getHandleEventCallback() != null && !mIsUseMultThreadToParserGraphJSON)
                getHandleEventCallback().notifyHandleEventPhasesToViewerContentReady(getTemplateViewerController());
            // Canvas drawing is triggered from this worker thread through postInvalidate.
            mGraphViewer.postInvalidate();
        }
    }

    /**
     * Reads the transparency reply leniently: a "transparent" value of "1" selects canvas drawing,
     * any other value selects OpenGL, and other keys are skipped. Without that key the current
     * mode is kept; the reply must be a JSON object or the reader throws.
     */
    public void setIsUseOpenGLRendering(String result) throws IOException {
        InputStream retultStream = new ByteArrayInputStream(result.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(retultStream, "UTF-8"));
        reader.setLenient(true);

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("transparent")) {
                if (reader.nextString().equals("1"))
                    mIsUseOpenGLRendering = false;
                else
                    mIsUseOpenGLRendering = true;
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
    }

    public void setLoadModelSuccess(boolean iLoadModelSuccess) {
        mIsLoadModelSuccess = iLoadModelSuccess;
    }

    /**
     * Get the graph bounds bitmap.
     *
     * @param iIsOnlyForGraph true if only get the graph bitmap, otherwise false
     * @param scaleX          horizontal scale
     * @param scaleY          vertical scale
     * @return original graph bitmap
     */
    public Bitmap getGraphViewerBitmap(boolean iIsOnlyForGraph, float scaleX, float scaleY) {
        // Null is returned when there is no texture viewer, a render is in flight, an ancestor is
        // hidden, the viewer is wholly off screen, or the texture yields no bitmap.
        Bitmap lOriginalGraphBitmap = null;
        GLTextureViewer lTextureViewer = getTextureViewer();
        if (lTextureViewer == null || !mIsRenderGraphRequestBack || !areAncestorsVisible())
            return lOriginalGraphBitmap;
        Rect lIntersectionFrame = new Rect();
        Point lGraphPoint = new Point();
        if (!lTextureViewer.getGlobalVisibleRect(lIntersectionFrame, lGraphPoint))
            return lOriginalGraphBitmap;
        // getGlobalVisibleRect gives the visible part in screen coordinates together with the
        // view's offset, and subtracting the offset makes it local. A viewer at (100, 200) with
        // visible rect (100, 250, 500, 600) gives (0, 50, 400, 400).
        lIntersectionFrame.offset(-lGraphPoint.x, -lGraphPoint.y);

        // The capture size is the scaled viewer size, grown where needed to cover the visible part
        // so that the later crop stays inside the bitmap.
        Rect lGraphFrame = new Rect(0, 0, Math.round(lTextureViewer.getWidth() * scaleX), Math.round(lTextureViewer.getHeight() * scaleY));
        lGraphFrame.right = lGraphFrame.right < lIntersectionFrame.right ? lIntersectionFrame.right : lGraphFrame.right;
        lGraphFrame.bottom = lGraphFrame.bottom < lIntersectionFrame.bottom ? lIntersectionFrame.bottom : lGraphFrame.bottom;
        lOriginalGraphBitmap = lTextureViewer.getBitmap(lGraphFrame.width(), lGraphFrame.height());

        if (lOriginalGraphBitmap == null)
            return lOriginalGraphBitmap;
        // Labels and legends come from the separate text viewer, so they are drawn into their own
        // bitmap at the same scale and laid over the texture capture.
        Canvas lCanvas = new Canvas(lOriginalGraphBitmap);
        if (lOriginalGraphBitmap != null) {
            Bitmap lTextBitmap = Bitmap.createBitmap(lGraphFrame.width(), lGraphFrame.height(), Bitmap.Config.ARGB_8888);
            Canvas lTextCanvas = new Canvas(lTextBitmap);
            lTextCanvas.scale(scaleX, scaleY);
            getTextViewer().draw(lTextCanvas);
            lCanvas.drawBitmap(lTextBitmap, 0, 0, null);
        }
        // Unless only the graph is wanted, the highlight layer is laid over as well and the result
        // is cropped to the visible part.
        if (!iIsOnlyForGraph) {
            if (getGraphHighLightViewerController() != null && getGraphHighLightViewerController().getHighLightViewer() != null) {
                final Bitmap launchChartViewerBitmap =
                        Bitmap.createBitmap(lGraphFrame.width(), lGraphFrame.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(launchChartViewerBitmap);
                canvas.scale(scaleX, scaleY);
                getGraphHighLightViewerController().getHighLightViewer().draw(canvas);
                lCanvas.drawBitmap(launchChartViewerBitmap, 0, 0, null);
            }
            lOriginalGraphBitmap = Bitmap.createBitmap(lOriginalGraphBitmap, lIntersectionFrame.left, lIntersectionFrame.top,
                    lIntersectionFrame.width(), lIntersectionFrame.height());
        }
        return lOriginalGraphBitmap;
    }

    @Override
    public void populateViewerContent() {
    }

    /**
     * Set initial highlight area list
     */
    public void SetInitHighLightAreaList(ArrayList<HighLightedArea> iHighLightedAreas) {
        mInitHighLightedAreas = iHighLightedAreas;
    }

    public void ClearInitialHighLightedAreas() {
        // Only when initial areas exist: dropping them redraws the highlight from the remaining
        // selection areas.
        if (mInitHighLightedAreas != null) {
            mInitHighLightedAreas = null;
            hHighLightSelectedArea();
        }
    }

    /**
     * Clear graph highlight
     */
    public void ClearHighLight() {
        // Lists are cleared only once a highlight controller exists; before that nothing has been
        // drawn.
        if (mGraphHighLightViewerController != null) {
            mHighLightedAreas = null;
            mInitHighLightedAreas = null;
            getGraphHighLightViewerController().clearHighLight();

        }
    }

    /**
     * Clear previous graph highlights and refresh
     */
    public void ClearHighLight(ArrayList<HighLightedArea> iList) {
        // Removes from the current highlight every area equal to one in iList, then redraws:
        // current [A, B, C] with iList [B] leaves [A, C]. A null argument, or no current list,
        // does nothing.
        if (iList != null && mHighLightedAreas != null) {
            ArrayList<HighLightedArea> lTempList = new ArrayList<HighLightedArea>();
            for (int i = 0; i < mHighLightedAreas.size(); i++) {
                boolean lFound = false;
                for (int j = 0; j < iList.size(); j++) {
                    if (mHighLightedAreas.get(i).equals(iList.get(j))) {
                        lFound = true;
                        break;
                    }
                }
                if (!lFound) {
                    lTempList.add(mHighLightedAreas.get(i));
                }
            }
            mHighLightedAreas = lTempList;
            hHighLightSelectedArea();
        }
    }

    /**
     * Dismiss tool tip
     */
    public void DismissTooltip() {
        if (mGraphTooltipViewerController != null)
            getGraphTooltipViewerController().dismissTooltipViewers();
    }

    /**
     * Dismiss info window for sub document part
     */
    public void DismissInfoWindows() {
        // Uses the target key from the most recent selection reply that had a target.
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(templateViewerController, mTargetKey);
    }

    /**
     * Performs deselection on graph
     */
    public void DoDeselection() {
        // Sends the last selection point again, then clears it, so repeated calls do nothing until
        // HandleGraphSelection sets a new point.
        if (mCurPoint != null) {
            Point lCurPoint = new Point(mCurPoint.x, mCurPoint.y);
            HandleGraphSelection(lCurPoint.x, lCurPoint.y);
            mCurPoint = null;
        }
    }

    @Override
    public void destroyController() {
        // Teardown order: stop backend-model notifications, close the tooltip, detach info-window
        // listeners, then mark the graph as closing before releasing permits, so a thread that
        // wakes sees the flag.
        commander.unRegisterAsBackendModelUpdateListener(this);
        DismissTooltip();
        if (mRegisteredListenersInfoWidowControllers != null)
            for (int i = 0; i < mRegisteredListenersInfoWidowControllers.size(); i++)
                mRegisteredListenersInfoWidowControllers.get(i).unregisterInfoWindowListener(mInfoWindowListener);
        mIsGraphTobeClosed = true;
        // This permit frees loadModel if it is waiting for the text redraw; the unconditional
        // release below frees any other waiter on mRenderInsSemaphore.
        if (mIsTextNeedToUpdated)
            mRenderInsSemaphore.release();
        try {
            Log.d("GraphPerformanceTest", this.toString() + "destroy controller  release!");
            mRenderInsSemaphore.release();
            // With a render in flight, the backend is asked to stop it, using slice id -1 for
            // reports; this thread then pauses 100 ms.
            if (!mIsRenderGraphRequestBack) {
                int lSliceId = ((RWGrid) rwNode).getSliceID();
                if (rwNode.getRWDocModel().isReport())
                    lSliceId = -1;
                RequestHelper.stopGraphRendering((MstrApplication) getCommander().getDocumentViewerActivity().getApplication(),
                        (RWTemplateDef) rwNode.getNodeDef(), lSliceId,
                        new RequestTransport.Callback() {
                            @Override
                            public void reportProgress(int iNum) {
                            }

                            @Override
                            public void returnResponse(String iXml, boolean iSuccess) {
                            }
                        });
                Thread.sleep(100);

            }
        } catch (Exception e1) {}
    }

    public void setGraphAnimationEnable(boolean iAnimationEnable) {
        mIsNeedAnimation = iAnimationEnable;
    }

    public void onAnimationEnd() {
        gridGraphViewerController.onAnimationEnd();
    }

    public GraphTooltipViewerController getGraphTooltipViewerController() {
        return mGraphTooltipViewerController;
    }

    public void addHighLightViewer(View iView, RelativeLayout.LayoutParams iLayoutParams) {
        // Only HighLightViewer instances are added to or removed from the GraphViewer; other views
        // are ignored.
        if (iView instanceof HighLightViewer)
            mGraphViewer.addView(iView, iLayoutParams);
    }

    public void removeHighLightViewer(View iView) {
        if (iView instanceof HighLightViewer)
            mGraphViewer.removeView(iView);
    }

    public boolean IsTooltipMode() {
        // With no tooltip controller yet, the graph is never in tooltip mode.
        return (mGraphTooltipViewerController == null) ? false : mGraphTooltipViewerController.IsTooltipMode();
    }

    /**
     * The tooltip controller is created on first use.
     */
    public void HandleTooltipAfterRotation() {
        if (mGraphTooltipViewerController == null)
            mGraphTooltipViewerController = new GraphTooltipViewerController(this);
        mGraphTooltipViewerController.UpdateTooltipAfterRotation();
    }


    public HighLightViewerController getGraphHighLightViewerController() {
        return mGraphHighLightViewerController;
    }

    public GridGraphViewerController getGridGraphViewerController() {
        return gridGraphViewerController;
    }

    public void setGridGraphViewerController(GridGraphViewerController gridGraphViewerController) {
        this.gridGraphViewerController = gridGraphViewerController;
    }

    public Commander getCommander() {
        return commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    /**
     * get the container for graphics for drawing
     *
     * @return the viewer
     */
    public GraphViewer getGraphViewer() {
        return mGraphViewer;
    }

    public RWNode getRwNode() {
        return rwNode;
    }

    /**
     * set the RWNode
     *
     * @param rwNode
     */
    public void setRwNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }

    public TemplateViewerController getTemplateViewerController() {
        return templateViewerController;
    }

    public void setTemplateViewerController(TemplateViewerController templateViewerController) {
        this.templateViewerController = templateViewerController;
    }

    /**
     * get actual frame
     *
     * @return actual frame
     */
    public RectF getActualFrame() {
        return actualFrame;
    }

    /**
     * set actual frame
     *
     * @param actualFrame
     */
    public void setActualFrame(RectF actualFrame) {
        this.actualFrame = actualFrame;
    }

    /**
     * Returns whether model is loaded or not
     *
     * @return true if model is loaded, otherwise false
     */
    public boolean getIsModelLoaded() {
        return mIsModelLoaded;
    }

    /**
     * Returns whether support animation or not
     *
     * @return true always
     */
    public boolean isHasAnimation() {
        return true;
    }

    /**
     * set current texture viewer alpha
     *
     * @param iAlpha
     */
    public void setTextureViewerAlpha(float iAlpha) {
        // The value is stored even when no texture viewer exists yet, so hPopulateViewerContent
        // can apply it; an existing viewer is also made visible.
        mTextureViewCurrentAlpha = iAlpha;
        if (mGLTextureViewer != null) {
            mGLTextureViewer.setVisibility(View.VISIBLE);
            mGLTextureViewer.setAlpha(iAlpha);
        }
    }

    /**
     * Returns weather the graph is ready to be drawn or not
     *
     * @return true if ready for drawing otherwise false
     */
    public boolean isReadyForDrawing() {
        return mIsReadyForDrawing;
    }

    /**
     * Set whether the graph is ready to be drawn or not
     *
     * @param iIsReady true if ready for drawing otherwise false
     */
    public void setIsReadyForDrawing(boolean iIsReady) {
        mIsReadyForDrawing = iIsReady;
    }

    /**
     * Records the latest parsed position on the chart and asks for a redraw; any exception, such
     * as mChart being null after a failed parse, is ignored.
     */
    public void setParsedGraphRenderIns(int iUnitIndex, int iRenderInsIndex) {
        try {
            mChart.SetCurrentUnitIndex(iUnitIndex);
            mChart.SetCurrentRenderInsIndex(iRenderInsIndex);
            mChart.SetRenderInsUpdated(true);
            getGraphViewer().postInvalidate();
        } catch (Exception ex) {
        }
    }

    /**
     * Get the current incremental render index which is parsed
     *
     * @return the parsed render instruction index
     */
    public ArrayList<Integer> getParsedGraphRenderInsIndex() {
        // Returns [updated flag as 1 or 0, unit index, render instruction index] and resets the
        // updated flag. It takes a permit from mRenderInsSemaphore and gives it back, so it blocks
        // until other code has released one; an interrupt yields null.
        ArrayList<Integer> lResult = new ArrayList<Integer>();
        try {
            mRenderInsSemaphore.acquire();
            lResult.add(mRenderInsUpdated ? 1 : 0);
            lResult.add(mParsedGraphUnitIndex);
            lResult.add(mParsedUnitRenderInsIndex);
            mRenderInsUpdated = false;
            mRenderInsSemaphore.release();
        } catch (Exception ex) {
            lResult = null;
        }
        return lResult;
    }

    public IViewerController.HandleEventCallback getHandleEventCallback() {
        return mHandleEventCallback;
    }

    public void clearHandleEventCallback() {
        mHandleEventCallback = null;
    }

    /**
     * Set the boolean for weather the surface texture is available or not
     *
     * @param iAvailable true if surface texture is available otherwise false
     */
    public void setSurfaceTextureAvailable(boolean iAvailable) {
        mIsSurfaceTextureAvailable = iAvailable;
    }

    public boolean isOpenGLRendering() {
        return mIsUseOpenGLRendering;
    }

    public boolean isUseMultipleThreadsJsonPaser() {
        return mIsUseMultThreadToParserGraphJSON;
    }

    /**
     * Returns weather text view need to be updated or not
     *
     * @return true if need to be updated, otherwise false
     */
    public boolean isTextNeedToBeUpdated() {
        return mIsTextNeedToUpdated;
    }

    /**
     * GraphCell need to check whether it is the first time rendering
     *
     * @return true if first time rendering otherwise false
     */
    public boolean isInitialRendering() {
        return mIsInitialRendering;
    }

    /**
     * Set the mIsInitialRendering variable
     *
     * @param iIsInitialRendering true or false
     */
    public void setInitialRendering(boolean iIsInitialRendering) {
        mIsInitialRendering = iIsInitialRendering;
    }

    /**
     * Returns the global Texture viewer that represents the visualization of the graph
     *
     * @return texture viewer
     */
    public GLTextureViewer getTextureViewer() {
        return mGLTextureViewer;
    }

    /**
     * Returns the global text viewer that represents the axis labels description, legends for graph
     *
     * @return text viewer
     */
    public GraphTextViewer getTextViewer() {
        return mGraphTextViewer;
    }

    /**
     * get object of JSONGraph
     *
     * @return JSONGraph
     */
    public JSONGraph GetJSONGraph() {
        return mChart;
    }

    /**
     * The GraphViewer is placed at the full frame first. The same report height cut as in
     * loadModel follows (400x800 becomes 400x200), and the texture and text viewers get that frame
     * at the origin, since they are children of the GraphViewer.
     */
    protected void syncActualFrame() {
        gridGraphViewerController.syncActualFrameToViewer(mGraphViewer, actualFrame);
        if (rwNode.getRWDocModel().isReport()) {
            if (actualFrame.height() > actualFrame.width()) {
                float lActualHeight = actualFrame.width() * actualFrame.width() / actualFrame.height();
                actualFrame.bottom = actualFrame.top + lActualHeight;
            }
        }

        RectF lTextureFrame = new RectF(0, 0, actualFrame.width(), actualFrame.height());
        if (mGLTextureViewer != null)
            gridGraphViewerController.syncActualFrameToViewer(mGLTextureViewer, lTextureFrame);
        if (mGraphTextViewer != null)
            gridGraphViewerController.syncActualFrameToViewer(mGraphTextViewer, lTextureFrame);
    }

    /**
     * Check weather graph is transparent
     */

    private void checkGraphBackgroundTransparent() {
        // Repeats until one check succeeds. The done flag is copied from lCheckDone, which stays
        // false after a failed request or an unreadable reply, so the next loadModel asks again.
        if (!mIsCheckBackgroundTransparentDone) {
            final Semaphore semaphore = new Semaphore(0);
            // A one-element array, because the anonymous callback can capture only final locals
            // but must hand a result back to this thread.
            final boolean[] lCheckDone = new boolean[] {false};
            try {
                mIsCheckBackgroundTransparentRequestBack = false;
                RequestHelper.checkGraphBackgroundTransparent(
                        getCommander().getDocumentViewerActivity(),
                        (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(),
                        rwNode.getRWDocModel().getMessageID(), (RWTemplateDef) rwNode.getNodeDef(),
                        ((RWGrid) rwNode).getSliceID(), rwNode.getRWDocModel().isReport(),
                        new RequestTransport.Callback() {

                            public void reportProgress(int iVal) {

                            }

                            public void returnResponse(String iRes, boolean iSuccess) {
                                mIsCheckBackgroundTransparentRequestBack = true;
                                try {
                                    if (iSuccess) {
                                        setIsUseOpenGLRendering(iRes);
                                        lCheckDone[0] = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    semaphore.release();
                                }
                            }
                        });
                semaphore.acquire();
                mIsCheckBackgroundTransparentDone = lCheckDone[0];
            } catch (Exception ex) {
                Log.d("Exception", "Check Transparent exception   " + ex.getMessage());
                return;
            }
        }
    }

    /**
     * Initialize texture viewer and text viewer
     */
    private void hPopulateViewerContent() {
        Log.d("GraphPerformanceTest", "StartPopulateViewer");
        // Both children share the fixed graph size at the top-left of the GraphViewer. If that
        // size is still unset, the texture viewer is created but not added and no text viewer is
        // made.
        if (mGraphViewer != null) {
            mGraphViewer.setAlpha(0.99999f);
            mGLTextureViewer = new GLTextureViewer(getCommander().getDocumentViewerActivity(), this);
            mGLTextureViewer.setBackgroundColor(Color.TRANSPARENT);
            mGLTextureViewer.setVisibility(View.VISIBLE);
            mGLTextureViewer.setAlpha(mTextureViewCurrentAlpha);
            if (mGraphWidth != -1 && mGraphHeight != -1) {
                RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(mGraphWidth, mGraphHeight);
                lLayoutParams.topMargin = 0;
                lLayoutParams.leftMargin = 0;
                mGraphViewer.addView(mGLTextureViewer, lLayoutParams);
                mGraphTextViewer = new GraphTextViewer(getCommander().getDocumentViewerActivity(), this);
                mGraphTextViewer.setBackgroundColor(Color.TRANSPARENT);
                mGraphTextViewer.setViewerLayerType(mGraphWidth, mGraphHeight);
                mGraphViewer.addView(mGraphTextViewer, lLayoutParams);
            }
        }
    }

    /**
     * Render the graph into the texture viewer
     */
    private void drawInTextureView() {
        // Canvas mode does nothing here. In OpenGL mode the backend renders only when the surface
        // is available, no render is in flight, the graph is not closing and the last data load
        // succeeded; otherwise animation end and the final phases are reported straight away.
        if (mIsUseOpenGLRendering) {
            Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView begin");
            if (mIsSurfaceTextureAvailable && mIsRenderGraphRequestBack && !mIsGraphTobeClosed && mIsLoadModelSuccess) {
                // Cleared for the whole render, so meanwhile DoGraphUpdate defers and
                // getGraphViewerBitmap returns null; each exit below sets it back.
                mIsRenderGraphRequestBack = false;
                if (getTextureViewer() != null && getTextureViewer().getSurfaceTexture() != null) {
                    final Semaphore semaphore = new Semaphore(0);
                    try {
                        RequestHelper.renderGraphDataBySlice(getCommander().getDocumentViewerActivity(), (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), rwNode.getRWDocModel()
                                .getMessageID(), (RWTemplateDef) rwNode.getNodeDef(), ((RWGrid) rwNode).getSliceID(), rwNode.getRWDocModel().isReport(), templateViewerController, mIsNeedAnimation, mIsDataChanged, getTextureViewer()
                                .getSurfaceTexture(), new RequestTransport.Callback() {
                            public void reportProgress(int iVal) {
                            }

                            public void returnResponse(String iRes, boolean iSuccess) {
                                semaphore.release();
                            }
                        });
                        // Blocks until the backend reports that the render into the surface
                        // texture has finished.
                        semaphore.acquire();
                    } catch (Exception ex) {
                        Log.d("Exception", Thread.currentThread().getName() + "renderGraphDataBySlice Exception catch :  " + ex.getMessage());
                        // On failure the flag is restored and animation end and the final phases
                        // are reported, but a parked update is not replayed.
                        mIsRenderGraphRequestBack = true;
                        onAnimationEnd();
                        if (getHandleEventCallback() != null) {
                            getHandleEventCallback().notifyHandleEventPhasesFromAnimationFinishedToAllFinished(getTemplateViewerController());
                            mHandleEventCallback = null;
                        }
                        return;
                    }
                } else {
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView NULL SurfaceTexture, this should not happen" );
                }

                // Initial highlights are reapplied on the UI thread because doing so adds or
                // invalidates views.
                if (mInitHighLightedAreas != null && !mIsGraphTobeClosed)
                    getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hHighLightSelectedArea();
                        }
                    });
                if (mIsTooltipMode && !mIsGraphTobeClosed && getTemplateViewerController().isViewerVisible())
                    HandleTooltipAfterRotation();
                onAnimationEnd();
                if (getHandleEventCallback() != null) {
                    getHandleEventCallback().notifyHandleEventPhasesFromAnimationFinishedToAllFinished(getTemplateViewerController());
                    mHandleEventCallback = null;
                }
                // Resetting the flags lets the next update render; the surface must be marked
                // available again before another render happens.
                mIsRenderGraphRequestBack = true;
                mIsSurfaceTextureAvailable = false;
                // Runs an update that DoGraphUpdate parked while this render was in flight.
                if (mHasGraphUpdateRunnable && !mIsGraphTobeClosed) {
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Has DoGraphUpdate wait, to Run");
                    DoGraphUpdate();
                }
            } else {
                onAnimationEnd();
                if (getHandleEventCallback() != null) {
                    getHandleEventCallback().notifyHandleEventPhasesFromAnimationFinishedToAllFinished(getTemplateViewerController());
                    mHandleEventCallback = null;
                }
            }
        }

    }

    private RelativeLayout mLoadingView;
    /**
     * OpenGL is the default; checkGraphBackgroundTransparent can switch it off through
     * setIsUseOpenGLRendering.
     */
    private boolean mIsUseOpenGLRendering = true;
    /**
     * True when no data fetch is waiting on its reply; read under mLoadSpinnerLock on the OpenGL
     * path and used to skip overlapping fetches on the canvas path.
     */
    private boolean mIsLoadModelRequestBack = true;
    private boolean mIsLoadModelSuccess = true;
    /**
     * Both stay -1 until loadModel fixes the OpenGL graph size on the first load.
     */
    protected int mGraphWidth = -1;
    protected int mGraphHeight = -1;

    //Used for checking whether the graph background is transparent
    private boolean mIsCheckBackgroundTransparentRequestBack = true;
    private boolean mIsCheckBackgroundTransparentDone = false;
    /**
     * Guards the spinner decision so that the reply and the delayed spinner check cannot
     * interleave.
     */
    private Object mLoadSpinnerLock = new Object();

    /**
     * Add loading layout on graph viewer
     */
    private void AddLoadingSpinner() {
        // An 80x80 progress bar centred in an overlay the size of the graph, added on top of the
        // GraphViewer's children.
        mLoadingView = new RelativeLayout(getCommander().getDocumentViewerActivity());
        mLoadingView.setGravity(Gravity.CENTER);
        ProgressBar proBar = new ProgressBar(getGraphViewer().getContext());
        mLoadingView.addView(proBar, new LinearLayout.LayoutParams(80, 80));
        proBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(mGraphWidth, mGraphHeight);
        lLayoutParams.topMargin = 0;
        lLayoutParams.leftMargin = 0;
        mGraphViewer.addView(mLoadingView, lLayoutParams);
    }

    /**
     * remove loading spinner
     */
    private void RemoveLoadingSpinner() {
        // Removes the spinner only when it is attached, so calling this when no spinner was added
        // does nothing.
        if (mLoadingView != null && mLoadingView.getParent() != null) {
            ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
        }
    }

    private boolean IsCurrentFrameSameWithActualFrame(RectF iActualFrame) {
        // Compares the viewer's layout params with the frame, allowing rounding either way: a left
        // of 10.4 matches margins 10 and 11. The GraphViewer must have RelativeLayout params.
        RelativeLayout.LayoutParams iLayoutParam = (RelativeLayout.LayoutParams) mGraphViewer.getLayoutParams();

        Boolean isSameLeft = (iLayoutParam.leftMargin == Math.floor(iActualFrame.left) || iLayoutParam.leftMargin == Math.ceil(iActualFrame.left)) ? true : false;
        Boolean isSameTop = (iLayoutParam.topMargin == Math.floor(iActualFrame.top) || iLayoutParam.topMargin == Math.ceil(iActualFrame.top)) ? true : false;
        Boolean isSameWidth = (iLayoutParam.width == Math.floor(iActualFrame.width()) || iLayoutParam.width == Math.ceil(iActualFrame.width())) ? true : false;
        Boolean isSameHeight = (iLayoutParam.height == Math.floor(iActualFrame.height()) || iLayoutParam.height == Math.ceil(iActualFrame.height())) ? true : false;

        return isSameHeight && isSameWidth && isSameLeft && isSameTop;
    }

    /**
     * generate the highlighted viewer
     */
    private void generateHighLightedViewer() {
        // Creates the highlight viewer on first use, sized to the rounded actual frame at the
        // top-left; later calls only invalidate it.
        if (mGraphHighLightViewerController == null)
            mGraphHighLightViewerController = new HighLightViewerController(this);
        if (mGraphHighLightViewerController.getHighLightViewer() != null) {
            mGraphHighLightViewerController.getHighLightViewer().invalidate();
        } else {
            HighLightViewer lGraphHighLightViewer = mGraphHighLightViewerController.createHighLightViewer();
            RectF lFrame = getActualFrame();
            RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(Math.round(lFrame.width()), Math.round(lFrame.height()));
            lLayoutParams.topMargin = 0;
            lLayoutParams.leftMargin = 0;
            addHighLightViewer(lGraphHighLightViewer, lLayoutParams);
        }
    }

    /**
     * parser the highlighted area
     */
    private void hParserHighLightedArea() {
        // On a successful parse the area list and target flag are replaced, along with the target
        // key when a target exists; after a read error or failed parse the earlier values stay.
        InputStream JSONGraphTooltipStream = new ByteArrayInputStream(
                mHighLightedAreaJSON.getBytes());
        GraphJSONStringParser mJSONPaser = new GraphJSONStringParser(JSONGraphTooltipStream, this);
        boolean paserSuccessed = false;
        try {
            paserSuccessed = mJSONPaser.readJSONGraphHighLightedAreaStream();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Exception", "ParserHighLightedArea Exception catch :  " + e.getMessage());
            return;
        }
        if (paserSuccessed) {
            mHighLightedAreas = mJSONPaser.GetGraphHighLightedAreaList();
            mHasTarget = mJSONPaser.IsHasTarget();
            if (mHasTarget)
                mTargetKey = mJSONPaser.getTargetKey();
        }
    }

    /**
     * perform selection action on current point
     *
     * @param lCurPoint
     */
    private void hApplySelectionAction(Point lCurPoint) {
        // The popup is anchored to the GraphViewer and, when the first area has a centre, to a 2x2
        // rectangle around it: a centre of (50, 80) gives (49, 79, 51, 81). Only the first area is
        // read, so a reply with a target must also carry at least one area.
        HashMap<String, Object> eventInfo = new HashMap<String, Object>();
        eventInfo.put("POPUP_ANCHOR_VIEW", getGraphViewer());
        mSelectedObjectCenter = mHighLightedAreas.get(0).getShapeCenter();
        if (mSelectedObjectCenter != null) {
            Rect lRect = new Rect((int) mSelectedObjectCenter.x - 1, (int) mSelectedObjectCenter.y - 1, (int) mSelectedObjectCenter.x + 1, (int) mSelectedObjectCenter.y + 1);
            eventInfo.put("POPUP_ANCHOR_RECT", lRect);
        }
        String controlKeyForGraph = ((RWTemplateDef) rwNode.getNodeDef()).getControlKeyForGraph();
        GraphSelectionManipulation lManipulation = new GraphSelectionManipulation(((RWTemplateDef) rwNode.getNodeDef()).getSelectorKeyContext(),
                controlKeyForGraph,
                ((RWGrid) rwNode).getSliceID(), lCurPoint.x, lCurPoint.y, eventInfo, templateViewerController, null);
        // With no centre, or a first area marked as deselect, the manipulation also closes the
        // info window it popped up.
        if (mSelectedObjectCenter == null || mHighLightedAreas.get(0).isDeselect())
            lManipulation.setClosePoppedInfoWindow(true);

        getCommander().execute(lManipulation);
    }

    /**
     * Registered the InfoWindowListener to the current graph
     *
     * @param tks tks of info window
     */
    private void registerInfoWindowListener(String tks) {
        // Each info window triggered for mTargetKey gets the highlight listener and is remembered
        // so that destroyController can unregister it.
        if (mRegisteredListenersInfoWidowControllers == null)
            mRegisteredListenersInfoWidowControllers = new ArrayList<InfoWindowViewerController>();
        List<InfoWindowViewerController> lInfoWindowViewerControllerList = InfoWindowViewerController.getAllTriggeredInfoWindows(getTemplateViewerController(), mTargetKey);
        for (int i = 0; i < lInfoWindowViewerControllerList.size(); i++) {
            lInfoWindowViewerControllerList.get(i).registerInfoWindowListener(mInfoWindowListener);
            mRegisteredListenersInfoWidowControllers.add(lInfoWindowViewerControllerList.get(i));
        }
    }

    /**
     * highlight the selected area regions
     */
    private void hHighLightSelectedArea() {
        // The drawn list is the initial areas followed by the current ones not marked as deselect;
        // the controller gets this merged list, and the viewer is then created or invalidated.
        if (mGraphHighLightViewerController == null)
            mGraphHighLightViewerController = new HighLightViewerController(this);
        ArrayList<HighLightedArea> lHighLightedAreas = new ArrayList<HighLightedArea>();
        if (mInitHighLightedAreas != null)
            for (int i = 0; i < mInitHighLightedAreas.size(); i++)
                lHighLightedAreas.add(mInitHighLightedAreas.get(i));

        if (mHighLightedAreas != null)
            for (int i = 0; i < mHighLightedAreas.size(); i++)
                if (!mHighLightedAreas.get(i).isDeselect())
                    lHighLightedAreas.add(mHighLightedAreas.get(i));
        mGraphHighLightViewerController.resetHighLightedAreaList(lHighLightedAreas);
        generateHighLightedViewer();
    }

    /**
     * Maps the numeric graph type to a tracking label by range: 95 gives "Gauges" and 45 gives
     * "Pie". A value in no range, such as 70, comes back as its decimal string.
     */
    private String getGraphTypeString(int graphType) {
        String typeString = String.valueOf(graphType);
        // Area ,Bar ,Line
        if ((graphType >= 1 && graphType <= 42) || (graphType >= 91 && graphType <= 92) ||
                (graphType >= 102 && graphType <= 105) || (graphType >= 201 && graphType <= 206)) {
            typeString = "Area Bar Line";
        }
        // Pie
        else if (graphType >= 43 && graphType <= 50) {
            typeString = "Pie";
        }
        // Scatter
        else if (graphType >= 51 && graphType <= 54) {
            typeString = "Scatter";
        }
        // Polar
        else if (graphType >= 55 && graphType <= 56) {
            typeString = "Polar";
        }
        // Radar
        else if ((graphType >= 57 && graphType <= 60) || (graphType >= 100 && graphType <= 101) ||
                (graphType >= 106 && graphType <= 108)) {
            typeString = "Radar";
        }
        // Bubble
        else if ((graphType >= 61 && graphType <= 62) || (graphType >= 93 && graphType <= 94)) {
            typeString = "Bubble";
        }
        // Gantt
        else if (graphType == 63) {
            typeString = "Gantt";
        }
        // HiLo...Stock
        else if (graphType >= 64 && graphType <= 69) {
            typeString = "HiLo...Stock";
        }
        // Histogram
        else if (graphType >= 71 && graphType <= 72) {
            typeString = "Histogram";
        }
        // 3D Risers
        else if (graphType >= 74 && graphType <= 77) {
            typeString = "3D Risers";
        }
        // 3D Floating
        else if (graphType >= 78 && graphType <= 79) {
            typeString = "3D Floating";
        }
        // 3D Connect Group
        else if (graphType >= 80 && graphType <= 82) {
            typeString = "3D Connect Group";
        }
        // 3D Connect Series
        else if (graphType >= 83 && graphType <= 85) {
            typeString = "3D Connect Series";
        }
        // 3D Surface
        else if (graphType >= 86 && graphType <= 88) {
            typeString = "3D Surface";
        }
        // 3D Scatter
        else if (graphType >= 89 && graphType <= 90) {
            typeString = "3D Scatter";
        }
        else if (graphType == 95) { // Gauges
            typeString = "Gauges";
        } else if (graphType == 96) { // Funnel
            typeString = "Funnel";
        } else if (graphType >= 97 && graphType <= 98) { // Pareto
            typeString = "Pareto";
        } else if (graphType == 99) { // BoxPlot graph
            typeString = "BoxPlot";
        } else if (graphType >= 207 && graphType <= 210) { // Budgeting
            typeString = "Budgeting";
        }
        return typeString;
    }

    /**
     * Records a graph-type event under the node's parent layout key and its key only if the same
     * event is not already recorded, so repeated loads of one graph add it once.
     */
    private void addGraphTypeToTrackData(int graphType) {
        Commander commander = (templateViewerController == null) ? null : templateViewerController.getCommander();
        if (commander != null) {
            String category = "Graph";
            String label = getGraphTypeString(graphType);

            String parentKey = rwNode.getParentLayoutKey();
            String key = rwNode.getKey();
            boolean added = commander.isEventDataAdded(parentKey, key, category, null, label);
            if(! added) {
                commander.addTrackEventData(parentKey, key, category, null, label, 1L, false );
            }
        }
    }
    /**
     * Between the two backend-model callbacks below, DoGraphUpdate only records a request in the
     * pending flag.
     */
    private boolean mIsBackendModelWillChange = false;
    private boolean mPendingOnBackendToUpdateGraph = false;
    @Override
    public void onWillUpdateBackendModel() {
        // From here until onFinishUpdateBackendModel, DoGraphUpdate only records the request.
        mIsBackendModelWillChange = true;
    }

    @Override
    public void onFinishUpdateBackendModel() {
        mIsBackendModelWillChange = false;
        // A request parked during the change runs once, however many came in.
        if (mPendingOnBackendToUpdateGraph) {
            mPendingOnBackendToUpdateGraph = false;
            DoGraphUpdate();
        }
    }
}
