/*
 * Controller for a tree node that owns an ordered, synchronized list of child controllers and runs
 * recursive work over that subtree. Methods named Downward act on this controller first and then
 * on its children; methods named Upward visit the children first and finish with this controller.
 * A render runs as three stages on a main-looper Handler: prepare and measure, create viewers,
 * then load content in rounds and start animations. Each stage reports phases to a callback, can
 * be held by pauseRendering and released by resumeRendering, and stops at the cancel flag. A
 * second Handler, present only while auto-measure is on, merges bursts of requestMeasure calls
 * into one delayed measure.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Container node of the controller tree: recursion into childControllers, staged rendering and
 * child layout-param building all live here, and leaf controllers are reached only through calls
 * made from this class.
 */
public class ViewerContainerController extends ViewerController implements IViewerContainerController {
    /**
     * Render handler message: the controller hierarchy is ready.
     */
    public static final int CONTROLLER_HIERARCHY_READY = 1;

    /**
     * Render handler message: the first round of measure has ended.
     */
    public static final int FIRST_ROUND_MEASURE_ENDS = 2;

    /**
     * Render handler message: the viewers for controllers are created.
     */
    public static final int VIEWER_BACKBONE_READY = 3;

    /**
     * Measure handler message: a measure is requested.
     */
    public static final int NEED_MEASURE = 100;

    /**
     * Debounce window for auto-measure: each requestMeasure removes the queued NEED_MEASURE and
     * queues a new one this far ahead, so requests 100 ms apart keep pushing the measure back
     * until 200 ms pass with none.
     */
    private static final int measureDelayTimeInMillis = 200;
    /**
     * When false, every content-loading round first populates the whole tree from the root
     * controller before measuring; the value is also passed to loadModelDownward on each round.
     */
    private boolean progressivelyShow = true;
    /**
     * Passed to populateViewerContentDownward and loadModelDownward; while true, controllers not
     * marked on screen, and the whole subtree below them, are skipped when populating.
     */
    private boolean ignoreOffScreenControllers = true;

    /**
     * While true, sendNextRenderingMessageOrPause stores the next stage instead of posting it, so
     * a stage that is already queued still runs.
     */
    private boolean isRenderingPaused = false;
    /**
     * Holds a single stage id; a later pause overwrites it, and resumeRendering posts whatever
     * value is here.
     */
    private int nextMessageForResumingRendering;
    /**
     * Created by renderViewerTree and replaced on each call to it, so renderViewerTree must run
     * before resumeRendering or any stage message is sent.
     */
    private Handler renderHandler;
    /**
     * Exists only while auto-measure is enabled; setAutoMeasureEnabled creates it and drops it,
     * and requestMeasure checks it for null.
     */
    private Handler measureHandler;

    private boolean isAutoMeasureEnabled = false;

    /**
     * The list of child controllers.
     */
    protected List<IViewerController> childControllers = Collections
            .synchronizedList(new ArrayList<IViewerController>());

