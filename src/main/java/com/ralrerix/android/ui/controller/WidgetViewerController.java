/*
 * Drives one widget on a document layout: it builds the widget's viewer, loads the widget's grid
 * data, renders it, and passes user selections on. Styles listed in mWebVisList and supported D3
 * widgets render in a web widget viewer through three stages: init, model load and render. Each
 * stage's onXxxEnd method sets a flag under mModelLock and signals a condition that the matching
 * waitingUntil method blocks on. All other widgets are fetched off the UI thread in row slices
 * through RequestHelper, and the response callback parses the JSON into the node or into
 * mMultiGrids and chains further requests. handleWidgetDataReady then builds the data wrapper, the
 * command helper and the subclass data provider, and clears mIsLoadingGridData, which ends the
 * polling loop in loadModel. destroyController marks the controller destroyed and fires all three
 * end signals, so no waiting thread stays blocked.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWXTabStyles;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.TitleBarViewer;
import com.ralrerix.android.ui.view.webwidget.IWebWidgetViewer;
import com.ralrerix.android.ui.view.widget.WidgetCommanderHelper;
import com.ralrerix.android.ui.view.widget.WidgetDataWrapper;
import com.ralrerix.android.ui.view.widget.WidgetPropertiesStore;
import com.ralrerix.android.ui.view.widget.WidgetViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WidgetViewerController is the super class for all the specific widget viewer
 * controllers.
 */
