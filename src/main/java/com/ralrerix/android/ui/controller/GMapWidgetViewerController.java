/*
 * Drives a map widget inside a document template. The constructor picks a map data helper (the
 * ESRI one or the default one) and, when layout-based info windows apply, registers this
 * controller with the root viewer controller. createViewer shows a Google Maps viewer when Google
 * Play services report success; otherwise it shows a fallback viewer and may offer an update
 * dialog. Tapping a marker runs a group-by selection on the info-window layout, and its completion
 * runnable renders that layout into a scrollable popover anchored at the tapped point. The show
 * and dismiss callbacks keep isLayoutInfoWindowShowing in step with the root controller's stack of
 * visible info windows.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.Marker;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.ui.mainpulation.GroupBySelectionManipulation;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.TwoDScrollView;
import com.ralrerix.android.ui.view.helper.ESRIMapWidgetHelper;
import com.ralrerix.android.ui.view.helper.MapWidgetHelper;
import com.ralrerix.android.ui.view.helper.WidgetVizHelper;
import com.ralrerix.android.ui.view.widget.GMapWidgetViewer;
import com.ralrerix.android.ui.view.widget.NoGMapWidgetViewer;
import com.ralrerix.android.ui.view.widget.WidgetDataWrapper;
import com.ralrerix.android.ui.view.widget.WidgetViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.List;

public class GMapWidgetViewerController extends WidgetViewerController {
    public static final String SEPERATOR = "\u001F";
    private static final String TAG = GMapWidgetViewerController.class.getSimpleName();
    protected WidgetVizHelper mVizPropHelper;
    private GMapWidgetViewer mMapWidgetViewer;
    private NoGMapWidgetViewer mNoMapWidgetViewer;

    /**
     * Null until useLayoutInfoWindow first computes it; after that the cached value is returned.
     */
    private Boolean useLayoutInfoWindow;


    /**
     * Null until usePSInfoWindow first computes it; after that the cached value is returned.
     */
    private Boolean usePSInfoWindow;
    private Boolean isTablet;
    private DraggableInfoWindowViewerController mDraggableInfoWindowViewerController;

    protected MapWidgetHelper mHelper;

    protected Configuration config;

    /**
     * Screen point of the last tapped marker, set by invokeLayoutInfWndAsPopup.
     * showLayoutInfoWinAsPopup uses it as a zero-size anchor rectangle.
     */
    private Point markerPoint;

    /**
     * Created on the first successful layout render and reused for every later marker tap.
     */
    private PopoverController mLayoutInfoWndPopup;
    /**
     * True while this controller sits on the root controller's visible info-window stack, so
     * pushes and pops stay paired.
     */
    private boolean isLayoutInfoWindowShowing = false;

    public GMapWidgetViewerController(TemplateViewerController tvController, boolean esriAdapter) {
        super(tvController);
        // rwNode must be an RWGrid here, because its visualization properties feed both the helper
        // and the info-window checks.
        this.mVizPropHelper = WidgetVizHelper.newInstance(
                ((RWGrid) rwNode).getVisualizationProperties());
        mDraggableInfoWindowViewerController = new DraggableInfoWindowViewerController(tvController);
        config = getContext().getResources().getConfiguration();

        // create map widget data helper
        final String serverBaseUrl = ((MstrApplication) mContext
                .getApplicationContext()).getServerBaseUrl();
        if (esriAdapter) {
            mHelper = new ESRIMapWidgetHelper(getContext(), rwNode,
                    mVizPropHelper, FormatUtils.getCurrentLocale(), serverBaseUrl);
        } else {
            mHelper = new MapWidgetHelper(getContext(), rwNode,
                    mVizPropHelper, FormatUtils.getCurrentLocale(), serverBaseUrl);
        }

        // Runs after mHelper is assigned, because useLayoutInfoWindow asks the helper whether
        // layouts may act as info windows. This call also caches that flag.
        if (useLayoutInfoWindow()) {
            RootViewerController lRootViewerController = this.getTemplateViewerController().getRootViewerController();
            lRootViewerController.regisiterInfoWindowController(this);
        }
    }

    /**
     * Creates the widget viewer associated with this viewer controller.
     *
     * @return {@link GMapWidgetViewer} if GoogleMaps API is available. Otherwise
     * {@link NoGMapWidgetViewer} will be returned.
     */
    @Override
    public WidgetViewer createViewer() {
        WidgetViewer viewer = null;
        // playServiceReady is checked on every call and may pop up the update dialog each time
        // services are unavailable.
        if(playServiceReady()) {
            // The map viewer is built once, and widget data is prepared only on that first
            // creation.
            if (mMapWidgetViewer == null) {
                Log.i(TAG, "creating new GMapWidgetViewer");
                mMapWidgetViewer = new GMapWidgetViewer(mContext, this);
                this.handleWidgetDataReady();
            }
            viewer = mMapWidgetViewer;
        } else {
            if (mNoMapWidgetViewer == null) {
                Log.i(TAG, "creating new NoMapWidgetViewer");
                mNoMapWidgetViewer = new NoGMapWidgetViewer(mContext, this);
            }
            viewer = mNoMapWidgetViewer;
        }
        return viewer;
    }

    /**
     * Returns null until createViewer has run. If both viewers exist, the map viewer is
     * returned.
     */
    public WidgetViewer getViewer()
    {
        WidgetViewer lViewer = null;
        if(mMapWidgetViewer!=null)
        {
            lViewer = mMapWidgetViewer;
        }
        else if(mNoMapWidgetViewer!= null)
        {
            lViewer=  mNoMapWidgetViewer;
        }
        return lViewer;
    }

    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
        // The callback comes from the "HANDLE_EVENT_CALLBACK" entry. With no map viewer, the
        // phases are notified directly so the callback is still told the event finished.
        IViewerController.HandleEventCallback lCallback = null;
        if (eventInfo == null) {
            lCallback = null;
        } else {
            lCallback = (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
        }

        if (mMapWidgetViewer != null) {
            mMapWidgetViewer.updatePoints(lCallback);
        } else {
            if (lCallback != null) {
                lCallback.notifyAllHandleEventPhases(this.getTemplateViewerController());
            }
        }
    }

    // check whether GooglePlay service is available or not
    private boolean playServiceReady() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        boolean isReady = false;
        if(statusCode == ConnectionResult.SUCCESS) {
            isReady = true;
        }
        else {
            // Returns false whenever the status is not SUCCESS. The dialog is offered only if a
            // Play Store package is installed and the error is one the user can recover from.
            if(isGooglePlayInstalled(mContext)) {
                if(GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                    showGooglePlayUpdate();
                }
            }
        }
        return isReady;
    }

    private boolean isGooglePlayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean googlePlayStoreInstalled = false;
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // The first package matching either store name decides the result, which is that package's
        // enabled flag. If neither package is present, the result is false.
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
                googlePlayStoreInstalled = packageInfo.applicationInfo.enabled;
                break;
            }
        }
        return googlePlayStoreInstalled;
    }

    // show the dialog and send the user to the Google Play store to update
    // google play service.
    private void showGooglePlayUpdate() {
        AlertDialog.Builder updateDialog =
                new AlertDialog.Builder(getCommander().getDocumentViewerActivity());
        updateDialog.setTitle(
                mContext.getResources().getString(R.string.title_gmap_install_update));
        updateDialog.setMessage(
                mContext.getResources().getString(R.string.msg_gmap_install_update));

        updateDialog.setPositiveButton(
                mContext.getResources().getString(R.string.update),
                getGoogleMapsListener());
        updateDialog.setCancelable(true);
        AlertDialog dialog = updateDialog.create();
        dialog.show();
    }

    private DialogInterface.OnClickListener getGoogleMapsListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.gms"));
                // Requires mContext to be an Activity, because it is cast to one to start the
                // store page.
                IntentHelper.checkAndStartActivity((Activity) mContext, intent);
            }
        };
    }

    @Override
    public void destroyController() {
        super.destroyController();
        // Dismisses any open layout popover without animation before unregistering from the root
        // controller.
        this.dismissLayoutInfoWindow(false);
        if (this.mDraggableInfoWindowViewerController != null) {
            this.mDraggableInfoWindowViewerController.destroyController();
        }
        this.templateViewerController.getRootViewerController().unregisiterInfoWindowController(this);
    }

    @Override
    public void loadModel() {
        this.handleWidgetDataReady();
    }

    @Override
    public void populateViewerContent() {
        // Requires createViewer to have run, since getViewer returns null before then.
        getViewer().populateWidgetContent();
    }

    @Override
    public void onDeviceDidRotate() {
        // A popover anchored to a pre-rotation point would be misplaced, so it is dismissed
        // without animation.
        if (isLayoutInfoWindowShowing) {
            dismissLayoutInfoWindow(false);
        }
    }
    
    public MapWidgetHelper getMapWidgetHelper() {
        return this.mHelper;
    }

    public DraggableInfoWindowViewerController getDraggableInfoWindowViewerController() {
        return mDraggableInfoWindowViewerController;
    }

    public boolean isTablet() {
        return MstrApplication.getInstance().isTablet();
    }

    public boolean useDefaultInfoWindow() {
        return (!this.useLayoutInfoWindow() && !this.usePSInfoWindow());
    }

    public boolean usePSInfoWindow() {
        // Computed once. It checks whether the row-axis header element at row 0, in the helper's
        // label header column, carries an info window.
        if (usePSInfoWindow == null) {
            usePSInfoWindow = false;
            int rIndex = 0;
            int cIndex = this.getMapWidgetHelper().getLabelHeaderIndex();
            usePSInfoWindow = this.isHeaderElementHasInfowin(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, rIndex, cIndex);
        }
        return usePSInfoWindow;
    }

    public boolean useLayoutInfoWindow() {
        if (useLayoutInfoWindow == null) {

            RWDocModel docModel = this.getDocModel();

            boolean hasLayoutThatIsIW = false;

            // The loop does not stop early. The flag becomes true if any layout definition is an
            // info window, and the helper must also allow layouts as info windows.
            List<RWLayoutDef> layouts = docModel.getDefinition().getLayoutDefs();
            for (RWLayoutDef oneLayout : layouts) {
                if (oneLayout.isInfoWindow()) {
                    hasLayoutThatIsIW = true;
                }
            }

            useLayoutInfoWindow = hasLayoutThatIsIW && this.getMapWidgetHelper().useLayoutAsInfoWindow();
        }

        return useLayoutInfoWindow;
    }

    public void invokeLayoutInfWndAsPopup(Marker marker, Point p) {
        if (marker == null || p == null) {
            return;
        }
        this.markerPoint = p;
        // The marker title is parsed as an integer marker index, so markers must be titled with
        // numbers. That index is then mapped to a grid row.
        int gridIndex = mHelper.getGridIndexFromMarkerIndex(Integer.valueOf(marker.getTitle()));
        RWDocModel docModel = getCommander().getRootViewerController().getDocModel();
        String infoWindowLayoutKey = this.mHelper.getLayoutKey();
        if (infoWindowLayoutKey != null) {
            Log.i(TAG, "info window layout key is: " + infoWindowLayoutKey);
            RWLayout mLayoutNode = docModel.getData().getLayout(infoWindowLayoutKey);
            RWGroupBys groupBys = mLayoutNode.getGroupBys();
            // Only the first group-by is used. Its key is joined by SEPERATOR to the tapped
            // element's id, and the popover appears only after that selection completes.
            if (groupBys != null && groupBys.getGroupBy(0) != null) {
                String groupBySelection = groupBys.getGroupBy(0).getKey()
                        + SEPERATOR
                        + mHelper.getElementIdForIndex(gridIndex);
                GroupBySelectionManipulation manipulation = new GroupBySelectionManipulation(
                        groupBys, groupBySelection, false,
                        new HashMap<String, Object>(),
                        this.getTemplateViewerController(), null);
                manipulation.setCompletionRunnable(new GroupByCompletionRunnable());
                this.getCommander().execute(manipulation);
            }
        }
    }

    /**
     * Returns null until the popover exists or when it has no popover view.
     */
    public ViewGroup getPopoverBackgroundContainerView() {
        ViewGroup containerView = null;
        if (mLayoutInfoWndPopup != null) {
            PopoverView popoverView = mLayoutInfoWndPopup.getPopoverView();
            if (popoverView != null) {
                containerView = popoverView.getBackgroundContainerView();
            }
        }
        return containerView;
    }

    private RWDocModel getDocModel() {
        return this.getCommander().getRootViewerController().getDocModel();
    }

    /**
     * On the first run, it renders the info-window layout and builds the popover around it. On
     * later runs, it shows the existing popover again at the new markerPoint.
     */
    public class GroupByCompletionRunnable implements Runnable {
        @Override
        public void run() {
            if (mLayoutInfoWndPopup == null) {
                RWLayout layout = getDocModel().getData().getLayout(mHelper.getLayoutKey());
                InfoWindowViewerController.renderInfoWindowLayout(layout, commander, new InfoWindowViewerController.LayoutAsInfoWindowRenderCallback() {
                    @Override
                    public void onLayoutRenderFinished(LayoutViewerController layoutViewerController, RWLayout layoutNode) {
                        if (layoutViewerController != null) {
                            // The rendered view is detached from its current parent first, because
                            // a view can have only one parent before it is added to the scroll
                            // view.
                            View layoutView = (View) layoutViewerController.getViewer();
                            ((ViewGroup) layoutView.getParent()).removeView(layoutView);

                            TwoDScrollView sv = new TwoDScrollView(mContext);
                            sv.addView(layoutView);
                            sv.setBackgroundResource(android.R.color.white);

                            Rect rect = new Rect();
                            // The layout's backend frame is converted to pixels and rounded, and
                            // its width and height size the popover.
                            FormatUtils.backendRectFToPixelRectF(layoutViewerController.getActualFrame()).round(rect);

                            mLayoutInfoWndPopup = new PopoverController(getCommander().getDocumentViewerActivity(), sv, rect.width(), rect.height());

                            mLayoutInfoWndPopup.setDelegate(new LayoutIWPopoverControllerDelegate());
                            showLayoutInfoWinAsPopup(true);
                        }
                    }
                });

            } else {
                showLayoutInfoWinAsPopup(false);
            }
        }
    }

    public void dismissLayoutInfoWindow(final boolean isAnimated) {
        // Does nothing unless layout info windows are in use and one is showing. The map viewer is
        // also told the popover closed.
        if (this.useLayoutInfoWindow() && this.isLayoutInfoWindowShowing) {
            if (mLayoutInfoWndPopup != null) {
                mLayoutInfoWndPopup.dismissPopover(isAnimated);
            }
            if(mMapWidgetViewer != null) {
                mMapWidgetViewer.popoverDismissed();
            }
        }
    }

    public synchronized void onLayoutInfoWindowWillShow() {
        if (this.useLayoutInfoWindow()) {

            // Pushes only on the change from hidden to showing, so repeated will-show calls do not
            // stack duplicates.
            if (!this.isLayoutInfoWindowShowing) {
                this.templateViewerController.getRootViewerController().pushToVisiableInfoWindowStack(this);
            }
            this.isLayoutInfoWindowShowing = true;
        }
    }

    public synchronized void onLayoutInfoWindowDismissed() {
        if (this.useLayoutInfoWindow()) {
            // Pops only if a push happened earlier, then clears the flag.
            if (this.isLayoutInfoWindowShowing) {
                this.templateViewerController.getRootViewerController().popVisiableInfoWindowStack();
            }
            this.isLayoutInfoWindowShowing = false;
        }
    }

    private void showLayoutInfoWinAsPopup(boolean firstRender) {
        if(mLayoutInfoWndPopup == null)
        {
            return;
        }

        // Anchors the popover to a zero-size rectangle at markerPoint in the current viewer, with
        // any direction allowed.
        mLayoutInfoWndPopup.showPopover(this.getViewer(), new Rect(markerPoint.x, markerPoint.y, markerPoint.x, markerPoint.y),
                PopoverController.AllowedDirectionAny, true, null);
        // If the layout contains a map widget, the popover background is hidden and, on the first
        // render only, the map fragment is added. The background becomes visible again 500 ms
        // later.
        View view = mLayoutInfoWndPopup.getContentView().findViewWithTag(GMapWidgetViewer.TAG);
        if (view != null) {
            GMapWidgetViewer mapWidgetView = (GMapWidgetViewer) view;
            final View infoWindowView = mLayoutInfoWndPopup.getPopoverView().getBackgroundContainerView();
            infoWindowView.setVisibility(View.INVISIBLE);
            if(firstRender) {
                mapWidgetView.addMapFragmentIfAttached();
            }
            mapWidgetView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show after 500ms
                    infoWindowView.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Tells the map viewer when the popover is about to dismiss. This requires the map viewer to
     * exist.
     */
    public class LayoutIWPopoverControllerDelegate extends PopoverController.SimplePopoverControllerDelegate {
        @Override
        public void onPopoverWillDismiss(PopoverController popoverController) {
            super.onPopoverWillDismiss(popoverController);
            mMapWidgetViewer.popoverDismissed();
        }
    }

    /**
     * Holds a group-by change to run later. It executes the selection through the given
     * controller's commander and runs postManipulationRunnable when the change completes.
     */
    public static class InfoWindowRenderRunnable implements Runnable {
        private RWGroupBys groupBys;
        private String newGroupBySelection;
        private WidgetViewerController viewerController;
        private Runnable postManipulationRunnable;

        public InfoWindowRenderRunnable(RWGroupBys groupBys, String newGroupBySelection, WidgetViewerController viewerController, Runnable postManipulationRunnable) {
            this.groupBys = groupBys;
            this.newGroupBySelection = newGroupBySelection;
            this.viewerController = viewerController;
            this.postManipulationRunnable = postManipulationRunnable;
        }

        public void run() {
            GroupBySelectionManipulation lManipulation = new GroupBySelectionManipulation(this.groupBys, this.newGroupBySelection, false, new HashMap<String, Object>(), this.viewerController.getTemplateViewerController(), null);
            lManipulation.setCompletionRunnable(this.postManipulationRunnable);
            this.viewerController.getCommander().execute(lManipulation);
        }
    }
}