    /**
     * Package-private, so controllers of this kind are built from inside this package; children
     * are attached afterwards with addChildController.
     */
    ViewerContainerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);
    }

    /**
     * Traverse the controller tree to finish some work(if any) before creating
     * viewer
     */
    @Override
    public void traverseControllerBeforeCreateViewerUpward() {
        // Sorting first means children are visited, and later have viewers created, in ascending
        // z-index order; the recursive call sorts each nested container the same way.
        sortChildControllersByZIndexASC();
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).traverseControllerBeforeCreateViewerUpward();
            } else {
                lViewerController.traverseControllerBeforeCreateViewer();
            }
        }
        // Runs last so that every descendant has done its preparation before this container does
        // its own.
        traverseControllerBeforeCreateViewer();
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void createViewerDownward() {
        // The cancel flag stops this level and its whole subtree; nested containers check their
        // own flag when the recursion reaches them.
        if (!isRenderingCanceled) {
            // Only a missing viewer is created, so calling this again after a partial or earlier
            // pass does not rebuild existing viewers.
            if (getViewer() == null) {
                createViewer();
                syncViewerVisibility();
            }
            // This container's viewer exists before any child viewer is created, because the loop
            // only starts after the block above.
            for (IViewerController lViewerController : getChildControllers()) {
                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController).createViewerDownward();
                } else {
                    if (lViewerController.getViewer() == null) {
                        lViewerController.createViewer();
                        lViewerController.syncViewerVisibility();
                    }
                }
            }
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void populateViewerContentDownward(boolean ignoreOffScreenControllers) {
        // Reduces to: not yet populated and either not filtering or on screen. With filtering on,
        // an off-screen container is left unpopulated but its on-screen children are still tried
        // below.
        if (!isViewerContentPopulated() && (!ignoreOffScreenControllers
                || (ignoreOffScreenControllers && isViewerOnScreen()))) {
            populateViewerContent();
            setViewerContentPopulated(true);
        }
        for (IViewerController lViewerController : getChildControllers()) {
            // Same test per child: with filtering on, an off-screen child is skipped along with
            // its whole subtree, and it is not marked as populated, so a later pass can fill it
            // in.
            if (!ignoreOffScreenControllers
                    || (ignoreOffScreenControllers && lViewerController.isViewerOnScreen())) {
                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController)
                            .populateViewerContentDownward(ignoreOffScreenControllers);
                } else {
                    // The populated flag makes this idempotent: a leaf that was filled in an
                    // earlier round is not filled again.
                    if (!lViewerController.isViewerContentPopulated()) {
                        lViewerController.populateViewerContent();
                        lViewerController.setViewerContentPopulated(true);
                    }
                }
            }
        }
    }

    /**
     * Does one round of measure for a tree, only if the frame of root node of the
     * sub tree is not layout valid
     */
    @Override
    public void measureOneRoundIfNeeded() {
        // A valid frame skips the whole round, including any descendants, so invalidation has to
        // reach this controller for a measure to happen.
        if (!isFrameValid()) {
            // Measures leaf to root, then aligns root to leaf from the same starting controller,
            // which in this class is this container itself; align needs the measured frames that
            // measureUpward produces.
            getControllerToStartMeasure().measureUpward();
            getControllerToStartMeasure().alignDownward();

            // Asks Android to lay out the viewer again so that the new frames reach the screen.
            IViewer lViewer = getViewer();
            if (lViewer != null)
                if (lViewer instanceof View)
                    ((View) lViewer).requestLayout();
        }
    }

    /**
     * Does two rounds of measure for a tree, each only if the frame of root node
     * of the sub tree is not layout valid.
     */
    @Override
    public void measureTwoRoundsIfNeeded() {
        // alignDownward sets this controller's frame valid, so the second call does work only if
        // the first round left this frame invalid again.
        measureOneRoundIfNeeded();
        measureOneRoundIfNeeded();
    }

    /**
     * measure from leaf controllers to root controller.
     */
    @Override
    public void measureUpward() {
        // Children are measured before this container so that its measure can read their measured
        // frames, as measureByStrictlyFittingChildren does.
        if (!isFrameValid()) {
            for (IViewerController lViewerController : getChildControllers()) {
                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController).measureUpward();
                } else {
                    lViewerController.measure();
                }
            }
            // The frame is not marked valid here; alignDownward does that after aligning.
            measure();
        }
    }

    /**
     * align from root controller to leaf controller
     *
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void alignDownward() {
        // Parent first: align sets this actual frame, which children such as
        // alignBySettingSameWidthAsParent then read from their parent.
        if (!isFrameValid()) {
            align();
            // Set before the children are aligned; nested containers are gated by their own flags,
            // while leaves are aligned and marked valid without any check.
            setFrameValid(true);
            for (IViewerController lViewerController : getChildControllers()) {
                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController).alignDownward();
                } else {
                    lViewerController.align();
                    lViewerController.setFrameValid(true);
                }
            }
        }
    }

    /**
     * Starting point for measureOneRoundIfNeeded; this class starts at itself.
     */
    @Override
    public IViewerContainerController getControllerToStartMeasure() {
        return this;
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void cancelRenderingDownward() {
        setRenderingCanceled(true);
        // Indexed loop that reads size() and get(i) on each pass, so the bound follows the list as
        // it changes between calls.
        for (int i = 0; i < getChildControllers().size(); i++) {
            IViewerController lViewerController = getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).cancelRenderingDownward();
            } else {
                lViewerController.setRenderingCanceled(true);
            }
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void clearCancellingDownward() {
        setRenderingCanceled(false);
        for (int i = 0; i < getChildControllers().size(); i++) {
            IViewerController lViewerController = getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).clearCancellingDownward();
            } else {
                lViewerController.setRenderingCanceled(false);
            }
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void setViewerOnScreenValueDownward(boolean iValue) {
        setViewerOnScreen(iValue);
        for (int i = 0; i < getChildControllers().size(); i++) {
            IViewerController lViewerController = getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).setViewerOnScreenValueDownward(iValue);
            } else {
                lViewerController.setViewerOnScreen(iValue);
            }
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void setFrameValidDownward(boolean iValue) {
        setFrameValid(iValue);
        for (int i = 0; i < getChildControllers().size(); i++) {
            IViewerController lViewerController = getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).setFrameValidDownward(iValue);
            } else {
                lViewerController.setFrameValid(iValue);
            }
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void destroyControllerUpward() {
        // Sets the cancel flag first, so a render stage that checks it after this point stops and
        // reports finished.
        setRenderingCanceled(true);
        for (int i = 0; i < getChildControllers().size(); i++) {
            IViewerController lViewerController = getChildControllers().get(i);
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).destroyControllerUpward();
            } else if (!isDestroyed()) {
                // The isDestroyed check here is on this container, not on the child, so leaf
                // children are destroyed only while this container is not yet destroyed.
                lViewerController.destroyController();
            }
        }

        // Self last, after every child has been handled.
        if (!isDestroyed()) {
            destroyController();
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void clearLoadedModelUpward() {
        // Depth-first: nested containers clear their own subtrees first; leaf children are cleared
        // and marked unloaded only while this container is not destroyed.
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).clearLoadedModelUpward();
            } else {
                if (!isDestroyed()) {
                    lViewerController.clearLoadedModel();
                    lViewerController.setModelLoaded(false);
                }
            }
        }

        // This container clears its own model only when isModelLoaded() reports false at this
        // point.
        if (!isModelLoaded()) {
            clearLoadedModel();
            setModelLoaded(false);
        }
    }

    /**
     * @throws java.util.ConcurrentModificationException iterate cause if there are
     * threads loading model data and modify child controller list
     */
    @Override
    public void clearPopulatedViewerContentUpward() {
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).clearPopulatedViewerContentUpward();
            } else {
                if (!isDestroyed()) {
                    lViewerController.clearPopulatedViewerContent();
                    lViewerController.setViewerContentPopulated(false);
                }
            }
        }

        // As in clearLoadedModelUpward, this container's own content is cleared only when
        // isModelLoaded() is false.
        if (!isModelLoaded()) {
            clearPopulatedViewerContent();
            setViewerContentPopulated(false);
        }
    }

    /**
     * With false, each child is tested against its own offset rectangle; a subclass that returns
     * true instead copies this controller's on-screen result to its whole subtree.
     */
    @Override
    public boolean shouldOverrideChildViewersStatus() {
        return false;
    }

    @Override
    public void updateViewerOnScreenStatusDownward(RectF iScreenRect) {
        // The boolean result is this controller's own on-screen state, used only when the override
        // above is on.
        boolean lIsOnScreen = updateViewerOnScreenStatus(iScreenRect);
        if (shouldOverrideChildViewersStatus()) {
            setViewerOnScreenValueDownward(lIsOnScreen);
        } else {
            for (int i = 0; i < getChildControllers().size(); i++) {
                IViewerController lViewerController = getChildControllers().get(i);
                // Each child gets a fresh copy because offsetRectForChildController shifts it in
                // place; a null screen rect becomes an empty rect at 0,0.
                RectF lRectInSubCoordinate = iScreenRect != null ? new RectF(iScreenRect) : new RectF();
                offsetRectForChildController(lViewerController, lRectInSubCoordinate);

                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController)
                            .updateViewerOnScreenStatusDownward(lRectInSubCoordinate);
                } else {
                    lViewerController.updateViewerOnScreenStatus(lRectInSubCoordinate);
                }
            }
        }
    }

    /**
     * Moves a rectangle from this controller's backend coordinates into the child's, in place. It
     * subtracts the child's frame origin; if the child viewer sits in a container other than this
     * viewer, it adds a correction so the net shift is the child's real pixel position converted
     * to backend units. Example with one-to-one units: frame left 10, container at x 30, child at
     * x 5 inside it: rect offset by -10, then by -30 + (-5 + 10) = -25, total -35.
     */
    public void offsetRectForChildController(IViewerController iChildController, RectF iRectInBackendPixel) {
        RectF lSubActualFrame = iChildController.getActualFrame();
        if (lSubActualFrame != null) {
            iRectInBackendPixel.offset(-lSubActualFrame.left, -lSubActualFrame.top);
            // Both start empty, so when no extra container is involved, or a lookup below fails,
            // the final offset adds 0.
            Rect lZeroRect = new Rect();
            RectF lZeroRectF = new RectF();

            IViewerContainer lChildControllerContainer = getViewerContainerForChildController(iChildController);
            // In this class the container for every child is this viewer whenever that viewer is a
            // container, so the correction is used only by subclasses that map children elsewhere.
            if (lChildControllerContainer != getViewer() && iChildController.getViewer() != null) {
                if (getViewer() instanceof ViewGroup) {
                    // offsetRectIntoDescendantCoords on an empty rect yields the negated position
                    // of the descendant; it throws IllegalArgumentException when the view is not a
                    // descendant.
                    try {
                        ((ViewGroup) getViewer()).offsetRectIntoDescendantCoords((View) lChildControllerContainer,
                                lZeroRect);
                        Rect lChildZeroRect = new Rect();
                        ((ViewGroup) lChildControllerContainer)
                                .offsetRectIntoDescendantCoords((View) iChildController.getViewer(), lChildZeroRect);

                        // Adds the frame origin back in pixels, so the child part becomes frame
                        // position minus real position inside the container.
                        lChildZeroRect.offset(
                                FormatUtils.backendPixelsToPixelsInt(lSubActualFrame.left,
                                        getContext()),
                                FormatUtils.backendPixelsToPixelsInt(lSubActualFrame.top,
                                        getContext()));
                        // Sums the container offset and the child offset edge by edge; only left
                        // and top are used afterwards.
                        lZeroRectF = new RectF(lZeroRect.left + lChildZeroRect.left, lZeroRect.top + lChildZeroRect.top,
                                lZeroRect.right + lChildZeroRect.right, lZeroRect.bottom + lChildZeroRect.bottom);
                        // Converts the pixel correction back to backend units with this
                        // controller's scaling before it is applied.
                        lZeroRectF = FormatUtils.pixelRectFToBackendRectFScaled(lZeroRectF, this);

                    } catch (IllegalArgumentException e) {
                        // lZeroRectF is assigned only after both lookups succeed, so on failure it
                        // stays empty and only the frame-origin shift applies.
                        e.printStackTrace();
                    }
                }
            }

            // Applies the correction on top of the frame-origin shift; a child with a null actual
            // frame leaves the rectangle unchanged.
            iRectInBackendPixel.offset(lZeroRectF.left, lZeroRectF.top);
        }
    }

    @Override
    public void setRenderScaleRatioDownward(float scaleRatio, boolean overrideChildEvenItsRatioNotFollowsParent) {
        // This controller always takes the ratio; the override flag decides whether children that
        // do not inherit are forced as well.
        setRenderScaleRatio(scaleRatio);
        for (IViewerController lViewerController : getChildControllers()) {
            // Reduces to override or child-inherits. Without override, a non-inheriting child is
            // skipped along with its whole subtree, even descendants that would inherit.
            if (overrideChildEvenItsRatioNotFollowsParent || (!overrideChildEvenItsRatioNotFollowsParent
                    && lViewerController.isShouldInheritScaleRatioFromParent())) {
                if (lViewerController instanceof IViewerContainerController) {
                    ((IViewerContainerController) lViewerController)
                            .setRenderScaleRatioDownward(scaleRatio, overrideChildEvenItsRatioNotFollowsParent);
                } else {
                    lViewerController.setRenderScaleRatio(scaleRatio);
                }
            }
        }
    }

    @Override
    public void setPinchZoomFactorDownward(float iFactor) {
        // Unlike the scale ratio, the pinch factor goes to every descendant with no inherit check.
        setPinchZoomFactor(iFactor);
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).setPinchZoomFactorDownward(iFactor);
            } else {
                lViewerController.setPinchZoomFactor(iFactor);
            }
        }
    }

    @Override
    public void onDocumentDidZoomDownward(float oldScaleRatio, float newScaleRatio) {
        onDocumentDidZoom(oldScaleRatio, newScaleRatio);
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).onDocumentDidZoomDownward(oldScaleRatio,
                        newScaleRatio);
            } else {
                lViewerController.onDocumentDidZoom(oldScaleRatio, newScaleRatio);
            }
        }
    }

    @Override
    public void onDeviceDidRotateDownward(Runnable completionRunnable) {
        // One count per direct child plus one for this controller: 3 children give 4. A container
        // child runs this runnable as its own completion, so it accounts for one decrement however
        // deep its subtree is.
        final ZeroTriggerCounter counter = new ZeroTriggerCounter(getChildControllers().size() + 1, completionRunnable);
        Runnable childrenAndSelfRunnable = new Runnable() {
            @Override
            public void run() {
                // The same runnable goes to this controller and to every direct child, so it is
                // called once per participant.
                counter.decrement();
            }
        };

        onDeviceDidRotate(childrenAndSelfRunnable, true);
        for (IViewerController lViewerController : getChildControllers()) {
            if (lViewerController instanceof IViewerContainerController) {
                ((IViewerContainerController) lViewerController).onDeviceDidRotateDownward(childrenAndSelfRunnable);
            } else {
                lViewerController.onDeviceDidRotate(childrenAndSelfRunnable, true);
            }
        }
    }

    @Override
    public void onScreenRectDidChangedDownward() {
        // Only this controller handles the change here, and children are not visited; listeners
        // are notified after this controller's own handler.
        onScreenRectDidChanged();

        notifyScreenRectChangeToListener();
    }

    @Override
    public void onScreenRectDidEndChangeDownward() {
        // Mirrors onScreenRectDidChangedDownward for the end of a change, again for this
        // controller only.
        onScreenRectDidEndChange();

        notifyScreenRectChangeMayEndToListener();
    }

    @Override
    public void createViewer() {
        // A cancelled controller keeps no viewer, so createViewerDownward will try again for it
        // after clearCancellingDownward.
        if (!isRenderingCanceled) {
            // A plain RelativeLayout built on the activity with no attributes, used as the
            // container viewer for children.
            final DummyViewerContainer lContainer = new DummyViewerContainer(getCommander().getDocumentViewerActivity(),
                    null);
            setViewer(lContainer);
        }
    }

    /**
     * Runs the three stages as messages on the main looper, so each stage runs on the UI thread
     * whatever thread calls this. Each stage posts the next through
     * sendNextRenderingMessageOrPause, so pausing holds the tree between two stages; each stage
     * also checks for cancellation, which reports finished to the callback.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void renderViewerTree(final boolean isInitialRendering, final boolean shouldRenderContent,
            final DocumentRender.DocumentRenderCallback callback) {
        renderHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                case ViewerContainerController.CONTROLLER_HIERARCHY_READY:
                    // Starts the viewer-creation timing event before the cancel check, so the
                    // event begins even for a cancelled render.
                    PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
                    pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.VIEWERCREATION, null);
                    if (hasNotifiedFinishForCancelling(callback)) {
                        break;
                    }
                    // Sorting and per-node preparation happen before the first measure, which
                    // therefore works on controller frames while no viewers exist yet.
                    traverseControllerBeforeCreateViewerUpward();

                    measureOneRoundIfNeeded();

                    if (callback != null) {
                        callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderFirstRoundMeasureEnd);
                        callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderMeasureEnd);
                    }
                    // The callback receives the first-round-measure-end and measure-end phases
                    // here, after the first measure and before any viewer exists.
                    sendNextRenderingMessageOrPause(ViewerContainerController.FIRST_ROUND_MEASURE_ENDS);
                    break;
                case ViewerContainerController.FIRST_ROUND_MEASURE_ENDS:
                    // On-screen flags come from the frames measured in the previous stage and are
                    // set before viewers are created; this runs even if the render was cancelled.
                    updateViewerOnScreenStatusDownward(ViewerContainerController.this.getScreenRectF());
                    if (hasNotifiedFinishForCancelling(callback)) {
                        break;
                    }
                    // Creates viewers top-down for the whole tree; population is left to the
                    // content stage.
                    createViewerDownward();
                    sendNextRenderingMessageOrPause(ViewerContainerController.VIEWER_BACKBONE_READY);
                    break;
                case ViewerContainerController.VIEWER_BACKBONE_READY:
                    // The backbone-ready phase is sent before the cancel check, so a cancelled
                    // render reports backbone-ready and then finished.
                    if (callback != null) {
                        callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderViewerBackboneReady);
                    }
                    if (hasNotifiedFinishForCancelling(callback)) {
                        break;
                    }
                    // Without content rendering, the render ends here with the finished phase, and
                    // no content-ready or animation phases are sent.
                    if (shouldRenderContent) {
                        renderViewerTreeContent(isInitialRendering, callback);
                    } else if (callback != null) {
                        callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderFinished);
                    }
                    break;

                default:
                    break;
                }
            }
        };

        // Starts stage one; if rendering is paused at this point, nothing is posted until
        // resumeRendering.
        sendNextRenderingMessageOrPause(ViewerContainerController.CONTROLLER_HIERARCHY_READY);
    }

    /**
     * Takes effect at the next stage boundary; a stage already in the handler's queue still runs,
     * and its successor is held.
     */
    public void pauseRendering() {
        isRenderingPaused = true;
    }

    /**
     * Clears the pause and posts the stored stage. If no stage was held since the last pause, the
     * stored value is posted anyway; the initial value 0 matches no stage and falls through the
     * default case.
     */
    public void resumeRendering() {
        isRenderingPaused = false;
        Message lNextMessage = renderHandler.obtainMessage(nextMessageForResumingRendering);
        lNextMessage.sendToTarget();
    }

    public boolean isRenderingPaused() {
        return isRenderingPaused;
    }

    /**
     * Stage transitions are sent here, so pausing and resuming work at stage boundaries only.
     */
    private void sendNextRenderingMessageOrPause(int nextMessage) {
        if (isRenderingPaused) {
            nextMessageForResumingRendering = nextMessage;
        } else {
            Message lMeasureMessage = renderHandler.obtainMessage(nextMessage);
            lMeasureMessage.sendToTarget();
        }
    }

    /**
     * Loads content in rounds. Each round, loadModelDownward receives a list to collect
     * controllers and a runnable for the round's end. That runnable measures, updates on-screen
     * flags, and, if the round collected controllers, moves them to the cumulative list and starts
     * another round. A round that collects none ends loading, reports content ready, and starts
     * animations for the collected controllers.
     */
    @Override
    public void renderViewerTreeContent(final boolean isInitialRendering,
            final DocumentRender.DocumentRenderCallback callback) {
        // list used to collect controllers load model asynchronously.
        final List<IViewerController> lAllLoadedControllers = Collections
                .synchronizedList(new ArrayList<IViewerController>());
        // Collection list for the current round only; it is cleared after each round's controllers
        // move to lAllLoadedControllers.
        final List<IViewerController> lLoadedControllers = Collections
                .synchronizedList(new ArrayList<IViewerController>());
        // Entry point for the first round: it checks cancellation and then moves the round's work
        // to the main thread.
        final Runnable afterEachRoundRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked before and again after the hop to the main thread, because cancellation
                // can happen in between.
                if (!hasNotifiedFinishForCancelling(callback)) {
                    runRunnableInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!hasNotifiedFinishForCancelling(callback)) {
                                // In non-progressive mode the whole tree is populated from the
                                // root before each round's measure.
                                if (!isProgressivelyShow()) {
                                    getRootViewerController().populateViewerContentDownward(isIgnoreOffScreenControllers());
                                }
                                // Content loaded in this round may change sizes, so the tree is
                                // measured again before on-screen flags are recomputed.
                                measureOneRoundIfNeeded();

                                if (callback != null) {
                                    callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderMeasureEnd);
                                }

                                // Recomputed after the measure so that the next round's loading
                                // sees which controllers are now on screen.
                                updateViewerOnScreenStatusDownward(
                                        ViewerContainerController.this.getScreenRectF());

                                if (!hasNotifiedFinishForCancelling(callback)) {
                                    // A non-empty list means this round loaded something, and new
                                    // content may reveal more controllers, so another round
                                    // follows; an empty round ends the loop.
                                    if (lLoadedControllers != null && lLoadedControllers.size() > 0) {
                                        lAllLoadedControllers.addAll(lLoadedControllers);
                                        lLoadedControllers.clear();

                                        // Here this is the inner runnable, so later rounds run
                                        // this body directly rather than through
                                        // afterEachRoundRunnable's main-thread hop.
                                        loadModelDownward(this, isProgressivelyShow(), isIgnoreOffScreenControllers(),
                                                lLoadedControllers);
                                    } else {
                                        // Loading finished with no new controllers in the
                                        // last round.
                                        if (callback != null) {
                                            callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderViewerContentReady);
                                        }

                                        // Cancellation between content ready and animation start
                                        // sends finished and skips the animations.
                                        if (!hasNotifiedFinishForCancelling(callback)) {
                                            workAfterViewerContentReady(isInitialRendering, callback,
                                                    lAllLoadedControllers);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };

        loadModelDownward(afterEachRoundRunnable, isProgressivelyShow(), isIgnoreOffScreenControllers(),
                lLoadedControllers);
    }

    /**
     * Returns the cancel flag even with no callback. Every call made while cancelled sends the
     * finished phase again, always on the UI thread, so callers stop at the first true result.
     */
    private boolean hasNotifiedFinishForCancelling(final DocumentRender.DocumentRenderCallback callback) {
        if (callback != null && isRenderingCanceled) {
            // On the main thread the finished phase is delivered before this returns; otherwise it
            // is posted and may arrive after the caller has stopped.
            if (Utils.isMainThread()) {
                callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderFinished);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderFinished);
                    }
                });
            }
        }
        return isRenderingCanceled;
    }

    /**
     * Selects, from the controllers loaded across all rounds, those that implement
     * IAnimationController and report hasAnimation. If any exist, their animations are started and
     * the final phases wait for them to end; otherwise animation-started, animation-finished and
     * finished are sent at once.
     */
    private void workAfterViewerContentReady(final boolean isInitialRendering,
            final DocumentRender.DocumentRenderCallback callback, List<IViewerController> loadedControllers) {
        ArrayList<IViewerController> lSuchTemplateViewerControllers = new ArrayList<IViewerController>();
        IViewerController.ViewerControllerChecker lGraphAnimationChecker = new IViewerController.ViewerControllerChecker() {

            @Override
            public boolean isQualified(IViewerController iViewerController) {
                return iViewerController instanceof IViewerController.IAnimationController
                        && ((IViewerController.IAnimationController) iViewerController).hasAnimation();
            }
        };

        // Only controllers collected during loading are checked, in the order they were collected;
        // controllers populated in other ways are not considered.
        getQualifiedControllersInList(loadedControllers, lSuchTemplateViewerControllers, lGraphAnimationChecker);

        if (lSuchTemplateViewerControllers != null && lSuchTemplateViewerControllers.size() > 0) {
            regisiterAndStartGraphAnimation(lSuchTemplateViewerControllers, isInitialRendering, callback);
        } else {
            if (callback != null) {
                callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderGraphAnimationStarted);
            }
            signalAnimatedEndAndRenderFinished(callback);
        }
    }

    /**
     * The same listener instance is set on every controller, and each onAnimationEnd decrements
     * the shared counter.
     */
    private void regisiterAndStartGraphAnimation(ArrayList<IViewerController> templateControllers,
            final boolean isInitialRendering, final DocumentRender.DocumentRenderCallback callback) {
        // One count per animated controller. The listener below counts each animation end.
        // AsyncTask.onPostExecute runs on the UI thread, so the animation-finished and finished
        // phases arrive there.
        ZeroTriggerCounter lCounter = new ZeroTriggerCounter(templateControllers.size(), new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void result) {
                signalAnimatedEndAndRenderFinished(callback);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        });
        // onAnimationStart is left empty; only ends count toward completion.
        IViewerController.OnAnimationListener lListener = new IViewerController.OnAnimationListener() {

            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                lCounter.decrement();
            }
        };

        // The list arriving here was already filtered by the checker in
        // workAfterViewerContentReady, so each element passes this test.
        for (IViewerController iViewerController : templateControllers) {
            if (iViewerController instanceof IViewerController.IAnimationController) {
                ((IViewerController.IAnimationController) iViewerController).setOnAnimationListener(lListener);
                ((IViewerController.IAnimationController) iViewerController).startAnimation();
            }
        }
        // The animation-started phase is sent once all animations have started. The
        // animation-finished and finished phases follow only after they end.
        if (callback != null) {
            callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderGraphAnimationStarted);
        }
    }

    /**
     * The two final phases are always sent together and in this order, both for animated and for
     * non-animated renders.
     */
    private void signalAnimatedEndAndRenderFinished(final DocumentRender.DocumentRenderCallback callback) {
        if (callback != null) {
            callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderGraphAnimationFinished);
            callback.onDocumentRenderPhase(DocumentRender.DocumentRenderCallback.DocumentRenderFinished);
        }
    }

    @Override
    public IViewerContainer getViewerContainerForChildController(IViewerController childController) {
        // The argument is ignored: every child maps to this viewer when it is a container, and to
        // null otherwise; subclasses may map children to other containers.
        return getViewer() instanceof IViewerContainer ? (IViewerContainer) getViewer() : null;
    }

    @Override
    public IViewerController getChildViewerControllerOfClass(Class<?> iClass) {
        IViewerController lViewerController = null;
        List<IViewerController> lChildControllers = getChildControllers();
        for (int i = 0; i < lChildControllers.size(); i++) {
            // This checks whether the child is an instance of iClass. There is no break,
            // so the last matching child wins. Returns null when none match.
            if (iClass.isAssignableFrom(lChildControllers.get(i).getClass())) {
                lViewerController = lChildControllers.get(i);
            }
        }

        return lViewerController;
    }

    @Override
    public ArrayList<IViewerController> getDescendantControllersOfClass(final Class<?> iClass) {
        // Wraps a single class test in the multi-checker traversal; the search starts at this
        // controller, so it is included in the result if it matches.
        ArrayList<ArrayList<IViewerController>> lResultLists = new ArrayList<ArrayList<IViewerController>>(1);
        ArrayList<IViewerController.ViewerControllerChecker> lCheckerLists = new ArrayList<IViewerController.ViewerControllerChecker>(1);
        IViewerController.ViewerControllerChecker lChecker = new IViewerController.ViewerControllerChecker() {

            @Override
            public boolean isQualified(IViewerController iViewerController) {
                boolean lResult = iClass.isAssignableFrom(iViewerController.getClass());
                return lResult;
            }
        };

        lCheckerLists.add(lChecker);
        ArrayList<IViewerController> lResultList = new ArrayList<IViewerController>(1);
        lResultLists.add(lResultList);
        getQualifiedControllersInSubtree(lResultLists, lCheckerLists);
        return lResultList;
    }

    @Override
    public void getQualifiedControllersInSubtree(ArrayList<ArrayList<IViewerController>> oResultLists,
            ArrayList<IViewerController.ViewerControllerChecker> iCheckerLists) {
        // Iterative preorder depth-first walk. Children are pushed in reverse, so with children A,
        // B, C the stack pops A first, and all of A's subtree comes before B. Checker i appends to
        // result list i, so oResultLists needs at least as many lists as there are checkers, and a
        // controller that passes two checkers appears in both lists.
        Stack<IViewerController> lStack = new Stack<IViewerController>();
        lStack.push(this);

        while (!lStack.empty()) {
            IViewerController lController = lStack.pop();

            for (int i = 0; i < iCheckerLists.size(); i++) {
                IViewerController.ViewerControllerChecker lChecker = iCheckerLists.get(i);
                if (lChecker.isQualified(lController)) {
                    ArrayList<IViewerController> lResult = oResultLists.get(i);
                    lResult.add(lController);
                }
            }

            if (lController instanceof IViewerContainerController) {
                List<IViewerController> lList = ((IViewerContainerController) lController).getChildControllers();
                for (int i = lList.size() - 1; i >= 0; i--) {
                    lStack.push(lList.get(i));
                }
            }
        }
    }

    @Override
    public void getQualifiedControllersInList(List<IViewerController> iRawList,
            ArrayList<IViewerController> oResultList, IViewerController.ViewerControllerChecker iChecker) {
        // Keeps the input order in the output list, appending to whatever oResultList already
        // holds.
        for (IViewerController iViewerController : iRawList) {
            if (iChecker.isQualified(iViewerController)) {
                oResultList.add(iViewerController);
            }
        }
    }

    @Override
    public IViewerController getChildViewerControllerOfViewer(IViewer iViewer) {
        IViewerController lController = null;
        if (iViewer != null) {
            // The first child whose viewer equals iViewer wins (break), unlike
            // getChildViewerControllerOfClass, where the last match wins; a null viewer returns
            // null without searching.
            Iterator<IViewerController> iterator = getChildControllers().iterator();
            while (iterator.hasNext()) {
                IViewerController iController = iterator.next();
                if (iViewer.equals(iController.getViewer())) {
                    lController = iController;
                    break;
                }
            }
        }
        return lController;
    }

    @Override
    public void addChildController(IViewerController iController) {
        // Null is ignored, and duplicates are not checked, so adding the same controller twice
        // lists it twice.
        if (iController != null) {
            getChildControllers().add(iController);
            iController.setParentController(this);
            // Inheriting children copy the current ratio and pinch factor only at add time; later
            // changes reach them through the Downward setters.
            if (iController.isShouldInheritScaleRatioFromParent()) {
                iController.setRenderScaleRatio(getRenderScaleRatio());
                iController.setPinchZoomFactor(getPinchZoomFactor());
            }
        }
    }

    @Override
    public void removeChildController(IViewerController iController) {
        // List.remove(Object) removes only the first occurrence; the child's parent link is
        // cleared even if it was not in the list.
        getChildControllers().remove(iController);
        iController.setParentController(null);
    }

    @Override
    public void removeFromParentController() {
        if (getParentController() != null) {
            getParentController().removeChildController(this);
        }
    }

    @Override
    public void removeAllChildControllers() {
        List<IViewerController> lControllers = getChildControllers();
        // Parent links are cleared first, and then the list is emptied in one call.
        for (IViewerController controller : lControllers) {
            controller.setParentController(null);
        }
        lControllers.clear();
    }

    @Override
    public List<IViewerController> copyChildControllers() {
        // A new ArrayList holding the same controller instances; changes to the copy's membership
        // do not affect the tree.
        return new ArrayList<IViewerController>(getChildControllers());
    }

    @Override
    public int numberOfChildController() {
        return getChildControllers().size();
    }

    @Override
    public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer iViewer) {
        // Width is the child's frame width in pixels times this controller's scale ratio, and left
        // is its frame left scaled the same way; height and top come from the child's own scaled
        // pixel values. Example: width 100 px and left 20 px at ratio 1.5 give width 150 and left
        // margin 30. Returns null when iViewer belongs to no child or the child has no frame.
        RelativeLayout.LayoutParams layoutParams = null;
        IViewerController lController = getChildViewerControllerOfViewer(iViewer);
        RectF lActualFrame = getActualFrameOfChildViewer(iViewer);

        if (lController != null && lActualFrame != null) {
            RectF lActualFrame1 = new RectF(lActualFrame);
            RectF lActualFrame2 = FormatUtils.backendRectFToPixelRectF(lActualFrame1);

            // Math.round on the scaled width keeps it a whole pixel count; the height comes
            // already computed by the child controller.
            layoutParams = new RelativeLayout.LayoutParams(
                    Math.round(lActualFrame2.width() * getScaleRatio()), lController.getPixelScaledHeight());
            layoutParams.leftMargin = Math.round(lActualFrame2.left * getScaleRatio());
            layoutParams.topMargin = lController.getPixelScaledTop();
        }

        return layoutParams;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParamsForChildViewer(IViewer iViewer) {
        // Starts from the 1 by 1 blank params and scales by the child's ratio, not this
        // controller's. A non-null frame means a matching child was found, since
        // getActualFrameOfChildViewer returns null otherwise.
        ViewGroup.LayoutParams layoutParams = getBlankLayoutParamsForChildViewer(iViewer);
        RectF lActualFrame = getActualFrameOfChildViewer(iViewer);
        IViewerController childController = getChildViewerControllerOfViewer(iViewer);

        // Without a frame the blank 1 by 1 size is returned unchanged.
        if (lActualFrame != null) {
            RectF lActualFrame1 = new RectF(lActualFrame);
            RectF lActualFrame2 = FormatUtils.backendRectFToPixelRectF(lActualFrame1);
            layoutParams.width = Math.round(lActualFrame2.width() * childController.getScaleRatio());
            layoutParams.height = Math.round(lActualFrame2.height() * childController.getScaleRatio());
        }

        return layoutParams;
    }

    @Override
    public ViewGroup.LayoutParams getBlankLayoutParamsForChildViewer(IViewer iViewer) {
        // Placeholder size used until a frame exists for the child viewer.
        return new RelativeLayout.LayoutParams(1, 1);
    }

    @Override
    public RectF getActualFrameOfChildViewer(IViewer iViewer) {
        RectF lActualFrame = null;
        IViewerController lController = getChildViewerControllerOfViewer(iViewer);
        if (lController != null) {
            lActualFrame = lController.getActualFrame();
        }
        return lActualFrame;
    }

    @Override
    public List<IViewerController> getChildControllers() {
        return childControllers;
    }

    /**
     * Replaces the list object itself; the default is a synchronized wrapper, and sorting and
     * every traversal here use whatever list is set.
     */
    public void setChildControllers(List<IViewerController> childControllers) {
        this.childControllers = childControllers;
    }

    @Override
    public boolean isProgressivelyShow() {
        return progressivelyShow;
    }

    @Override
    public void setProgressivelyShow(boolean progressivelyShow) {
        this.progressivelyShow = progressivelyShow;
    }

    @Override
    public boolean isIgnoreOffScreenControllers() {
        return ignoreOffScreenControllers;
    }

    @Override
    public void setIgnoreOffScreenControllers(boolean ignoreOffScreenControllers) {
        this.ignoreOffScreenControllers = ignoreOffScreenControllers;
    }

    /**
     * The function that transform measuredFrame under parent coordinate if needed.
     * Default implementation simply returns measuredFrame without any
     * transformation.
     */
    protected RectF getChildMeasuredFrameInEffectInParent(IViewerController iChildController) {
        // Hook for subclasses that place children differently in this container;
        // measureByStrictlyFittingChildren uses it for child heights and right edges.
        return iChildController.getMeasuredFrame();
    }

    /**
     * Stacks the children vertically in order of the childControllers list and
     * sets self's measured frame to fit them, with top and left both 0.
     */
    public void measureByStrictlyFittingChildren() {
        // Example: two children with heights 30 and 50 and rights 100 and 80. The first gets top 0
        // and bottom 30, the second top 30 and bottom 80, and this frame becomes 0,0,100,80.
        float lCurrentBottom = 0;
        float lCurrentRight = 0;
        RectF lChildVitualMeasuredFrame;
        RectF lChildMeasuredFrame;
        for (IViewerController lChildController : getChildControllers()) {
            lChildVitualMeasuredFrame = getChildMeasuredFrameInEffectInParent(lChildController);
            lChildMeasuredFrame = lChildController.getMeasuredFrame();
            // Write back only when the transformed frame is the child's own frame; a transformed
            // child keeps its frame but still takes up its height in the stack.
            boolean lShouldWriteBack = lChildVitualMeasuredFrame == null
                    || lChildVitualMeasuredFrame.equals(lChildMeasuredFrame);

            // Children with no measured frame add no height and do not widen the result.
            if (lChildMeasuredFrame != null) {
                float lChildHeight = lChildVitualMeasuredFrame.height();
                if (lShouldWriteBack) {
                    lChildMeasuredFrame.top = lCurrentBottom;
                    lChildMeasuredFrame.bottom = lChildMeasuredFrame.top + lChildHeight;
                    lChildController.setMeasuredFrame(lChildMeasuredFrame);
                }
                lCurrentBottom += lChildHeight;
                // Width is the largest right edge, measured from 0, so a child's left offset
                // widens the container but does not shift it.
                lCurrentRight = Math.max(lCurrentRight, lChildVitualMeasuredFrame.right);
            }
        }

        // Always anchored at 0,0; this frame's position is decided by this controller's own parent
        // during align.
        setMeasuredFrame(new RectF(0, 0, lCurrentRight, lCurrentBottom));
    }

    /**
     * Sets the actual frame from the measured frame, with its right edge moved to
     * the parent's width. Falls back to the default alignment when there is no
     * parent or no frame.
     */
    public void alignBySettingSameWidthAsParent() {
        // Needs both frames, so it must run after this controller has been measured and its parent
        // aligned, which alignDownward ensures by aligning parents first.
        if (getParentController() != null) {
            RectF lSelfFrame = getMeasuredFrame();
            RectF lParentFrame = getParentController().getActualFrame();
            if (lParentFrame != null && lSelfFrame != null) {
                RectF lActualFrame = new RectF(lSelfFrame);
                // left plus width equals right, so this moves the right edge to the parent's width
                // and keeps left: measured 10,0,60,40 in a parent 200 wide becomes 10,0,200,40.
                if (lSelfFrame.left + lSelfFrame.width() != lParentFrame.width()) {
                    lActualFrame.right = lParentFrame.width();
                }

                setActualFrame(lActualFrame);
            } else {
                super.align();
            }
        } else {
            super.align();
        }
    }

    /**
     * Sorts the list in place; Collections.sort is stable, so equal z-indices keep their insertion
     * order.
     */
    void sortChildControllersByZIndexASC() {
        if (childControllers != null && childControllers.size() > 0) {
            // Reads the field directly, so it sorts the stored list even if getChildControllers is
            // overridden.
            Collections.sort(childControllers, new Comparator<IViewerController>() {

                @Override
                public int compare(IViewerController controller1, IViewerController controller2) {
                    int result = 0;

                    RWNode node1 = controller1.getRwNode();
                    RWNode node2 = controller2.getRwNode();
                    if (node1 != null && node2 != null) {
                        RWNodeFormat format1 = node1.getNodeDef().getFormat();
                        RWNodeFormat format2 = node2.getNodeDef().getFormat();
                        // A missing format counts as z-index 0, and a pair with a null node
                        // compares as equal.
                        int i1 = format1 != null ? format1.getZIndex() : 0;
                        int i2 = format2 != null ? format2.getZIndex() : 0;
                        // Negative when controller1 has the lower z-index, which gives ascending
                        // order.
                        result = i1 - i2;
                    }

                    return result;
                }
            });
        }
    }

    @Override
    public void requestMeasure() {
        // The base request runs in every case; the delayed measure below is added only while
        // auto-measure is on.
        super.requestMeasure();

        // Removing the queued message before sending keeps at most one NEED_MEASURE pending, so a
        // burst of requests produces one measure.
        if (isAutoMeasureEnabled() && measureHandler != null) {
            // Remove previous messages to avoid duplicated measures.
            measureHandler.removeMessages(ViewerContainerController.NEED_MEASURE);
            measureHandler.sendEmptyMessageDelayed(ViewerContainerController.NEED_MEASURE, measureDelayTimeInMillis);
        }
    }

    public boolean isAutoMeasureEnabled() {
        return isAutoMeasureEnabled;
    }

    public void setAutoMeasureEnabled(boolean isAutoMeasureEnabled) {
        // The handler is created only on an off-to-on change and dropped only on an on-to-off
        // change; setting the same value keeps the current handler. A message already queued on a
        // dropped handler is not removed here.
        if (isAutoMeasureEnabled && !this.isAutoMeasureEnabled) {
            measureHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    switch (inputMessage.what) {
                    case ViewerContainerController.NEED_MEASURE:
                        measureOneRoundIfNeeded();
                        break;
                    default:
                        break;
                    }
                }
            };
        } else if (!isAutoMeasureEnabled && this.isAutoMeasureEnabled) {
            // With the handler null, requestMeasure stops queuing delayed measures.
            measureHandler = null;
        }

        // Stored last, since the checks above compare the new value with the old one.
        this.isAutoMeasureEnabled = isAutoMeasureEnabled;
    }

    /**
     * Renders content for the current viewport again, without the viewer-creation stages.
     */
    public void renderOnDemand(DocumentRender.DocumentRenderCallback callback) {
        // Clears every on-screen flag first so that only controllers inside the current screen
        // rectangle are marked again below.
        setViewerOnScreenValueDownward(false);
        // Recomputes the flags against the current screen rectangle, using the offsets per child
        // from offsetRectForChildController.
        updateViewerOnScreenStatusDownward(getScreenRectF());

        // Not an initial render; controllers already populated are skipped by their populated
        // flags.
        renderViewerTreeContent(false, callback);
    }

    /**
     * Inner class, so each instance keeps a reference to the controller that created it, which
     * addViewer passes along.
     */
    public class DummyViewerContainer extends RelativeLayout implements IViewerContainer {

        public DummyViewerContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Nothing to release for this container.
         */
        @Override
        public void destroyViewer() {
        }

        @Override
        public void addViewer(IViewer iViewer) {
            // Delegates placement to the shared helper with this container and its controller,
            // which supplies the layout params for the child.
            Utils.addViewerToViewerContainer(iViewer, this, ViewerContainerController.this);
        }
    }
}