public class WidgetViewerController extends IBasicViewerController.DefaultBasicViewerController
        implements DocumentViewerActivity.OnActivityStateChangedListener,
        NetworkConnectivityReceiver.NetworkConnectivityListener {
    /**
     * TemplateViewerController of the WidgetViewerController.
     */
    protected TemplateViewerController templateViewerController;

    /**
     * ListWidgetViewerController of the WidgetViewController.
     */
    protected ListWidgetViewerController listWidgetViewerController;

    /**
     * Commander of the WidgetViewerController.
     */
    protected Commander commander;

    /**
     * RWNode of the WidgetViewerController.
     */
    protected RWNode rwNode;

    /**
     * Context of the WidgetViewerController.
     */
    protected Context mContext;

    /**
     * CommandHelper of the WidgetViewerController.
     */
    protected WidgetCommanderHelper mCommandHelper;

    /**
     * Actual frame of the WidgetViewerController.
     */
    protected RectF mActualFrame;

    /**
     * DataWrapper of the WidgetViewerController.
     */
    protected WidgetDataWrapper mDataWrapper;

    /**
     * Properties of the WidgetViewerController.
     */
    protected WidgetPropertiesStore mWidgetProperties;

    /**
     * WidgetViewer of the WidgetViewerController.
     */
    protected WidgetViewer mWidgetViewer;

    /**
     * Visualization class name of the widget.
     */
    protected String mVisMojoClassName;

    /**
     * Visualization style of the widget.
     */
    protected String mVisStyle;

    /**
     * Use this web visualization list to determine if the widget is rendered with html
     */
    protected String[] mWebVisList = new String[]{
            "AndroidImageMapStyle", "MicroChartsVisualizationStyle",
            "InteractiveGridAjaxVisualizationStyle", "HeatMapVisualizationStyle",
            "TimeSeriesAjaxVisualizationStyle",
    };

    /**
     * Status of Is Loading Widget Data
     */
    protected volatile boolean mIsLoadingGridData;
    /**
     * Multiple grids to store the widget data
     */
    protected ArrayList<RWGrid> mMultiGrids;

    /**
     * If it is using single grid
     */
    protected boolean mUsingSingleGrid;

    /**
     * Store the count of requests to fetch data (maxRowPerSlice limited)
     */
    protected int mRequestCount = -1;
    /**
     * mRequestCount holds the number of slice requests after the first, set by loadModel as
     * (totalRows - 1) / mMaxRowPerSlice, and stays -1 until then. mCurrentRequest is the
     * zero-based index of the slice being fetched; updateDataWithJSON raises it after each slice
     * and stops once it passes mRequestCount.
     */
    protected int mCurrentRequest = 0;
    /**
     * Rows per slice. It is the row count asked of getWidgetDataBySlice in loadWidgetData, the
     * step between slice start rows, and the slice size given to WidgetDataWrapper.
     */
    protected int mMaxRowPerSlice = 1000;

    /**
     * Status of if the frame is updated
     */
    protected boolean mHasFrameUpdated = false;

    /**
     * Theme for current widget viewer
     */
    protected int mTheme = 0;

    /**
     * variables of Incremental Fetch
     **/
    protected boolean mUsingIncrementalFetch;
    /**
     * The row window of the last successful incremental response. loadModel requests this same
     * window again when mUsingIncrementalFetch is on, so a reload keeps the rows the user was
     * looking at.
     */
    protected int mIncrementalFetchCurrentStart;
    protected int mIncrementalFetchCurrentRows;


    // Private constants
    private static final int D3GridLimitation = 30000;
    /**
     * IWebWidgetviewer interface of the WidgetViewController.
     */
    private IWebWidgetViewer mWebWidgetViewer;


    /**
     * If the widget is offline
     */
    protected boolean mIsOffline = false;

    /**
     * indicates whether the webview is full initialized yet.
     */
    boolean mWebViewInitFinished = false;

    /**
     * indicates whether the widget data is loaded yet.
     */
    boolean mLoadModelFinished = false;

    /**
     * indicates whether the widget has been rendered yet.
     */
    boolean mWidgetRenderFinished = false;

    /**
     * True from onWidgetRenderStart until onWidgetRenderEnd; onActivityResume reads it so a resume
     * does not start a second render while one is still running.
     */
    private boolean mWidgetRendering;

    /**
     * Guards mWebViewInitFinished, mLoadModelFinished, mWidgetRenderFinished, mWidgetRendering and
     * isDestroyed, with one condition per finished flag. The lock and conditions are created in
     * initWithTemplateViewerController, so every wait and on*Start or on*End call needs that to
     * have run first.
     */
    protected ReentrantLock mModelLock;
    protected Condition mWebViewInitFinishedCondition;
    protected Condition mLoadModelFinishedCondition;
    protected Condition mWidgetRenderFinishedCondition;

    /**
     * Callback handle the events on Widget. It will be passed from handleEvent and be notified after
     * the process done.
     */
    protected IViewerController.HandleEventCallback mHandleEventCallback;

    /**
     * Indicates whether this widget is rendered in the full screen mode.
     */
    protected boolean isFullScreenWidget = false;

    /**
     * Read when initWithTemplateViewerController runs: only if it is true then is
     * titleBarViewerController created there. getTitleBarViewer reads it again, so when it is true
     * a title bar controller must exist, either from init or from setTitleBarViewerController.
     */
    protected boolean showTitleBar;

    protected TitleBarViewerController titleBarViewerController;

    /**
     * Set under mModelLock by destroyController. The three wait loops exit on it, and
     * createViewer, loadModel, populateViewerContent and onActivityResume's stages skip web work
     * once it is set.
     */
    private boolean isDestroyed = false;

    private float mOldScaleRatio;

    /**
     * Initializes a newly allocated WidgetViewerController object.
     */
    public WidgetViewerController() {
    }

    /**
     * Initializes a newly allocated WidgetViewerController object with
     * TemplateViewerController.
     *
     * @param templateViewerController The TemplateViewerController for the new object.
     */
    public WidgetViewerController(TemplateViewerController templateViewerController) {
        // The no-argument constructor leaves every reference field null until
        // initWithTemplateViewerController is called; this one runs it at once.
        initWithTemplateViewerController(templateViewerController);
    }

    /**
     * Takes the commander and node from the template controller; the node is cast to RWGrid, so
     * only grid nodes can be given here. commander must be set before mContext and the application
     * lookups below, which all go through its activity.
     */
    public void initWithTemplateViewerController(TemplateViewerController templateViewerController) {
        this.templateViewerController = templateViewerController;
        this.commander = templateViewerController.getCommander();
        this.rwNode = templateViewerController.getRwNode();
        // Cached once; getVisualizationStyle returns this copy, while loadModel, handleEvent and
        // the other style checks read the style from the node again each time.
        mVisStyle = ((RWGrid) this.rwNode).getVisualizationStyle();
        mContext = commander.getDocumentViewerActivity();
        if (showTitleBar) {
            titleBarViewerController = new TitleBarViewerController(rwNode, templateViewerController);
        }
        // Defaults for a fresh load; loadModel recomputes mUsingSingleGrid from the row count
        // before every native fetch.
        mUsingIncrementalFetch = false;
        mUsingSingleGrid = true;
        // Prepare the isOffline information, use the app level online status
        MstrApplication app = (MstrApplication) (getCommander().getDocumentViewerActivity().getApplication());
        // Starts from the app-wide online status; onNetworkConnectivityChanged keeps it current
        // afterwards.
        mIsOffline = !app.isAppOnline();
        mModelLock = new ReentrantLock();
        mWebViewInitFinishedCondition = mModelLock.newCondition();
        mLoadModelFinishedCondition = mModelLock.newCondition();
        mWidgetRenderFinishedCondition = mModelLock.newCondition();

        // From here onActivityResume can fire for this controller; destroyController removes the
        // listener again.
        commander.getDocumentViewerActivity().addActivityStateChangedListener(this);
        // add track event data
        addWidgetTypeToTrackData(((RWGrid) this.rwNode).getVisualizationStyle());
    }

    /**
     * Create the web widget viewer.
     */
    public IViewer createViewer() {
        // The template frame is in backend units; it is converted to scaled pixels and kept as
        // mActualFrame, which align and onDeviceDidRotate later compare against.
        mActualFrame = FormatUtils.backendRectFToPixelRectFScaled(
                new RectF(templateViewerController.getActualFrame()), getTemplateViewerController());
        mWebWidgetViewer = null;
        // The web viewer is built with the application context. The result is cast to IViewer here
        // and to WebView elsewhere, so the created object must be both.
        mWebWidgetViewer = MstrApplication.getInstance().getWebViewManager()
                .createWebWidgetViewer(getCommander().getDocumentViewerActivity().getApplicationContext(),
                        this);
        MstrApplication app = (MstrApplication) (getCommander().getDocumentViewerActivity().getApplication());
        // While the app is in the background or the controller is destroyed the web view is not
        // initialised here; onActivityResume starts the unfinished stages later.
        if (!app.isInBackground() && !isDestroyed) {
            mWebWidgetViewer.initWebView();
        }
        return (IViewer) mWebWidgetViewer;
    }

    public boolean isFullScreenWidget() {
        return isFullScreenWidget;
    }

    public void setFullScreenWidget(boolean isFullScreenWidget) {
        this.isFullScreenWidget = isFullScreenWidget;
    }

    /**
     * Copies the current frame size onto the WebView's layout params only when align or
     * onDeviceDidRotate flagged a size change, rounding each side: a 300.4 by 199.6 frame gives
     * 300 by 200 pixels. Returns whether the params were applied.
     */
    public boolean updateWidgetViewer() {
        boolean hasupdated = false;
        if (mHasFrameUpdated) {
            ViewGroup.LayoutParams layout = ((WebView) mWebWidgetViewer).getLayoutParams();
            layout.height = Math.round(mActualFrame.height());
            layout.width = Math.round(mActualFrame.width());
            ((WebView) mWebWidgetViewer).setLayoutParams(layout);
            hasupdated = true;
        }

        return hasupdated;

    }

    /**
     * Hook with no work here.
     */
    public void loadWidgetProperties() {
    }

    /**
     * Align the uiGrid position.
     */
    @Override
    public void align() {
        // Needs a viewer and a frame from createViewer. Only width and height are compared, so a
        // pure move leaves mHasFrameUpdated false, yet mActualFrame still takes the new position
        // and handleWidgetFrameChanged still runs, so a native viewer can update its frame.
        if ((mWidgetViewer != null || mWebWidgetViewer != null) && (mActualFrame != null)) {
            RectF newFrame = FormatUtils.backendRectFToPixelRectFScaled(
                    new RectF(templateViewerController.getActualFrame()), getTemplateViewerController());
            if (((newFrame.right - newFrame.left) == (mActualFrame.right - mActualFrame.left))
                    && ((newFrame.bottom - newFrame.top) == (mActualFrame.bottom - mActualFrame.top))) {
                mHasFrameUpdated = false;
            } else {
                mHasFrameUpdated = true;
            }
            mActualFrame = newFrame;
            handleWidgetFrameChanged();
        }
    }

    /**
     * Each waitingUntil method blocks the caller until its stage's end flag is set or the
     * controller is destroyed. The while loop rechecks the flag after every wakeup. An interrupt
     * prints the stack trace and returns as if the stage had ended. Because they block, loadModel
     * and onActivityResume's thread call them off the UI thread.
     */
    public void waitingUntilWebViewInitFinished() {
        mModelLock.lock();
        try {
            while (!mWebViewInitFinished && !isDestroyed)
                mWebViewInitFinishedCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Released by onLoadModelEnd, which loadModel also calls directly for the skipped D3 cases,
     * and by destroyController.
     */
    public void waitingUntilModelLoaded() {
        mModelLock.lock();
        try {
            while (!mLoadModelFinished && !isDestroyed)
                mLoadModelFinishedCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Released by onWidgetRenderEnd or by destroyController.
     */
    public void waitingUntilWidgetRendered() {
        mModelLock.lock();
        try {
            while (!mWidgetRenderFinished && !isDestroyed)
                mWidgetRenderFinishedCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Ask the engine to load the model.
     * <p/>
     * This method may run in a separate thread, not the UI.
     */
    @Override
    public void loadModel() {
        // Four cases. An oversized D3 grid and a D3 widget whose plugin is missing skip loading
        // and mark the model loaded at once, so waiters go on and populateViewerContent shows its
        // message. Web styles drive the web viewer's init and load stages. Every other widget is
        // fetched here in row slices.
        if (D3GridDataExceedLimitation()) {
            // skip the load model step for D3 grids which have more than 30K cells
            onLoadModelEnd();
        } else if (templateViewerController.isD3WidgetAsGrid()) {
            // skip the load model step for unavailable plugin
            onLoadModelEnd();
        } else if ((Arrays.asList(mWebVisList).contains(((RWGrid) this.rwNode).getVisualizationStyle())
                || templateViewerController.isSupportedD3Widget()) && mWebWidgetViewer != null) {
            // these visualizations should use html to render
            MstrApplication app = (MstrApplication) (getCommander().getDocumentViewerActivity()
                    .getApplication());
            // In the background or after destroy nothing is loaded, and the method returns without
            // waiting; onActivityResume repeats the unfinished stages.
            if (!app.isInBackground() && !isDestroyed) {
                waitingUntilWebViewInitFinished();
                mWebWidgetViewer.loadModel();
                waitingUntilModelLoaded();
            }
        } else {
            // Set before the request goes out so the poll loop below waits for it;
            // handleWidgetDataReady or handleWidgetDataFailed clears it.
            mIsLoadingGridData = true;
            // reset rows according format limitation;
            mRequestCount = (((RWGridImpl) this.rwNode).getTotalRowCount() - 1) / mMaxRowPerSlice;
            mCurrentRequest = 0;
            // Cleared so slices from an earlier load are not mixed into this one.
            mMultiGrids = null;
            if (mRequestCount > 0) {
                mUsingSingleGrid = false;
            } else {
                mUsingSingleGrid = true;
            }
            // Row numbers start at 1; with incremental fetch the last fetched window is requested
            // again instead of the whole grid.
            if (mUsingIncrementalFetch) {
                loadWidgetData(mIncrementalFetchCurrentStart, mIncrementalFetchCurrentRows);
            } else {
                loadWidgetData(1, ((RWGridImpl) this.rwNode).getTotalRowCount());
            }

            // This polls every 100 ms until mIsLoadingGridData is cleared, by handleWidgetDataReady
            // or, when the load fails, by handleWidgetDataFailed. An interrupt or other exception
            // during the sleep ends the wait early. The method blocks, so it must not run on the UI
            // thread.
            while (mIsLoadingGridData) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    /**
     * The network is skipped when the node already holds the requested rows: in incremental mode
     * when both start row and row count match the node's window, otherwise when the count equals
     * the node's row count. A request asks for mMaxRowPerSlice rows from startRow, and
     * numberOfRows serves only the check above and the stored window. An exception while issuing
     * the request ends the load with the rows already held.
     */
    public void loadWidgetData(final int startRow, final int numberOfRows) {
        // Check to see if the data with start row and number of rows has been loaded again
        if ((mUsingIncrementalFetch && startRow == ((RWGridImpl) this.rwNode).getStartRow())
                && (numberOfRows == ((RWGridImpl) this.rwNode).getNunberOfRows())
                || (!mUsingIncrementalFetch && numberOfRows == ((RWGridImpl) this.rwNode).getRowCount())) {
            handleWidgetDataReady();
        } else {
            try {
                RequestHelper.getWidgetDataBySlice(
                        (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(),
                        rwNode.getRWDocModel().getMessageID(), (RWTemplateDef) this.rwNode.getNodeDef(),
                        ((RWGrid) this.rwNode).getSliceID(), startRow, mMaxRowPerSlice, templateViewerController,
                        new RequestTransport.Callback() {

                            @Override
                            public void returnResponse(String response, boolean bIsSuccess) {
                                // Only a successful response moves the incremental window and
                                // updates the data. A failed response ends the load with the rows
                                // already held.
                                if (bIsSuccess) {
                                    if (mUsingIncrementalFetch) {
                                        mIncrementalFetchCurrentStart = startRow;
                                        mIncrementalFetchCurrentRows = numberOfRows;
                                    }
                                    updateDataWithJSON(response, false);
                                } else {
                                    handleWidgetDataFailed();
                                }
                            }

                            @Override
                            public void reportProgress(int progress) {

                            }

                        });
            } catch (Exception e) {
                handleWidgetDataFailed();
            }
        }
    }

    /**
     * Walks the response down to the widget's own object, then either updates the node in place
     * (single grid) or stores the object as one more slice (multi grid). isIncreFetch selects
     * which ready handler ends a single grid update.
     */
    private void updateDataWithJSON(String response, boolean isIncreFetch) {
        try {
            /*
             * JSON format from server:
             *
             * { "resourceID" : ..., "status" : 200, "statusText" : "OK", "messageID" :
             * ..., "data" : { "layouts" : [ {
             * "root":[{ // may have different variation, for tablet and headerDisabled, continueAfterBreak...
             * "sections":[{ "sections": // nested structure
             * "subsections": [{
             * }
             */
            JSONObject json = new JSONObject(response).optJSONObject("data");
            // This takes the first layout that has "sections". If none has it, json is left on the
            // last layout and the lookups below throw. That exception is printed, and the load
            // ends through handleWidgetDataFailed.
            JSONArray jsonLayoutsArray = json.optJSONArray("layouts");
            for (int i = 0; i < jsonLayoutsArray.length(); i++) {
                json = jsonLayoutsArray.getJSONObject(i);
                if (json.has("sections")) {
                    break;
                }
            }
            // The section list and the xtabStyles both come from the layout chosen by the loop
            // above.
            JSONArray sections = json.optJSONArray("sections");
            // Start to process on xtabStyles
            JSONObject xTabStylesJson = json.optJSONObject("xtabStyles");
            // Descends through the first section at each level until a section has no nested
            // "sections", then takes the first object of its first subsection.
            json = sections.getJSONObject(0);
            while (json.has("sections")) {
                json = json.optJSONArray("sections").getJSONObject(0);
            }
            json = json.optJSONArray("subsections").getJSONObject(0).optJSONArray("objects")
                    .getJSONObject(0);

            // When that object holds panels, the first object of the first panel is used instead.
            if (json.has("panels")) {
                json = json.optJSONArray("panels").getJSONObject(0).optJSONArray("objects").getJSONObject(0);
            }

            if (mUsingSingleGrid) {
                ((RWGridImpl) rwNode).partialUpdate(json);
                // Update the XtabStyles
                ((RWGridImpl) rwNode).updateXTabStyles(xTabStylesJson);
                // The incremental fetch is done.
                if (isIncreFetch) {
                    handleIncreFetchReady();
                } else {
                    handleWidgetDataReady();
                }
            } else {
                // Each slice is parsed into its own node, and the widget's node is left unchanged
                // in multi grid mode.
                RWGridImpl newSliceNode = new RWGridImpl();
                newSliceNode.populate(json);
                if (mMultiGrids == null) {
                    mMultiGrids = new ArrayList<RWGrid>();
                }
                mMultiGrids.add(newSliceNode);
                // Next start row: with 1000 rows per slice, after the first slice mCurrentRequest
                // is 1 and the request starts at row 1001, then 2001. With mRequestCount 2 the
                // third slice raises it to 3, which ends the chain and builds the data.
                mCurrentRequest++;
                if (mCurrentRequest <= mRequestCount) {
                    loadWidgetData((mMaxRowPerSlice * mCurrentRequest) + 1, newSliceNode.getTotalRowCount());
                } else {
                    handleWidgetDataReady();
                }
            }
        } catch (Exception e) {
            // The error is printed. A full load still in progress ends through
            // handleWidgetDataFailed; an incremental fetch that fails here calls neither ready
            // handler.
            e.printStackTrace();
            if (!isIncreFetch && mIsLoadingGridData) {
                handleWidgetDataFailed();
            }
        }
    }

    /**
     * Ends a load whose slice could not be fetched or read. The widget gets the rows its node
     * already holds, so it still has its data provider, and loadModel stops waiting.
     */
    private void handleWidgetDataFailed() {
        // Forced to single grid so the data wrapper is built from the node's own rows rather than
        // from an incomplete mMultiGrids. The finally clears the loading flag even if building the
        // data throws, so loadModel's poll always ends.
        mUsingSingleGrid = true;
        try {
            handleWidgetDataReady();
        } finally {
            mIsLoadingGridData = false;
        }
    }

    /**
     * Process Widget Data Ready
     */
    public void handleWidgetDataReady() {
        // Builds in a fixed order: properties, wrapper, command helper that needs the wrapper,
        // then the subclass data provider that can use all three. The loading flag is cleared
        // last, so loadModel returns only once the provider exists. loadWidgetData also calls this
        // directly when the node already holds the rows.
        mWidgetProperties = new WidgetPropertiesStore(((RWGrid) this.rwNode).getVisualizationProperties());
        if (mUsingSingleGrid) {
            mDataWrapper = new WidgetDataWrapper(((RWGrid) this.rwNode), true, mMaxRowPerSlice);
        } else {
            mDataWrapper = new WidgetDataWrapper(mMultiGrids, false, mMaxRowPerSlice);
        }
        mCommandHelper = new WidgetCommanderHelper(commander, mDataWrapper, rwNode, this);
        createWidgetDataProvider(); // call the template method to create the data provider for the derived Widget
        mIsLoadingGridData = false;
    }

    /**
     * Template method for derived widgets to create their data provider.
     */
    public void createWidgetDataProvider() {
    }

    /**
     * Populate uiGrid with content.
     */
    @Override
    public void populateViewerContent() {
        // A native viewer is always populated. The web viewer is only touched once the model load
        // has finished and while the app is in the foreground and the controller is alive, and
        // then shows one of two messages or renders.
        if (mWidgetViewer != null) {
            mWidgetViewer.populateWidgetContent();
        }
        if (mWebWidgetViewer != null) {
            MstrApplication app = (MstrApplication) (getCommander().getDocumentViewerActivity().getApplication());
            if (!app.isInBackground() && !isDestroyed && mLoadModelFinished) {
                // D3 grids which have more than 30K cells are not rendered.
                if (D3GridDataExceedLimitation()) {
                    // display d3 unsupported tip
                    TextView lWarningMessageViewer = new TextView(getCommander().getDocumentViewerActivity());
                    lWarningMessageViewer
                            .setText("The dataset in this document have more than 30000 cells, is too big to be rendered.");
                    lWarningMessageViewer.setTextSize(24);
                    lWarningMessageViewer.setGravity(Gravity.CENTER_VERTICAL);
                    lWarningMessageViewer.setTextColor(Color.BLACK);
                    lWarningMessageViewer.setBackgroundColor(Color.WHITE);

                    RelativeLayout.LayoutParams lTextLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    int lTextWidth, lTextHeight;
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    lWarningMessageViewer.setLayoutParams(lTextLayoutParams);
                    lWarningMessageViewer.measure(widthMeasureSpec, heightMeasureSpec);
                    lTextWidth = lWarningMessageViewer.getMeasuredWidth();
                    lTextHeight = lWarningMessageViewer.getMeasuredHeight();
                    // Centres the message in the frame: an 800 by 600 frame and a 400 by 40 text
                    // give margins 400 - 200 = 200 and 300 - 20 = 280. A text larger than the
                    // frame gets negative margins.
                    lTextLayoutParams.leftMargin = (int) mActualFrame.width() / 2 - lTextWidth / 2;
                    lTextLayoutParams.topMargin = (int) mActualFrame.height() / 2 - lTextHeight / 2;

                    ((WebView) mWebWidgetViewer).addView(lWarningMessageViewer, lTextLayoutParams);
                } else if (templateViewerController.isD3WidgetAsGrid()) {
                    // Same centred layout as above, naming the visualization style whose plugin
                    // was not found.
                    TextView lWarningMessageViewer = new TextView(getCommander().getDocumentViewerActivity());
                    lWarningMessageViewer.setText("plugin " + getVisualizationStyle()
                            + " is not found on the mobile server!");
                    lWarningMessageViewer.setTextSize(24);
                    lWarningMessageViewer.setGravity(Gravity.CENTER_VERTICAL);
                    lWarningMessageViewer.setTextColor(Color.BLACK);
                    lWarningMessageViewer.setBackgroundColor(Color.WHITE);

                    RelativeLayout.LayoutParams lTextLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    int lTextWidth, lTextHeight;
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    lWarningMessageViewer.setLayoutParams(lTextLayoutParams);
                    lWarningMessageViewer.measure(widthMeasureSpec, heightMeasureSpec);
                    lTextWidth = lWarningMessageViewer.getMeasuredWidth();
                    lTextHeight = lWarningMessageViewer.getMeasuredHeight();
                    lTextLayoutParams.leftMargin = (int) mActualFrame.width() / 2 - lTextWidth / 2;
                    lTextLayoutParams.topMargin = (int) mActualFrame.height() / 2 - lTextHeight / 2;

                    ((WebView) mWebWidgetViewer).addView(lWarningMessageViewer, lTextLayoutParams);
                } else {
                    // Normal case; the web viewer reports the render through onWidgetRenderStart
                    // and onWidgetRenderEnd.
                    mWebWidgetViewer.renderWidget();
                }
            }
        }
    }

    /**
     * Handle the event.
     */
    @Override
    public void handleEvent(final HashMap<String, Object> eventInfo) {
        // The callback under HANDLE_EVENT_CALLBACK is kept in a field and notified once the widget
        // has been refreshed, then cleared; a null map clears it. For web styles the refresh runs
        // in the web viewer and the callback is notified from onWidgetRenderEnd.
        mHandleEventCallback = (eventInfo == null) ? null : (IViewerController.HandleEventCallback) eventInfo
                .get("HANDLE_EVENT_CALLBACK");
        if (Arrays.asList(mWebVisList).contains(((RWGrid) this.rwNode).getVisualizationStyle())
                || getTemplateViewerController().isSupportedD3Widget()) {
            mWebWidgetViewer.loadModelAndRenderWidget();
            JSONObject jsParam = eventInfo != null ? (JSONObject) eventInfo
                    .get("JS_CALLBACK_PARAM") : null;
            // For a sort toggle the page is scrolled and the sort arrow toggled through
            // javascript: URLs. optInt yields 0 for a missing value, so absent offsets scroll to
            // 0.
            if (jsParam != null && "toggleSortOrderAndArrow".equals(jsParam.optString("handler"))) {
                ((WebView) mWebWidgetViewer).loadUrl("javascript: widget." + "smoothScrollTo("
                        + jsParam.optInt("xOffset") + "," + jsParam.optInt("yOffset") + ");");
                ((WebView) mWebWidgetViewer).loadUrl("javascript: widget." + "toggleSortOrderAndArrow("
                        + jsParam.optInt("sortKeyIdx") + "," + jsParam.optInt("currSortOrder") + ");");
            }
        } else {
            // doInBackground runs on a worker thread, where loadModel's blocking poll is allowed;
            // onPostExecute runs on the UI thread, where the layout is rebuilt.
            AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> lAsyncTask = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {

                @Override
                protected HashMap<String, Object> doInBackground(HashMap<String, Object>... eventInfo) {
                    // The wrapper is dropped before reloading, so nothing uses the old data while
                    // loadModel rebuilds it. The command helper stays until handleWidgetDataReady
                    // replaces it, since taps on the UI thread call through it meanwhile.
                    mDataWrapper = null;

                    loadModel();

                    // The map is passed back unchanged; onPostExecute reads the callback from the
                    // field rather than from the map.
                    return eventInfo[0];
                }

                @Override
                protected void onPostExecute(HashMap<String, Object> eventInfo) {
                    handleWidgetModelChanged();
                    if (mHandleEventCallback != null) {
                        mHandleEventCallback.notifyAllHandleEventPhases(templateViewerController);
                        mHandleEventCallback = null;
                    }
                }
            };

            lAsyncTask.execute(eventInfo);
        }

    }

    /**
     * Notify WidgetViewer that model is changed.
     */
    public void handleWidgetModelChanged() {
        // Only a native viewer rebuilds its layout; web viewers redraw through their own render
        // stage.
        if (mWidgetViewer != null) {
            mWidgetViewer.recreateLayout();
        }
    }

    /**
     * Execute the appropriate actions when the device is rotated.
     */
    public void onDeviceDidRotate() {
        // Only for a native viewer. The subclass saves its state before the frame changes, and the
        // frame is recomputed only when the template controller reports it valid, with the same
        // width and height comparison as align.
        if ((mWidgetViewer != null) && (rwNode != null)) {
            saveStateForRotate();

            if (this.templateViewerController.isFrameValid()) {
                RectF newFrame = FormatUtils.backendRectFToPixelRectFScaled(
                        new RectF(this.templateViewerController.getActualFrame()),
                        getTemplateViewerController());
                if (((newFrame.right - newFrame.left) == (mActualFrame.right - mActualFrame.left))
                        && ((newFrame.bottom - newFrame.top) == (mActualFrame.bottom - mActualFrame.top))) {
                    mHasFrameUpdated = false;
                } else {
                    mHasFrameUpdated = true;
                }
                mActualFrame = newFrame;
                handleWidgetFrameChanged();
            }

        }
    }

    /**
     * needs to override! Save specific state for device rotation with specific data
     */
    public void saveStateForRotate() {

    }

    /**
     * While resizing (or moving, to a lesser extent), many widgets react to changing their frames. Therefore, we just tell
     * the UIGridViewer that it has to update its frame. Since this need happens in multiple places, we have it in its own
     * method
     */
    public void handleWidgetFrameChanged() {
        // Native viewers recompute their frame themselves; the web viewer is resized only when the
        // size really changed.
        if (mWidgetViewer != null) {
            mWidgetViewer.updateFrame();
        }
        if (mWebWidgetViewer != null) {
            updateWidgetViewer();
        }
    }

    /*
     * Incremental Fetching -- begin
     */
    /**
     * Fetch the given rows of the widget data.
     */
    public void doIncreFetchData(final int startRow, final int numberOfRows) {
        // Check to see if the data with start row and number of rows has been loaded again
        if ((startRow == ((RWGridImpl) this.rwNode).getStartRow())
                && (numberOfRows == ((RWGridImpl) this.rwNode).getNunberOfRows())) {
            // When the node already holds exactly this window, handleIncreFetchReady is called
            // without a request. Otherwise exactly numberOfRows rows are requested from startRow,
            // and a success stores the window and applies the response with isIncreFetch true. A
            // failed response or an exception while requesting calls no handler.
            handleIncreFetchReady();
        } else {
            try {
                RequestHelper.getWidgetDataBySlice(
                        (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(),
                        rwNode.getRWDocModel().getMessageID(), (RWTemplateDef) this.rwNode.getNodeDef(),
                        ((RWGrid) this.rwNode).getSliceID(), startRow, numberOfRows, templateViewerController,
                        new RequestTransport.Callback() {

                            @Override
                            public void returnResponse(String response, boolean bIsSuccess) {
                                if (bIsSuccess) {
                                    mIncrementalFetchCurrentStart = startRow;
                                    mIncrementalFetchCurrentRows = numberOfRows;
                                    updateDataWithJSON(response, true);
                                }
                            }

                            @Override
                            public void reportProgress(int progress) {

                            }

                        });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Handle after incremental fetching the data
     */
    public void handleIncreFetchReady() {
    }

    /*
     * Incremental Fetching -- end
     */

    // NetworkConnectivityListener implementation
    @Override
    public void onNetworkConnectivityChanged(boolean isOnLine) {
        // The flag always follows the new status, but only a native viewer is told of the change.
        mIsOffline = !isOnLine;
        if (mWidgetViewer != null) {
            mWidgetViewer.onConnectivityDidChange(isOnLine);
        }
    }

    /**
     * Override IViewerControlle.
     */
    @Override
    public void destroyController() {
        // The listener is removed first. isDestroyed is set under the lock, then all three end
        // signals fire so any thread blocked in a waitingUntil method wakes and exits. The
        // callback is cleared beforehand, so onWidgetRenderEnd notifies nothing here. Last, the
        // web view's cache, history and form data are cleared and a blank page is loaded.
        commander.getDocumentViewerActivity().removeActivityStateChangedListener(this);
        mHandleEventCallback = null;
        mModelLock.lock();
        isDestroyed = true;
        mModelLock.unlock();
        onWebViewInitEnd();
        onLoadModelEnd();
        onWidgetRenderEnd();
        if (mWebWidgetViewer != null) {
            ((WebView) this.mWebWidgetViewer).clearCache(true);
            ((WebView) this.mWebWidgetViewer).clearHistory();
            ((WebView) this.mWebWidgetViewer).clearFormData();
            ((WebView) this.mWebWidgetViewer).loadUrl("about:blank");
        }
    }

    /**
     * Check if the column is selectable.
     */
    public boolean isHeaderTitleSelectable(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        // This and the selection, drill and info window methods below delegate to mCommandHelper,
        // which handleWidgetDataReady creates, so calling them before the first data is ready
        // throws a NullPointerException.
        return mCommandHelper.isHeaderTitleSelectable(axis, cIndex);
    }

    /**
     * Check if the header element is selectable.
     */
    public boolean isHeaderElementSelectable(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex) {
        return mCommandHelper.isHeaderElementSelectable(axis, rIndex, cIndex);
    }

    /**
     * Check if the header element has InfoWindow.
     */
    public boolean isHeaderElementHasInfowin(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex) {
        return mCommandHelper.isHeaderElementHasInfowin(axis, rIndex, cIndex);
    }

    /**
     * Handle the element selected. This element has infowindow but selection is not required.
     */
    public void handleElementSelectionForInfowinOnly(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex,
                                                     View sender, Rect sRect) {
        mCommandHelper.handleElementSelectionForInfowinOnly(axis, rIndex, cIndex, sender, sRect);
    }

    public void handleElementInfowinOnlyWithProperties(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex,
                                                       View sender, Rect sRect, boolean hideTitleBar,
                                                       boolean popover) {
        mCommandHelper.handleElementInfowinOnlyWithProperties(axis, rIndex, cIndex, sender, sRect, hideTitleBar,
                popover);
    }

    /**
     * Handle the header elements selected.
     */
    public void handleHeaderElementSelection(WidgetDataWrapper.EnumAxisType axis, Integer[] rIndex, int cIndex) {
        mCommandHelper.handleHeaderElementSelection(axis, rIndex, cIndex);
    }

    public void handleHeaderTitleSelection(WidgetDataWrapper.EnumAxisType axis, int cIndex, boolean showIW) {
        mCommandHelper.handleHeaderTitleSelection(axis, cIndex, showIW);
    }

    public void handleElementSelectionAndInfowin(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex,
                                                 View sender, Rect sRect) {
        mCommandHelper.handleElementSelectionAndInfowin(axis, rIndex, cIndex, sender, sRect);
    }

    public void handleElementSelectionAndInfowinWithProperties(WidgetDataWrapper.EnumAxisType axis, int rIndex,
                                                               int cIndex, View sender, Rect sRect,
                                                               boolean hideTitleBar, boolean popover) {
        mCommandHelper.handleElementSelectionAndInfowinWithProperties(axis, rIndex, cIndex, sender, sRect,
                hideTitleBar, popover);
    }

    public void handleElementSelectionForEntireRow(WidgetDataWrapper.EnumAxisType axis, int rIndex) {
        mCommandHelper.handleElementSelectionForEntireRow(axis, rIndex);
    }

    public void handleElementSelectionAndInfowinForEntireRow(WidgetDataWrapper.EnumAxisType axis, int rIndex,
                                                             View sender, Rect sRect) {
        mCommandHelper.handleElementSelectionAndInfowinForEntireRow(axis, rIndex, sender, sRect);
    }

    public boolean hasTemplateSelectorDefined() {
        return mCommandHelper.hasTemplateSelectorDefined();
    }

    public void handleTemplateLevelSelection() {
        mCommandHelper.handleTemplateLevelSelection();
    }

    public boolean hasRegularDrillOnHeader(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        return mCommandHelper.hasRegularDrillOnHeader(axis, cIndex);
    }

    public void handleRegularDrillOnElement(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex) {
        mCommandHelper.handleRegularDrillOnElement(axis, rIndex, cIndex);
    }

    public boolean hasLinkDrillOnHeader(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        return mCommandHelper.hasLinkDrillOnHeader(axis, cIndex);
    }

    public void handleLinkDrillOnElement(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex) {
        mCommandHelper.handleLinkDrillOnElement(axis, rIndex, cIndex);
    }

    public boolean hasURLlinkOnHeader(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        return mCommandHelper.hasURLlinkOnHeader(axis, cIndex);
    }

    public void handleURLlinkOnElement(WidgetDataWrapper.EnumAxisType axis, int rIndex, int cIndex) {
        mCommandHelper.handleURLlinkOnElement(axis, rIndex, cIndex);
    }

    public boolean hasLinkDrillOnEntireRow(WidgetDataWrapper.EnumAxisType axis) {
        return mCommandHelper.hasLinkDrillOnEntireRow(axis);
    }

    public void handleLinkDrillForEntireRow(WidgetDataWrapper.EnumAxisType axis, int rIndex) {
        mCommandHelper.handleLinkDrillForEntireRow(axis, rIndex);
    }

    public void dismissAllTriggeredIWs() {
        mCommandHelper.dismissAllTriggeredIWs();
    }

    public void dismissAllTriggeredIWsForAttribute(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        mCommandHelper.dismissAllTriggeredIWsForAttribute(axis, cIndex);
    }

    public void registerListenerForIW(WidgetDataWrapper.EnumAxisType axis, int cIndex,
                                      InfoWindowViewerController.InfoWindowStatusListener listener) {
        mCommandHelper.registerListenerForIW(axis, cIndex, listener);
    }

    public void unregisterListenerForAllIWs(InfoWindowViewerController.InfoWindowStatusListener listener) {
        mCommandHelper.unregisterListenerForAllIWs(listener);
    }

    public WidgetCommanderHelper.EnumSelectorTargetType getSelectorTypeOnTitle(WidgetDataWrapper.EnumAxisType axis,
                                                                               int cIndex) {
        return mCommandHelper.getSelectorTypeOnTitle(axis, cIndex);
    }

    public PopoverView getInfowindowViewer() {
        return mCommandHelper.getInfowindowViewer();
    }

    public ArrayList<PopoverView> getArrayofInfowindowViewers(WidgetDataWrapper.EnumAxisType axis, int cIndex) {
        return mCommandHelper.getArrayofInfowindowViewers(axis, cIndex);
    }

    public ArrayList<PopoverView> getAllInfowindowViewers() {
        return mCommandHelper.getAllInfowindowViewers();
    }

    /**
     * Always false here.
     */
    public boolean isVIDocument() {
        return false;
    }

    /**
     * Taken from the root viewer controller, while getWidgetConfiguration reads the same fact from
     * the document model.
     */
    public boolean isReport() {
        return templateViewerController.getRootViewerController().isReport();
    }

    /**
     * Returns null unless showTitleBar is true, and then needs titleBarViewerController to be set.
     */
    public TitleBarViewer getTitleBarViewer() {
        TitleBarViewer lTitleBarViewer = null;
        if (showTitleBar) {
            lTitleBarViewer = titleBarViewerController.getTitleBarViewer();
        }
        return lTitleBarViewer;
    }

    public TitleBarViewerController getTitleBarViewerController() {
        return titleBarViewerController;
    }

    public void setTitleBarViewerController(TitleBarViewerController titleBarViewerController) {
        this.titleBarViewerController = titleBarViewerController;
    }

    public TemplateViewerController getTemplateViewerController() {
        return templateViewerController;
    }

    public void setTemplateViewerController(TemplateViewerController templateViewerController) {
        this.templateViewerController = templateViewerController;
    }

    public Commander getCommander() {
        return commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    public RWNode getRwNode() {
        return rwNode;
    }

    public void setRwNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }

    public Context getContext() {
        return mContext;
    }

    public RectF getActualFrame() {
        return mActualFrame;
    }

    /**
     * 0 unless changed elsewhere, since nothing in this class assigns it after the field
     * initialiser.
     */
    public int getTheme() {
        return mTheme;
    }

    public boolean getIsOffline() {
        return mIsOffline;
    }

    public WidgetViewer getWidgetViewer() {
        return mWidgetViewer;
    }

    public String getVisualizationStyle() {
        return mVisStyle;
    }

    public String getVisualizationMojoClassName() {
        // Resolved through the template controller from the cached style each time;
        // mVisMojoClassName is not read here.
        return this.templateViewerController.getVizClassName(mVisStyle);
    }

    /**
     * Builds the configuration JSON, then splices the model in as raw text: the closing brace is
     * cut and ,"model":<data>} appended, so {"isReport":false} becomes
     * {"isReport":false,"model":{...}}. The model string is inserted without parsing, so it must
     * itself be valid JSON; for D3 widgets it is parsed and rewritten first.
     */
    public String getWidgetConfiguration() throws JSONException {
        JSONObject config = new JSONObject();
        RWDocModel docModel = rwNode.getRWDocModel();
        // The node's style in the document's current layout; layoutStyles is included only when
        // one exists.
        RWXTabStyles style = docModel.getData().getLayout(docModel.getCurrentLayoutKey())
                .getNodeStyle(rwNode.getKey());
        if (style != null) {
            config.put("layoutStyles", style.getStyleString());
        }
        config.put("isReport", this.getRwNode().getRWDocModel().isReport());
        config.put("isFullScreenWidget", this.isFullScreenWidget());
        RWTemplateDef defJSON = (RWTemplateDef) getRwNode().getNodeDef();
        config.put("defn", defJSON.getDefinition());
        config.put("docDef", getRwNode().getRWDocModel().getDefJSON());
        JSONObject _model = new JSONObject();
        _model.put("model", new Object());

        JSONObject _view = new JSONObject();
        _view.put("view", _model);
        config.put("controller", _view);

        String ret = config.toString();
        // JSONObject.toString of a non-empty object always ends in '}', so dropping the last
        // character leaves the object open for the appended member.
        StringBuilder builder = new StringBuilder(ret.substring(0, ret.length() - 1));
        builder.append(",");
        builder.append("\"model\":");
        String datamodelStr = ((RWGrid) getRwNode()).getModelDataAsString();
        if (getTemplateViewerController().isSupportedD3Widget()) {
            datamodelStr = transferStringValue2DoubleValueInDataModel(datamodelStr);
        }
        builder.append(datamodelStr);
        builder.append("}");
        return builder.toString();
    }

    public void onBlankSpaceTapped() {
        // Only the styles in mWebVisList hide the tooltip; D3 widgets are not included.
        if (Arrays.asList(mWebVisList).contains(((RWGrid) this.rwNode).getVisualizationStyle())
                && (mWebWidgetViewer != null)) {
            ((WebView) mWebWidgetViewer).loadUrl("javascript: hideChartTooltip();");
        }
    }

    /*
     * Override OnActivityStateChangedListener's method.
     */
    @Override
    public void onActivityResume(Activity activity) {
        // this resume may be called when the widget is not visible
        if (this.templateViewerController.isViewerOnScreen) {
            // The stages run on a new thread because each wait blocks. Only stages not yet
            // finished are repeated. This covers the styles in mWebVisList and rendered D3 widgets.
            Runnable action = new Runnable() {

                @Override
                public void run() {
                    // Oversized D3 grids and D3 widgets with a missing plugin are excluded, since
                    // their load is skipped and they never render in the web view.
                    if ((Arrays.asList(mWebVisList).contains(((RWGrid) rwNode).getVisualizationStyle())
                            || (templateViewerController.isSupportedD3Widget() && !D3GridDataExceedLimitation()
                            && !templateViewerController.isD3WidgetAsGrid()))
                            && (mWebWidgetViewer != null)) {
                        if (!mWebViewInitFinished) {
                            mWebWidgetViewer.initWebView();
                            waitingUntilWebViewInitFinished();
                        }
                        if (!mLoadModelFinished) {
                            mWebWidgetViewer.loadModel();
                            waitingUntilModelLoaded();
                        }
                        // The render is started but not waited for, and not started again while
                        // one is running.
                        if (!mWidgetRenderFinished && !mWidgetRendering) {
                            mWebWidgetViewer.renderWidget();
                        }
                    }
                }
            };
            // The runnable blocks in the wait methods, so it runs on its own thread instead of the
            // UI thread that delivers resume.
            new Thread(action).start();
        }
    }

    /*
     * Override OnActivityStateChangedListener's method.
     */
    @Override
    public void onActivityPause(Activity activity) {

    }

    /**
     * Each Start method clears its flag under the lock so a later wait blocks until the matching
     * End.
     */
    public void onWebViewInitStart() {
        mModelLock.lock();
        mWebViewInitFinished = false;
        mModelLock.unlock();
    }

    /**
     * Setting the flag and signalling under the same lock that waiters hold while checking it
     * means a waiter cannot miss the signal between its check and await.
     */
    public void onWebViewInitEnd() {
        mModelLock.lock();
        mWebViewInitFinished = true;
        // signalAll wakes every waiting thread.
        mWebViewInitFinishedCondition.signalAll();
        mModelLock.unlock();
    }

    public void onLoadModelStart() {
        mModelLock.lock();
        mLoadModelFinished = false;
        mModelLock.unlock();
    }

    /**
     * Also called directly by loadModel for the skipped D3 cases and by destroyController.
     */
    public void onLoadModelEnd() {
        mModelLock.lock();
        mLoadModelFinished = true;
        mLoadModelFinishedCondition.signalAll();
        mModelLock.unlock();
    }

    /**
     * Marks a render as running, which onActivityResume checks before starting another.
     */
    public void onWidgetRenderStart() {
        mModelLock.lock();
        mWidgetRenderFinished = false;
        mWidgetRendering = true;
        mModelLock.unlock();
    }

    /**
     * The callback is notified after the lock is released and then cleared, so it fires at most
     * once per handled event.
     */
    public void onWidgetRenderEnd() {
        mModelLock.lock();
        mWidgetRenderFinished = true;
        mWidgetRendering = false;
        mWidgetRenderFinishedCondition.signalAll();
        mModelLock.unlock();
        if (mHandleEventCallback != null) {
            mHandleEventCallback.notifyAllHandleEventPhases(templateViewerController);
            mHandleEventCallback = null;
        }
    }

    /**
     * Add track event data for widgets.
     *
     * @param visStyle
     */
    private void addWidgetTypeToTrackData(String visStyle) {
        // Maps each of the five web styles to a label, any other style to "none". The event is
        // added only if none exists yet for this layout key, node key, category and label, so
        // repeated inits count once. visStyle must not be null, since equals is called on it.
        if (commander != null) {
            String category = "Widget";
            String label = "none";
            if (visStyle.equals("AndroidImageMapStyle")) {
                label = "Image Layout";
            } else if (visStyle.equals("MicroChartsVisualizationStyle")) {
                label = "Microchart";
            } else if (visStyle.equals("InteractiveGridAjaxVisualizationStyle")) {
                label = "Interactive Grid";
            } else if (visStyle.equals("HeatMapVisualizationStyle")) {
                label = "Heatmap";
            } else if (visStyle.equals("TimeSeriesAjaxVisualizationStyle")) {
                label = "Time Series";
            }

            if (!commander.isEventDataAdded(rwNode.getParentLayoutKey(), rwNode.getKey(), category, null, label)) {
                commander.addTrackEventData(rwNode.getParentLayoutKey(), rwNode.getKey(), category, null, label, 1L,
                        false);
            }
        }
    }

    // Transfer the "rv" values from String to double
    private String transferStringValue2DoubleValueInDataModel(String model) throws JSONException {
        // For each gvs.items[i].items[j], the "rv" value is read as a number: optDouble gives NaN
        // when it is missing or not numeric, and such items are left as they are. Otherwise the
        // value is stored back as a double, so "rv":"12.5" is written as "rv":12.5. Every other
        // field keeps its value.
        JSONObject datamodel;

        datamodel = new JSONObject(model);

        if (datamodel.has("gvs")) {
            JSONObject gvs = datamodel.optJSONObject("gvs");

            if (gvs.has("items")) {
                JSONArray items = gvs.optJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.has("items")) {
                        JSONArray internalItems = item.optJSONArray("items");
                        for (int j = 0; j < internalItems.length(); j++) {
                            JSONObject internalItem = internalItems.getJSONObject(j);
                            double rv = internalItem.optDouble("rv");
                            if (!Double.isNaN(rv)) {
                                internalItem.remove("rv");
                                internalItem.put("rv", rv);
                            }
                        }
                    }
                }
            }
        }

        return datamodel.toString();
    }

    // Check whether a D3 grid has more than 30K cells.
    private boolean D3GridDataExceedLimitation() {
        // Only supported D3 widgets are checked. Counts below 1 are raised to 1, so 0 rows and
        // 40000 columns count as 40000 cells and exceed. The check is strictly greater: 300 by 100
        // is 30000 and passes, 200 by 151 is 30200 and exceeds.
        boolean bExceedLimit = false;
        if (templateViewerController.isSupportedD3Widget()) {
            int rowCount = ((RWGrid) this.rwNode).getRowCount();
            rowCount = rowCount < 1 ? 1 : rowCount;
            int colCount = ((RWGrid) this.rwNode).getColCount();
            colCount = colCount < 1 ? 1 : colCount;

            if (rowCount * colCount > D3GridLimitation) {
                bExceedLimit = true;
            }
        }

        return bExceedLimit;
    }
}
