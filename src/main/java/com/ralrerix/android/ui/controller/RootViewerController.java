/*
 * Controls the root of a document's viewer tree: it owns the root container view, sets the
 * document scale ratio from the zoom mode (fixed, fit to width or fit to page), and keeps docked
 * header and footer sections outside the scrolling area. It also tracks info windows, grid action
 * popovers and text validation messages shown over the document. Every render goes through
 * renderViewerTree, which adjusts the tree and the scale before delegating to the base class; in
 * fixed mode the first render can pause for a scale-down dialog. Rotation takes two passes: each
 * controller's frame, visibility and content state is recorded before rotation, compared after
 * re-layout, and turned into move, fade-in or fade-out animations. setDocModel must run before the
 * scale and layout methods, since they read the zoom type and the current layout from the model.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.RWView;
import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.ControllerCacheManager;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RootViewerController extends ViewerContainerController {

    /**
     * Every registered info window controller, without duplicates. Entries are typed Object, so
     * each caller checks the type before using one.
     */
    protected ArrayList<Object> infoWindowControllers;

    /**
     * Info windows now on screen, with the newest on top. Each push and each successful pop
     * notifies the change listeners, and dismissAllInfoWindows works from the top down.
     */
    protected Stack<Object> visibleInfoWindowControllers;

    /**
     * Listeners told about changes to the visible info window stack. destroyController sets this
     * to null, which is why notification checks for null.
     */
    protected ArrayList<VisibleInfoWindowsChangeListener> visibleInfoWindowsChangeListeners;

    /**
     * Validation message views placed by setupDICTextErrorMessage, kept so they can later be
     * hidden or detached together.
     */
    protected ArrayList<View> DICTextValidationViews;

    /**
     * Copied from the document model in setDocModel. It decides which branch
     * calcAndSetDocumentScaleRatio and align take.
     */
    protected RWDocModel.EnumRWDocZoomType zoomType;

    /**
     * Section pinned above the scrolling area. Its viewer is added straight to the root container
     * at index 0, not to the scroll view.
     */
    public SectionViewerController dockedHeaderController;

    /**
     * Section pinned below the scrolling area. Its height also reduces the height left for the
     * layout and, while it exists, the layout container's effective frame.
     */
    public SectionViewerController dockedFooterController;

    /**
     * Alpha used to hide a viewer while it stays VISIBLE, so it still takes part in layout and can
     * be faded in later.
     */
    protected static float INVISIBLE_ALPHA = 0.0005f;

    /**
     * In rotation scale ratios, an end frame side shorter than this counts as zero, and the ratios
     * are never allowed below this value.
     */
    protected static float ZERO_FLOAT_VALUE = 0.001f;

    /**
     * Set to false when a rotation starts and back to true when the after-rotation task ends; it
     * also becomes true after the finished phase of the initial render.
     */
    private boolean disableFitPageChangingScaleRatioInAlign;

    /**
     * Rotation state for each controller, keyed by controller. It is cleared and refilled before
     * each rotation and updated on each after-rotation pass.
     */
    protected HashMap<IViewerController, RotationProperty> mapControllersToRotationType;

    /**
     * Created on the first registration and null until then.
     */
    private ArrayList<GridActionPopoverController> gridActionPopoverControllers;

    /**
     * Number of device pixels that cover 100 backend pixels at the current document scale. It is
     * refreshed each time this class sets or resets the scale ratio.
     */
    protected float devicePixelsFor100BackendPixels;

    /**
     * Zoom factor chosen through the scale-down dialog. The value -1 means none was chosen, and
     * fixed mode then uses the layout's own zoom factor.
     */
    private double overrideZoomFactor = -1;

    private WaterMarkImageController waterMarkImageController;

    private RWDocModel docModel;

    /**
     * Selected document view index last recorded. It stays -1 until a model is seen, so the first
     * recording dismisses nothing.
     */
    private int currentDocumentViewIndex = -1;

    /**
     * When true, printSubtree and printSubview also write their output to files.
     */
    public static boolean debugCollectViewerHierarchyInfo = false;

    /**
     * Owned by this controller. destroyController clears all its caches and releases it.
     */
    private ControllerCacheManager controllerCacheManager;

    /**
     * Each list starts with room for one entry. The three flags turn on base-class behaviour for
     * screen-rect listeners, blank-space taps and automatic measuring.
     */
    RootViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);

        infoWindowControllers = new ArrayList<Object>(1);
        visibleInfoWindowControllers = new Stack<Object>();
        visibleInfoWindowsChangeListeners = new ArrayList<VisibleInfoWindowsChangeListener>(1);
        DICTextValidationViews = new ArrayList<View>(1);

        setScreenRectListenerCluster(true);
        setBlankSpaceTapSeparator(true);
        setAutoMeasureEnabled(true);
        controllerCacheManager = new ControllerCacheManager();
    }

    @Override
    public void createViewer() {
        // Create the RootController View on creation
        setViewer(new RootViewerContainer(getCommander().getDocumentViewerActivity(), this));
        setElevationInLollipop();
    }

    @Override
    public void measure() {
        super.measureByStrictlyFittingChildren();
    }

    @Override
    public void align() {
        // Base alignment runs first, and the branches below only adjust this controller's own
        // actual frame afterward. isVIDashboard returns false in this class, so the branch runs
        // unless a subclass overrides it.
        super.align();
        if (!isVIDashboard()) {
            if (isFitToPageMode()) {
                // Fit to page: the frame is widened to the layout width first, and only then is
                // the ratio recomputed, unless that is disabled.
                extendToLayoutWidth();
                // This stays false from the rotation start until the end of the rotation, and
                // again after the finished phase of the initial rendering.
                if (!disableFitPageChangingScaleRatioInAlign) {
                    calcAndSetDocumentScaleRatio();
                }
            } else if (isFitToWidthMode()) {
                // Fit to width: when the current layout shows a full-screen widget, the frame is
                // left as the base alignment made it.
                LayoutViewerController lLayoutViewerController = null;
                if (getLayoutContainerViewerController() != null) {
                    lLayoutViewerController = getLayoutContainerViewerController()
                            .getCurrentLayoutViewerController();
                }
                boolean lShouldFitLayoutWidth = true;
                if (lLayoutViewerController != null) {
                    if (lLayoutViewerController.needDisplayFullScreenWidget()) {
                        lShouldFitLayoutWidth = false;
                    }
                }
                if (lShouldFitLayoutWidth) {
                    float lLayoutDefWidth = getLayoutWidth();
                    RectF lActualFrame = getActualFrame();
                    // If the content frame size doesn't equal to the document layout width,
                    // we modify the content frame's width manually, Otherwise the content will be
                    // clipped
                    if (lActualFrame.width() != lLayoutDefWidth && lLayoutDefWidth != -1.0f) {
                        // Example: an actual width of 800 and a layout width of 1000 give right =
                        // left + 1000. A wider frame of 1200 is narrowed to 1000. A layout width
                        // of -1 (unknown) leaves the frame alone.
                        lActualFrame.right = lActualFrame.left + lLayoutDefWidth;
                    }
                    setActualFrame(lActualFrame);
                }
            } else if (isFixedMode()) {
                // RootViewerController needs expand its width
                extendToLayoutWidth();
            }
        }
    }

    /**
     * Lays the root container out again and runs the task once after that layout, so the task sees
     * the new sizes. Without a RootViewerContainer nothing happens, and the task never runs.
     */
    public void onDeviceDidRotateForSwitchLayoutOrView(Runnable runnable) {
        RootViewerContainer lContainer = getRootViewerContainer();
        if (lContainer != null) {
            lContainer.requestLayout();
            lContainer.setOneTimeRunnableAfterLayout(runnable);
        }
    }

    /**
     * Prepares the container for a coming rotation by clearing its size-changed record and marking
     * the rotation start. isRotating reads the rotating state from the container.
     */
    public void onDeviceWillRotate() {
        RootViewerContainer lContainer = getRootViewerContainer();
        if (lContainer != null) {
            lContainer.resetSizeChangedBoolean();
            lContainer.setViewRotationStart();
        }
    }

    /**
     * Stops the container from resetting its size-changed record.
     */
    public void disableResetContainerBoolean() {
        RootViewerContainer lContainer = getRootViewerContainer();
        if (lContainer != null) {
            lContainer.enableResetSizeChanged(false);
        }
    }

    /**
     * Returns at once when the current layout isn't loaded. Otherwise it records every
     * controller's pre-rotation state, lets align() rescale fit-to-page documents again, and
     * updates the document view index, which dismisses info windows when the selected view
     * changed. Everything else waits for the container's next layout, when the new screen size is
     * in effect.
     */
    @Override
    public void onDeviceDidRotateDownward(final Runnable runAfterOperation) {
        if (!isCurrentLayoutLoaded()) {
            return;
        }

        // The snapshot must come before any remeasure, because it supplies the start frames that
        // the animations move from.
        traverseControllerTreeBeforeRotation();

        setDisableFitPageChangingScaleRatioInAlign(false);

        setCurrentDocumentViewIndex(getDocModel());

        // Runs once after the container's next layout. It recomputes the scale for the new screen,
        // adjusts report and full-screen widget frames, and then hands the after-rotation task to
        // the base rotation handling.
        final Runnable lRunnable = new Runnable() {

            @Override
            public void run() {
                calcAndSetDocumentScaleRatio();

                // Completion task for the base rotation handling. The order is: measure, record
                // the end state, arm the animation, then render on demand, relayout, run the
                // caller's task, and lock the fit-page ratio again.
                final Runnable lRunAfterRotation = new Runnable() {
                    @Override
                    public void run() {
                        // With a docked footer, the layout container's effective height comes from
                        // getAvailableHeightForLayout, which depends on the screen height, so the
                        // root is marked for remeasure.
                        if (dockedFooterController != null) {
                            requestMeasure();
                        }
                        measureTwoRoundsIfNeeded();
                        // First after-rotation pass: classifies every controller and gives newly
                        // created ones a near-zero alpha.
                        traverseControllerTreeAfterRotation();
                        // The container runs this task later, and it refreshes end frames once
                        // more just before the move and fade-out animations start.
                        getRootViewerContainer().setAnimationRunnable(new Runnable() {
                            @Override
                            public void run() {
                                //do the animation
                                traverseControllerTreeAfterRotation();
                                playAnimationAfterRotationForReadyControllers();
                            }
                        });
                        getRootViewerContainer().changeAnimationViewSize();
                        DocumentRender.DocumentRenderCallback lRenderCallback = new DocumentRender.DocumentRenderCallback() {

                            @Override
                            public void onDocumentRenderPhase(int documentRenderPhase) {
                                // The measure-end phase only refreshes the recorded end state.
                                // The content-ready phase also fades in controllers that are new
                                // or appeared.
                                switch (documentRenderPhase) {
                                    case DocumentRender.DocumentRenderCallback.DocumentRenderMeasureEnd: {
                                        traverseControllerTreeAfterRotation();
                                        break;
                                    }
                                    case DocumentRender.DocumentRenderCallback.DocumentRenderViewerContentReady: {
                                        traverseControllerTreeAfterRotation();
                                        //add new animationSet for new ViewerControllers
                                        playAnimationAfterRotationForNewContentControllers();
                                        break;
                                    }
                                }
                            }
                        };
                        // Renders the content the new screen area needs. The callback keeps the
                        // end state current and fades in new content.
                        renderOnDemand(lRenderCallback);

                        if (getRootViewerContainer() != null) {
                            getRootViewerContainer().requestLayout();
                        }
                        // The caller's task runs after the render and relayout requests, and
                        // before align() is locked again.
                        if (runAfterOperation != null) {
                            runAfterOperation.run();
                        }

                        // From here on, align() keeps the fit-to-page ratio computed above.
                        setDisableFitPageChangingScaleRatioInAlign(true);
                        // A graph tooltip that is showing is asked to handle the rotation, reached
                        // through its tooltip container, viewer controller and graph controller.
                        if (getRootViewerContainer().getGraphTooltipViewerContainer() != null) {
                            View lGraphTooltipContainer = getRootViewerContainer()
                                    .getGraphTooltipViewerContainer();
                            if (lGraphTooltipContainer instanceof GraphTooltipViewerContainer) {
                                if (((GraphTooltipViewerContainer) lGraphTooltipContainer)
                                        .getGraphTooltipViewerController() != null) {
                                    ((GraphTooltipViewerContainer) lGraphTooltipContainer)
                                            .getGraphTooltipViewerController().getGraphViewerController()
                                            .HandleTooltipAfterRotation();
                                }
                            }
                        }
                    }

                };

                // The report template and full-screen widget frames are redone for the new screen
                // before the base class processes the rotation.
                modifyControllerTreeForReport();
                modifyControllerTreeForFullScreenWidget();
                RootViewerController.super.onDeviceDidRotateDownward(lRunAfterRotation);
            }

        };

        // Without a RootViewerContainer the deferred task never runs, and neither does
        // runAfterOperation.
        RootViewerContainer lContainer = getRootViewerContainer();
        if (lContainer != null) {
            lContainer.requestLayout();
            lContainer.setOneTimeRunnableAfterLayout(lRunnable);
        }
    }

    /**
     * Docked header and footer viewers go straight into the root container, so they do not scroll.
     * Every other child goes into the container's root scroll view. Returns null when the root
     * viewer isn't a RootViewerContainer.
     */
    @Override
    public IViewerContainer getViewerContainerForChildController(IViewerController childController) {
        RootViewerContainer lRootViewerContainer = getRootViewerContainer();
        return childController != dockedHeaderController && childController != dockedFooterController ? (lRootViewerContainer != null ? lRootViewerContainer
                .getRootScrollView() : null) : lRootViewerContainer;
    }

    /**
     * Layout params for the scrolling area. With no docked section it fills its parent. Otherwise
     * its height is what the docked sections leave, and it starts below the header; a header
     * measured at 60 backend pixels, for example, shifts it down by 60 backend pixels converted to
     * scaled device pixels.
     */
    public RelativeLayout.LayoutParams getLayoutParamsForTwoDScrollView() {
        RelativeLayout.LayoutParams lLayoutParams;

        if (dockedHeaderController == null && dockedFooterController == null) {
            lLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Only the header's measured frame counts here; a header that hasn't been measured
            // counts as 0.
            float headerHeight = dockedHeaderController != null
                    && dockedHeaderController.getMeasuredFrame() != null ? dockedHeaderController
                    .getMeasuredFrame().height() : 0.0f;
            int lAvailHeight = getAvailableHeightForLayout(true);
            lLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lAvailHeight);
            lLayoutParams.topMargin = FormatUtils.backendPixelsToPixelsScaledInt(headerHeight, this);
        }
        return lLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams getBlankLayoutParamsForChildViewer(IViewer iViewer) {
        return getRootViewerContainer().getBlankLayoutParamsForChildViewer(iViewer);
    }

    /**
     * Starts from the base relative params and sets the width to the available document width, so
     * each direct child spans the usable screen width.
     */
    @Override
    public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer iViewer) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) super
                .getRelativeLayoutParamsForChildViewer(iViewer);
        final DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();
        final int deviceWidth = Utils.getDocumentAvailableWidth(docActivity);
        layoutParams.width = deviceWidth;
        if (isFitToPageMode()) {
            if (layoutParams.width < deviceWidth) {
                if (layoutParams.width > 0) {
                    layoutParams.leftMargin = (deviceWidth - layoutParams.width) / 2;
                }
            }
        }
        return layoutParams;
    }

    /**
     * Render-time params: the child's actual frame converted to device pixels and multiplied by
     * the child's render scale ratio, then stretched to cover the screen. Without an actual frame,
     * the blank params from the root container are used as they are.
     */
    public ViewGroup.LayoutParams getRenderLayoutParamsForChildViewer(IViewer iViewer) {
        ViewGroup.LayoutParams lLayoutParams = this.getBlankLayoutParamsForChildViewer(iViewer);

        RectF lActualFrame = getActualFrameOfChildViewer(iViewer);
        final IViewerController childController = getChildViewerControllerOfViewer(iViewer);
        if (lActualFrame != null) {
            // The conversion works on a copy of the frame, not on the child's stored frame.
            lActualFrame = new RectF(lActualFrame);
            lActualFrame = FormatUtils.backendRectFToPixelRectF(lActualFrame);

            // Example: a 400 by 300 pixel frame at render scale 1.5 gives 600 by 450.
            lLayoutParams.width = Math.round(lActualFrame.width() * childController.getRenderScaleRatio());
            lLayoutParams.height = Math.round(lActualFrame.height() * childController
                    .getRenderScaleRatio());
        }
        final DocumentViewerActivity context = getRootViewerController().getCommander()
                .getDocumentViewerActivity();
        final int screenWidth = Utils.getDocumentAvailableWidth(context);
        final int lAvailableHeight = getAvailableHeightForLayout(true);

        // Fit to page: full available width, and at least the height the docked sections leave.
        if (isFitToPageMode()) {
            lLayoutParams.width = screenWidth;
            lLayoutParams.height = Math.max(lLayoutParams.height, lAvailableHeight);
        } else {
            // Other modes: a size smaller than the screen is raised to the screen size, including
            // zero, while a larger size is kept. Negative values (the MATCH_PARENT and
            // WRAP_CONTENT constants) pass through unchanged. Example: width 600 on a 1080-pixel
            // screen becomes 1080, and width 1500 stays 1500.
            lLayoutParams.width = lLayoutParams.width < 0 || lLayoutParams.width >= screenWidth ? lLayoutParams.width
                    : screenWidth;
            lLayoutParams.height = lLayoutParams.height < 0 || lLayoutParams.height >= lAvailableHeight ? lLayoutParams.height
                    : lAvailableHeight;
        }
        return lLayoutParams;
    }

    /**
     * Applies pinch zoom on top of the render size. Only zoom above 1 enlarges, and only positive
     * sizes change. Example: 1080 by 1700 at zoom 1.5 becomes 1620 by 2550.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParamsForChildViewer(IViewer iViewer) {
        ViewGroup.LayoutParams lLayoutParams = getRenderLayoutParamsForChildViewer(iViewer);

        final IViewerController childController = getChildViewerControllerOfViewer(iViewer);
        if (childController.getPinchZoomFactor() > 1.0f) {
            lLayoutParams.width = lLayoutParams.width > 0 ? Math.round(lLayoutParams.width
                    * childController.getPinchZoomFactor()) : lLayoutParams.width;
            lLayoutParams.height = lLayoutParams.height > 0 ? Math.round(lLayoutParams.height
                    * childController.getPinchZoomFactor()) : lLayoutParams.height;
        }
        return lLayoutParams;
    }

    @Override
    public void syncActualFrameToViewer() {
        super.syncActualFrameToViewer();
        // the viewer may not be inflated yet
        if (getRootViewerContainer() != null) {
            getRootViewerContainer().syncInternalViews();
        }
    }

    @Override
    public boolean updateViewerOnScreenStatus(RectF iScreenRect) {
        // The root viewer is always treated as on screen
        setViewerOnScreen(true);
        return true;
    }

    /**
     * Tears down the base controller first, then clears and releases the caches and the listener
     * list. After this, registration checks isDestroyed and notification checks for a null list.
     * Track event data is sent last.
     */
    @Override
    public void destroyController() {
        super.destroyController();
        if (getControllerCacheManager() != null) {
            getControllerCacheManager().clearAllCaches();
            controllerCacheManager = null;
        }
        visibleInfoWindowsChangeListeners.clear();
        visibleInfoWindowsChangeListeners = null;
        getCommander().sendAllTrackEventData();
    }

    // ////////////////// GetterSetterStart ///////////////////////////
    public RWDocModel getDocModel() {
        return docModel;
    }

    /**
     * set doc model
     *
     * @param docModel
     */
    public void setDocModel(RWDocModel docModel) {
        // Passing the same model again does nothing. A new model must not be null, since its zoom
        // type is read at once. zoomType is set before calcAndSetDocumentScaleRatio because that
        // method switches on it. The view index update then dismisses info windows if the selected
        // view differs from the one last recorded.
        if (docModel != this.docModel) {
            this.docModel = docModel;
            this.zoomType = this.docModel.getZoomType();
            calcAndSetDocumentScaleRatio();
            setCurrentDocumentViewIndex(docModel);
            addDocumentInfoToTrackData();
        }
    }

    /**
     * Register grid action popover controller
     * 
     */
    public void registerGridActionPopoverController(GridActionPopoverController gridActionPopoverController) {
        // A null argument is ignored, but duplicates are not checked, so registering twice adds
        // two entries.
        if (gridActionPopoverControllers == null) {
            gridActionPopoverControllers = new ArrayList<GridActionPopoverController>(1);
        }
        if (gridActionPopoverController != null) {
            gridActionPopoverControllers.add(gridActionPopoverController);
        }
    }

    /**
     * Unregister grid action popover controller
     * 
     */
    public void unRegisterGridActionPopoverController(GridActionPopoverController gridActionPopoverController) {
        // Removes one matching entry, and does nothing if none was registered.
        if (gridActionPopoverControllers != null) {
            gridActionPopoverControllers.remove(gridActionPopoverController);
        }
    }

    /**
     * Dismiss all grid action popovers
     * 
     * @param animate true to dismiss animated. false otherwise
     * @return true if grid action popover dismissed. false otherwise
     */
    public boolean dismissAllGridActionPopovers(boolean animate) {
        // Only popovers that are showing are dismissed and counted. Returns false when nothing was
        // registered or none was showing.
        boolean success = false;
        if (gridActionPopoverControllers != null) {
            for (GridActionPopoverController popoverController : gridActionPopoverControllers) {
                if (popoverController.isShowing()) {
                    success = true;
                    popoverController.dismiss(animate);
                }
            }
        }
        return success;
    }

    /**
     * Returns the group-by viewer controller child, or null if there is none.
     */
    public GroupbyViewerController getGroupbyViewerController() {
        GroupbyViewerController groupbyViewerController = (GroupbyViewerController) this.getChildViewerControllerOfClass(GroupbyViewerController.class);
        return groupbyViewerController;
    }

    public LayoutContainerViewerController getLayoutContainerViewerController() {
        LayoutContainerViewerController layoutContainerViewerController = (LayoutContainerViewerController) this
                .getChildViewerControllerOfClass(LayoutContainerViewerController.class);
        return layoutContainerViewerController;
    }

    /**
     * Get root viewer container
     */
    public RootViewerContainer getRootViewerContainer() {
        // Null until the viewer is created, or while the viewer is of another type. Many callers
        // in this class check for that.
        RootViewerContainer lContainer = null;
        IViewer lViewer = getViewer();
        if (lViewer != null && lViewer instanceof RootViewerContainer) {
            lContainer = (RootViewerContainer) lViewer;
        }
        return lContainer;
    }

    /**
     * get layout width define
     *
     * @return
     */
    public float getLayoutWidth() {
        // Layout width in backend pixels, or -1 when unknown. A report takes the explicit frame
        // width of its first template. Otherwise, or if that gave nothing, the current layout
        // definition supplies either its page width without margins or its format width. Example:
        // a document layout whose format is 1024 wide returns 1024.
        float lLayoutWidth = -1.0f;
        if (isReport()) {
            TemplateViewerController lController = getReportTemplateViewerController();
            if (lController != null) {
                lLayoutWidth = lController.getExplicitFrame().width();
            }
        }
        if (-1.0f == lLayoutWidth) {
            RWLayoutDef lCurrentLayout = getCurrentLayoutDef();
            if (lCurrentLayout != null) {
                if (lCurrentLayout.usePageWidthAsLayoutWidth()) {
                    lLayoutWidth = lCurrentLayout.getPageWidthExcludeMargins();
                } else {
                    if (lCurrentLayout.getFormat() != null) {
                        lLayoutWidth = lCurrentLayout.getFormat().getWidth();
                    }
                }
            }
        }
        return lLayoutWidth;
    }

    /**
     * get the definition of the current layout
     *
     * @return
     */
    public RWLayoutDef getCurrentLayoutDef() {
        // Reads the current layout key from the model and returns that key's definition. A doc
        // model must be set first.
        RWDocModel lDocModel = getDocModel();
        String lCurrentLayoutKey = getDocModel().getCurrentLayoutKey();
        RWLayoutDef lCurrentLayout = lDocModel.getDefinition().getLayoutDef(lCurrentLayoutKey);
        return lCurrentLayout;
    }

    /**
     * get the data of the current layout
     *
     * @return
     */
    public RWLayout getCurrentLayout() {
        // Same key lookup as getCurrentLayoutDef, but in the model's data instead of its
        // definition.
        RWDocModel lDocModel = getDocModel();
        String lCurrentLayoutKey = getDocModel().getCurrentLayoutKey();
        RWLayout lCurrentLayout = lDocModel.getData().getLayout(lCurrentLayoutKey);
        return lCurrentLayout;
    }

    /**
     * False when the current layout has no data or isn't loaded yet. Rotation handling returns
     * early in that case.
     */
    public boolean isCurrentLayoutLoaded() {
        boolean lIsLoaded = false;
        RWLayout lLayout = getCurrentLayout();
        if (lLayout != null && lLayout.isLoaded()) {
            lIsLoaded = true;
        }
        return lIsLoaded;
    }

    /**
     * Prepares the tree before every render: report template and full-screen widget frames are set
     * for the screen, and the scale ratio is recomputed. The caller's callback is wrapped, so it
     * hears each phase first and the wrapper's initial-render checks run after it.
     */
    @Override
    public void renderViewerTree(final boolean isInitialRendering,
            final boolean shouldRenderViewerContent, final DocumentRender.DocumentRenderCallback callback) {
        modifyControllerTreeForReport();
        modifyControllerTreeForFullScreenWidget();

        calcAndSetDocumentScaleRatio();

        DocumentRender.DocumentRenderCallback lNewCallback = new DocumentRender.DocumentRenderCallback() {

            @Override
            public void onDocumentRenderPhase(int documentRenderPhase) {
                if (callback != null) {
                    callback.onDocumentRenderPhase(documentRenderPhase);
                }

                if (isInitialRendering) {
                    // This check runs only in fixed mode at the first-round-measure-end phase. A
                    // maxHardwareBitmapWidth of zero or less skips it. When the scaled width
                    // exceeds the limit, rendering pauses until the dialog is answered.
                    if (isFixedMode() && documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderFirstRoundMeasureEnd) {
                        // Width of the root's actual frame in device pixels at the current scale.
                        // Example: with a limit of 4096, a width of 5000 shows the dialog and a
                        // width of 4000 doesn't.
                        RectF lRectF = new RectF(getActualFrame());
                        float lWidth = FormatUtils.backendRectFToPixelRectFScaled(lRectF,
                                RootViewerController.this).width();
                        if (getApplication().maxHardwareBitmapWidth > 0
                                && lWidth > getApplication().maxHardwareBitmapWidth) {
                            // The dialog is shown through the activity's fragment manager under a
                            // fixed tag.
                            AskForScaleDownDialogFragment newFragment = new AskForScaleDownDialogFragment();
                            // The original callback is handed to the dialog so that accepting can
                            // report the measure-end phase to the caller.
                            newFragment.renderCallback = callback;
                            newFragment.controller = RootViewerController.this;
                            newFragment.show(getActivity().getFragmentManager(),
                                    "askForScaleDownDialogFragment");

                            // Rendering stays paused until Proceed resumes it or Cancel leaves the
                            // document.
                            pauseRenderingForDownScaleAnswer();
                        }
                    }
                    // After the finished phase of the initial rendering, align() stops changing
                    // the fit-page scale ratio.
                    if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderFinished) {
                        setDisableFitPageChangingScaleRatioInAlign(true);
                    }
                }
            }
        };

        // The base render receives the wrapper, never the caller's callback directly.
        super.renderViewerTree(isInitialRendering, shouldRenderViewerContent, lNewCallback);
    }

    /**
     * Called while scrolling. Screen-rect listeners hear about the change at once, while closing
     * info windows and hiding validation messages are posted to run after the current scroll
     * event.
     */
    public void onRootViewScroll() {
        onScreenRectDidChangedDownward();
        // dismiss the info windows after the current scroll event has been handled
        getRootViewerContainer().post(new Runnable() {
            public void run() {
                if (!isRotating()) { // do not dismiss when rotating
                    if (hasVisiableInfoWindow()) {
                        dismissAllInfoWindows(true); // dismiss all InfoWindowViewController which is showing.
                    }
                }
                // The messages are only hidden; they stay attached and stay in the list.
                hideAllDICTextErrorMessages();
            }
        });
    }

    /**
     * At the end of a scroll: a final screen-rect notice, a render of the content now on screen,
     * and an animated dismissal of the info windows.
     */
    public void onRootViewEndScroll() {
        onScreenRectDidEndChangeDownward();
        renderOnDemand(null);
        dismissAllInfoWindows(true);
    }

    /**
     * Before the layout changes, overlays tied to the old layout are closed without animation, the
     * graph tooltip is removed, and validation messages are detached from their parents.
     */
    public void onWillChangeLayout() {
        dismissAllInfoWindows(false);
        dismissGraphTooltip();
        removeAllDICTextErrorMessages();
    }

    /**
     * Scrolls back to the origin. The old docked sections are destroyed only when the caller asks,
     * and no cached section is spared then.
     */
    public void onWillRenderNewLayout(boolean shouldRemoveDockedSections) {
        getRootViewerContainer().scrollToTopLeft();
        if (shouldRemoveDockedSections) {
            removeDockedSections(null, null);
        }
    }

    /**
     * Moves the current docked sections into the root container.
     */
    public void onNewLayoutContentReady() {
        addDockedSectionsToRootViewerContainer();
    }

    /**
     * Used when a layout comes from the cache. The old docked sections are removed, but the cached
     * ones are not destroyed; they are then made current, re-added and measured.
     */
    public void onCachedLayoutContentAdded(SectionViewerController cachedDockedHeader, SectionViewerController cachedDockedFooter) {
        removeDockedSections(cachedDockedHeader, cachedDockedFooter);
        dockedHeaderController = cachedDockedHeader;
        dockedFooterController = cachedDockedFooter;
        addDockedSectionsToRootViewerContainer();
        measureOneRoundIfNeeded();
    }

    /**
     * Same cleanup as before a layout change, this time for a group-by change.
     */
    public void onWillChangeGroupby() {
        dismissAllInfoWindows(false);
        dismissGraphTooltip();
        removeAllDICTextErrorMessages();
    }

    /**
     * Scrolls back to the origin before the new group-by section is rendered.
     */
    public void onWillRenderNewGroupby() {
        getRootViewerContainer().scrollToTopLeft();
    }

    /**
     * After a group-by section renders: one measuring round, a render of the content on screen,
     * and a dismissal of info windows without animation.
     */
    public void onNewGroupbySectionRendered() {
        measureOneRoundIfNeeded();
        renderOnDemand(null);
        dismissAllInfoWindows(false);
    }

    /**
     * A change in subsection visibility can change sizes, so one measuring round runs.
     */
    public void onSubsectionVisiblilityChanged() {
        measureOneRoundIfNeeded();
    }

    /**
     * Full display size in device pixels, converted to backend pixels at the current scale. Docked
     * sections are not subtracted here.
     */
    @Override
    public RectF getScreenRectF() {
        final Context lContext = getCommander().getDocumentViewerActivity();
        final DisplayMetrics lMetrics = lContext.getResources().getDisplayMetrics();
        final int lWidthPixels = lMetrics.widthPixels;
        final int lHeightPixels = lMetrics.heightPixels;
        final RectF lScreenRect = new RectF(0, 0, lWidthPixels, lHeightPixels);
        return FormatUtils.pixelRectFToBackendRectFScaled(lScreenRect, this);
    }

    /**
     * Returns a frame at the origin that is at least the size of the screen in backend pixels. The
     * screen rect's top moves down by the header height and again by the footer height, so both
     * reduce the height used. Example: content 900 by 400 and a screen of 1000 by 1600 with a
     * 100-high header and no footer give 1000 by 1500.
     */
    public RectF getFitToContentContraintFrame() {
        RectF nonNullActualOrMeasuredOrExplicitFrame = getNonNullActualOrMeasuredOrExplicitFrame();
        // With no frame at all, the result starts from an empty rect and ends up as the screen
        // size.
        RectF lRectF = new RectF(
                nonNullActualOrMeasuredOrExplicitFrame == null ? new RectF() : nonNullActualOrMeasuredOrExplicitFrame);
        lRectF.offsetTo(0, 0);
        RectF lScreenRectF = getScreenRectF();
        if (dockedHeaderController != null) {
            RectF lDock = dockedHeaderController.getMeasuredFrame();
            if (lDock != null) {
                lScreenRectF.top += lDock.height();
            }
        }
        if (dockedFooterController != null) {
            RectF lDock = dockedFooterController.getMeasuredFrame();
            if (lDock != null) {
                lScreenRectF.top += lDock.height();
            }
        }

        if (lScreenRectF.width() > lRectF.width()) {
            lRectF.right = lScreenRectF.width();
        }
        if (lScreenRectF.height() > lRectF.height()) {
            lRectF.bottom = lScreenRectF.height();
        }
        return lRectF;
    }

    // Render Scale

    /**
     * calculate the scale ratio from document settings.
     *
     */
    public void calcAndSetDocumentScaleRatio() {
        // Switches on zoomType, so setDocModel must have set it first.
        float lScaleRatio = 1.0f;
        switch (zoomType) {
            case EnumRWDocZoomTypeFixed:
                // Fixed mode: an override from the scale-down dialog wins over the layout's zoom
                // factor, and a factor of zero or below falls back to 1. Example: a layout factor
                // of 1.5 with no override gives a ratio of 1.5.
                double lZoomFactor = getCurrentLayoutDef().getZoomFactor();
                if (overrideZoomFactor != -1) {
                    lZoomFactor = overrideZoomFactor;
                }
                if (lZoomFactor <= 0) {
                    lZoomFactor = 1;
                }
                lScaleRatio = (float) lZoomFactor;
                break;
            case EnumRWDocZoomTypeFitWidth:
                // Fit to width: with an unknown layout width (-1) the method returns early, so the
                // old ratio, devicePixelsFor100BackendPixels and the watermark all stay as they
                // were.
                final float lLayoutWidth = getLayoutWidth();
                if (lLayoutWidth != -1.0f) {
                    lScaleRatio = getScaleRatioForFitWidth(lLayoutWidth,
                            RootViewerController.this);
                } else {
                    return;
                }
                break;
            case EnumRWDocZoomTypeFitPage:
                // Fit to page: the document frame is null when the root has no actual frame yet,
                // and the ratio then stays at 1.
                RectF lDocumentFrame = getDocumentFrame();
                lScaleRatio = getScaleRatioForFitPage(lDocumentFrame, RootViewerController.this);
                break;
        }
        setDocumentScaleRatio(lScaleRatio);

        // After setting scale ratio, calculate the pixels for 100 backend pixels
        devicePixelsFor100BackendPixels = FormatUtils.backendPixelsToPixelsScaled(100f, this);
        // Does something only once the watermark viewer exists.
        updateWaterMarkImageView();
    }

    /**
     * Reset the document scale ratio to 100%.
     */
    public void resetDocumentScaleRatio() {
        // Unlike calcAndSetDocumentScaleRatio, this leaves the watermark untouched.
        setDocumentScaleRatio(1.0f);

        // After setting scale ratio, calculate the pixels for 100 backend pixels
        devicePixelsFor100BackendPixels = FormatUtils.backendPixelsToPixelsScaled(100f, this);
    }

    // Status

    public boolean isFitToPageMode() {
        return zoomType == RWDocModel.EnumRWDocZoomType.EnumRWDocZoomTypeFitPage;
    }

    public boolean isFitToWidthMode() {
        return zoomType == RWDocModel.EnumRWDocZoomType.EnumRWDocZoomTypeFitWidth;
    }

    public boolean isFixedMode() {
        return zoomType == RWDocModel.EnumRWDocZoomType.EnumRWDocZoomTypeFixed;
    }

    /**
     * Non-Report is indicating document
     */
    public boolean isReport() {
        // Reads the doc model, so it needs one to be set.
        return docModel.isReport();
    }

    public ArrayList<Object> getInfoWindowControllers() {
        return infoWindowControllers;
    }

    /**
     * Both registration methods lock on the list itself, and an object already present is not
     * added twice.
     */
    public void regisiterInfoWindowController(Object infoWindowViewerController) {
        synchronized (infoWindowControllers) {
            if (!infoWindowControllers.contains(infoWindowViewerController)) {
                infoWindowControllers.add(infoWindowViewerController);
            }
        }
    }

    public void unregisiterInfoWindowController(Object infoWindowViewerController) {
        synchronized (infoWindowControllers) {
            if (infoWindowControllers.contains(infoWindowViewerController)) {
                infoWindowControllers.remove(infoWindowViewerController);
            }
        }
    }

    public Stack<Object> getVisibleInfoWindowControllers() {
        return visibleInfoWindowControllers;
    }

    /**
     * On an empty stack this returns null and notifies nobody. Only a real pop notifies the
     * listeners.
     */
    public Object popVisiableInfoWindowStack() {
        Object lInfoWindowViewerController = null;
        if (visibleInfoWindowControllers.size() > 0) {
            lInfoWindowViewerController = visibleInfoWindowControllers.pop();
            notifyVisibleInfoWindowsChangeListeners();
        }
        return lInfoWindowViewerController;
    }

    /**
     * No duplicate check is made, and listeners are notified after every push.
     */
    public void pushToVisiableInfoWindowStack(Object infoWindowViewerController) {
        visibleInfoWindowControllers.push(infoWindowViewerController);
        notifyVisibleInfoWindowsChangeListeners();
    }

    public boolean hasVisiableInfoWindow() {
        return visibleInfoWindowControllers.size() > 0;
    }

    /**
     * Returns the top of the stack without removing it, or null when the stack is empty.
     */
    public Object getTopVisableInfoWindow() {
        return hasVisiableInfoWindow() ? visibleInfoWindowControllers.peek() : null;
    }

    /**
     * Returns the top entry only when it is a panel-stack info window. A map widget controller on
     * top gives null.
     */
    public InfoWindowViewerController getTopVisiblePanelStackInfoWindow() {
        if (hasVisiableInfoWindow()) {
            Object lInfoWindow = visibleInfoWindowControllers.peek();
            if (lInfoWindow instanceof InfoWindowViewerController) {
                return (InfoWindowViewerController) lInfoWindow;
            }
        }
        return null;
    }

    /**
     * Asks the top entry to dismiss itself; this method doesn't pop the stack. Entries of other
     * types are ignored.
     */
    public void dismissTopVisibleInfoWindow(final boolean animated) {
        if (hasVisiableInfoWindow()) {
            Object lInfoWindow = visibleInfoWindowControllers.peek();
            if (lInfoWindow instanceof InfoWindowViewerController) {
                ((InfoWindowViewerController) lInfoWindow).dismissInfoWindow(animated);
            }
            if (lInfoWindow instanceof GMapWidgetViewerController) {
                ((GMapWidgetViewerController) lInfoWindow).dismissLayoutInfoWindow(animated);
            }
        }
    }

    /**
     * Ignored after destroy. A listener already in the list is skipped.
     */
    public void regisiterVisibleInfoWindowsChangeListener(
            VisibleInfoWindowsChangeListener listener) {
        if (!this.isDestroyed) {
            synchronized (visibleInfoWindowsChangeListeners) {
                if (!visibleInfoWindowsChangeListeners.contains(listener)) {
                    visibleInfoWindowsChangeListeners.add(listener);
                }
            }
        }
    }

    public void unregisiterVisibleInfoWindowsChangeListener(
            VisibleInfoWindowsChangeListener listener) {
        if (!this.isDestroyed) {
            synchronized (visibleInfoWindowsChangeListeners) {
                if (visibleInfoWindowsChangeListeners.contains(listener)) {
                    visibleInfoWindowsChangeListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Returns the first registered panel-stack info window whose panel stack key equals the given
     * controller's key. Entries of other types, or without a panel stack node, are skipped.
     * Returns null when nothing matches.
     */
    public InfoWindowViewerController getInfoWindowForThePanelStack(
            PanelStackViewerController panelStackViewerController) {
        InfoWindowViewerController lInfoWindowViewerController = null;
        for (Object infoWindowViewerController : infoWindowControllers) {
            if (!(infoWindowViewerController instanceof InfoWindowViewerController)) {
                continue;
            }
            RWPanelStack lPanelStack = panelStackViewerController.getPanelStackNode();
            RWPanelStack lAnotherPanelStack = ((InfoWindowViewerController) infoWindowViewerController)
                    .getPanelStackNode();
            if (lPanelStack == null || lAnotherPanelStack == null) {
                continue;
            }
            if (lPanelStack.getKey().equals(lAnotherPanelStack.getKey())) {
                lInfoWindowViewerController = (InfoWindowViewerController) infoWindowViewerController;
                break;
            }
        }
        return lInfoWindowViewerController;
    }

    /**
     * Walks from the top of the stack down. It iterates a copy, so the loop is not affected if
     * dismissing changes the stack.
     */
    public void dismissAllInfoWindows(final boolean animated) {
        ArrayList<Object> lCopies = new ArrayList<Object>(visibleInfoWindowControllers);

        for (int i = lCopies.size() - 1; i >= 0; i--) {
            Object lInfoWindowViewerObject = lCopies.get(i);
            if (lInfoWindowViewerObject instanceof InfoWindowViewerController) {
                ((InfoWindowViewerController) lInfoWindowViewerObject).dismissInfoWindow(animated);
            } else if (lInfoWindowViewerObject instanceof GMapWidgetViewerController) {
                ((GMapWidgetViewerController) lInfoWindowViewerObject)
                        .dismissLayoutInfoWindow(animated);
            }
        }
    }

    public void addGraphTooltipViewerContainer(View iTooltipContainerViewer) {
        getRootViewerContainer().addGraphTooltipViewerContainer(iTooltipContainerViewer);
    }

    public void removeGraphTooltipViewerContainer(View iTooltipContainerViewer) {
        getRootViewerContainer().removeGraphTooltipViewerContainer(iTooltipContainerViewer);
    }

    /**
     * The tooltip container is removed only when it is a GraphTooltipViewerContainer.
     */
    public void dismissGraphTooltip() {
        View lTooltipContainerViewer = getRootViewerContainer().getGraphTooltipViewerContainer();
        if (lTooltipContainerViewer != null
                && lTooltipContainerViewer instanceof GraphTooltipViewerContainer) {
            removeGraphTooltipViewerContainer(lTooltipContainerViewer);
        }
    }

    /**
     * Places a validation message next to a transaction viewer, in the coordinates of the chosen
     * root: the activity content view for info windows, the root container otherwise. The message
     * view must be measured beforehand, because its measured height decides where it goes.
     */
    public void setupDICTextErrorMessage(View iValidationView,
            ViewGroup.MarginLayoutParams iLayoutParams, View iTransactionViewer, boolean rootIsInfoWindow) {
        // Get Transaction container view's position in page
        Rect offset = new Rect(0, 0, iTransactionViewer.getWidth(), iTransactionViewer.getHeight());
        ViewGroup rootView = getDICErrorAttechedRootView(rootIsInfoWindow);
        // Converts the viewer's own bounds into the root's coordinates.
        rootView.offsetDescendantRectToMyCoords(iTransactionViewer, offset);
        iLayoutParams.leftMargin = offset.left;
        // If there is not enough room above the transaction viewer, put the message below it
        if (offset.top < iValidationView.getMeasuredHeight()) {
            // Example: with the viewer's top at 30 and a message 50 high, the message goes at the
            // viewer's bottom; with the top at 200, its top margin is 150.
            iLayoutParams.topMargin = offset.bottom;
        } else {
            iLayoutParams.topMargin = offset.top - iValidationView.getMeasuredHeight();
        }
        // The first call adds the view; later calls only move it.
        if (iValidationView.getParent() == null) {
            rootView.addView(iValidationView, iLayoutParams);
        } else {
            rootView.updateViewLayout(iValidationView, iLayoutParams);
        }
        synchronized (DICTextValidationViews) {
            if (!DICTextValidationViews.contains(iValidationView)) {
                DICTextValidationViews.add(iValidationView);
            }
        }
    }

    /**
     * Detaches the view from whatever parent holds it and forgets it.
     */
    public void removeDICTextErrorMessage(View iValidationView) {
        ViewGroup parentView = (ViewGroup) iValidationView.getParent();
        parentView.removeView(iValidationView);
        synchronized (DICTextValidationViews) {
            DICTextValidationViews.remove(iValidationView);
        }
    }

    /**
     * Detaches each recorded message from its parent, then empties the list.
     */
    public void removeAllDICTextErrorMessages() {
        ViewGroup parentView;
        synchronized (DICTextValidationViews) {
            for (View view : DICTextValidationViews) {
                parentView = (ViewGroup) view.getParent();
                parentView.removeView(view);
            }
        }
        DICTextValidationViews.clear();
    }

    /**
     * Hides the messages but keeps them attached and listed.
     */
    public void hideAllDICTextErrorMessages() {
        for (View view : DICTextValidationViews) {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Messages from info windows attach to the activity's content view; all others attach to the
     * root container.
     */
    private ViewGroup getDICErrorAttechedRootView(boolean isDICErrorFromInfoWindow) {
        return isDICErrorFromInfoWindow ? getActivityContentView() : getRootViewerContainer();
    }

    private FrameLayout getActivityContentView() {
        FrameLayout lContentView = (FrameLayout) getActivity().getWindow().findViewById(android.R.id.content);
        return lContentView;
    }

    /**
     * set the render scale ratio of the whole document
     *
     * @param iScaleRatio
     */
    public void setDocumentScaleRatio(float iScaleRatio) {
        // Applies the ratio through the base class. Callers in this class then refresh
        // devicePixelsFor100BackendPixels themselves.
        super.setRenderScaleRatioDownward(iScaleRatio, false);
    }

    /**
     * Lets the base class report a blank-space tap once event dispatch is done.
     */
    public void afterDispatchEventDown() {
        notifyBlankSpaceTappedIfNeeded();
    }

    /**
     * Takes each docked section out of its parent controller, removes its view from its parent
     * view, and clears the field. A section equal to the matching cached argument is not
     * destroyed, so it can be re-added later. If either section had a parent controller, that
     * parent is asked to remeasure and one measuring round follows.
     */
    public void removeDockedSections(SectionViewerController cachedDockedHeader,
            SectionViewerController cachedDockedFooter) {
        boolean shouldMeasure = false;
        if (dockedHeaderController != null) {
            if (dockedHeaderController.getParentController() != null) {
                dockedHeaderController.getParentController().requestMeasure();
                shouldMeasure = true;
            }
            if (dockedHeaderController != cachedDockedHeader) {
                dockedHeaderController.destroyControllerUpward();
            }
            dockedHeaderController.removeFromParentController();
            View headerViewer = (View) dockedHeaderController.getViewer();
            if (headerViewer != null && headerViewer.getParent() != null) {
                ((ViewGroup) headerViewer.getParent()).removeView(headerViewer);
            }
            dockedHeaderController = null;
        }

        if (dockedFooterController != null) {
            if (dockedFooterController.getParentController() != null) {
                dockedFooterController.getParentController().requestMeasure();
                shouldMeasure = true;
            }
            if (dockedFooterController != cachedDockedFooter) {
                dockedFooterController.destroyControllerUpward();
            }
            dockedFooterController.removeFromParentController();
            View footerViewer = (View) dockedFooterController.getViewer();
            if (footerViewer != null && footerViewer.getParent() != null) {
                ((ViewGroup) footerViewer.getParent()).removeView(footerViewer);
            }
            dockedFooterController = null;
        }
        if (shouldMeasure) {
            measureOneRoundIfNeeded();
        }
    }

    /**
     * The header becomes the first child controller and its view goes at index 0 of the root
     * container. The footer becomes the last child controller and its view is appended. Either one
     * triggers a remeasure and a measuring round.
     */
    public void addDockedSectionsToRootViewerContainer() {
        boolean shouldMeasure = false;
        if (dockedHeaderController != null) {
            if (dockedHeaderController.getParentController() != null) {
                dockedHeaderController.getParentController().requestMeasure();
            }
            dockedHeaderController.removeFromParentController();
            // Rebuilds the child list so the header comes before the existing children; for
            // example [layout] becomes [header, layout].
            List<IViewerController> temp = new ArrayList<IViewerController>();
            temp.addAll(getChildControllers());
            removeAllChildControllers();
            addChildController(dockedHeaderController);
            for (IViewerController controller : temp) {
                addChildController(controller);
            }
            View headerViewer = (View) dockedHeaderController.getViewer();
            if (headerViewer != null && headerViewer.getParent() != null) {
                ((ViewGroup) headerViewer.getParent()).removeView(headerViewer);
            }
            // Index 0 means the header is drawn before the container's other children.
            getRootViewerContainer().addView(headerViewer, 0);
            requestMeasure();
            shouldMeasure = true;
        }
        if (dockedFooterController != null) {
            if (dockedFooterController.getParentController() != null) {
                dockedFooterController.getParentController().requestMeasure();
            }
            dockedFooterController.removeFromParentController();
            addChildController(dockedFooterController);
            View footerViewer = (View) dockedFooterController.getViewer();
            if (footerViewer != null && footerViewer.getParent() != null) {
                ((ViewGroup) footerViewer.getParent()).removeView(footerViewer);
            }
            getRootViewerContainer().addView(footerViewer);
            requestMeasure();
            shouldMeasure = true;
        }
        if (shouldMeasure) {
            measureOneRoundIfNeeded();
        }
    }

    /**
     * Available document screen height minus the docked sections, never below 0. With
     * computeWithMeasuredFrame the measured frames are used; otherwise the first non-null of
     * actual, measured or explicit frame is used. Example: 1800 available pixels with a header and
     * footer totalling 100 backend pixels, which convert to 250 scaled pixels, leave 1550.
     */
    public int getAvailableHeightForLayout(boolean computeWithMeasuredFrame) {
        float lDockHeaderHeight = 0.0f;
        float lDockFooterHeight = 0.0f;

        if (dockedHeaderController != null) {
            RectF measuredFrame;
            if (computeWithMeasuredFrame) {
                measuredFrame = dockedHeaderController.getMeasuredFrame();
            } else {
                measuredFrame = dockedHeaderController.getNonNullActualOrMeasuredOrExplicitFrame();
            }
            if (measuredFrame != null) {
                lDockHeaderHeight = measuredFrame.height();
            }
        }
        if (dockedFooterController != null) {
            RectF measuredFrame;
            if (computeWithMeasuredFrame) {
                measuredFrame = dockedFooterController.getMeasuredFrame();
            } else {
                measuredFrame = dockedFooterController.getNonNullActualOrMeasuredOrExplicitFrame();
            }
            if (measuredFrame != null) {
                lDockFooterHeight = measuredFrame.height();
            }
        }

        int lScreenHeight = Utils.getDocumentAvailableHeight((DocumentViewerActivity) getContext(),
                true);

        return Math.max(lScreenHeight
                - FormatUtils.backendPixelsToPixelsScaledInt(lDockHeaderHeight + lDockFooterHeight, this), 0);
    }

    /**
     * True only when the current layout's orientation is Both. Returns false without a doc model
     * or without a layout definition.
     */
    public boolean isUsingIntendedOrientation() {
        RWDocModel.EnumRWDocOrientationType layoutOrientation = null;
        if (docModel != null) {
            RWLayout currentLayout = LayoutContainerViewerController.getLayoutViaKey(docModel, docModel.getCurrentLayoutKey());
            if (currentLayout.getNodeDef() != null) {
                RWLayoutDef currentLayoutDef = (RWLayoutDef) currentLayout.getNodeDef();
                layoutOrientation = currentLayoutDef.getOrientation();
            }
        }

        return layoutOrientation == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth;
    }

    public SectionViewerController getDockedHeaderController() {
        return dockedHeaderController;
    }

    public SectionViewerController getDockedFooterController() {
        return dockedFooterController;
    }

    public void setDisableFitPageChangingScaleRatioInAlign(
            boolean disableFitPageChangingScaleRatioInAlign) {
        this.disableFitPageChangingScaleRatioInAlign = disableFitPageChangingScaleRatioInAlign;
    }

    /**
     * Asks the activity to update its document container's top margin, passing true when it isn't
     * in full-screen mode.
     */
    public void updateDocumentContainer() {
        if (getCommander() != null && getCommander().getDocumentViewerActivity() != null) {
            DocumentViewerActivity lActivity = getCommander().getDocumentViewerActivity();
            lActivity.updateDocumentContainerTopMargin(!lActivity.isFullScreenMode());
        }
    }

    /**
     * False while the root viewer isn't a RootViewerContainer.
     */
    public boolean isRotating() {
        boolean lIsRotating = false;
        if (getRootViewerContainer() != null) {
            lIsRotating = getRootViewerContainer().isRotating();
        }
        return lIsRotating;
    }

    /**
     * The first call creates the watermark controller from the model's watermark JSON. A viewer is
     * created only if none exists yet, so later calls return the same view.
     */
    public View getWaterMarkImageView() {
        if (waterMarkImageController == null) {
            waterMarkImageController = new WaterMarkImageController(getCommander(), getDocModel()
                    .getWaterMarkJson());
        }
        return waterMarkImageController.getViewer() != null ? (View) waterMarkImageController
                .getViewer() : (View) waterMarkImageController.createViewer();
    }

    public void updateWaterMarkImageView() {
        if (waterMarkImageController != null && waterMarkImageController.getViewer() != null) {
            waterMarkImageController.handleUpdateViewer();
        }
    }

    public int getCurrentDocumentViewIndex() {
        return currentDocumentViewIndex;
    }

    /**
     * Available document width and height in device pixels, as a rect at the origin.
     */
    public RectF getAvailableScreenSize() {
        DocumentViewerActivity lActivity = getCommander().getDocumentViewerActivity();
        RectF lRect = new RectF(0, 0, Utils.getDocumentAvailableWidth(lActivity),
                Utils.getDocumentAvailableHeight(lActivity, true));
        return lRect;
    }

    public ControllerCacheManager getControllerCacheManager() {
        return controllerCacheManager;
    }

    /**
     * Clear all panel caches of the controller cache manager.
     */
    public void clearAllPanelCaches() {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManager();
        if (lControllerCacheManager != null) {
            lControllerCacheManager.clearAllPanelCaches();
        }
    }

    /**
     * Clear all panel models except the current ones.
     */
    public void clearAllNonCurrentPanelModels() {
        // Does nothing without a model or a model manager.
        if (docModel != null && docModel.getModelManager() != null) {
            docModel.getModelManager().clearAllNonCurrentPanelModels();
        }
    }

    /**
     * Clear all layout caches of the controller cache manager.
     */
    public void clearAllLayoutCaches() {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManager();
        if (lControllerCacheManager != null) {
            lControllerCacheManager.clearAllLayoutCaches();
        }
    }

    /**
     * Clear all layout models except the current one.
     */
    public void clearAllNonCurrentLayoutModels() {
        if (docModel != null && docModel.getModelManager() != null) {
            docModel.getModelManager().clearAllNonCurrentLayoutModels();
        }
    }

    /**
     * Records usage events under one category: the full-screen state, the number of document views
     * when there is more than one, the count of layouts for a single orientation, and the zoom
     * mode. Runs only when a commander exists.
     */
    public void addDocumentInfoToTrackData() {
        Commander lCommander = null;
        if (getCommander() != null) {
            lCommander = getCommander();
            String lCategory = "Document General";
            String lAction = null;
            String lLabel = null;
            long lCount = 1;
            if (docModel.getIsFullScreen()) {
                lLabel = "Full Screen";
            } else {
                lLabel = "Non Full Screen";
            }
            lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);

            lLabel = "Mobile Rotation";
            // Example: three document views record Mobile Rotation with a count of 3. A single
            // view, or none, records nothing.
            lCount = (docModel.getDefinition().getDocumentViews() != null) ? docModel
                    .getDefinition().getDocumentViews().size() : 1;
            if (lCount > 1) {
                lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);
            }

            int landscapeAcc = 0;
            int portraitAcc = 0;
            int bothAcc = 0;
            RWLayoutDef layoutDef = null;
            List<RWLayout> layouts = docModel.getData().getLayouts();
            for (RWLayout layout : layouts) {
                layoutDef = (RWLayoutDef) layout.getNodeDef();
                switch (layoutDef.getOrientation()) {
                    case EnumRWDocOrientationTypePortrait:
                        portraitAcc++;
                        break;
                    case EnumRWDocOrientationTypeLandscape:
                        landscapeAcc++;
                        break;
                    case EnumRWDocOrientationTypeBoth:
                        bothAcc++;
                        break;
                }
            }

            // Only one orientation event is recorded, with landscape ahead of portrait and
            // portrait ahead of both. Example: 2 portrait layouts and 1 landscape layout record
            // Landscape Only with a count of 1.
            if (landscapeAcc > 0) {
                lLabel = "Landscape Only";
                lCount = landscapeAcc;

                lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);
            } else if (portraitAcc > 0) {
                lLabel = "Portrait Only";
                lCount = portraitAcc;

                lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);
            } else if (bothAcc > 0) {
                lLabel = "Both Orientation";
                lCount = bothAcc;

                lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);
            }

            if (isFitToPageMode()) {
                lLabel = "Fit To Page";
            } else if (isFitToWidthMode()) {
                lLabel = "Fit To Width";
            } else {
                lLabel = "Zoom Factor";
            }
            lCount = 1;

            // In fixed zoom the count is the average zoom in percent, computed with integers.
            // Example: factors 1.0 and 0.5 sum to 150, and dividing by 2 layouts gives 75.
            if (lLabel == "Zoom Factor") {
                // average zoom factor of all layouts, in percent
                int zoomFactorAcc = 0;
                for (RWLayout layout : layouts) {
                    layoutDef = (RWLayoutDef) layout.getNodeDef();
                    zoomFactorAcc += (layoutDef.getZoomFactor() * 100);
                }

                lCount = zoomFactorAcc / layouts.size();
            }

            lCommander.addTrackEventData(null, null, lCategory, lAction, lLabel, lCount, false);
        }
    }

    // ////////////////// GetterSetterEnd ///////////////////////////

    // ////////////////// Static Part Helpers////////////////////////
    @SuppressLint("NewApi")
    static float getScaleRatioForFitWidth(float iLayoutWidthInBackendPixel,
            RootViewerController iRootViewerController) {
        // Ratio that makes the layout width span the screen: a screen length in pixels divided by
        // the layout width in pixels. Tablets use the display metrics, which are the real metrics
        // from API 17 when an activity exists; other devices use the Utils device width and
        // height.
        Context lContext = iRootViewerController.getContext();
        float layoutWidthInPixel = FormatUtils.backendPixelsToPixels(iLayoutWidthInBackendPixel, lContext);

        DisplayMetrics metrics = lContext.getResources().getDisplayMetrics();
        // getRealMetrics needs API 17, which explains the version check and the NewApi lint
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity lActivity = iRootViewerController.getActivity();
            if (lActivity != null) {
                Display display = lActivity.getWindowManager().getDefaultDisplay();
                display.getRealMetrics(metrics);
            }
        }

        float widthPixels = metrics.widthPixels;
        float heightPixels = metrics.heightPixels;

        MstrApplication myApp = (MstrApplication) iRootViewerController.getCommander()
                .getDocumentViewerActivity().getApplication();

        final float lScreenWidth;
        final float lScreenHeight;
        if (myApp.isTablet()) {
            lScreenWidth = metrics.widthPixels;
            lScreenHeight = metrics.heightPixels;
        } else {
            lScreenWidth = Utils.getDeviceWidth(iRootViewerController.getActivity());
            lScreenHeight = Utils.getDeviceHeight(iRootViewerController.getActivity());
        }

        final float lScaleRatio;
        // When isUsingIntendedOrientation is true, the screen side that matches the design is
        // used: the width when design and device orientation agree, the height otherwise. Example:
        // a landscape design on a portrait 1080 by 1920 device uses 1920, and a layout 1280 pixels
        // wide then gives 1.5.
        if (iRootViewerController.isUsingIntendedOrientation()) {
            final boolean lIsDeviceLandcape = Utils
                    .isDeviceInLandscapeOrientation(iRootViewerController.getContext());
            final boolean lDesignedForLandscape = iRootViewerController
                    .isDocumentDesignedForLandscape();
            float lScreenLength = ((lDesignedForLandscape && lIsDeviceLandcape) || (!lDesignedForLandscape && !lIsDeviceLandcape)) ? lScreenWidth
                    : lScreenHeight;
            lScaleRatio = lScreenLength / layoutWidthInPixel;
        } else {
            // Example: a screen 1080 wide and a layout 1000 pixels wide give 1.08.
            lScaleRatio = lScreenWidth / layoutWidthInPixel;
        }
        return lScaleRatio;
    }

    /**
     * Returns the ratio that fits the original size into the available screen size.
     *
     * @param iOriginalSize
     * @param iRootViewerController
     * @return
     */
    static float getScaleRatioForFitPage(RectF iOriginalSize,
            RootViewerController iRootViewerController) {
        // Converts both screen sides to backend pixels, and the smaller ratio wins so that the
        // whole document fits. Example: a screen of 800 by 1200 and a document of 1000 by 3000
        // give 0.8 and 0.4, so 0.4. A null size returns 1.
        float lScaleRatio = 1.0f;
        RectF lRect = iOriginalSize;
        if (lRect != null) {
            RectF lScreenRect = iRootViewerController.getAvailableScreenSize();
            float lHeight = lScreenRect.height();
            float lHeightInBackendPixel = FormatUtils.pixelsToBackendPixels(lHeight,
                    iRootViewerController.getContext());
            float lWidth = lScreenRect.width();
            float lWidthInBackendPixel = FormatUtils.pixelsToBackendPixels(lWidth,
                    iRootViewerController.getContext());
            float lScaleRatioH = lHeightInBackendPixel / lRect.height();
            float lScaleRatioW = lWidthInBackendPixel / lRect.width();
            lScaleRatio = Math.min(lScaleRatioH, lScaleRatioW);
        }
        return lScaleRatio;
    }

    /**
     * For reports, the first template descendant gets a measured frame equal to the available
     * screen in backend pixels and is marked for remeasure. A direct subsection parent gets the
     * same frame and is flagged as the template's direct parent.
     */
    private void modifyControllerTreeForReport() {
        // if it is a report
        if (isReport()) {
            TemplateViewerController lController = getReportTemplateViewerController();
            if (lController != null) {
                RectF lRect = getAvailableScreenSize();
                RectF lBackendRect = FormatUtils.pixelRectFToBackendRectF(lRect);
                lController.setMeasuredFrame(new RectF(lBackendRect));
                lController.requestMeasure();
                IViewerController lParent = lController.getParentController();
                // the direct subsection parent takes over the template's measured frame
                if (lParent instanceof SubsectionViewerController) {
                    SubsectionViewerController lSubsectionViewerController = (SubsectionViewerController) lParent;
                    lSubsectionViewerController.setReportTemplateDirectParent(true);
                    lSubsectionViewerController.setMeasuredFrame(new RectF(lController.getMeasuredFrame()));
                }
            }
        }

    }

    /**
     * Delegates to the current layout controller when there is one.
     */
    private void modifyControllerTreeForFullScreenWidget() {
        LayoutViewerController lLayoutViewerController = getLayoutContainerViewerController()
                .getCurrentLayoutViewerController();
        if (lLayoutViewerController != null) {
            lLayoutViewerController.modifyControllerTreeForFullScreenWidget();
        }
    }

    /**
     * request measuring of the report template controller
     */
    private void invalidateControllerTreeFrameForReport() {
        // if it is a report
        if (isReport()) {
            TemplateViewerController lController = getReportTemplateViewerController();
            if (lController != null) {
                lController.requestMeasure();
            }
        }
    }

    /**
     * Get the first TemplateViewerController child controller Return null if RootViewerController does
     * not have TemplateViewerContrller child
     *
     * @return
     */
    private TemplateViewerController getReportTemplateViewerController() {
        ArrayList<IViewerController> lResultList = getDescendantControllersOfClass(TemplateViewerController.class);
        TemplateViewerController lController = null;
        if (lResultList.size() >= 1) {
            lController = (TemplateViewerController) lResultList.get(0);
        }
        return lController;
    }

    @Override
    protected RectF getChildMeasuredFrameInEffectInParent(IViewerController iChildController) {
        // with a docked footer, the layout container only gets the height left beside the docked sections
        RectF lFrame;

        // Example: a layout container measured 1200 wide, with an available height of 1550 pixels
        // converted to backend pixels at the current scale, gets a frame at the origin with width
        // 1200 and that height.
        if (dockedFooterController != null && iChildController != null
                && iChildController == getLayoutContainerViewerController()
                && iChildController.getMeasuredFrame() != null) {
            RectF lChildMeasuredFrame = iChildController.getMeasuredFrame();
            lFrame = new RectF();
            lFrame.left = 0;
            lFrame.right = lChildMeasuredFrame.width();

            lFrame.top = 0;
            lFrame.bottom = FormatUtils.pixelsToBackendPixelsScaled(getAvailableHeightForLayout(true),
                    this);
        } else {
            lFrame = super.getChildMeasuredFrameInEffectInParent(iChildController);
        }

        return lFrame;
    }

    /**
     * get the frame of the RWDocument.
     *
     * @return
     */
    private RectF getDocumentFrame() {
        // The width is the root's actual width. The height is the sum of the children's measured
        // heights, so a docked header of 80 above a layout of 2000 gives 2080. Children without a
        // measured frame count as 0, and a root without an actual frame yields null.
        RectF lDocumentFrame = null;
        if (getActualFrame() != null) {
            lDocumentFrame = new RectF();
            float width = getActualFrame().width();
            float height = 0;
            List<IViewerController> childControllers = getChildControllers();
            if (childControllers != null && childControllers.size() > 0) {
                for (int i = 0; i < childControllers.size(); i++) {
                    IViewerController childController = childControllers.get(i);
                    if (childController.getMeasuredFrame() != null) {
                        height += childController.getMeasuredFrame().height();
                    }
                }
            }
            lDocumentFrame.set(0, 0, width, height);
        }
        return lDocumentFrame;
    }

    /**
     * Set the layout width for root view controller
     */
    private void extendToLayoutWidth() {
        // Widens the actual frame to the layout width but never narrows it. Reports and layouts
        // showing a full-screen widget keep their frame, and an unknown width of -1 changes
        // nothing. Example: a width of 700 with a 1024 layout becomes 1024, while 1100 stays 1100.
        LayoutViewerController lLayoutViewerController = null;
        if (getLayoutContainerViewerController() != null) {
            lLayoutViewerController = getLayoutContainerViewerController()
                    .getCurrentLayoutViewerController();
        }
        boolean isNeedDisplayFull = lLayoutViewerController != null ?
                                    lLayoutViewerController.needDisplayFullScreenWidget() : false;
        if (!isReport() && !isNeedDisplayFull) {
            RectF lActualFrame = getActualFrame();
            if (lActualFrame.width() < getLayoutWidth()) {
                lActualFrame.right = lActualFrame.left + getLayoutWidth();
            }
            setActualFrame(lActualFrame);
        }
    }

    /**
     * The selected document view decides when its orientation is 0 or 1. For 2, for any other
     * value, or with no selected view (-1), the current layout's page decides instead: a page
     * wider than it is tall counts as landscape.
     */
    private boolean isDocumentDesignedForLandscape() {
        boolean lForLandscape = false;

        boolean lDetermined = false;
        RWDocDef lDocDef = docModel.getDefinition();
        List<RWView> lViews = lDocDef.getDocumentViews();
        int lSelectedIndex = lDocDef.getSelectedDocumentViewIndex();
        if (lSelectedIndex != -1) {
            RWView lView = lViews.get(lSelectedIndex);
            switch (lView.getOrientation()) {
                case 0: // portrait
                    lForLandscape = false;
                    lDetermined = true;
                    break;
                case 1: // landscape
                    lForLandscape = true;
                    lDetermined = true;
                    break;
                case 2: // both
                    lDetermined = false;
                    break;
            }
        }
        if (!lDetermined) {
            RWLayoutDef lDef = getCurrentLayoutDef();
            if (lDef.getPageWidth() > lDef.getPageHeight()) {
                lForLandscape = true;
            }
        }
        return lForLandscape;
    }

    /**
     * Sets the frame valid flag of the given container and of all its container descendants.
     */
    private static void setContainerFrameValidDownward(IViewerContainerController iContainerController,
                                                       boolean iValidValue) {
        // Recurses only into container children; leaf controllers are never visited.
        if (iContainerController instanceof IViewerContainerController) {
            iContainerController.setFrameValid(iValidValue);
        }
        for (int i = 0; i < iContainerController.getChildControllers().size(); i++) {
            IViewerController lViewerController = iContainerController.getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                setContainerFrameValidDownward((IViewerContainerController) lViewerController, iValidValue);
            }
        }
    }

    /**
     * Clears the map first, so entries from an earlier rotation are dropped.
     */
    private void traverseControllerTreeBeforeRotation() {
        if (mapControllersToRotationType == null) {
            mapControllersToRotationType = new HashMap<IViewerController, RotationProperty>();
        }
        mapControllersToRotationType.clear();
        traverseControllerTreeBeforeRotation(this);
    }

    /**
     * Records a controller before its children, depth first.
     */
    private void traverseControllerTreeBeforeRotation(IViewerController iController) {
        addControllerToRotationMap(iController, false);
        if (iController instanceof IViewerContainerController) {
            List<IViewerController> childControllers = ((IViewerContainerController) iController)
                    .getChildControllers();
            for (IViewerController controller : childControllers) {
                traverseControllerTreeBeforeRotation(controller);
            }
        }
    }

    /**
     * Records one controller's frame in scaled device pixels, plus its visibility and content
     * state. Before rotation it fills the start fields. After rotation it is called only for
     * controllers not seen before: it fills the end fields, marks them CreateController, and gives
     * a visible viewer a near-zero alpha so it can fade in; their start frame stays empty and
     * their scales stay at 1.
     */
    private void addControllerToRotationMap(IViewerController controller, boolean isAfterRotation) {
        RotationProperty lRotationProperty = new RotationProperty();
        RectF lActualFrame = null;
        if (controller.getActualFrame() == null) {
            lActualFrame = null;
        } else {
            lActualFrame = new RectF(controller.getActualFrame());
        }
        RectF lScaledFrame = null;
        if (lActualFrame != null) {
            lScaledFrame = FormatUtils.backendRectFToPixelRectFScaled(lActualFrame, controller);
        }

        if (isAfterRotation) {
            lRotationProperty.setEndFrame(lScaledFrame);
            lRotationProperty.visibleAfterRotation = controller.isViewerVisible();
            lRotationProperty.isPopulatedAfterRotation = controller.isViewerContentPopulated();

            // Is created this time after Rotation
            lRotationProperty.controllerRotationType = RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeCreateController;
            if (controller.getViewer() != null && lRotationProperty.visibleAfterRotation) {
                ((View) controller.getViewer()).setAlpha(INVISIBLE_ALPHA);
            }
        } else {
            lRotationProperty.setStartFrame(lScaledFrame);
            lRotationProperty.visibleBeforeRotation = controller.isViewerVisible();
            lRotationProperty.isPopulatedBeforeRotation = controller.isViewerContentPopulated();
        }
        // Replaces any entry already stored for this controller.
        mapControllersToRotationType.put(controller, lRotationProperty);
    }

    /**
     * Unlike the before pass, this pass doesn't clear the map, so the start state is kept and
     * repeated passes update the same entries.
     */
    private void traverseControllerTreeAfterRotation() {
        if (mapControllersToRotationType == null) {
            mapControllersToRotationType = new HashMap<IViewerController, RotationProperty>();
        }
        traverseControllerTreeAfterRotation(this);
    }

    private void traverseControllerTreeAfterRotation(IViewerController iController) {
        if (!mapControllersToRotationType.containsKey(iController)) {
            // Can not get from map, means create this controller this time
            addControllerToRotationMap(iController, true);
        } else {
            RotationProperty lProperty = setControllerRotationTypeAfterRotation(iController,
                    mapControllersToRotationType.get(iController));
            mapControllersToRotationType.put(iController, lProperty);
        }

        if (iController instanceof IViewerContainerController) {
            List<IViewerController> childControllers = ((IViewerContainerController) iController)
                    .getChildControllers();
            for (IViewerController controller : childControllers) {
                traverseControllerTreeAfterRotation(controller);
            }
        }
    }

    /**
     * Classification order matters. Appearing (content newly populated, or viewer newly visible)
     * is checked before disappearing, and a resize needs both states to be populated and visible.
     * Anything else stays null, so a later pass can classify it then, and until then it gets no
     * animation.
     */
    private RotationProperty setControllerRotationTypeAfterRotation(IViewerController controller, RotationProperty iProperty) {
        final float lDefaultScale = 1;
        RectF lActualFrame = null;
        if (controller.getActualFrame() == null) {
            lActualFrame = null;
        } else {
            lActualFrame = new RectF(controller.getActualFrame());
        }
        RectF lEndFrame = null;
        if (lActualFrame != null) {
            lEndFrame = FormatUtils.backendRectFToPixelRectFScaled(lActualFrame, controller);
        }
        iProperty.setEndFrame(lEndFrame);
        iProperty.isPopulatedAfterRotation = controller.isViewerContentPopulated();
        iProperty.visibleAfterRotation = controller.isViewerVisible();

        // The type is assigned only on the first after-rotation pass. Later passes (this traversal
        // runs after measuring, from the animation runnable and on the measure-end and
        // content-ready render phases) only refresh the end frame and the flags. Controllers first
        // seen after rotation already carry CreateController and skip this block.
        if (iProperty.controllerRotationType == null) { // not classified yet
            if ((!iProperty.isPopulatedBeforeRotation && iProperty.isPopulatedAfterRotation)
                    || (!iProperty.visibleBeforeRotation && iProperty.visibleAfterRotation)) { //Viewer Appear
                iProperty.controllerRotationType = RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeViewerAppear;
                // The viewer is made VISIBLE but nearly transparent, so the fade-in run on the
                // content-ready render phase starts from invisible rather than popping in.
                if (controller.getViewer() != null) {
                    ((View) controller.getViewer()).setVisibility(View.VISIBLE);
                    ((View) controller.getViewer()).setAlpha(INVISIBLE_ALPHA);
                }
            } else if (iProperty.visibleBeforeRotation && !iProperty.visibleAfterRotation) { // Viewer Disappear
                iProperty.controllerRotationType = RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeViewerDisappear;
                if (controller.getViewer() != null) {
                    ((View) controller.getViewer()).setVisibility(View.VISIBLE);
                    ((View) controller.getViewer()).setAlpha(1.0f);
                }
            } else if (iProperty.isPopulatedBeforeRotation && iProperty.isPopulatedAfterRotation
                    && iProperty.visibleBeforeRotation && iProperty.visibleAfterRotation) { //Reset Viewer Size
                iProperty.controllerRotationType = RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeResetViewerSize;
            }

            // The root and layout containers keep a scale of 1. Example: a start width of 600 and
            // an end width of 900 give an xScale of 0.667, and an end width below ZERO_FLOAT_VALUE
            // gives 1. Results never go below ZERO_FLOAT_VALUE.
            if (controller != this && !(controller instanceof LayoutContainerViewerController)
                    && !(controller instanceof LayoutViewerController)) {
                // The start frame can be null when the controller had no actual frame before
                // rotation.
                if (iProperty.startFrame != null && iProperty.endFrame != null) {
                    // calculate xScale and yScale
                    iProperty.xScaleRatio = (iProperty.endFrame.width() < ZERO_FLOAT_VALUE) ? 1
                            : (iProperty.startFrame.width() / iProperty.endFrame.width());
                    iProperty.xScaleRatio = Math.max(ZERO_FLOAT_VALUE, iProperty.xScaleRatio);
                    iProperty.yScaleRatio = (!(iProperty.endFrame.height() < ZERO_FLOAT_VALUE)) ? (iProperty.startFrame
                            .height() / iProperty.endFrame.height()) : lDefaultScale;
                    iProperty.yScaleRatio = Math.max(ZERO_FLOAT_VALUE, iProperty.yScaleRatio);
                }
            }
        }

        return iProperty;
    }

    /**
     * Builds every animator first and then starts them together. The root and layout containers
     * are never animated. Resized controllers move from their start to their end position while
     * scaling, and disappearing ones fade out and end GONE with alpha back at 1.
     */
    private void playAnimationAfterRotationForReadyControllers() {
        // play animation
        ArrayList<AnimatorSet> animationList = new ArrayList<AnimatorSet>();
        for (Map.Entry<IViewerController, RotationProperty> entry : mapControllersToRotationType
                .entrySet()) {
            final IViewerController lController = entry.getKey();

            if (!(lController == this || lController instanceof LayoutContainerViewerController || lController instanceof LayoutViewerController)) {
                RotationProperty lProperty = entry.getValue();
                AnimatorSet lAnimatorSet = null;
                if (lProperty.controllerRotationType == RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeResetViewerSize
                        && lProperty.startFrame != null
                        && lProperty.endFrame != null) {
                    RotationProperty lParentProperty = mapControllersToRotationType.get(lController
                            .getParentController());

                    float startX = lProperty.startFrame.left;
                    float startY = lProperty.startFrame.top;
                    float endX = lProperty.endFrame.left;
                    float endY = lProperty.endFrame.top;

                    // Scale is taken relative to the parent's entry: a child at 0.5 under a parent
                    // at 0.5 gives 1.0. The root and layout container entries keep 1, so their
                    // children use their own ratio, and a child with no parent entry also keeps
                    // its own.
                    float scaleX = lParentProperty != null ? (lProperty.xScaleRatio / lParentProperty.xScaleRatio)
                            : lProperty.xScaleRatio;
                    float scaleY = lParentProperty != null ? (lProperty.yScaleRatio / lParentProperty.yScaleRatio)
                            : lProperty.yScaleRatio;

                    lAnimatorSet = lController.getAnimatorSetMove(startX, endX, startY, endY, scaleX,
                            scaleY);
                } else if (lProperty.controllerRotationType == RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeViewerDisappear) {
                    // Viewer Disappear
                    lAnimatorSet = lController.getAnimatorSetFade(false);
                    if (lAnimatorSet != null) {
                        lAnimatorSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // set viewer Invisble
                                ((View) lController.getViewer()).setVisibility(View.GONE);
                                ((View) lController.getViewer()).clearAnimation();
                                // restore the viewer alpha
                                ((View) lController.getViewer()).setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // set viewer Invisble
                                ((View) lController.getViewer()).setVisibility(View.GONE);
                                ((View) lController.getViewer()).clearAnimation();
                                // restore the viewer alpha
                                ((View) lController.getViewer()).setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }

                if (lAnimatorSet != null) {
                    animationList.add(lAnimatorSet);

                }
            }
        }

        for (AnimatorSet animatorSet : animationList) {
            animatorSet.start();
        }
    }

    // new created controllers and controllers whose viewer appears are animated in this method
    private void playAnimationAfterRotationForNewContentControllers() {
        // Every created or appearing controller whose fade animator isn't null fades in after a 50
        // ms start delay. Ending and cancelling both clear the animation and restore full alpha.
        ArrayList<AnimatorSet> animationList = new ArrayList<AnimatorSet>();
        for (Map.Entry<IViewerController, RotationProperty> entry : mapControllersToRotationType
                .entrySet()) {
            final IViewerController lController = entry.getKey();
            RotationProperty lProperty = entry.getValue();
            AnimatorSet lAnimatorSet = null;

            // New created controllers as well as Viewer Appear
            if (lProperty.controllerRotationType == RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeCreateController
                    || lProperty.controllerRotationType == RotationProperty.EnumControllerRotationType.EnumControllerRotationTypeViewerAppear) {
                lAnimatorSet = lController.getAnimatorSetFade(true);
            }

            if (lAnimatorSet != null) {
                lAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // posts an empty runnable with a 70 ms delay
                        ((View) RootViewerController.this.getViewer()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 70);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ((View) lController.getViewer()).clearAnimation();
                        ((View) lController.getViewer()).setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        ((View) lController.getViewer()).clearAnimation();
                        ((View) lController.getViewer()).setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                lAnimatorSet.setStartDelay(50);
                animationList.add(lAnimatorSet);
            }
        }

        for (AnimatorSet animatorSet : animationList) {
            animatorSet.start();
        }
    }

    /**
     * Logs each recorded controller's viewer position in the coordinates of the activity content
     * view, but only for viewers attached under that view.
     */
    private void printViewersPosition() {
        for (Map.Entry<IViewerController, RotationProperty> entry : mapControllersToRotationType
                .entrySet()) {
            final IViewerController lController = entry.getKey();
            RotationProperty lProperty = entry.getValue();
            if (lController != this && lController.getViewer() != null) {
                ViewGroup topView = (ViewGroup) getCommander().getDocumentViewerActivity().getWindow()
                        .findViewById(android.R.id.content);
                View lView = (View) lController.getViewer();
                Rect point = new Rect(0, 0, 0, 0);
                if (Utils.isViewDescendantOfViewGroup(topView, lView)) {
                    topView.offsetDescendantRectToMyCoords(lView, point);
                    Log.d("Rotation", lController.toString() + " Viewer positon in screen: " + point.left
                            + ", " + point.top);
                }

            }
        }
    }

    /**
     * Reads the selected view index from the current model's definition. When it differs from an
     * index already recorded, info windows are dismissed without animation; the first recording,
     * from -1, dismisses nothing.
     */
    private void setCurrentDocumentViewIndex(RWDocModel iDocModel) {
        RWDocDef definition = getDocModel() != null ? getDocModel().getDefinition() : null;
        if (definition != null) {
            final int lNewViewIndex = definition.getSelectedDocumentViewIndex();
            if (lNewViewIndex != getCurrentDocumentViewIndex()) {
                if (getCurrentDocumentViewIndex() != -1) {
                    // Dismiss all InfoWindows when the document view changes
                    dismissAllInfoWindows(false);
                }
                currentDocumentViewIndex = lNewViewIndex;
            }
        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener can register or
     * unregister during its callback. Nothing happens after destroy or when no listener is
     * registered.
     */
    private void notifyVisibleInfoWindowsChangeListeners() {
        if (!isDestroyed() && this.visibleInfoWindowsChangeListeners != null
                && this.visibleInfoWindowsChangeListeners.size() > 0) {
            ArrayList<VisibleInfoWindowsChangeListener> lListeners;
            synchronized (this.visibleInfoWindowsChangeListeners) {
                lListeners = new ArrayList<VisibleInfoWindowsChangeListener>(
                        this.visibleInfoWindowsChangeListeners);
            }
            for (VisibleInfoWindowsChangeListener visibleInfoWindowsChangeListener : lListeners) {
                visibleInfoWindowsChangeListener.onVisibleInfoWindowsDidChange(this);
            }
        }
    }

    // ////////////////// Private Method Part ///////////////////////////

    private void pauseRenderingForDownScaleAnswer() {
        // pause rendering and wait for the action choice from user
        pauseRendering();
    }

    /**
     * Example: a limit of 4096 pixels, a scaled width of 8192 and a layout zoom factor of 1.0 give
     * an override of 0.5, so the next fixed-mode ratio halves the width to 4096.
     */
    private void resumeRenderingAndDownScaleDocument(DocumentRender.DocumentRenderCallback callback) {
        RectF lRectF = new RectF(getActualFrame());
        float lWidth = FormatUtils.backendRectFToPixelRectFScaled(lRectF, this).width();
        // The override stays in effect for all later fixed-mode scale computations of this
        // controller.
        overrideZoomFactor = getApplication().maxHardwareBitmapWidth / lWidth
                * getCurrentLayoutDef().getZoomFactor();

        calcAndSetDocumentScaleRatio();
        // Frames are invalidated and measured again at the new ratio before the caller hears the
        // measure-end phase and rendering resumes.
        setFrameValidDownward(false);
        measureOneRoundIfNeeded();

        if (callback != null) {
            // This is the caller's own callback, not the wrapper from renderViewerTree, so the
            // size check for the first-round-measure-end phase does not run again.
            callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderMeasureEnd);
        }

        resumeRendering();
    }

    /**
     * The document is left through the activity's back handling, the same path as a back press.
     */
    private void quitRendering() {
        // leave the document
        getActivity().onBackPressed();
    }

    /**
     * Paints the current bitmap of every loaded graph or grid-graph template under the given
     * container onto the canvas. location is the canvas origin in window terms, and each bitmap is
     * drawn at its on-screen position minus that origin. Example: a graph at left 300, top 500
     * with an origin of 100, 200 is drawn at 200, 300. In tooltip mode the tooltip is drawn the
     * same way, after the graph.
     */
    public void drawGraphBitmapIfExisting(Canvas canvas, int[] location, IViewerContainerController viewerConainerController,
                                          float scaleX, float scaleY) {
        ArrayList<IViewerController> controllers = viewerConainerController
                .getDescendantControllersOfClass(TemplateViewerController.class);
        for (IViewerController viewerController : controllers) {
            viewerController = (TemplateViewerController) viewerController;
            TemplateViewerController templateController = (TemplateViewerController) viewerController;
            boolean isGraph = templateController.isModelLoaded()
                    && templateController.isGridOrGraphOrGridGraph()
                    && (templateController.getGridGraphViewerController()
                    .isGraph() || templateController.getGridGraphViewerController()
                    .isGridGraph());
            if (isGraph) {
                GraphViewerController graphController = templateController
                        .getGridGraphViewerController().getGraphViewerController();
                Bitmap graphBitmap = graphController.getGraphViewerBitmap(false, scaleX,
                        scaleY);
                if (graphBitmap != null) {
                    Rect rect = new Rect();
                    graphController.getGraphViewer().getGlobalVisibleRect(rect);
                    canvas.drawBitmap(graphBitmap, rect.left - location[0], rect.top - location[1],
                            null);
                }
                if (graphController.IsTooltipMode()) {
                    View tooltipView = graphController.getGraphTooltipViewerController()
                            .getTooltipContainer();
                    Bitmap tooltipBitmap = BitmapUtils.getViewBitmap(tooltipView);
                    int[] tooltipLocations = new int[2];
                    tooltipView.getLocationInWindow(tooltipLocations);
                    canvas.drawBitmap(tooltipBitmap, tooltipLocations[0] - location[0],
                            tooltipLocations[1] - location[1], null);

                }
            }
        }
    }

    /**
     * Goes over all registered info windows, not only the visible ones. It draws only panel-stack
     * info windows whose content is a container: first the popover view's bitmap, then that
     * content's graphs, which land on top.
     */
    public void drawInfowindowBitmapIfExisting(final Canvas canvas, int[] location, float scaleX,
                                               float scaleY) {
        for (Object infoWindowController : infoWindowControllers) {
            if (infoWindowController instanceof InfoWindowViewerController) {
                IViewerController contentController = ((InfoWindowViewerController) infoWindowController)
                        .getContentController();
                if (contentController != null
                        && contentController instanceof IViewerContainerController) {
                    PopoverView popover = ((InfoWindowViewerController) infoWindowController)
                            .getInfoWindowContainerViewer();
                    if (popover != null) {
                        Bitmap infoWindowbitmap = BitmapUtils.getViewBitmap(popover);
                        int[] infoWindowLocations = new int[2];
                        popover.getLocationInWindow(infoWindowLocations);
                        canvas.drawBitmap(infoWindowbitmap, infoWindowLocations[0] - location[0],
                                infoWindowLocations[1] - location[1], null);
                    }
                    drawGraphBitmapIfExisting(canvas, location, (IViewerContainerController) contentController,
                            scaleX, scaleY);
                }
            }
        }
    }

    /**
     * Phone style means a panel-stack info window shown through a fragment, or a map widget
     * controller on a non-tablet. For those two types, exactly one of this method and
     * isShowingTabletInfoWindow returns true; with nothing on top, both return false.
     */
    public boolean isShowingPhoneInfoWindow() {
        Object topInfoWindowController = getTopVisableInfoWindow();
        boolean result = false;
        if (topInfoWindowController != null) {
            if (topInfoWindowController instanceof InfoWindowViewerController) {
                result = ((InfoWindowViewerController) topInfoWindowController).isUsingFragmentToPop();
            } else if (topInfoWindowController instanceof GMapWidgetViewerController) {
                if (!((GMapWidgetViewerController) topInfoWindowController).isTablet()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The mirror of isShowingPhoneInfoWindow for the same top entry.
     */
    public boolean isShowingTabletInfoWindow() {
        Object topInfoWindowController = getTopVisableInfoWindow();
        boolean result = false;
        if (topInfoWindowController != null) {
            if (topInfoWindowController instanceof InfoWindowViewerController) {
                if (!((InfoWindowViewerController) topInfoWindowController).isUsingFragmentToPop()) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (topInfoWindowController instanceof GMapWidgetViewerController) {
                result = ((GMapWidgetViewerController) topInfoWindowController).isTablet();
            }
        }
        return result;
    }

    /**
     * The view that overlays should attach to: the top info window's view when it has one, else
     * the root container, which may be null.
     */
    public ViewGroup getTopVisibleContainerView() {
        ViewGroup topView = null;
        Object topVisibleInfoWindow = getTopVisableInfoWindow();
        if (topVisibleInfoWindow != null) {
            if (topVisibleInfoWindow instanceof InfoWindowViewerController) {
                topView = ((InfoWindowViewerController) topVisibleInfoWindow).getInfoWindowTopView();
            } else if (topVisibleInfoWindow instanceof GMapWidgetViewerController) {
                topView = ((GMapWidgetViewerController) topVisibleInfoWindow)
                        .getPopoverBackgroundContainerView();
            }
        }
        if (topView == null) {
            topView = getRootViewerContainer();
        }
        return topView;
    }

    @Override
    public boolean isVIDashboard() {
        // Returning false makes align() apply the zoom-mode adjustments.
        return false;
    }

    // ////////////////////// Print ViewerController Hierarchy for debugging ////////////////////
    @Override
    public void printSubtree(StringBuilder out) {
        // Prints the controller tree to standard output. With debugCollectViewerHierarchyInfo set,
        // it also writes the tree to a file named with the lowercased document ID.
        printSubtree(this, this, out);
        System.out.println(out.toString());
        if (debugCollectViewerHierarchyInfo) {
            saveFile(getContext(), "doc_viewercontroller_hierarchy_" + getDocModel().getDocID().toLowerCase() + ".txt", out.toString());
        }
    }

    @Override
    public void printSubview(StringBuilder out) {
        // Same as printSubtree, but for the viewer tree and its own file name.
        printSubview(this, this, out);
        System.out.println(out.toString());
        if (debugCollectViewerHierarchyInfo) {
            saveFile(getContext(), "doc_viewer_hierarchy_" + getDocModel().getDocID().toLowerCase() + ".txt", out.toString());
        }
    }

    /**
     * Writes into a viewerHierarchy folder under the app's external files directory; mkdir creates
     * only that one level when it is missing. Any exception is printed and then swallowed.
     */
    private void saveFile(Context context, String filename, String content) {
        FileOutputStream outputStream;
        try {
            File theDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/viewerHierarchy/");
            if (!theDir.exists()) {
                theDir.mkdir();
            }

            File file = new File(context.getExternalFilesDir(null).getAbsolutePath()
                    + "/viewerHierarchy/" + filename);
            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes());
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------
    // VisibleInfoWindowsChangeListener interface
    // ----------------------------------------------------------------------------

    public interface VisibleInfoWindowsChangeListener {

        /**
         * Called after each push onto, and each successful pop from, the visible info window
         * stack.
         */
        public void onVisibleInfoWindowsDidChange(RootViewerController iRootViewerController);

    }

    // ----------------------------------------------------------------------------
    // Dialog fragment for asking user to make choice about whether scale down the document or quit.
    // ----------------------------------------------------------------------------

    public static class AskForScaleDownDialogFragment extends DialogFragment {

        /**
         * The caller's own render callback. On Proceed it receives the measure-end phase.
         */
        public DocumentRender.DocumentRenderCallback renderCallback;
        // Null in a copy the system re-creates, for example after the activity was recreated:
        // that copy shows no dialog, and the re-created document asks again.
        RootViewerController controller;

        /**
         * The public no-argument constructor that the system needs to re-create the fragment.
         */
        public AskForScaleDownDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setShowsDialog(controller != null);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.DOC_NEEDs_SCALE_DOWN_MSG)
                    .setPositiveButton(R.string.PROCEED_BUTTON,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked Proceed button, go ahead to scale down document
                                    controller.resumeRenderingAndDownScaleDocument(renderCallback);
                                }
                            }).setNegativeButton(R.string.CANCEL_BUTTON,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog, quit render process
                            controller.quitRendering();
                        }
                    });

            // The title is the document title when the host is the document viewer activity;
            // otherwise there is none.
            Activity lActivity = getActivity();
            if (lActivity instanceof DocumentViewerActivity) {
                builder.setTitle(((DocumentViewerActivity) lActivity).getCurrentTitle());
            }

            // Create the AlertDialog object and return it
            AlertDialog lDialog = builder.create();
            // Touching outside doesn't close the dialog. The back key still cancels it, which
            // leaves the document through onCancel.
            lDialog.setCanceledOnTouchOutside(false);
            return lDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling counts as choosing to leave the document.
            controller.quitRendering();
        }
    }

    // ----------------------------------------------------------------------------
    // Class RotationProperty
    // ----------------------------------------------------------------------------
    public static class RotationProperty {

        /**
         * CreateController: first seen after rotation. ViewerAppear: content became populated or
         * the viewer became visible. ResetViewerSize: populated and visible both before and after.
         * ViewerDisappear: visible before and not visible after.
         */
        public static enum EnumControllerRotationType {
            EnumControllerRotationTypeCreateController,
            EnumControllerRotationTypeViewerAppear,
            EnumControllerRotationTypeResetViewerSize,
            EnumControllerRotationTypeViewerDisappear};

        /**
         * Null until classified; entries still null are not animated.
         */
        public EnumControllerRotationType controllerRotationType;

        // old Frame
        public RectF startFrame;

        // new Frame
        public RectF endFrame;

        /**
         * Viewer visibility as the controller reported it before and after rotation.
         */
        public boolean visibleBeforeRotation;
        public boolean visibleAfterRotation;

        /**
         * Whether the viewer's content was populated before and after rotation.
         */
        public boolean isPopulatedBeforeRotation;
        public boolean isPopulatedAfterRotation;

        /**
         * Start size divided by end size on each axis, 1 by default. A value above 1 means the
         * viewer shrank during rotation.
         */
        public float xScaleRatio;
        public float yScaleRatio;

        /**
         * Empty frames, all flags false and both scales at 1.
         */
        public RotationProperty() {
            this(null, null, false, false, false, false, 1, 1);
        }

        public RotationProperty(RectF startRect, RectF endRect, boolean vizBeforeRotation,
                                boolean vizAfterRotation, boolean populatedBeforeRotation, boolean populatedAfterRotation,
                                float scaleX, float scaleY) {
            // Null frames become empty rects; given frames are copied.
            startFrame = startRect == null ? new RectF() : new RectF(startRect);
            endFrame = endRect == null ? new RectF() : new RectF(endRect);

            visibleBeforeRotation = vizBeforeRotation;
            visibleAfterRotation = vizAfterRotation;

            isPopulatedBeforeRotation = populatedBeforeRotation;
            isPopulatedAfterRotation = populatedAfterRotation;

            xScaleRatio = scaleX;
            yScaleRatio = scaleY;
        }

        /**
         * Stores the rect as given, null included and without a copy, unlike the constructor.
         */
        public void setStartFrame(RectF startRect) {
            startFrame = startRect;
        }

        public void setEndFrame(RectF endRect) {
            endFrame = endRect;
        }
    }
}
