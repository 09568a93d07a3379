/*
 * Lays out and shows one subsection node of a document tree. The constructor caches the node
 * definition's grow, shrink and max options and notes whether the parent is a details section.
 * measure() sizes the frame from the visible children's measured frames and those options, and
 * align() then matches the parent's height or width. handleEvent refreshes the background and
 * visibility. When the subsection turns visible with unpopulated content, it mutes descendant
 * events, renders on demand, then unmutes them and measures again.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWSection;
import com.ralrerix.android.model.rw.RWSubSectionDef;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.SubsectionViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubsectionViewerController extends ViewerContainerController {

    /**
     * When set true through its setter, measure() leaves the measured frame untouched; the same
     * holds for the full-screen widget flag below.
     */
    private boolean isReportTemplateDirectParent = false;
    private boolean isFullScreenWidgetDirectParent = false;
    /**
     * Cached by readPropertiesFromModel; onDeviceDidRotate compares them before and after a
     * re-read to decide whether to remeasure.
     */
    boolean heightCanGrow, heightCanShrink, widthCanGrow, widthCanShrink, hideIfEmpty;
    /**
     * Set only in the constructor, from the parent node's type and section type.
     */
    boolean inDetailSection = false;
    /**
     * A maxHeight of 0 means measure() applies no height cap.
     */
    int maxHeight = 0, maxWidth = 0;

    RWNode lModel;

    SubsectionViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);
        lModel = iModel;
        // Runs after super so the cached options are filled before any measure pass can read them.
        readPropertiesFromModel();

        RWNode parentNode = getRwNode().getParent();
        // Only a parent that is a section node of the details kind marks this subsection as in a
        // detail section; a null parent leaves the flag false.
        if ( parentNode != null && parentNode.getNodeDef().getNodeType() == RWEnums.EnumRWNodeType.DssRWNodeSection  &&
                parentNode.getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionDetails ) {
            inDetailSection = true;
        }
    }

    @Override
    public void createViewer() {
        SubsectionViewer lViewer = new SubsectionViewer(getCommander().getDocumentViewerActivity(), this);


        Context lContext = getCommander().getDocumentViewerActivity();
        // The format is looked up by the node's current threshold ID, so it can differ between
        // calls; the casts require a subsection definition on a section node. A null format keeps
        // the viewer's default background.
        RWNodeFormat lFormat = ((RWSubSectionDef) getRwNode().getNodeDef()).getFormat(((RWSection) getRwNode()).getThresholdID());
        if (lFormat != null) {
            Drawable background = FormatUtils.getBackground(lFormat, lContext);
            lViewer.setBackgroundDrawable(background);
        }

        setViewer(lViewer);
        // The viewer is attached to the nearest ancestor container that exists, not necessarily
        // the direct parent's.
        IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
        lContainer.addViewer(lViewer);

        // implement elevation for lollipop devices
        setElevationInLollipop();
    }

    @Override
    public void measure() {
        // virtual insights dashboard's controller should always use all of its children's length and width as its size.
        if(isVIDashboard()) {
            // Anchored at 0,0 and sized to the farthest right and bottom edges of visible
            // children, ignoring the explicit frame and all grow and shrink options.
            float lCurrentBottom = 0;
            float lCurrentRight = 0;
            for (IViewerController lChildController : getChildControllers()) {
                RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
                if (lChildMeasuredFrame != null && lChildController.isViewerVisible()) {
                    lCurrentBottom = Math.max(lCurrentBottom, lChildMeasuredFrame.bottom);
                    lCurrentRight = Math.max(lCurrentRight, lChildMeasuredFrame.right);
                }
            }
            setMeasuredFrame(new RectF(0, 0, lCurrentRight, lCurrentBottom));
        } else if (! isReportTemplateDirectParent() && ! isFullScreenWidgetDirectParent()) {

            float lCurrentBottom = 0;
            float lCurrentRight = 0;

            boolean lHeightCanGrow = heightCanGrow;
            boolean lHeightCanShrink = heightCanShrink;
            boolean lWidthCanGrow = widthCanGrow;
            boolean lWidthCanShrink = widthCanShrink;
            float lMaxWidth = maxWidth;
            float lMaxHeight = maxHeight;

            // Detail sections always grow in height with no cap, whatever the stored options say.
            if (isInDetailSection()) {
                lHeightCanGrow = true;
                lMaxHeight = 0;
            }

            RectF lExplicitFrame = getExplicitFrame();
            float lMeasureHeight = lExplicitFrame.height();
            float lMeasureWidth = lExplicitFrame.width();

            // Calculate how child controller measured.
            for (IViewerController lChildController : getChildControllers()) {
                RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
                if (lChildMeasuredFrame != null && lChildController.isViewerVisible()) {
                    lCurrentBottom = Math.max(lCurrentBottom, lChildMeasuredFrame.bottom);
                    lCurrentRight = Math.max(lCurrentRight, lChildMeasuredFrame.right);
                }
            }

            // Example with explicit height 100. If the children reach bottom 60, grow and shrink
            // together give 60 and shrink alone gives 60, while grow alone keeps 100. If they
            // reach 150, grow and shrink give 150, shrink alone keeps 100, grow alone gives 150,
            // and neither keeps 100.
            if (lHeightCanGrow && lHeightCanShrink) {
                lMeasureHeight = lCurrentBottom;
            } else if (lHeightCanShrink) {
                if (lCurrentBottom < lMeasureHeight) {
                    lMeasureHeight = lCurrentBottom;
                }
            } else if (lHeightCanGrow && lCurrentBottom > lMeasureHeight) {
                lMeasureHeight = lCurrentBottom;
            }

            //limit the size of viewer if required
            if (lHeightCanGrow && lMaxHeight > 0 && lMeasureHeight > lMaxHeight) {
                lMeasureHeight = lMaxHeight;
            }

            // The width of viewers is not limited
            if (lWidthCanGrow && lWidthCanShrink) {
                lMeasureWidth = lCurrentRight;
            } else if (lWidthCanShrink) {
                if (lCurrentRight < lMeasureWidth) {
                    lMeasureWidth = lCurrentRight;
                }
            } else if (lWidthCanGrow && lCurrentRight > lMeasureWidth) {
                lMeasureWidth = lCurrentRight;
            }

            // The explicit origin is kept; only the size changes.
            setMeasuredFrame(new RectF(lExplicitFrame.left, lExplicitFrame.top,
                    lExplicitFrame.left + lMeasureWidth, lExplicitFrame.top + lMeasureHeight));
        }
    }

    @Override
    public void align() {
        // Under a horizontally oriented parent the height is matched, otherwise the width; the
        // resulting frame is then pushed to the viewer.
        if (SectionViewerController.isControllerHorizontalOriented(getParentController())) {
            SectionViewerController.alignBySettingSameHorizHeightAsParent(this);
        } else {
            alignBySettingSameWidthAsParent();
        }
        syncActualFrameToViewer();
    }

    @Override
    public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
        // false stops super from running the completion runnable, so it runs only below, after the
        // options are re-read.
        super.onDeviceDidRotate(completionRunnable, false);
        // Old values are copied before re-reading so a remeasure is requested only when an option
        // actually changed.
        boolean lHeightCanGrow = heightCanGrow;
        boolean lHeightCanShrink = heightCanShrink;
        boolean lWidthCanGrow = widthCanGrow;
        boolean lWidthCanShrink = widthCanShrink;
        int lMaxHeight = maxHeight;
        int lMaxWidth = maxWidth;
        readPropertiesFromModel();
        if (lHeightCanGrow != heightCanGrow || lHeightCanShrink != heightCanShrink
                || lWidthCanGrow != widthCanGrow || lWidthCanShrink != widthCanShrink
                || lMaxHeight != maxHeight || lMaxWidth != maxWidth) {
            requestMeasure();
        }

        if (shouldRunCompletionRunnable && completionRunnable != null) {
            completionRunnable.run();
        }
    }

    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
        Context lContext = getCommander().getDocumentViewerActivity();
        // Repeats the background lookup from createViewer, so a change of threshold ID updates the
        // background.
        RWNodeFormat lFormat = ((RWSubSectionDef) getRwNode().getNodeDef()).getFormat(((RWSection) getRwNode()).getThresholdID());
        if (lFormat != null) {
            Drawable background = FormatUtils.getBackground(lFormat, lContext);
            ((SubsectionViewer)viewer).setBackgroundDrawable(background);
        }

        // Captured before the visibility re-read so a change can be detected afterwards.
        boolean isPreviousVisible = isViewerVisible();
        readVisibieValueFromModel();
        syncViewerVisibility();

        // Runs when the subsection is visible but its content was never populated.
        if (!isViewerContentPopulated() && isViewerVisible()) {
            Commander lCommander = getCommander();
            // This controller is removed from the list so only its descendants have their events
            // suppressed while rendering.
            ArrayList<IViewerController> descendantControllers = getDescendantControllersOfClass(IViewerController.class);
            if (descendantControllers != null) {
                if(descendantControllers.contains(this)) {
                    descendantControllers.remove(this);
                }
                for (IViewerController descendant : descendantControllers) {
                    lCommander.addSuppressEventController(descendant);
                }
            }
            // The callback is notified only inside the render callback, so in this branch the
            // caller hears back once rendering finishes.
            renderOnDemand(new DocumentRender.DocumentRenderCallback() {
                @Override
                public void onDocumentRenderPhase(int documentRenderPhase) {
                    // The finished phase lifts the suppression, requests a measure and notifies
                    // the callback, so in this branch the caller hears back only after rendering.
                    if (documentRenderPhase == DocumentRender.DocumentRenderCallback.DocumentRenderFinished) {
                        if (descendantControllers != null) {
                            for (IViewerController descendant : descendantControllers) {
                                lCommander.removeSuppressEventController(descendant);
                            }
                        }
                        SubsectionViewerController.this.requestMeasure();
                        if (eventInfo != null) {
                            IViewerController.HandleEventCallback lCallback = (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
                            if (lCallback != null) {
                                lCallback.notifyAllHandleEventPhases(SubsectionViewerController.this);
                            }
                        }
                    }
                }
            });

        } else {
            // Only a real visibility change triggers a remeasure and notifies the root controller.
            if (isPreviousVisible != isViewerVisible()) {
                requestMeasure();
                getRootViewerController().onSubsectionVisiblilityChanged();
            }

            // The callback is optional and is read from the event map under a fixed key.
            if (eventInfo != null) {
                IViewerController.HandleEventCallback lCallback = (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
                if (lCallback != null) {
                    lCallback.notifyAllHandleEventPhases(this);
                }
            }
        }

    }

    @Override
    public void readVisibieValueFromModel() {
        // hideIfEmpty is refreshed here because handleEvent re-reads visibility through this
        // method; a null definition turns hiding off.
        super.readVisibieValueFromModel();

        RWSubSectionDef rwSubFormat = (RWSubSectionDef)getRwNode().getNodeDef();
        if (rwSubFormat != null) {
            hideIfEmpty = rwSubFormat.getHideIfEmptyOption();
        } else {
            hideIfEmpty = false;
        }
    }

    @Override
    public boolean isViewerVisible() {
        // With hideIfEmpty set, the subsection is hidden unless some child is visible; a field
        // group child counts only if it also has at least one child. A null or empty child list
        // therefore hides it.
        boolean lIsVisible = super.isViewerVisible();
        boolean lNeedHide = false;
        if (hideIfEmpty) {
            lNeedHide = true;
            List<IViewerController> lChildControllerList = getChildControllers();
            for (int i = 0; lChildControllerList != null && i < lChildControllerList.size(); i++) {
                IViewerController lController = lChildControllerList.get(i);
                if (lController instanceof FieldGroupViewerController) {
                    if (((FieldGroupViewerController)lController).getFieldGroupChildrenNumber() > 0 && lController.isViewerVisible()) {
                        lNeedHide = false;
                        break;
                    }
                } else {
                    if (lController.isViewerVisible()) {
                        lNeedHide = false;
                        break;
                    }
                }
            }
        }
        return lIsVisible && !lNeedHide;
    }

    @Override
    public void renderOnDemand(DocumentRender.DocumentRenderCallback callback) {
        // On-screen flags are cleared down the tree, then recomputed against the screen rectangle
        // before measuring and rendering, so content renders for what is on screen now.
        setViewerOnScreenValueDownward(false);
        updateViewerOnScreenStatusDownward(getScreenRectF());
        requestMeasure();

        // Notifies the root so it can react to the subsection becoming visible.
        getRootViewerController().onSubsectionVisiblilityChanged();

        renderViewerTreeContent(false, callback);
    }

    public boolean isReportTemplateDirectParent() {
        return isReportTemplateDirectParent;
    }

    public void setReportTemplateDirectParent(boolean isReportTemplateDirectParent) {
        this.isReportTemplateDirectParent = isReportTemplateDirectParent;
    }

    public boolean isFullScreenWidgetDirectParent() {
        return isFullScreenWidgetDirectParent;
    }

    public void setFullScreenWidgetDirectParent(boolean isFullScreenWidgetDirectParent) {
        this.isFullScreenWidgetDirectParent = isFullScreenWidgetDirectParent;
    }

    public void onTapped() {
        // A tap on the subsection itself is flagged so blank-space taps can be reported.
        setNeedNotifyBlankSpaceTapped();
    }

    public boolean isInDetailSection() {
        return inDetailSection;
    }

    /**
     * Reads the options from the definition rather than the cached fields. With grow allowed it
     * returns the max height, or 0 when none is set (0 meaning unlimited); otherwise the explicit
     * height. Example: grow with max 200 gives 200; no grow with explicit height 80 gives 80.
     */
    public float getMaxHeight() {
        RWSubSectionDef rwSubFormat = (RWSubSectionDef) getRwNode().getNodeDef();
        float lMaxHeight;
        boolean heightCanGrow = rwSubFormat.getHeightCanGrowOption();
        lMaxHeight = rwSubFormat.getMaxHeight();
        RectF lExplicitFrame = getExplicitFrame();
        float height ;
        if (heightCanGrow) {
            if (lMaxHeight > 0) {
                height = lMaxHeight;
            } else {
                height = 0f;
            }
        } else {
            height = lExplicitFrame.height();
        }
        return height;
    }

    /**
     * Returns 0 when height may shrink, else the explicit height, so a fixed-height subsection
     * reports its explicit height as both minimum and maximum.
     */
    public float getMinHeight() {
        RWSubSectionDef rwSubFormat = (RWSubSectionDef) getRwNode().getNodeDef();
        float height = 0;
        boolean heightCanShrink = rwSubFormat.getHeightCanShrinkOption();
        RectF lExplicitFrame = getExplicitFrame();

        if( !heightCanShrink ){
            height = lExplicitFrame.height() ;
        }
        return height;
    }

    /**
     * With no definition, every dimension may grow and shrink and no caps apply, so measure()
     * sizes the frame exactly to its children.
     */
    private void readPropertiesFromModel() {
        RWSubSectionDef rwSubFormat = (RWSubSectionDef)getRwNode().getNodeDef();
        if (rwSubFormat != null) {
            heightCanGrow = rwSubFormat.getHeightCanGrowOption();
            heightCanShrink = rwSubFormat.getHeightCanShrinkOption();
            widthCanGrow = rwSubFormat.getWidthCanGrowOption();
            widthCanShrink = rwSubFormat.getWidthCanShrinkOption();
            maxHeight = rwSubFormat.getMaxHeight();
            maxWidth = rwSubFormat.getMaxWidth();
        } else {
            heightCanGrow = true;
            heightCanShrink = true;
            widthCanGrow = true;
            widthCanShrink = true;
            maxHeight = 0;
            maxWidth = 0;
        }
    }
}
