/*
 * Shows a document panel stack as an info window, either as a popover on an anchor rect or, on
 * phones unless a popover is forced, as a full-screen fragment. handleEvent checks shouldPopping,
 * stores the caller's anchor and options, and popupInfoWindow renders the panel stack into a
 * private dummy container in two passes. The sizing pass ends in prepareInfoWindow and
 * popupInternal, which show the window. The content pass starts only after the window appears. The
 * three state flags, contentController and popoverController are what dismissInternal and
 * destroyContent undo. Static helpers find the info windows that selector target keys point at.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.PopoverBackgroundContainerView;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.TwoDScrollView;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Controller for one panel-stack node that appears as an info window. It registers itself with the
 * root controller on creation and unregisters on destroy, so the root can dismiss all info windows
 * at once.
 */
public class InfoWindowViewerController extends ViewerController implements Commander.ControllerDestroyListener {

    /**
     * Notified just before the window is shown (from popupInternal) and, only when dismissInternal
     * signals, just before it is dismissed.
     */
    public interface InfoWindowStatusListener {
        public void onInfoWindowWillShow(InfoWindowViewerController infoWindowViewerController);

        public void onInfoWindowWillDismiss(InfoWindowViewerController infoWindowViewerController);
    }

    /**
     * Start is reported at the controller-tree-ready phase of the sizing pass. Finish is reported
     * at the finished phase of the content pass.
     */
    public interface InfoWindowRenderStatusListener {
        public void onInfoWindowStartRender(InfoWindowViewerController infoWindowViewerController);

        public void onInfoWindowFininshRender(InfoWindowViewerController infoWindowViewerController);
    }

    /**
     * No-op base, so a listener can override only the one event it cares about.
     */
    public static class DefaultInfoWindowStatusListener implements InfoWindowStatusListener {
        @Override
        public void onInfoWindowWillShow(InfoWindowViewerController infoWindowViewerController) {

        }

        @Override
        public void onInfoWindowWillDismiss(InfoWindowViewerController infoWindowViewerController) {

        }
    }

    /**
     * Mode, position and placement are copied from the panel stack definition in loadProperties
     * and are not reset between poppings, unlike the per-popping caller settings below.
     */
    private RWPanelStackDef.EnumRWInfoWindowModeType modeType;

    private RWPanelStackDef.EnumRWInfoWindowPositionType positionType;

    private RWPanelStackDef.EnumRWInfoWindowPlacementType placementType;

    /**
     * Comes from the definition's "need tap to close" flag. It is only honoured through
     * isModalInEffect, which turns it off when the caller hides the title bar.
     */
    private boolean isModal;

    /**
     * Created fresh in prepareInfoWindow for each popping and set back to null when the window is
     * dismissed, so a non-null value means a window was prepared and not yet torn down.
     */
    private PopoverController popoverController;

    private boolean isInfoWindowVisible;

    /**
     * Per-popping caller options from the Manipulation. resetSettings sets both back to false, so
     * each event must supply them again.
     */
    private boolean hideInfoWindowTitleBar;

    private boolean alwaysShowInfoWindowInPopover;

    /**
     * Joins several node keys into one target-key string. Each lookup helper splits on it and
     * resolves every piece to controllers through the commander.
     */
    public static String TARGET_KEYS_SEPARATOR = "\u001E";

    /**
     * Set to the first child of the dummy container when the sizing pass reaches
     * controller-tree-ready, and set to null by destroyContent. Most content helpers return null
     * or do nothing while it is null.
     */
    private IViewerController contentController;

    public IViewerController getContentController() {
        return contentController;
    }

    public void setContentController(IViewerController contentController) {
        this.contentController = contentController;
    }

    /**
     * The panel stack's model rect, captured in prepareInfoWindow. getDesignedInfoWinRectToView
     * copies it, so it must be set before any intended-rect calculation.
     */
    private RectF originalPanelStackFrame;

    private View anchorView;

    /**
     * Rect on anchorView that the popover points at. It is rescaled in place on rotation.
     */
    private Rect anchorRect;

    /**
     * Size of anchorView at the time the settings were read. On rotation, anchorRect is scaled by
     * the new anchor width divided by this width.
     */
    private Rect anchorViewRect;

    /**
     * Placement order the caller asks for. It is used only when the definition's placement is
     * Auto.
     */
    private ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> preferredPlacementsOfCaller;

    /**
     * Extra views the caller passes with the event. They are added to the passthrough list only
     * while the window is not modal in effect.
     */
    private List<View> addtionalTempPassthroughViews;

    /**
     * Controller that sent the triggering manipulation. It can supply a passthrough view, and it
     * is cleared in onControllerDidDestroy so no destroyed controller is kept.
     */
    private IViewerController triggerController;

    /**
     * One list is reused: getPassthroughViews clears and refills it on every call.
     */
    private ArrayList<View> passthroughViews = new ArrayList<View>(1);

    private ArrayList<InfoWindowStatusListener> statusListeners = new ArrayList<InfoWindowStatusListener>(2);

    private ArrayList<InfoWindowRenderStatusListener> renderStatusListeners = new ArrayList<InfoWindowRenderStatusListener>(1);

    private MstrApplication mstrApp;

    /**
     * True from the moment the sizing pass hands over to prepareInfoWindow until destroyContent
     * runs. dismissInternal does nothing unless this flag or isInfoWindowRendering is set.
     */
    private boolean isInfoWindowRendered;

    /**
     * Set in handleEvent just before popping and cleared at the end of popupInternal. While it is
     * set, shouldPopping refuses a second popping.
     */
    private boolean isInfoWindowRendering;

    /**
     * Starts the content pass once the window has appeared. The tablet path passes it to
     * showPopover, and the phone path runs it after the show animation and then nulls it.
     */
    private Runnable afterShowRunnableForNewModeInfoWin;

    private PhoneInfoWindowFragment phoneInfoWinFragment;

    /**
     * Temporary full-size view in the content container that carries the phone show and dismiss
     * animations and the panel stack background. It is removed when the fragment resumes or the
     * dismiss animation ends.
     */
    private View phoneDummyView;

    /**
     * Created once and reused for every popping. Only its children are cleared between uses.
     */
    private IViewerContainerController dummyContainerController;

    /**
     * Register with the root first, then read the definition, then hook into controller
     * destruction so a destroyed trigger controller is not kept in triggerController.
     */
    InfoWindowViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);

        // register to rootViewController
        RootViewerController lRootViewerController = this.getRootViewerController();
        if (lRootViewerController != null) {
            lRootViewerController.regisiterInfoWindowController(this);
        }

        // load the properties from Node Def
        this.loadProperties();

        this.mstrApp = (MstrApplication) iCommander.getDocumentViewerActivity().getApplication();

        iCommander.registerAsControllerDestroyListener(this);
    }

    /**
     * Returns null whenever no popover is prepared, for example before the first popping or after
     * a dismiss.
     */
    public PopoverView getInfoWindowContainerViewer() {
        return this.popoverController != null ? this.popoverController.getPopoverView() : null;
    }

    /**
     * The info window takes no space in the document layout: its own frame is zero-sized, and its
     * content is sized separately in the dummy container.
     */
    @Override
    public void measure() {
        super.measure();

        this.setMeasuredFrame(new RectF(0, 0, 0, 0));
    }

    /**
     * Either starts a new popping or only passes the event on. A popping can still turn into a
     * plain notification when setToFirstPanelIfNeed handles the event by switching the stack to
     * its first panel.
     */
    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {

        // The old settings are cleared before the new ones are read, so nothing from the previous
        // anchor or caller leaks into this popping.
        if (this.shouldPopping(eventInfo)) {
            this.resetSettings();
            this.readSettings(eventInfo);

            HandleEventCallback lCallback = null;

            if (eventInfo != null) {
                lCallback = (HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
                // when popping the info window, it should start from the first panel.
                if (this.getPanelStackDef().isResetToFirstPanel()) {
                    eventInfo.put("DISABLE_INFO_WINDOW_POPING", false);
                }
            }

            // When false, the window is marked as rendering at once, so any other event that
            // arrives before popupInternal finishes is refused by shouldPopping.
            if (!PanelStackViewerController.setToFirstPanelIfNeed(this.getCommander(), this, this.getPanelStackNode(), eventInfo)) {
                setInfoWindowRendering(true);

                this.popupInfoWindow(lCallback);
            } else {
                // notify the HandleEventCallback extracted from eventInfo
                this.notifyAllHandleEventPhase(eventInfo);
            }

        } else {
            // Without a popping, a manipulation that asks to close popped windows dismisses this
            // one with animation. In both cases the event's callback is told that every phase has
            // passed.
            if (eventInfo != null) {
                if (this.shouldClosePoppedInfoWindow(eventInfo)) {
                    this.dismissInfoWindow(true);
                }

                this.notifyAllHandleEventPhase(eventInfo);
            }
        }

    }

    @Override
    public void destroyController() {
        // A visible window is dismissed without animation but with signals and cleared settings,
        // before the root unregistration and the superclass teardown.
        if (this.isInfoWindowVisible()) {
            this.dismissInternal(false, true, false, true);
        }


        // deregister rootViewerController
        RootViewerController lRootViewerController = this.getRootViewerController();
        if (lRootViewerController != null) {
            lRootViewerController.unregisiterInfoWindowController(this);
        }

        this.dismissGraphTooltip();

        super.destroyController();

    }

    /**
     * Any earlier window content is torn down silently first, keeping the settings readSettings
     * has just stored. The completion runs at the backbone-ready phase of the sizing pass.
     */
    public void popupInfoWindow(final HandleEventCallback handleEventCallback) {
        // Runs dismissInternal without animation, signals or settings reset, so the settings just
        // read by readSettings survive.
        this.resetStateBeforePopping();

        // call method of rendering document model to draw the content
        this.prepareInnerContent(new Runnable() {
            @Override
            public void run() {
                // prepareInfoWindow needs contentController, which the sizing pass set at
                // controller-tree-ready. The rendered flag is set before popupInternal, so a later
                // dismissInternal passes its guard.
                InfoWindowViewerController.this.prepareInfoWindow(handleEventCallback);

                InfoWindowViewerController.this.setInfoWindowRendered(true);

                InfoWindowViewerController.this.popupInternal(handleEventCallback);
            }

        }, handleEventCallback);

    }

    /**
     * Public dismissal always signals listeners and clears the caller settings.
     */
    public void dismissInfoWindow(boolean animated) {
        this.dismissInternal(animated, true, false, true);
    }

    public RWPanelStackDef.EnumRWInfoWindowModeType getModeType() {
        return modeType;
    }

    public void setModeType(RWPanelStackDef.EnumRWInfoWindowModeType modeType) {
        this.modeType = modeType;
    }

    public RWPanelStackDef.EnumRWInfoWindowPositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(RWPanelStackDef.EnumRWInfoWindowPositionType positionType) {
        this.positionType = positionType;
    }

    public boolean isModal() {
        return isModal;
    }

    public void setModal(boolean isModal) {
        this.isModal = isModal;
    }

    /**
     * Example: a modal definition with a caller that hides the title bar gives false. The popover
     * is then non-modal and gets passthrough views.
     */
    public boolean isModalInEffect() {
        return this.isModal && !this.hideInfoWindowTitleBar;
    }

    public RWPanelStackDef.EnumRWInfoWindowPlacementType getPlacementType() {
        return placementType;
    }

    public void setPlacementType(RWPanelStackDef.EnumRWInfoWindowPlacementType placementType) {
        this.placementType = placementType;
    }

    public boolean isInfoWindowVisible() {
        return this.isInfoWindowVisible;
    }

    public boolean isInfoWindowRendered() {
        return this.isInfoWindowRendered;
    }

    public boolean isInfoWindowRendering() {
        return this.isInfoWindowRendering;
    }

    public void setInfoWindowRendering(boolean isRenderingInfoWindow) {
        this.isInfoWindowRendering = isRenderingInfoWindow;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called at most once per
     * signal.
     */
    public void registerInfoWindowListener(InfoWindowStatusListener listener) {
        if (listener != null && !this.statusListeners.contains(listener)) {
            this.statusListeners.add(listener);
        }
    }

    /**
     * Returns whether the listener was registered. An unknown or null listener leaves the list
     * unchanged and returns false.
     */
    public boolean unregisterInfoWindowListener(InfoWindowStatusListener listener) {
        boolean lFound = false;

        if (this.statusListeners.contains(listener)) {
            this.statusListeners.remove(listener);
            lFound = true;
        }

        return lFound;
    }

    /**
     * Same rules as the status listeners: null and duplicates are ignored.
     */
    public void addInfoWindowRenderListener(InfoWindowRenderStatusListener listener) {
        if (listener != null && !this.renderStatusListeners.contains(listener)) {
            this.renderStatusListeners.add(listener);
        }
    }

    public boolean removeInfoWindowRenderListener(InfoWindowRenderStatusListener listener) {
        boolean removed = false;

        if (this.renderStatusListeners.contains(listener)) {
            this.renderStatusListeners.remove(listener);
            removed = true;
        }

        return removed;
    }

    @Override
    public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
        // False is passed to the superclass so it does not run the completion. The window is
        // closed without animation first, and the completion runs only afterwards and only if
        // asked.
        super.onDeviceDidRotate(completionRunnable, false);

        this.dismissInfoWindow(false);

        if (completionRunnable != null && shouldRunCompletionRunnable) {
            completionRunnable.run();
        }
    }

    /**
     * The update is deferred until the popover view reports its next size change, so anchor
     * scaling and the container margin use the rotated size. Without a popover nothing is
     * scheduled.
     */
    public void onDeviceRotatationStarts() {
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                InfoWindowViewerController.this.updateViewerWhenRotate(null, false);

                // update document container margin
                DocumentViewerActivity lActivity = InfoWindowViewerController.this.getCommander().getDocumentViewerActivity();
                lActivity.updateDocumentContainerTopMargin(!lActivity.isFullScreenMode());
            }
        };

        if (this.getInfoWindowContainerViewer() != null) {
            this.getInfoWindowContainerViewer().setOneTimeRunnableAfterSizeChanged(lRunnable);
        }
    }

    public PhoneInfoWindowFragment getPhoneInfoWinFragment() {
        return this.phoneInfoWinFragment;
    }

    public void setPhoneInfoWinFragment(PhoneInfoWindowFragment phoneInfoWinFragment) {
        this.phoneInfoWinFragment = phoneInfoWinFragment;
    }

    /**
     * Asks the given controller for the info window that contains it. The static form lets callers
     * skip the lookup on their own side.
     */
    public static InfoWindowViewerController getInfoWindowContainsController(IViewerController iViewerController) {
        return iViewerController.getInfoWindowContainsSelf();

    }

    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, RWGrid iRwGrid) {
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(iViewerController, iRwGrid, true);
    }

    /**
     * Dismisses every info window reachable from the grid's selector parameters.
     */
    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, RWGrid iRwGrid, boolean iAnimated) {
        List<InfoWindowViewerController> lInfoWindowViewerControllers = InfoWindowViewerController.getAllTriggeredInfoWindows(iViewerController, iRwGrid.getSelectorParameter());

        for (InfoWindowViewerController lInfoWindowViewerController : lInfoWindowViewerControllers) {
            lInfoWindowViewerController.dismissInfoWindow(iAnimated);
        }
    }

    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, List<RWSelectorParameter> iSelectorParameters) {
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(iViewerController, iSelectorParameters, true);
    }


    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, List<RWSelectorParameter> iSelectorParameters, boolean iAnimated) {
        List<InfoWindowViewerController> lInfoWindowViewerControllers = InfoWindowViewerController.getAllTriggeredInfoWindows(iViewerController, iSelectorParameters);

        for (InfoWindowViewerController lInfoWindowViewerController : lInfoWindowViewerControllers) {
            lInfoWindowViewerController.dismissInfoWindow(iAnimated);
        }
    }

    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, String targetKeys) {
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(iViewerController, targetKeys, true);
    }

    /**
     * A null key string finds no controllers, so nothing is dismissed.
     */
    public static void dismissAllTriggeredInfoWindows(IViewerController iViewerController, String targetKeys, boolean iAnimated) {
        List<InfoWindowViewerController> lInfoWindowViewerControllers = InfoWindowViewerController.getAllTriggeredInfoWindows(iViewerController, targetKeys);

        for (InfoWindowViewerController lInfoWindowViewerController : lInfoWindowViewerControllers) {
            lInfoWindowViewerController.dismissInfoWindow(iAnimated);
        }
    }

    public static void dismissAllInfoWindows(RootViewerController iRootViewerController) {
        InfoWindowViewerController.dismissAllInfoWindows(iRootViewerController, true);
    }

    /**
     * Passes the animation flag to the root controller, which holds the registered info windows.
     */
    public static void dismissAllInfoWindows(RootViewerController iRootViewerController, boolean iAnimated) {
        iRootViewerController.dismissAllInfoWindows(iAnimated);
    }

    /**
     * Parameters are tried in list order, and the first one whose keys lead to an info window
     * wins. An empty list returns null.
     */
    public static InfoWindowViewerController getFirstTriggeredInfoWindow(IViewerController iViewerController, RWGrid iRwGrid) {
        InfoWindowViewerController result = null;

        List<RWSelectorParameter> lParameters = iRwGrid.getSelectorParameter();

        for (int i = 0; i < lParameters.size(); i++) {
            RWSelectorParameter lParameter = lParameters.get(i);

            if ((result = InfoWindowViewerController.getFirstTriggeredInfoWindow(iViewerController, lParameter)) != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Keys are tried in string order. Example: "A" and "B" joined by the separator, where A has
     * only non-info-window controllers, returns the first InfoWindowViewerController registered
     * under B. A parameter without info-window keys returns null.
     */
    public static InfoWindowViewerController getFirstTriggeredInfoWindow(IViewerController iViewerController, RWSelectorParameter iSelectorParameter) {
        InfoWindowViewerController result = null;

        String lNodeRawKeys = iSelectorParameter.getTargetKeysWithInfoWindowKey();

        if (lNodeRawKeys != null) {
            String[] lNodeKeys = lNodeRawKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);

            for (String lKey : lNodeKeys) {
                List<IViewerController> lControllers = iViewerController.getCommander().getControllersForKey(lKey);

                IViewerController lController = ViewerController.getFirstControllerOfClassFromList(InfoWindowViewerController.class, lControllers);

                if (lController != null) {
                    result = (InfoWindowViewerController) lController;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Null parameters are skipped. Results from each parameter are appended in order, and the same
     * controller found through two keys is not merged.
     */
    public static List<InfoWindowViewerController> getAllTriggeredInfoWindows(IViewerController iViewerController, List<RWSelectorParameter> iSelectorParameters) {
        List<InfoWindowViewerController> lInfoControllers = new ArrayList<InfoWindowViewerController>(1);

        for (RWSelectorParameter rwSelectorParameter : iSelectorParameters) {
            if (rwSelectorParameter == null)
                continue;

            String lNodeRawKeys = rwSelectorParameter.getTargetKeysWithInfoWindowKey();

            List<InfoWindowViewerController> lInfoWins = InfoWindowViewerController.getAllTriggeredInfoWindows(iViewerController, lNodeRawKeys);

            lInfoControllers.addAll(lInfoWins);
        }

        return lInfoControllers;
    }

    /**
     * Keys with no registered controller list are skipped. Each remaining key adds every info
     * window controller registered under it.
     */
    public static List<InfoWindowViewerController> getAllTriggeredInfoWindows(IViewerController iViewerController, String targetKeysStr) {
        List<InfoWindowViewerController> lInfoControllers = new ArrayList<InfoWindowViewerController>(1);

        String lNodeRawKeys = targetKeysStr;

        if (lNodeRawKeys != null) {
            String[] lNodeKeys = lNodeRawKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);

            for (String lKey : lNodeKeys) {
                List<IViewerController> lControllers = iViewerController.getCommander().getControllersForKey(lKey);
                if (lControllers != null) {
                    List<IViewerController> lIWControllers = ViewerController.getAllControllersOfClassFromList(InfoWindowViewerController.class, lControllers);

                    for (IViewerController lController : lIWControllers) {
                        if (lController instanceof InfoWindowViewerController) {
                            InfoWindowViewerController lAController = (InfoWindowViewerController) lController;
                            lInfoControllers.add(lAController);
                        }
                    }
                }
            }
        }

        return lInfoControllers;
    }

    public static boolean isAndOnlyIsTargettingInfoWindow(IViewerController iViewerController, RWGrid iRwGrid) {
        return InfoWindowViewerController.isAndOnlyIsTargettingInfoWindow(iViewerController, iRwGrid.getSelectorParameter());
    }

    public static boolean isAndOnlyIsTargettingInfoWindow(IViewerController iViewerController, RWSelectorParameter iSelectorParameter) {
        ArrayList<RWSelectorParameter> lList = new ArrayList<RWSelectorParameter>(1);
        lList.add(iSelectorParameter);

        return InfoWindowViewerController.isAndOnlyIsTargettingInfoWindow(iViewerController, lList);
    }

    /**
     * True only when at least one targeted controller is an info window, or a panel stack shown as
     * one, and no other kind of controller is targeted. Example: key A gives an info window and
     * key B gives a grid, so the result is false. A null list, or keys with no controllers at all,
     * gives false.
     */
    public static boolean isAndOnlyIsTargettingInfoWindow(IViewerController iViewerController, List<RWSelectorParameter> iSelectorParameters) {
        boolean lHasInfoWin = false;
        boolean lNoOtherController = true;

        if (iSelectorParameters != null) {

            outside:
            for (RWSelectorParameter rwSelectorParameter : iSelectorParameters) {
                if (rwSelectorParameter == null)
                    continue;

                String lNodeRawKeys = rwSelectorParameter.getTargetKeysWithInfoWindowKey();

                if (lNodeRawKeys != null) {
                    String[] lNodeKeys = lNodeRawKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);

                    for (String lKey : lNodeKeys) {
                        List<IViewerController> lControllers = iViewerController.getCommander().getControllersForKey(lKey);
                        if (lControllers != null) {
                            for (IViewerController lController : lControllers) {
                                // TODO: need combine the following two if logic
                                if (lController instanceof InfoWindowViewerController) {

                                    lHasInfoWin = true;

                                } else if (lController instanceof PanelStackViewerController &&
                                        ((PanelStackViewerController) lController).isPanelStackAsInfoWindow()) {

                                    lHasInfoWin = true;

                                } else {
                                    // One non-info-window target decides the answer, so the
                                    // labelled break leaves both loops at once.
                                    lNoOtherController = false;
                                    break outside;
                                }
                            }
                        }
                    }
                }
            }
        }

        return lHasInfoWin && lNoOtherController;
    }

    /**
     * Gives the scale for a layout shown as an info window in fixed and fit-to-width modes. Any
     * other mode, including fit-to-page, keeps 1.0 here and is corrected after render.
     */
    private static float calcInfoWinLayoutScaleRatioWhenNoFitPage(RWLayout iLayoutNode, RootViewerController iRootViewerController) {
        float lScaleRatio = 1.0f;

        if (iRootViewerController.isFixedMode()) {
            double lZoomFactor = ((RWLayoutDef) iLayoutNode.getNodeDef()).getZoomFactor();

            // A zero or negative zoom factor is treated as 1, so the ratio never collapses to zero
            // or turns negative. Example: zoom 0 gives 1.0, zoom 1.5 gives 1.5.
            if (lZoomFactor <= 0) {
                lZoomFactor = 1;
            }

            lScaleRatio = (float) lZoomFactor;
        } else if (iRootViewerController.isFitToWidthMode()) {
            // if Fit to width, we do not know exact scale ratio of this layout, we just calculate it first, if not good, we will recalc it.
            RWLayoutDef lCurrentLayout = (RWLayoutDef) iLayoutNode.getNodeDef();

            float lLayoutWidth = lCurrentLayout.getFormat().getWidth();

            lScaleRatio = RootViewerController.getScaleRatioForFitWidth(lLayoutWidth, iRootViewerController);
        }

        return lScaleRatio;
    }

    public interface LayoutAsInfoWindowRenderCallback {
        public void onLayoutRenderFinished(LayoutViewerController layoutViewerController, RWLayout layoutNode);
    }

    /**
     * Renders a layout outside the document into a new container. The container is a
     * suppress-event controller from before the render until the animation-started phase. The
     * finished layout controller goes to renderCallback.
     */
    public static void renderInfoWindowLayout(final RWLayout layoutNode, final Commander commander, final LayoutAsInfoWindowRenderCallback renderCallback) {

        // New container of the default type. It is not attached to any parent controller, so the
        // layout is measured against this container and its scale ratio only.
        final ViewerContainerController lContainerController = (ViewerContainerController) ViewerControllerFactory.newViewerController(EnumViewerControllerType.ViewerControllerDefaultType, commander, null);

        // calculate the scale ratio
        final RootViewerController lRootViewerController = commander.getRootViewerController();
        float lScaleRatio = 1.0f;
        // The ratio must be on the container before renderSubtree, because the container's
        // children take their scale from it while they are built.
        lScaleRatio = InfoWindowViewerController.calcInfoWinLayoutScaleRatioWhenNoFitPage(layoutNode, lRootViewerController);
        lContainerController.setRenderScaleRatio(lScaleRatio);

        DocumentRender lRender = new DocumentRender(commander);
        lRender.setContainerController(lContainerController);

        // set it as true will make sure the section will be in render subtree
        lRender.setSubtreeRenderIncludeRoot(true);

        // The container stops being a suppress-event controller at the animation-started phase,
        // which is also when the callback receives the layout controller.
        commander.addSuppressEventController(lContainerController);
        lRender.setRenderCallback(new DocumentRender.DocumentRenderCallback() {
            @Override
            public void onDocumentRenderPhase(int documentRenderPhase) {
                LayoutViewerController lController = null;

                if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderViewerControllerTreeReady) {
                    // if fit to page mode,
                    // we should not recalc scale ratio immediately, need recalc again context notify and fit page notify for layout
                    if (lRootViewerController.isFitToPageMode()) {
                        // In fit-to-page mode the final ratio depends on notifications that come
                        // after the tree exists, so the layout is only flagged to recalculate
                        // instead of being scaled here.
                        lController = (LayoutViewerController) lContainerController.getChildViewerControllerOfClass(LayoutViewerController.class);
                        lController.setNeedCalcAndSetScaleRatio(true);
                    }

                } else if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderGraphAnimationStarted) {

                    lController = (LayoutViewerController) lContainerController.getChildViewerControllerOfClass(LayoutViewerController.class);
                    commander.removeSuppressEventController(lContainerController);

                    if (renderCallback != null) {
                        renderCallback.onLayoutRenderFinished(lController, layoutNode);
                    }

                } else if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderFinished) {
                    lController = (LayoutViewerController) lContainerController.getChildViewerControllerOfClass(LayoutViewerController.class);

                    // detach the layout controller from its parent once rendering is over
                    if (lController != null && lController.getParentController() != null) {
                        lController.setParentController(null);
                    }
                }
            }
        });

        lRender.setIgnoreOffScreenControllers(false);
        lRender.renderSubtree(layoutNode);

    }

    /**
     * Starts from yes and turns it off for these cases: the event came from inside this window,
     * the manipulation asks to close windows, an ancestor is hidden or cached, there is no anchor
     * view and rect, the event disables popping, a popping is already in progress, or this viewer
     * is not visible.
     */
    private boolean shouldPopping(HashMap<String, Object> eventInfo) {
        boolean lShould = true;

        // need determine if to pop info window or not.
        Manipulation lManipulation = Manipulation.getManipulation(eventInfo, Manipulation.class);

        if (lManipulation != null) {
            IViewerController lController = lManipulation.getSendingController();
            // The sending controller is this window's content or one of its descendants, so the
            // event came from inside the open window and must not pop it again.
            if (lController != null && // add null check for controller, some target keys has no controller right now.
                    this.contentController != null &&
                    (lController == this.contentController ||
                            ((this.contentController instanceof IViewerContainerController) &&
                                    lController.isDescendantOfController((IViewerContainerController) this.contentController)))
                    ) {

                lShould = false;

            } else if (lManipulation.shouldClosePoppedInfoWindow()) {
                lShould = false;
            }
        }

        // if some ancestors view are invisible, we should no allow popping to occur
        // when queried page visible field of viewers, the returned value are all true, this is wrong.
        // actually some viewers are still invisible.
        // so i determine if an viewer is visible, by checking if its ancestors are invisible
        if (this.areAncestorsVisible() == false) {
            lShould = false;
        } else {
            View lView = null;
            Rect lRect = null;

            if (lManipulation != null) {
                lView = lManipulation.getPopupAnchorView();
                lRect = lManipulation.getPopupAnchorRect();
            }

            // Event map entries override the manipulation's anchor when they have the right type,
            // each on its own. A view or rect of another type is ignored.
            if (eventInfo != null) {
                Object objView = eventInfo.get("POPUP_ANCHOR_VIEW");
                Object objRect = eventInfo.get("POPUP_ANCHOR_RECT");

                if (objView instanceof View) {
                    lView = (View) objView;
                }

                if (objRect instanceof Rect) {
                    lRect = (Rect) objRect;
                }
            }

            // A popover needs both an anchor view and a rect, so missing either one blocks popping
            // even when nothing else does.
            if (lView != null && lRect != null) {

                // if we should disable info window poping, this should have higher destination.
                if (eventInfo != null) {
                    Boolean lDisable = (Boolean) eventInfo.get("DISABLE_INFO_WINDOW_POPING");
                    if (lDisable != null && lDisable) {
                        lShould = false;
                    }
                }

                // A popping already in progress blocks a second one until popupInternal clears the
                // rendering flag.
                if (this.isInfoWindowRendering()) {
                    lShould = false;
                }

                if (isViewerVisible == false) {
                    lShould = false;
                }


            } else {
                lShould = false;
            }

        }

        return lShould;
    }

    private boolean isInsideInfoWindow() {
        boolean inside = false;

        IViewerController lParentController = this;

        while (lParentController != null) {
            if (lParentController instanceof LayoutViewerController) {
                break;
            } else if (lParentController instanceof PanelStackViewerController) {
                PanelStackViewerController controller = (PanelStackViewerController) lParentController;

                if (controller.isPanelStackAsInfoWindow()) {
                    inside = true;
                    break;
                }
            }

            lParentController = lParentController.getParentController();
        }

        return inside;
    }

    /**
     * Walks from the parent upward. Any panel or layout marked as cached makes the result true,
     * even if the other ancestors are not cached.
     */
    private boolean areAncestorsInCache() {
        boolean isInCache = false;

        IViewerController lAncestorController = this.getParentController();

        while (lAncestorController != null) {
            if ((lAncestorController instanceof PanelViewerController && ((PanelViewerController) lAncestorController).isCached()) ||
                    (lAncestorController instanceof LayoutViewerController && ((LayoutViewerController) lAncestorController).isCached())) {
                isInCache = true;
                break;
            }

            lAncestorController = lAncestorController.getParentController();
        }

        return isInCache;
    }

    /**
     * Starts at the parent, so this controller's own visibility is not checked here. Without a
     * root controller, or under a cached ancestor, the answer is false. Otherwise any ancestor
     * that reports itself invisible makes it false.
     */
    private boolean areAncestorsVisible() {
        boolean lIsVisible = true;

        IViewerController lAncestorController = this.getParentController();

        RootViewerController lRootViewerController = this.getRootViewerController();

        if (lRootViewerController == null) {
            lIsVisible = false;
        } else if (!areAncestorsInCache()) {
            while (lAncestorController != null) {
                if (lAncestorController.isViewerVisible() == false) {
                    lIsVisible = false;
                    break;
                }

                lAncestorController = lAncestorController.getParentController();
            }
        } else {
            lIsVisible = false;
        }

        return lIsVisible;
    }

    /**
     * Only the manipulation can ask for closing. A missing manipulation or event map gives false.
     */
    private boolean shouldClosePoppedInfoWindow(HashMap<String, Object> eventInfo) {
        Manipulation lManipulation = Manipulation.getManipulation(eventInfo, Manipulation.class);

        boolean shouldClose = false;

        if (lManipulation != null) {
            shouldClose = lManipulation.shouldClosePoppedInfoWindow();
        }

        return shouldClose;
    }

    /**
     * The manipulation is read first and event map entries override it, but a view and rect from
     * the map are only taken as a pair. With no anchor, the root viewer and an empty rect are
     * used. For popover mode a rect larger than 10 dp each way is inset 2 dp per side. Example:
     * with 2 px per dp, a 100x60 px rect is inset 4 px per side to 92x52.
     */
    private void readSettings(HashMap<String, Object> eventInfo) {
        Manipulation lManipulation = Manipulation.getManipulation(eventInfo, Manipulation.class);

        if (lManipulation != null) {
            this.anchorView = lManipulation.getPopupAnchorView();
            this.anchorRect = lManipulation.getPopupAnchorRect();
            this.preferredPlacementsOfCaller = lManipulation.getPopupPreferredPlacements();
            this.triggerController = lManipulation.getSendingController();

            this.addtionalTempPassthroughViews = lManipulation.getPopoverPassthroughViews();

            this.hideInfoWindowTitleBar = lManipulation.shouldHideInfoWindowTitleBar();
            this.alwaysShowInfoWindowInPopover = lManipulation.shouldAlwaysShowInfoWindowInPopover();
        }

        // read the params in eventInfo
        if (eventInfo != null) {
            // Keys read from the event map: anchor view, anchor rect, preferred placement list,
            // and the controller that triggered the event.
            Object lView = eventInfo.get("POPUP_ANCHOR_VIEW");
            Object lRect = eventInfo.get("POPUP_ANCHOR_RECT");
            Object lPlacements = eventInfo.get("POPUP_PREFERRED_PLACEMENTS");
            Object lController = eventInfo.get("VIEWER_CONTROLLER");

            if (lView instanceof View && lRect instanceof Rect) {
                this.anchorView = (View) lView;
                this.anchorRect = (Rect) lRect;
            }

            // Only an ArrayList is taken. Other list types in the map are ignored, and the
            // manipulation's value stays.
            if (lPlacements instanceof ArrayList) {
                this.preferredPlacementsOfCaller = (ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType>) lPlacements;
            }

            if (lController instanceof IViewerController) {
                this.triggerController = (IViewerController) lController;
            }
        }

        // Falls back to the root viewer with an empty rect, so the popover can still be placed
        // against the document. This only happens when a root viewer exists.
        if (this.anchorView == null || this.anchorRect == null) {
            RootViewerController lRootViewerController = this.getRootViewerController();
            if (lRootViewerController != null && lRootViewerController.getViewer() != null) {
                // in fixed mode, the root view is root scroll view, we can get the right bounds for the info window
                this.anchorView = (View) lRootViewerController.getViewer();
                this.anchorRect = new Rect();
            }
        }

        // adjust anchorRect in case it is full document viewer
        if (this.anchorRect != null &&
                this.anchorRect.width() > FormatUtils.dpsToPixelsInt(10.0f, this.getContext()) &&
                this.anchorRect.height() > FormatUtils.dpsToPixelsInt(10.0f, this.getContext()) &&
                (this.modeType == RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault || this.alwaysShowInfoWindowInPopover)) {
            // margin gives user some feelings that it shrinks from somewhere
            this.anchorRect.inset(FormatUtils.dpsToPixelsInt(2.0f, this.getContext()), FormatUtils.dpsToPixelsInt(2.0f, this.getContext()));
        }

        // Records the anchor view's size now, so a later rotation can scale anchorRect by the
        // ratio of the new width to this width.
        this.anchorViewRect = new Rect(0, 0, this.anchorView.getWidth(), this.anchorView.getHeight());
    }

    /**
     * Adapts an open window to a rotation. It first rescales the anchor, then either dismisses or
     * resizes or repositions the window, and finally lets the content re-render and runs the
     * completion.
     */
    private void updateViewerWhenRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
        if (this.anchorRect != null && this.anchorView != null
                && this.anchorViewRect != null && this.anchorViewRect.width() != 0) {
            // Example: width 800 when the settings were read and 1280 after rotation gives a ratio
            // of 1.6, so an anchor left of 100 becomes 160. A recorded width of 0 skips the
            // scaling and avoids dividing by zero.
            float ratio = (float) this.anchorView.getWidth() / (float) this.anchorViewRect.width();
            this.anchorRect.set(Math.round(anchorRect.left * ratio), Math.round(anchorRect.top * ratio),
                    Math.round(anchorRect.right * ratio), Math.round(anchorRect.bottom * ratio));
        }

        // A viewer that is no longer visible after rotation is dismissed with animation instead of
        // being repositioned.
        if (!this.isViewerVisible()) {
            this.dismissInternal(true, true, false, true);
        } else {
            // The fragment path stretches the panel stack to the new screen size and, when the
            // window is shown, resizes only the popover content. The popover path instead
            // recalculates where the designed rect now lies in the root view.
            if (this.isUsingFragmentToPop()) {
                // as the fragment will always adjust its location together with its parent view
                // we need extend the panel stack to fit the screen for phone
                this.extendPanelStackToFit();

                if (this.isInfoWindowVisible) {
                    // updatePopoverContentSize method will only update the content size
                    this.updatePopoverContentSize(true);
                }
            } else {
                if (this.popoverController != null) {
                    // update the intended rect in root view
                    this.popoverController.setIntendedRectInRootView(this.getDesignedInfoWinRectToRootView());
                }
            }

            // The completion is dropped unless asked for, so renderRunnable and the fallback below
            // only run it when the caller asked.
            if (!shouldRunCompletionRunnable) {
                completionRunnable = null;
            }

            final Runnable finalCompletionRunnable = completionRunnable;

            Runnable renderRunnable = new Runnable() {
                @Override
                public void run() {
                    if (finalCompletionRunnable != null) {
                        finalCompletionRunnable.run();
                    }

                    // A default-mode popover in fixed mode is set back to its designed size at the
                    // origin and shown again against the rescaled anchor.
                    if ((!InfoWindowViewerController.this.isUsingFragmentToPop()) && (InfoWindowViewerController.this.getModeType() == RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault)) {
                        if (InfoWindowViewerController.this.getRootViewerController().isFixedMode()) {
                            RectF lRectF = PanelStackViewerController.getDesignedRectExcludingTitlebar((RWPanelStack) InfoWindowViewerController.this.getRwNode());
                            if (lRectF != null) {
                                lRectF.offsetTo(0, 0);
                                InfoWindowViewerController.this.setCurrentPanelStackFrame(lRectF);
                            }

                            InfoWindowViewerController.this.popInternalForTablet();
                        }
                    }
                }
            };

            // Container content re-renders downward and calls renderRunnable when it is done. A
            // panel stack also loads any content that was not loaded before the rotation.
            if (this.contentController instanceof IViewerContainerController) {
                ((IViewerContainerController) this.contentController).onDeviceDidRotateDownward(renderRunnable);

                // if there is content current view has not been loaded when device rotates
                // we can load the content for it manually
                if (this.contentController instanceof PanelStackViewerController) {
                    ((PanelStackViewerController) this.contentController).renderOnDemand(null);
                }
            } else if (completionRunnable != null) {
                // Content that is not a container has nothing to re-render, so only the completion
                // runs.
                completionRunnable.run();
            }

        }

    }

    private void resetStateBeforePopping() {
        this.dismissInternal(false, false, false, false);
    }

    /**
     * Only the definition-driven settings are loaded. Caller settings come later per event through
     * readSettings.
     */
    private void loadProperties() {
        RWPanelStackDef lDef = this.getPanelStackDef();

        this.modeType = lDef.getInfoWindowMode();
        this.positionType = lDef.getInfoWindowPosition();
        this.isModal = lDef.isNeedTapToCloseInfoWindow();
        this.placementType = lDef.getInfoWindowPlacement();
    }

    /**
     * The sizing pass renders the panel stack into the dummy container with inner content off and
     * ends with completionRunnable at backbone-ready. afterShowRunnableForNewModeInfoWin then
     * starts the content pass, whose finished phase cleans up. handleEventCallback hears the
     * phases of both passes.
     */
    private void prepareInnerContent(final Runnable completionRunnable, final HandleEventCallback handleEventCallback) {

        this.prepareDummyContainerController();

        // The dummy container stops being a suppress-event controller when the content pass
        // finishes, together with the content controller.
        this.getCommander().addSuppressEventController(this.dummyContainerController);

        DocumentRender lRender = new DocumentRender(this.getCommander());
        lRender.setContainerController(this.dummyContainerController);
        lRender.setIgnoreOffScreenControllers(false);

        // only the panel stack of this info window is rendered as a panel stack, with its current panel only
        lRender.setRenderDelegate(new DocumentRender.DefaultDocumentRenderDelegate() {
            // Only the container section that is this info window's panel stack is forced to the
            // panel stack controller type. Every other section keeps the default type.
            @Override
            public EnumViewerControllerType getControllerTypeForSection(RWNode iNode) {
                EnumViewerControllerType lControllerType = super.getControllerTypeForSection(iNode);

                RWEnums.EnumRWSectionType lSectionType = iNode.getNodeDef().getSectionType();

                if (RWEnums.EnumRWSectionType.DssRWSectionContainer == lSectionType) {
                    RWPanelStackDef lPanelStackDef = (RWPanelStackDef) iNode.getNodeDef();

                    if (lPanelStackDef.isShowAsInfoWindow() &&
                            ((RWPanelStack) iNode).getKey().equals(InfoWindowViewerController.this.getPanelStackNode().getKey())) {
                        lControllerType = EnumViewerControllerType.ViewerControllerPanelStackType;
                    }
                }

                return lControllerType;
            }

            // For each panel stack only the current panel is rendered. Other panel stacks shown as
            // info windows get no children, so their content does not appear inside this window.
            @Override
            public ArrayList<RWNode> getChildrenListToRender(BaseRWSection iNode) {
                ArrayList<RWNode> lChildNodes = super.getChildrenListToRender(iNode);

                RWEnums.EnumRWSectionType lSectionType = iNode.getNodeDef().getSectionType();

                if (RWEnums.EnumRWSectionType.DssRWSectionContainer == lSectionType) {
                    lChildNodes.clear();

                    RWPanelStack lPanelStack = (RWPanelStack) iNode;
                    RWPanelStackDef lPanelStackDef = (RWPanelStackDef) lPanelStack.getNodeDef();

                    if (!lPanelStackDef.isShowAsInfoWindow() ||
                            (lPanelStackDef.isShowAsInfoWindow() &&
                                    lPanelStack.getKey().equals(InfoWindowViewerController.this.getPanelStackNode().getKey()))) {
                        RWNode lCurrentPanel = lPanelStack.getChild(lPanelStack.getCurrentPanelKey());
                        lChildNodes.add(lCurrentPanel);
                    }
                }

                return lChildNodes;
            }
        });

        final DocumentRender.DocumentRenderCallback lRenderCallbackForRenderSubtree = new DocumentRender.DocumentRenderCallback() {
            @Override
            public void onDocumentRenderPhase(int documentRenderPhase) {
                // Controller-tree-ready phase of the sizing pass. The first child of the dummy
                // container becomes the content controller. Its measured frame is the designed
                // rect without title bar, moved to (0, 0). Render listeners then get the start
                // notice.
                if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderViewerControllerTreeReady) {
                    List<IViewerController> lChildControllers = InfoWindowViewerController.this.dummyContainerController.getChildControllers();

                    // make sure the content controller is pointed to the panel stack
                    if (lChildControllers.size() > 0) {
                        InfoWindowViewerController.this.contentController = lChildControllers.get(0);
                    }

                    // make sure this info win is measured once
                    RectF lRectF = PanelStackViewerController.getDesignedRectExcludingTitlebar((RWPanelStack) InfoWindowViewerController.this.getRwNode());

                    // update the frame of the content
                    // the info window is always calculated at origin (0, 0)
                    lRectF.offsetTo(0, 0);
                    InfoWindowViewerController.this.contentController.setMeasuredFrame(lRectF);

                    InfoWindowViewerController.this.notifyRenderListeners(documentRenderPhase);

                } else if (DocumentRender.DocumentRenderCallback.DocumentRenderViewerBackboneReady == documentRenderPhase) {

                    // we do this only when the info window panel stack fit the width
                    if (InfoWindowViewerController.this.isFittingInfoWindowWidthToScreenWidth()) {
                        InfoWindowViewerController.this.extendPanelStackToFit();
                    }

                    completionRunnable.run();

                }

                // The sizing pass forwards phases up to and including backbone-ready to the
                // caller's callback. The content pass below forwards content-ready and every later
                // phase.
                if (documentRenderPhase <= DocumentRender.DocumentRenderCallback.DocumentRenderViewerBackboneReady) {
                    if (handleEventCallback != null) {
                        handleEventCallback.onHandleEventPhase(documentRenderPhase, InfoWindowViewerController.this);
                    }
                }
            }
        };

        // listeners for if it is rendering content
        final DocumentRender.DocumentRenderCallback lRenderCallbackForRenderContent = new DocumentRender.DocumentRenderCallback() {

            // Phases from content-ready onward are forwarded. This pass uses its own finished
            // phase to end the whole render.
            @Override
            public void onDocumentRenderPhase(int documentRenderPhase) {
                // The finished phase ends the content pass. The dummy container's children are
                // removed, both controllers stop being suppress-event controllers, and render
                // listeners get the finish notice.
                if (DocumentRender.DocumentRenderCallback.DocumentRenderFinished == documentRenderPhase) {


                    InfoWindowViewerController.this.cleanDummyContainerControllerIfNeeded();

                    InfoWindowViewerController.this.getCommander().removeSuppressEventController(InfoWindowViewerController.this.dummyContainerController);

                    InfoWindowViewerController.this.getCommander().removeSuppressEventController(InfoWindowViewerController.this.contentController);

                    InfoWindowViewerController.this.notifyRenderListeners(documentRenderPhase);

                }

                if (documentRenderPhase >= DocumentRender.DocumentRenderCallback.DocumentRenderViewerContentReady) {
                    if (handleEventCallback != null) {
                        handleEventCallback.onHandleEventPhase(documentRenderPhase, InfoWindowViewerController.this);
                    }
                }

            }
        };

        // The sizing callback is attached here. The content callback is handed to
        // renderViewerTreeContent later, from afterShowRunnableForNewModeInfoWin.
        lRender.setRenderCallback(lRenderCallbackForRenderSubtree);

        // do not render inner content of the viewers
        // calculate the size firstly
        lRender.setRenderViewerInnerContent(false);

        // Stored for popupInternal, so the content pass starts only after the window has been
        // shown.
        this.afterShowRunnableForNewModeInfoWin = new Runnable() {
            @Override
            public void run() {

                // if root controller is destructed or info window controller itself is destructed
                // when run this runnable, we need callback handle event finished, with this manipulated caught, we can reset the logic, i.e. hide progress bar
                RootViewerController lRootViewerController = InfoWindowViewerController.this.getRootViewerController();
                // If the root or this controller was destroyed while the window was appearing, the
                // caller still gets the content-ready phase and the remaining phases, so its
                // pending state can end.
                if (lRootViewerController == null || lRootViewerController.isDestroyed()
                        || InfoWindowViewerController.this.isDestroyed()) {
                    if (handleEventCallback != null) {
                        handleEventCallback.onHandleEventPhase(IViewerController.HandleEventCallback.HandleEventViewerContentReady, InfoWindowViewerController.this);
                        handleEventCallback.notifyHandleEventPhasesFromAnimationFinishedToAllFinished(InfoWindowViewerController.this);
                    }

                    // The window is marked rendered just before dismissInfoWindow, so
                    // dismissInternal passes its guard and tears down what was built.
                    InfoWindowViewerController.this.setInfoWindowRendered(true);
                    InfoWindowViewerController.this.dismissInfoWindow(false);
                    return;
                }

                // here should render viewers, the phase2 finished will notify others.
                if (InfoWindowViewerController.this.contentController instanceof IViewerContainerController) {
                    ((IViewerContainerController) InfoWindowViewerController.this.contentController).
                            renderViewerTreeContent(false, lRenderCallbackForRenderContent);
                }
            }
        };

        // Starts the sizing pass from this info window's own panel stack node.
        lRender.renderSubtree(this.getRwNode());
    }

    /**
     * Builds the PopoverController from the sized panel stack. It needs contentController to be a
     * panel stack controller, which the sizing pass guarantees before calling this.
     */
    private void prepareInfoWindow(HandleEventCallback handleEventCallback) {
        // Kept for intended-rect calculations, which must use the designed model rect rather than
        // the frame after fitting or resizing.
        this.originalPanelStackFrame = this.getPanelStackViewerController().getRectFromModel();

        RectF lContentFrame = this.getCurrentPanelStackFrame();

        // Backend units are converted to device pixels with the content controller's scale,
        // because the popover is sized in pixels.
        int lWidth = FormatUtils.backendPixelsToPixelsScaledInt(lContentFrame.width(), this.contentController);
        int lHeight = FormatUtils.backendPixelsToPixelsScaledInt(lContentFrame.height(), this.contentController);

        this.popoverController = new PopoverController(this.getActivity(), this.getPanelStackViewer(), lWidth, lHeight);

        // forcing the popover makes it behave as the default mode
        RWPanelStackDef.EnumRWInfoWindowModeType lModeType = this.modeType;
        // Forcing a popover turns any mode into default for the popover's mode only. modeType
        // itself keeps the definition value.
        if (this.alwaysShowInfoWindowInPopover) {
            lModeType = RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault;
        }

        this.popoverController.setPopupMode(PopoverController.EnumPopupModeType.getEnumViaValue(lModeType.getValue()));
        this.popoverController.setPositionType(this.getPositionType());
        this.popoverController.setModal(this.isModalInEffect());
        // Computed now from triggerController and the caller's extra views, and empty when modal
        // in effect.
        this.popoverController.setPassthroughViews(this.getPassthroughViews());
        this.popoverController.setShouldShowTitleBar(this.shouldShowTitleBar());
        this.popoverController.setRootViewGroup(this.getRootViewerGroupForPopping());

        // The intended rect is the designed panel stack rect in the content container's
        // coordinates, the same group the popover is attached to.
        Rect lRect = this.getDesignedInfoWinRectToView(this.getRootViewerGroupForPopping());
        this.popoverController.setIntendedRectInRootView(lRect);

        // Overrides the earlier title bar setting. In fragment mode no popover title bar is shown.
        this.popoverController.setShouldShowTitleBar(this.shouldShowTitleBar() && !this.isUsingFragmentToPop());
        this.popoverController.setTitle(this.getInfoWindowTitle());
        this.popoverController.setHasPlainFillColorInContent(this.hasPlainFillColorInCurrentPanel());
        this.popoverController.setContentPlainFillColor(this.getCurrentPanelPlainFillColor());
        this.popoverController.setActivity(this.getActivity());
        this.popoverController.setTopViewerController(this.getPanelStackViewerController());
        this.popoverController.setPopInFullscreenFragment(this.isUsingFragmentToPop());
        this.popoverController.setAnchorView(this.anchorView);
        this.popoverController.setAnchorRect(this.anchorRect);

        // When the popover shows content at a new pixel size, that size is turned back into
        // backend units and applied to the panel stack.
        this.popoverController.setDelegate(new PopoverController.SimplePopoverControllerDelegate() {
            @Override
            public void onPopoverWillShowContentInSize(Rect iRect, PopoverController popoverController) {
                RectF lRectF = new RectF(iRect);
                FormatUtils.pixelRectFToBackendRectFScaled(lRectF, InfoWindowViewerController.this.getContentController());
                InfoWindowViewerController.this.setCurrentPanelStackFrame(lRectF);
            }

            // isFromPopoverController is true here, so dismissInternal does not ask the popover to
            // dismiss again.
            @Override
            public void onPopoverWillDismiss(PopoverController popoverController) {
                InfoWindowViewerController.this.dismissInternal(true, true, true, true);
            }
        });

        // In fragment mode the content is wrapped for a full-screen fragment and the title bar is
        // turned off once more.
        if (this.isUsingFragmentToPop()) {
            this.popoverController.setShouldShowTitleBar(false);
            this.popoverController.wrapContentForFullscreenFragmentPop();
        }
    }

    @Override
    public void onControllerDidDestroy(IViewerController iViewerController) {
        if (iViewerController == this.triggerController) {
            this.triggerController = null;
        }
    }

    public void testPreferredPlacements(HashMap<String, Object> eventInfo) {
        if (eventInfo != null) {
            ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> lPreferedPlacementTypes = new ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType>();
            lPreferedPlacementTypes.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementLeft);

            eventInfo.put("POPUP_PREFERRED_PLACEMENTS", lPreferedPlacementTypes);
        }
    }

    public void testManipulationSettings(HashMap<String, Object> eventInfo) {
        Manipulation lManipulation = Manipulation.getManipulation(eventInfo, Manipulation.class);
        if (lManipulation != null) {
            lManipulation.setHideInfoWindowTitleBar(true);
            lManipulation.setAlwaysShowInfoWindowInPopover(true);
        }
    }

    public void testPopoverController() {
        TextView iv = new TextView(this.getContext());
        iv.setText("this is relative");
        iv.setBackgroundColor(0xFF647700);

        PopoverController lPopoverController = new PopoverController(this.getActivity(), iv, 200, 100);
        lPopoverController.showPopover(this.anchorView, this.anchorRect, PopoverController.AllowedDirectionAny, true, null);
    }

    public void testLayoutInfoWindow() {
        final Activity lActivity = this.getCommander().getDocumentViewerActivity();

        RWLayout lLayout = this.getRootViewerController().getDocModel().getData().getLayouts().get(1);

        renderInfoWindowLayout(lLayout, this.commander, new LayoutAsInfoWindowRenderCallback() {

            @Override
            public void onLayoutRenderFinished(final LayoutViewerController layoutViewerController, final RWLayout layoutNode) {
                View lContentView = lActivity.getWindow().findViewById(android.R.id.content).findViewById(R.id.content_container);
                View lView = (View) layoutViewerController.getViewer();
                ((ViewGroup) lView.getParent()).removeView(lView);
                ((ViewGroup) lContentView).addView(lView);
            }
        });
    }

    /**
     * The container is created on first use and then reused. Its scale ratio and measured frame
     * are reset on every popping, because screen width and orientation may have changed.
     */
    private void prepareDummyContainerController() {
        if (this.dummyContainerController == null) {
            // create a dummy container controller, the document render will render the panel stack inside this container
            // then the panel stack and its children will calculate its frame inside this container
            // in this way it will not break anything inside document viewer container.
            this.dummyContainerController = (ViewerContainerController) ViewerControllerFactory.
                    newViewerController(EnumViewerControllerType.ViewerControllerDefaultType, this.getCommander(), null);

            // The container does not take the document's scale from a parent, so the ratio set
            // just below is the one its children use.
            this.dummyContainerController.setShouldInheritScaleRatioFromParent(false);
        }

        // Phones without a forced popover scale the panel stack to screen width. Otherwise the
        // info window's own scale is used.
        if (this.isFittingInfoWindowWidthToScreenWidth()) {
            // for phone layout, we calculate scale ratio according to layout's width
            float lScaleRatio = this.calculateScaleRatioForPhone();
            this.dummyContainerController.setRenderScaleRatio(lScaleRatio);
        } else {
            this.dummyContainerController.setRenderScaleRatio(this.getScaleRatio());
        }

        // The container frame is the panel stack's model rect moved to (0, 0), which matches the
        // origin the sizing pass uses for the content.
        RectF lOriginalRectF = this.getRectFromModel();

        // make sure it starts from origin
        lOriginalRectF.offsetTo(0, 0);

        // this is a dummy container, we will never measure/draw it
        this.dummyContainerController.setMeasuredFrame(lOriginalRectF);
    }

    private void addDummyContainerToWindow() {
        RootViewerContainer lContainer = this.getRootViewerController().getRootViewerContainer();

        // we add the dummy container to window to make sure that its affects its subviews and make sure its bigger than the content size of the info window
        // it should not be noticed by uesr.
        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        lLayoutParams.leftMargin = 6;
        lContainer.addView((View) this.dummyContainerController.getViewer(), lLayoutParams);
    }

    /**
     * Width-fitting ratio for phones: the screen width the design expects divided by the panel
     * stack's explicit width in pixels.
     */
    private float calculateScaleRatioForPhone() {
        boolean lDesignedForLandscape = this.isDesignedForLandscape();
        boolean lIsDeviceLandcape = Utils.isDeviceInLandscapeOrientation(this.getContext());

        float lIntendedOrientationScreenWidth;
        // Matching orientations use the available width. When they differ, the available height is
        // used, because that is the width once the device is turned to the designed orientation.
        if ((lDesignedForLandscape && lIsDeviceLandcape) || (!lDesignedForLandscape && !lIsDeviceLandcape)) {
            // under this case, we make it in as its designed width
            lIntendedOrientationScreenWidth = Utils.getDocumentAvailableWidth(this.getActivity());
        } else {
            lIntendedOrientationScreenWidth = Utils.getDocumentAvailableHeight(this.getActivity(), true);
        }

        // calculate scale ratio
        float lOriginalWidth = this.getExplicitFrame().width();
        float lOriginalWidthInPixel = FormatUtils.backendPixelsToPixels(lOriginalWidth, this.getContext());

        // Example: available width 1080 px and a panel stack width of 600 px give 1.8. A width
        // under 1 px is treated as 1, so a zero width never divides by zero.
        return lIntendedOrientationScreenWidth / Math.max(1, lOriginalWidthInPixel);
    }

    /**
     * Marks the window visible and sends the will-show signal. Then it shows the popover directly,
     * or on phones plays the show animation on a dummy view before adding the fragment. It ends by
     * clearing the rendering flag and pushing onto the root's visible stack, which dismissInternal
     * pops.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void popupInternal(final HandleEventCallback handleEventCallback) {
        this.setInfoWindowVisible(true);

        final Activity lActivity = this.getCommander().getDocumentViewerActivity();

        this.sendWillPopSignal();

        if (!this.isUsingFragmentToPop()) {
            this.popInternalForTablet();
        } else {

            // The dummy view fills the content container and carries the panel stack background,
            // so the animation shows something before the fragment holds the content.
            this.phoneDummyView = new LinearLayout(this.getContext());
            this.phoneDummyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.getRootViewerGroupForPopping().addView(this.phoneDummyView);

            this.phoneDummyView.setBackgroundDrawable(this.getPanelStackViewerController().getPanelStackBackgroundDrawable());

            // The fragment runs this when it resumes and removes the dummy view, since the
            // fragment then holds the content.
            final Runnable runAfterReplaceFragment = new Runnable() {

                @Override
                public void run() {
                    if (InfoWindowViewerController.this.phoneDummyView != null) {
                        if (InfoWindowViewerController.this.phoneDummyView.getParent() != null) {
                            ((ViewGroup) InfoWindowViewerController.this.phoneDummyView.getParent()).removeView(InfoWindowViewerController.this.phoneDummyView);
                        }
                    }
                    InfoWindowViewerController.this.phoneDummyView = null;
                }
            };

            // After the show animation the fragment is added first. Then the content pass starts
            // once, and the runnable is set to null so it cannot start twice.
            Runnable lRunnable = new Runnable() {
                @Override
                public void run() {
                    InfoWindowViewerController.this.addPhoneFragmentToDocumentContainer(lActivity, runAfterReplaceFragment);

                    if (InfoWindowViewerController.this.afterShowRunnableForNewModeInfoWin != null) {
                        InfoWindowViewerController.this.afterShowRunnableForNewModeInfoWin.run();
                        InfoWindowViewerController.this.afterShowRunnableForNewModeInfoWin = null;
                    }
                }
            };

            // postpone the runnable until the animation is finished
            this.popoverController.playAnimation(this.phoneDummyView, true, lRunnable);

            //consume all click on Popover view when it getting popped up
            PopoverView lPopoverView = this.popoverController.getPopoverView();
            // Returning true consumes every touch on the popover view, so nothing reacts to taps
            // while it is being popped.
            lPopoverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        this.setInfoWindowRendering(false);

        this.getRootViewerController().pushToVisiableInfoWindowStack(this);
    }

    /**
     * Directions stay AllowedDirectionNone unless the window shows as a popover and its placement
     * is not Fixed. AllowedDirectionAny covers every value that
     * getAllowedDirectionForPlacementType returns.
     */
    private void popInternalForTablet() {
        // Directions the popover may point in, from the anchor's point of view.
        int lAllowedDirections = PopoverController.AllowedDirectionNone;

        if ((this.modeType == RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault || this.alwaysShowInfoWindowInPopover) &&
                this.placementType != RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementFixed) {
            lAllowedDirections = PopoverController.AllowedDirectionAny;
        }

        if (this.modeType == RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault ||
                this.alwaysShowInfoWindowInPopover) {

            ArrayList<Integer> lPreferredDirections = new ArrayList<Integer>(2);

            // The caller's placement order is used only when the definition says Auto. A non-Auto
            // placement gives one preferred direction. Auto with no caller placements leaves the
            // list empty.
            if (this.preferredPlacementsOfCaller != null && this.preferredPlacementsOfCaller.size() >= 1 &&
                    this.placementType == RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementAuto) {
                for (RWPanelStackDef.EnumRWInfoWindowPlacementType lPlacementType : this.preferredPlacementsOfCaller) {
                    lPreferredDirections.add(this.getAllowedDirectionForPlacementType(lPlacementType));
                }
            } else if (this.placementType != RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementAuto) {
                lPreferredDirections.add(this.getAllowedDirectionForPlacementType(this.placementType));
            }

            this.popoverController.setOrderedPreferredDirections(lPreferredDirections);
        }


        // afterShowRunnableForNewModeInfoWin is handed over so the content pass begins once the
        // popover has been shown. It is not set to null here.
        this.popoverController.showPopover(this.anchorView, this.anchorRect, lAllowedDirections, true, this.afterShowRunnableForNewModeInfoWin);
    }

    /**
     * Each placement maps to the opposite direction: Top gives Down, Bottom gives Up, Left gives
     * Right and Right gives Left. Auto, Fixed and any other value give None.
     */
    private int getAllowedDirectionForPlacementType(RWPanelStackDef.EnumRWInfoWindowPlacementType iPlacementType) {
        int lPointing = PopoverController.AllowedDirectionNone;
        switch (iPlacementType) {
            case EnumRWInfoWindowPlacementTop:
                lPointing = PopoverController.AllowedDirectionDown;
                break;
            case EnumRWInfoWindowPlacementBottom:
                lPointing = PopoverController.AllowedDirectionUp;
                break;
            case EnumRWInfoWindowPlacementLeft:
                lPointing = PopoverController.AllowedDirectionRight;
                break;
            case EnumRWInfoWindowPlacementRight:
                lPointing = PopoverController.AllowedDirectionLeft;
                break;
            default:
                break;
        }

        return lPointing;
    }

    /**
     * Adds the fragment above the document content. Its runnable removes the animation dummy view
     * when the fragment resumes.
     */
    private void addPhoneFragmentToDocumentContainer(final Activity activity, Runnable runnable) {
        // set the info window in lifecycle
        this.phoneInfoWinFragment = new PhoneInfoWindowFragment();
        this.phoneInfoWinFragment.setInfoWindowViewerController(this);
        this.phoneInfoWinFragment.setRunnableWhenResume(runnable);
        if (activity instanceof DocumentViewerActivity) {
            this.phoneInfoWinFragment.setFragmentStatusListener((DocumentViewerActivity) activity);
        }

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is tagged with the panel stack node's key.
        ft.add(R.id.content_container, this.phoneInfoWinFragment, this.getRwNode().getKey());
        // The back stack name "infowindow" is what dismissInternal checks before popping the back
        // stack.
        ft.addToBackStack("infowindow");
        ft.commit();
    }

    /**
     * Null until the sizing pass sets the content, after destroyContent, or when the content is
     * not a panel stack.
     */
    public PanelStackViewerController getPanelStackViewerController() {
        PanelStackViewerController result = null;

        if (this.contentController instanceof PanelStackViewerController) {
            result = (PanelStackViewerController) this.contentController;
        }

        return result;
    }

    /**
     * Null when there is no panel stack controller or its viewer is not an Android View.
     */
    public View getPanelStackViewer() {
        PanelStackViewerController lPanelStackViewerController = this.getPanelStackViewerController();

        IViewer lViewer = null;
        if (lPanelStackViewerController != null) {
            lViewer = lPanelStackViewerController.getViewer();
        }

        return lViewer instanceof View ? (View) lViewer : null;
    }

    /**
     * Shows the current panel's title when the panel stack has a title bar, and the document's
     * name otherwise. Nodes that are not panel stacks have no title.
     */
    public String getInfoWindowTitle() {

        String lTitle = null;

        RWNode lNode = this.getRwNode();

        if (lNode instanceof RWPanelStack) {

            RWPanelStackDef lPanelStackDef =
                    (RWPanelStackDef) lNode.getNodeDef();

            if (lPanelStackDef.hasTitlebar()) {
                lTitle = PanelStackViewerController.getPanelStackCurrentTitle((RWPanelStack) lNode);
            } else {
                RWDocModel lModel = this.getRootViewerController().getDocModel();
                lTitle = lModel.getDocName();
            }

        }

        return lTitle;
    }

    /**
     * Example: a modal panel stack without a title bar in its definition still shows one, unless
     * the caller asked to hide the title bar.
     */
    public boolean shouldShowTitleBar() {
        return (this.isModal || this.getPanelStackDef().hasTitlebar()) && !this.hideInfoWindowTitleBar;
    }

    /**
     * A node that is not a panel stack contains no panels, so the answer is false.
     */
    public boolean containsPanelOfName(String panelName) {
        RWPanelStack lPanelStack = this.getPanelStackNode();

        return lPanelStack != null ? PanelStackViewerController.containsPanelOfName(panelName, lPanelStack) : false;
    }

    public boolean containsPanelStackOfName(String panelStackName) {
        RWPanelStack lPanelStack = this.getPanelStackNode();

        return lPanelStack != null ? PanelStackViewerController.isPanelStackNameEqualsName(panelStackName, lPanelStack) : false;
    }

    /**
     * Null when this controller's node is not a panel stack.
     */
    public RWPanelStack getPanelStackNode() {
        return this.getRwNode() instanceof RWPanelStack ? (RWPanelStack) this.getRwNode() : null;
    }

    /**
     * Null when there is no node or its definition is not a panel stack definition. Callers such
     * as handleEvent and loadProperties use it without checking.
     */
    public RWPanelStackDef getPanelStackDef() {
        RWPanelStackDef lResult = null;

        if (this.getRwNode() != null) {
            RWNodeDef lDef = this.getRwNode().getNodeDef();

            if (lDef instanceof RWPanelStackDef) {
                lResult = (RWPanelStackDef) lDef;
            }
        }

        return lResult;
    }

    /**
     * Needs a prepared popover. getInfoWindowContainerViewer returns null before popping and after
     * dismissal.
     */
    public void addGraphTooltipViewerContainer(View iTooltipContainerViewer) {
        this.getInfoWindowContainerViewer().addGraphTooltipViewerContainer(iTooltipContainerViewer);
    }

    public void removeGraphTooltipViewerContainer(View iTooltipContainerViewer) {
        this.getInfoWindowContainerViewer().removeGraphTooltipViewerContainer(iTooltipContainerViewer);
    }

    /**
     * Only a GraphTooltipViewerContainer is removed, and only while a popover exists, so calling
     * this with no popover does nothing.
     */
    public void dismissGraphTooltip() {
        if (this.getInfoWindowContainerViewer() != null) {
            View lTooltipContainerViewer = this.getInfoWindowContainerViewer().getGraphTooltipViewerContainer();

            if (lTooltipContainerViewer != null && lTooltipContainerViewer instanceof GraphTooltipViewerContainer) {
                this.removeGraphTooltipViewerContainer(lTooltipContainerViewer);
            }
        }
    }

    public boolean isDefaultModeInfoWindow() {
        return this.modeType == RWPanelStackDef.EnumRWInfoWindowModeType.EnumRWInfoWindowModeDefault;
    }

    /**
     * Returns the popover's background container when it has one, the popover view otherwise, and
     * null when no popover is prepared.
     */
    public ViewGroup getInfoWindowTopView() {
        PopoverView lPopoverView = this.popoverController != null ? this.popoverController.getPopoverView() : null;

        PopoverBackgroundContainerView lBackgroundView = null;
        if (lPopoverView != null) {
            lBackgroundView = lPopoverView.getBackgroundContainerView();
        }

        return lBackgroundView != null ? lBackgroundView : lPopoverView;
    }

    /**
     * Guarded by the rendering or rendered flag, so a window that never started rendering is left
     * alone. A visible window is popped from the root stack and its fragment or popover is closed.
     * The content is destroyed now, or after the phone dismiss animation when that animation runs.
     */
    private void dismissInternal(boolean animated, boolean signaling, boolean isFromPopoverController, boolean needClearSettings) {
        if (this.isInfoWindowRendering() || this.isInfoWindowRendered()) {
            if (signaling) {
                this.sendWillDismissSignal();
            }

            boolean contentDestroyed = false;

            if (this.isInfoWindowVisible()) {
                this.getRootViewerController().popVisiableInfoWindowStack();

                if (this.isUsingFragmentToPop()) {
                    // The animated phone dismiss needs the fragment and the popover, because the
                    // popover controller plays the hide animation.
                    if (animated && this.phoneInfoWinFragment != null && this.popoverController != null) {
                        View lViewer = this.getPanelStackViewer();

                        // remove viewer from phone info window fragment's container
                        if (lViewer.getParent() != null) {
                            ((ViewGroup) lViewer.getParent()).removeView(lViewer);
                        }

                        // add a dummy view to the document container to play the dismiss animation
                        this.phoneDummyView = new LinearLayout(this.getContext());
                        this.phoneDummyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        this.getRootViewerGroupForPopping().addView(this.phoneDummyView);

                        this.phoneDummyView.setBackgroundDrawable(this.getPanelStackViewerController().getPanelStackBackgroundDrawable());

                        // move viewer to document container view
                        ((ViewGroup) this.phoneDummyView).addView(lViewer);

                        final boolean finalSignaling = signaling;
                        final boolean finalRemoveSettings = needClearSettings;

                        // Runs when the fragment's view is destroyed. It plays the hide animation
                        // on the dummy view, then removes that view, releases the popover and
                        // destroys the content with the original flags.
                        Runnable runAfterDetroyView = new Runnable() {
                            @Override
                            public void run() {
                                Runnable runAfterAnimation = new Runnable() {

                                    @Override
                                    public void run() {
                                        if (InfoWindowViewerController.this.phoneDummyView != null) {
                                            ((ViewGroup) InfoWindowViewerController.this.phoneDummyView).removeAllViews();

                                            if (InfoWindowViewerController.this.phoneDummyView != null) {
                                                if (InfoWindowViewerController.this.phoneDummyView.getParent() != null) {
                                                    ((ViewGroup) InfoWindowViewerController.this.phoneDummyView.getParent()).removeView(InfoWindowViewerController.this.phoneDummyView);
                                                }
                                            }
                                            InfoWindowViewerController.this.phoneDummyView = null;
                                        }

                                        // release popoverController
                                        InfoWindowViewerController.this.popoverController = null;

                                        // release or clear settings
                                        InfoWindowViewerController.this.destroyContent(finalSignaling, finalRemoveSettings);
                                    }
                                };

                                InfoWindowViewerController.this.popoverController.playAnimation(InfoWindowViewerController.this.phoneDummyView, false, runAfterAnimation);
                            }
                        };
                        this.phoneInfoWinFragment.setRunnableWhenDetroyView(runAfterDetroyView);

                        // Stops the shared destroyContent call below. The deferred runnable above
                        // destroys the content once the animation ends.
                        contentDestroyed = true;
                    }


                    // The back stack is popped only when its top entry is this window's
                    // "infowindow" entry and the activity is not finishing. The fragment reference
                    // is cleared in every case.
                    if (this.phoneInfoWinFragment != null) {
                        Activity lActivity = this.getCommander().getDocumentViewerActivity();

                        FragmentManager fm = lActivity.getFragmentManager();

                        int stackCount = fm.getBackStackEntryCount();

                        if (stackCount >= 1) {
                            if (!lActivity.isFinishing()) {
                                if (fm.getBackStackEntryAt(stackCount - 1).getName().equals("infowindow")) {
                                    fm.popBackStackImmediate();

                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.remove(this.phoneInfoWinFragment);
                                    ft.commit();
                                }
                            }
                        }

                        // remove the reference to the fragment
                        this.phoneInfoWinFragment = null;
                    }
                } else {
                    // When the popover started the dismissal itself, it is not asked to dismiss
                    // again. The reference is dropped either way.
                    if (this.popoverController != null) {
                        if (!isFromPopoverController) {
                            this.popoverController.dismissPopover(animated);
                        }
                        this.popoverController = null;
                    }
                }
            }


            // when the fragment dismiss is animated, the content is destroyed after the animation
            if (!contentDestroyed) {
                this.destroyContent(signaling, needClearSettings);
            }

        }
    }

    /**
     * Destroys the content, resets flags and settings, and can broadcast the dismissal. This is
     * the last step of every dismissal that got past dismissInternal's guard.
     */
    private void destroyContent(boolean signaling, boolean needClearSettings) {
        // clean content view
        // method destroyControllerUpward of its container's parent controller causes all its ancestor controllers destroyed
        if (this.contentController instanceof IViewerContainerController) {
            ((IViewerContainerController) this.contentController).destroyControllerUpward();
        } else if (this.contentController != null) {
            this.contentController.destroyController();
        }
        // Clearing contentController here makes getPanelStackViewerController return null until
        // the next sizing pass.
        this.setContentController(null);

        // clean dummy container controller, clear all child content
        this.cleanDummyContainerControllerIfNeeded();

        // resetStateBeforePopping passes false, so the settings read for the coming popping
        // survive the teardown of the old one.
        if (needClearSettings) {
            this.resetSettings();
        }

        // Both flags are cleared here, so a later dismissInternal finds nothing to do until the
        // next popping starts.
        this.setInfoWindowVisible(false);
        this.setInfoWindowRendered(false);
        if (signaling) {
            // send a broadcast so any listener will be updated about the dismissal of the info window
            Intent broadcastIntent = new Intent("com.android.ui.controller.button.infowindowDismisal");
            // Sends a broadcast intent with a fixed action, for receivers that track info window
            // dismissals.
            commander.getDocumentViewerActivity().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Iterates over a copy, so a listener may register or unregister during its own callback
     * without upsetting the loop.
     */
    private void sendWillPopSignal() {
        ArrayList<InfoWindowStatusListener> lTemp = new ArrayList<InfoWindowStatusListener>(this.statusListeners);
        for (InfoWindowStatusListener infoWindowStatusListener : lTemp) {
            infoWindowStatusListener.onInfoWindowWillShow(this);
        }
    }

    private void sendWillDismissSignal() {
        ArrayList<InfoWindowStatusListener> lTemp = new ArrayList<InfoWindowStatusListener>(this.statusListeners);
        for (InfoWindowStatusListener infoWindowStatusListener : lTemp) {
            infoWindowStatusListener.onInfoWindowWillDismiss(this);
        }
    }

    /**
     * Only the controller-tree-ready and finished phases are reported, as start and finish. Other
     * phases are ignored.
     */
    private void notifyRenderListeners(int renderPhase) {
        if (renderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderViewerControllerTreeReady ||
                renderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderFinished) {
            // Iterates over the live list by index, unlike the status signals, so listeners should
            // not remove themselves inside the callback.
            for (int i = 0; i < this.renderStatusListeners.size(); i++) {
                InfoWindowRenderStatusListener listener = this.renderStatusListeners.get(i);

                if (renderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderViewerControllerTreeReady) {
                    listener.onInfoWindowStartRender(this);
                } else {
                    listener.onInfoWindowFininshRender(this);
                }
            }

        }
    }

    /**
     * Clears only the per-popping caller settings. Mode, position, placement and modal from the
     * definition stay as loaded.
     */
    private void resetSettings() {
        this.anchorView = null;
        this.anchorRect = null;
        this.anchorViewRect = null;
        this.preferredPlacementsOfCaller = null;

        this.triggerController = null;

        this.hideInfoWindowTitleBar = false;
        this.alwaysShowInfoWindowInPopover = false;

        this.addtionalTempPassthroughViews = null;
        this.alwaysShowInfoWindowInPopover = false;
    }

    private void setInfoWindowVisible(boolean isInfoWindowVisible) {
        this.isInfoWindowVisible = isInfoWindowVisible;
    }

    private void setInfoWindowRendered(boolean isInfoWindowRendered) {
        this.isInfoWindowRendered = isInfoWindowRendered;
    }

    /**
     * Removes the rendered children but keeps the container itself for reuse.
     */
    private void cleanDummyContainerControllerIfNeeded() {
        if (this.dummyContainerController != null) {
            this.dummyContainerController.removeAllChildControllers();
        }
    }

    /**
     * Requires a panel stack content controller, which is used without a null check. The panel
     * stack gets the new frame, its current panel is asked to measure again, and one measure round
     * then applies it.
     */
    private void setCurrentPanelStackFrame(RectF iRectF) {
        PanelStackViewerController lPanelStackViewerController = this.getPanelStackViewerController();

        lPanelStackViewerController.setMeasuredFrame(iRectF);

        PanelViewerController lPanelViewerController = lPanelStackViewerController.getCurrentPanelViewerController();

        if (lPanelViewerController != null) {
            lPanelViewerController.requestMeasure();
        }

        lPanelStackViewerController.measureOneRoundIfNeeded();
    }

    private float getInfoWindowContentScaleRatio() {
        return this.dummyContainerController != null ? this.dummyContainerController.getScaleRatio() : getScaleRatio();
    }

    /**
     * Returns the panel stack's actual frame in backend units, or null when the content is not a
     * panel stack.
     */
    private RectF getCurrentPanelStackFrame() {
        RectF lRect = null;

        PanelStackViewerController lPanelStackViewerController = this.getPanelStackViewerController();

        if (lPanelStackViewerController != null) {
            lRect = lPanelStackViewerController.getActualFrame();
        }

        return lRect;
    }

    /**
     * Sizes the popover content from the panel stack's current frame converted to pixels. With no
     * popover or no content it does nothing.
     */
    private void updatePopoverContentSize(boolean animated) {
        if (this.popoverController != null && this.contentController != null) {
            RectF lContentFrame = this.getCurrentPanelStackFrame();

            int lWidth = FormatUtils.backendPixelsToPixelsScaledInt(lContentFrame.width(), this.contentController);
            int lHeight = FormatUtils.backendPixelsToPixelsScaledInt(lContentFrame.height(), this.contentController);

            this.popoverController.setPopoverContentSize(lWidth, lHeight, animated);
        }
    }

    public RectF getInfoWindowFinalContentSize() {
        return this.getCurrentPanelStackFrame();
    }

    /**
     * Only a visible window reacts. The phone path tells the document activity. The popover path
     * refreshes the title and fill color for the new panel and asks the popover to redraw them.
     */
    public void onInfoWindowPanelChanged() {
        if (this.isInfoWindowVisible) {
            if (this.isUsingFragmentToPop()) {
                Activity lActivity = this.getCommander().getDocumentViewerActivity();
                ((DocumentViewerActivity) lActivity).onPhoneInfoWindowChangePanel();
            } else if (this.popoverController != null) {
                this.popoverController.setTitle(this.getInfoWindowTitle());
                this.popoverController.setHasPlainFillColorInContent(this.hasPlainFillColorInCurrentPanel());
                this.popoverController.setContentPlainFillColor(this.getCurrentPanelPlainFillColor());

                this.popoverController.onTitleAndContentColorChanged();
            }
        }
    }

    /**
     * Phones use the full-screen fragment unless the caller forced a popover. Tablets never use
     * it.
     */
    public boolean isUsingFragmentToPop() {
        return !this.mstrApp.isTablet() && !this.alwaysShowInfoWindowInPopover;
    }

    /**
     * Uses the same condition as isUsingFragmentToPop, so width fitting and fragment popping
     * always go together.
     */
    public boolean isFittingInfoWindowWidthToScreenWidth() {
        return !this.mstrApp.isTablet() && !this.alwaysShowInfoWindowInPopover;
    }

    /**
     * Modal in effect gives an empty list. Otherwise the list holds the trigger controller's own
     * passthrough view, if any, followed by the caller's extra views.
     */
    private List<View> getPassthroughViews() {
        this.passthroughViews.clear();

        if (!this.isModalInEffect()) {
            if (this.triggerController != null) {
                View lView = this.triggerController.getPassthroughViewForInfoWindowTriggeredBySelf();
                if (lView != null) {
                    this.passthroughViews.add(lView);
                }
            }

            if (this.addtionalTempPassthroughViews != null) {
                this.passthroughViews.addAll(this.addtionalTempPassthroughViews);
            }
        }

        return this.passthroughViews;
    }

    private Rect getDesignedInfoWinRectToRootView() {
        return this.getDesignedInfoWinRectToView(this.getRootViewerGroupForPopping());
    }

    /**
     * Converts the designed panel stack rect to pixels and moves it by the parent viewer's origin
     * in iRootView. When the parent sits inside the root scroll view, it is also moved by that
     * view's scroll. Example: designed top 80, parent origin top 120, scroll Y 300 gives top 500.
     * A parent outside iRootView leaves the rect unmoved.
     */
    private Rect getDesignedInfoWinRectToView(ViewGroup iRootView) {
        // A copy is made because originalPanelStackFrame must stay the designed model rect for
        // later calls, such as on rotation.
        RectF lDesignedRectF = new RectF(this.originalPanelStackFrame);
        lDesignedRectF = FormatUtils.backendRectFToPixelRectFScaled(lDesignedRectF, this);

        Rect lOffset = new Rect();

        TwoDScrollView view = null;

        // get top view with screen's top as origin
        View parentView = (View) this.getParentController().getViewer();


        if (parentView != null && Utils.isViewDescendantOfViewGroup(iRootView, parentView)) {
            //get top view's origin in root view's coordinate
            iRootView.offsetDescendantRectToMyCoords(parentView, lOffset);

            // get root view container's root scroll-view
            RootViewerController lRootViewerController = this.getRootViewerController();
            RootViewerContainer lRootViewerContainer = lRootViewerController == null ? null : lRootViewerController.getRootViewerContainer();

            view = lRootViewerContainer == null ? null : lRootViewerContainer.getRootScrollView();

            // adjust origin if root scroll view is supplied
            if (view != null && Utils.isViewDescendantOfViewGroup(iRootView, view) && Utils.isViewDescendantOfViewGroup(view, parentView)) {
                // The scroll view's scroll offsets are added to the origin found for the parent
                // view.
                lOffset.offset(view.getScrollX(), view.getScrollY());
            }
        }

        lDesignedRectF.offset(lOffset.left, lOffset.top);

        // Edges are rounded separately, so a rect from 10.4 to 20.6 becomes 10 to 21.
        Rect lDesignedRect = new Rect(Math.round(lDesignedRectF.left), Math.round(lDesignedRectF.top), Math.round(lDesignedRectF.right), Math.round(lDesignedRectF.bottom));

        return lDesignedRect;
    }

    private int getRootViewYOffsetToScreen() {
        Activity lActivity = this.getCommander().getDocumentViewerActivity();
        lActivity.getWindow();

        View lContentView = this.getRootViewerGroupForPopping();

        return lContentView.getTop();
    }

    /**
     * The rect starts at (0, 0) and spans the document's available width and height, converted to
     * backend units with the given controller's scale.
     */
    private RectF getScreenAvailableRectF(IViewerController iController) {
        RectF lRectF = new RectF();

        Activity lActivity = this.getActivity();

        int lAvailableHeight = Utils.getDocumentAvailableHeight(lActivity, true);
        int lAvailableWidth = Utils.getDocumentAvailableWidth(lActivity);

        lRectF.right = FormatUtils.pixelsToBackendPixelsScaled(lAvailableWidth, iController);
        lRectF.bottom = FormatUtils.pixelsToBackendPixelsScaled(lAvailableHeight, iController);

        return lRectF;
    }

    /**
     * Used on phones: the panel stack frame is set to the whole available screen area. Without a
     * panel stack content nothing changes.
     */
    private void extendPanelStackToFit() {
        if (this.contentController != null) {
            PanelStackViewerController lPanelStackViewerController = this.getPanelStackViewerController();

            if (lPanelStackViewerController != null) {
                RectF lFullscreenRectF = this.getScreenAvailableRectF(lPanelStackViewerController);

                this.setCurrentPanelStackFrame(lFullscreenRectF);
            }

        }
    }

    /**
     * Nodes that are not panel stacks report no plain fill.
     */
    private boolean hasPlainFillColorInCurrentPanel() {
        boolean result = false;

        RWNode lNode = this.getRwNode();

        if (lNode != null && lNode instanceof RWPanelStack) {
            result = PanelStackViewerController.hasPlainFillColorInCurrentPanel((RWPanelStack) lNode);
        }

        return result;
    }

    /**
     * Transparent unless the node is a panel stack, in which case its current panel's plain fill
     * color is used.
     */
    private int getCurrentPanelPlainFillColor() {
        int result = Color.TRANSPARENT;

        RWNode lNode = this.getRwNode();

        if (lNode != null && lNode instanceof RWPanelStack) {
            result = PanelStackViewerController.getCurrentPanelPlainFillColor((RWPanelStack) lNode);
        }

        return result;
    }

    /**
     * Tells the event's callback that every phase is done. It is used when no popping happens, so
     * the caller does not wait forever.
     */
    private void notifyAllHandleEventPhase(HashMap<String, Object> eventInfo) {
        if (eventInfo != null) {
            HandleEventCallback lCallback = (HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
            if (lCallback != null) {
                lCallback.notifyAllHandleEventPhases(this);
            }
        }
    }

    /**
     * The content container inside the activity's content view hosts both the popover and the
     * phone dummy views. Null when it is missing or not a ViewGroup.
     */
    private ViewGroup getRootViewerGroupForPopping() {
        View lContentView = this.getActivity().getWindow().findViewById(android.R.id.content).findViewById(R.id.content_container);

        if (lContentView != null && lContentView instanceof ViewGroup) {
            lContentView = (ViewGroup) lContentView;
        } else {
            lContentView = null;
        }

        return (ViewGroup) lContentView;
    }

    /**
     * The design counts as landscape only when its format is wider than tall. A square format or a
     * missing format counts as portrait.
     */
    private boolean isDesignedForLandscape() {
        boolean lForLandscape = false;

        RWPanelStackDef lDef = this.getPanelStackDef();

        RWNodeFormat lFormat = lDef.getFormat();

        if (lFormat != null) {
            if (lFormat.getWidth() > lFormat.getHeight()) {
                lForLandscape = true;
            } else {
                lForLandscape = false;
            }
        }

        return lForLandscape;
    }

}
