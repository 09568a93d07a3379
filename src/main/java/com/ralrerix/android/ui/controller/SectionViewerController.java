package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWSectionDef;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.mainpulation.GroupBySelectionManipulation;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.SectionViewer;
import com.ralrerix.android.ui.view.TwoDScrollView;
import com.ralrerix.android.utils.FormatUtils;

import java.util.HashMap;
import java.util.List;

/**
 * The Controller for section.
 * 
 */
public class SectionViewerController extends ViewerContainerController {

 
    SectionViewer sectionViewer;
    
    /*
     * The height if all children are horizontal oriented.
     * If this value is -1, means this node doesn't have horizontal children. 
     */
    float heightForHorizChildren    = -1;
    
    /*
     * True iff the section is a docked one.
     */
    boolean isDocked                = false;
    
    /*
     * The view for docked section.
     */
    DockSectionContainer dockContainer;
    
    /*
     * The background color of the layout where this section is located.
     * If it's 0, means the layout is transparent. 
     * 
     * As we have 2 part in docked section: section viewer and dock container (for page mode).
     * To avoid multiple times of synchronization, just sync to dock container as the declaration below.
     */
    private int layoutColor = 0;

    /**
     * Create Section constroller.
     */
    SectionViewerController(Commander iCommander, RWNode iModel) {
        
        super(iCommander, iModel);
        
        // Unit type 6 marks a section header and 7 a section footer. Only docked ones are
        // registered with the root controller, and the last one built of each type replaces any
        // earlier one.
        RWSectionDef def = (RWSectionDef)getRwNode().getNodeDef();
        int sectionType = def.getUnitType();
        
        isDocked = def.isDockedSection();
        
        if (isDocked) {
            
            if (sectionType == EnumRWUnitTypes.RWUNIT_PAGE_HEADER){ // section header
                
                getRootViewerController().dockedHeaderController = this;
            }
            else if (sectionType == EnumRWUnitTypes.RWUNIT_PAGE_FOOTER) { // section footer
                
                getRootViewerController().dockedFooterController = this;
            }
            
        }
        
    }

    @Override
    public void createViewer() {

        // The section viewer is built first so that a docked section can wrap it in the dock
        // container below.
        sectionViewer = new SectionViewer(getCommander().getDocumentViewerActivity(), this);
        
        Context lContext = getCommander().getDocumentViewerActivity();
        
        IViewerContainer viewer = null;
        
        RWSectionDef def = (RWSectionDef)getRwNode().getNodeDef();
        boolean docked = def.isDockedSection();
        
        
        RWNodeFormat lFormat = def.getFormat();     
        Drawable background = null;
        if(lFormat != null) {
            background = FormatUtils.getBackground(lFormat, lContext);
            sectionViewer.setBackgroundDrawable(background);
        }

        
        if (docked) {
            
            dockContainer = new DockSectionContainer(getCommander().getDocumentViewerActivity());
            // When docked, the dock container is what gets registered and added to the parent.
            // Children still go into sectionViewer, through getViewerContainerForChildController.
            dockContainer.addView(sectionViewer);

            // The section viewer is sized from actualFrame here. syncActualFrameToViewer sizes it
            // again once the frame changes.
            updateViewerLayoutParam();
            
            viewer = dockContainer;
            
            // applyLayoutColor may run before this viewer exists and only stores the color then,
            // so the stored color is applied here.
            if (layoutColor != 0) {
                applyLayoutBackgroundColor();
            }
        }
        else {
            
            viewer = sectionViewer;
        }
        
        setViewer(viewer);
        
        IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
        // The outer viewer is added to the nearest parent container: the dock container when
        // docked, otherwise the section viewer.
        lContainer.addViewer(viewer);

        setElevationInLollipop();
    }

    /**
     * Both overrides do nothing. Child viewers are added to the inner section viewer, never to
     * this container.
     */
    public class DockSectionContainer extends TwoDScrollView implements IViewerContainer {
        public DockSectionContainer(Context context) {
            super(context);
        }

        @Override
        public void destroyViewer() {
            
        }
        @Override
        public void addViewer(IViewer iViewer) {
            
        }
    }
    
    /**
     * Override parent virtual function.
     * Return self.viewer as this node is container.
     */
    public IViewerContainer getViewerContainerForChildController(IViewerController iController) {

        // This is the same viewer for docked and undocked sections. The dock container only holds
        // this one view.
        return sectionViewer;
    }
    
    
    /**
     * Override Viewer Controller's method.
     * The section doesn't have width/height but decide by its children.
     */
    public void measure() {
        
        // The measured frame comes from the children alone, always with left and top at 0.
        measureByFittingChildrenInTwoOrientations(this);
    }

    /*
     * Override Viewer Controller's method.
     * Need override align and don't use super's algorithm.
     * If neither self nor parent is horizontal, take the parent's width;
     * otherwise take the parent's height for horizontal children.
     */
    public void align() {
        
        boolean isSelfHorizontal = isControllerHorizontalOriented(this);
        boolean isParentHorizontal = isControllerHorizontalOriented(getParentController());
        
        // A section inside a horizontal parent takes the parent's shared row height, so every
        // section in one row ends up the same height.
        if (isSelfHorizontal || isParentHorizontal == true) {
            
            alignBySettingSameHorizHeightAsParent(this);
        }
        else {
            
            alignBySettingSameWidthAsParent();
        }
        
        // This runs after the actual frame is set, because docked sections resize the section
        // viewer from it.
        syncActualFrameToViewer();
    }

    /**
     * Override Viewer Controller's method.
     * No UI to update for section but need do something.
     */
    public void handleEvent(HashMap<String, Object> eventInfo) {
    
        if(eventInfo == null)
            return; 
        
        String renderParentKey = null;
        
        if (Commander.isUsingManipulations == true) {
            
            GroupBySelectionManipulation lManipulation = Manipulation.getManipulation(eventInfo, GroupBySelectionManipulation.class );
            if (lManipulation != null) {
                renderParentKey = lManipulation.getRenderNodeParentKey();
            }
        }
        else {
            renderParentKey = (String)eventInfo.get("RENDER_GROUPBY_PARENT_KEY");
        }
        
        IViewerController.HandleEventCallback lCallback = (IViewerController.HandleEventCallback)eventInfo.get("HANDLE_EVENT_CALLBACK");
        // A key match means this section is the group-by section. The group-by controller then
        // gets the callback (possibly null) and notifies it, instead of this method.
        if (renderParentKey != null && renderParentKey.equals(getRwNode().getKey())) { /*self is groupby*/
            
            getRootViewerController().getGroupbyViewerController().updateGroupbySection(this, lCallback);
        }
        else {
            
            if (lCallback != null) {
                lCallback.notifyAllHandleEventPhases(this);
            }
        }
    }
    
    
    /**
     * If the dock section has more contents than the dockview width/height, it should display a scrollbar, like a common section.
     * So for dock section, after basic operation, the section viewer's layout is updated to the actual frame.
     */
    public void syncActualFrameToViewer() {
        
        super.syncActualFrameToViewer();
        
        // The docked section viewer is resized to the actual frame, so content larger than the
        // dock area scrolls inside the dock container.
        if (isDocked == true && isViewerVisible() == true) {
            
            updateViewerLayoutParam();
        }
    }
    
    /**
     * Need override updateViewerOnScreenStatus handle dockSection.
     * A docked section is always considered on screen.
     */
    @Override
    public boolean updateViewerOnScreenStatus(RectF iScreenRect) {
        
        // Docked sections skip the screen-rect test and are always reported as on screen.
        boolean onScreen = true;
        
        if (isDocked == false) {
            
            onScreen = super.updateViewerOnScreenStatus(iScreenRect);
        }
        
        setViewerOnScreen(onScreen);
        
        return onScreen;
    }
    
    /*
     * Docked sections override the status of their child viewers.
     */
    public boolean shouldOverrideChildViewersStatus() {
        
        boolean shouldOverride = false;
        if (isDocked == true) {
            
            shouldOverride = true;
        }
        return shouldOverride;
    }
    
    
    
    /******************** Section's calculation for children Horizontally *******************************/
    
    
    public void setHeightForHorizChildren(float height) {
        
        heightForHorizChildren = height;
    }

    public float getHeightForHorizChildren() {
        
        return heightForHorizChildren;
    }
    
    
    /**
     * endIndex is the index of the last visible child placed in the row, so it is below
     * startIndex when nothing was placed.
     */
    static class AlignValuesFotHorizList {
        
        float width     = 0;
        float height    = 0;
        
        int startIndex  = 0;
        int endIndex    = 0;
    }
    
    
    /*
     * Culculation helper. Shared by section and layout.
     */
    public static void measureByFittingChildrenInTwoOrientations(IViewerContainerController containerController) {
        
        float lCurrentRight  = 0;
        float lCurrentBottom = 0;
        
        List<IViewerController> childControllers = containerController.getChildControllers();
        boolean isSelfHorizontal = isControllerHorizontalOriented(containerController);
        
        /*
         * Section's algorithm: 
         * If self is horizontal, we just make all children to be horizontal.
         */
        if (isSelfHorizontal == true) {
            
            // A horizontal container lays out all children in a single row from index 0 at top 0.
            // That row's width and height become the container's size.
            AlignValuesFotHorizList ret = measureByFittingChildrenHorizontally(containerController, 0, true, lCurrentBottom);
            lCurrentRight = ret.width;
            lCurrentBottom = ret.height;
        }
        /*
         * If this is not horizontal oriented, first 
         * make children who is horizontal a group, 
         * make other children are vertical.
         */
        else {
        
            for (int i = 0; i < childControllers.size(); i++) {
                
                IViewerController lChildController = childControllers.get(i);
                RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
                boolean isChildHorizontal = isControllerHorizontalOriented(lChildController);
                
                // A child with no measured frame, or a hidden one, takes no space and moves
                // neither the bottom nor the right edge.
                if (lChildMeasuredFrame != null && lChildController.isViewerVisible() == true) {
                    
                    // group the horizontal children
                    if (isChildHorizontal == true) {
                        
                       // A run of horizontal children forms one row at the current bottom. The row
                       // adds its tallest child's height. Example: rows of heights 40 and 25 stack
                       // to a bottom of 65.
                       AlignValuesFotHorizList ret = measureByFittingChildrenHorizontally(containerController, i, isSelfHorizontal, lCurrentBottom);
                       lCurrentBottom += ret.height;
                       lCurrentRight = Math.max(lCurrentRight, ret.width);
                       
                       // The loop's increment moves on from ret.endIndex, the index of the last
                       // visible child placed in the row.
                       i = ret.endIndex;
                    }
                    // other children set them to vertical
                    else {
                        
                        float lChildHeight = lChildMeasuredFrame.height();
                        
                        // A vertical child keeps its own left and width. Only its top moves to the
                        // running bottom.
                        lChildMeasuredFrame.top = lCurrentBottom;
                        lChildMeasuredFrame.bottom = lChildMeasuredFrame.top + lChildHeight;
                        
                        lChildController.setMeasuredFrame(lChildMeasuredFrame);
                        
                        lCurrentBottom += lChildHeight;
                        
                        // The right edge uses the child's right, not its width, so a left offset
                        // widens the container.
                        lCurrentRight = Math.max(lCurrentRight, lChildMeasuredFrame.right);
                    }
                }
            }
        }
        
        containerController.setMeasuredFrame(new RectF(0, 0, lCurrentRight, lCurrentBottom));   // left/top should be 0 to fit parent's algorithm
    }
    
    
    
    /*
     * Culculation helper. Make children able to be horizontally fitted.
     */
    private static AlignValuesFotHorizList measureByFittingChildrenHorizontally(IViewerContainerController containerController, int startIndex, boolean isSelfHorizontal, float top) {
        
        AlignValuesFotHorizList ret = new AlignValuesFotHorizList();
        
        // Starting one before startIndex lets an empty row report endIndex < startIndex.
        int endIndex            = startIndex - 1;
        float lChildLeft        = 0;
        float lChildMaxHeight   = 0;
        List<IViewerController> childControllers = containerController.getChildControllers();
        
        for (int i = startIndex; i < childControllers.size(); i++) {
            
            IViewerController lChildController = childControllers.get(i);
            RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
            boolean isChildHorizontal = isControllerHorizontalOriented(lChildController);
            
            // Under a horizontal container every child joins the row. Otherwise the row ends at
            // the first non-horizontal child. Hidden horizontal children are skipped without
            // ending it.
            if (isSelfHorizontal == true || isChildHorizontal == true) {
                
                if (lChildMeasuredFrame != null && lChildController.isViewerVisible() == true) {
                    
                    float lChildHeight = lChildMeasuredFrame.height();
                    float lChildWidth = lChildMeasuredFrame.width();
                    
                    // Children are packed left to right from 0. Example: widths 100 and 60 get
                    // lefts 0 and 100, and a row width of 160.
                    lChildMeasuredFrame.left = lChildLeft; 
                    lChildMeasuredFrame.right = lChildMeasuredFrame.left + lChildWidth; 
                    lChildMeasuredFrame.top = top;
                    lChildMeasuredFrame.bottom = lChildMeasuredFrame.top + lChildHeight;

                    lChildLeft += lChildWidth;
                    lChildMaxHeight = Math.max(lChildMaxHeight, lChildHeight);
                    
                    lChildController.setMeasuredFrame(lChildMeasuredFrame);
                    
                    endIndex = i;
                }
            }
            else {
                
                break;
            }
        }
        
        // Each row overwrites the container's value, so after several rows the last row's height
        // remains; alignBySettingSameHorizHeightAsParent therefore finds each row's own height
        // under a vertical container. A row with no visible child stores 0, not -1.
        setControllerHeightForHorizChildren(containerController, lChildMaxHeight);
        
        ret.startIndex = startIndex;
        ret.endIndex = endIndex;
        ret.width = lChildLeft;
        ret.height = lChildMaxHeight;
        
        return ret;
    }
    
    
    
    /*
     * Culculation helper.
     * This is the same action with IViewerController's alignBySettingSameWidthAsParent
     * but set height to parent's heightForHorizChildren.
     */
    public static void alignBySettingSameHorizHeightAsParent(IViewerContainerController controller) {
        
        RectF lSelfFrame = controller.getMeasuredFrame();
        IViewerContainerController parentController = controller.getParentController();
        
        if (parentController != null && lSelfFrame != null) {
            
            float height = getControllerHeightForHorizChildren(parentController);
            // Under a vertical parent, rows of horizontal children may differ in height: each
            // section takes its own row's.
            if (!isControllerHorizontalOriented(parentController)) {
                height = getRowHeightForHorizChildren(parentController, lSelfFrame.top);
            }
            
            RectF lActualFrame = new RectF(lSelfFrame);
            
            // -1 means the parent has no horizontal children, and the height is left alone.
            // Otherwise the bottom is stretched or shrunk to the parent's row height.
            if (-1 != height && lSelfFrame.height() != height) {
                
                lActualFrame.bottom = lSelfFrame.top + height;
                
                setControllerHeightForHorizChildren(controller, lActualFrame.height());
            }
            
            controller.setActualFrame(lActualFrame);
        }
        else if (lSelfFrame != null) {
            
            // Without a parent, the measured frame object itself becomes the actual frame, with no
            // copy made.
            controller.setActualFrame(lSelfFrame);
        }
    }
    
    /*
     * Culculation helper. The height of the row that measureByFittingChildrenHorizontally placed
     * at top: its tallest visible horizontal child.
     */
    private static float getRowHeightForHorizChildren(IViewerContainerController containerController, float top) {
        
        float height = 0;
        for (IViewerController lChildController : containerController.getChildControllers()) {
            RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
            if (lChildMeasuredFrame != null && lChildController.isViewerVisible() == true
                    && isControllerHorizontalOriented(lChildController) && lChildMeasuredFrame.top == top) {
                height = Math.max(height, lChildMeasuredFrame.height());
            }
        }
        return height;
    }
    
    /*
     * Culculation helper.
     * True iff the controller is a section whose definition is horizontal oriented.
     */
    public static boolean isControllerHorizontalOriented(IViewerController controller) {
        
        boolean isHorizontal = false;
        // Only sections can be horizontal. Null, layouts and every other controller report false.
        if (controller != null && (controller instanceof SectionViewerController)) {
            
            SectionViewerController sectionController = (SectionViewerController)controller;
            RWSectionDef lDef = (RWSectionDef)sectionController.getRwNode().getNodeDef();
            isHorizontal = lDef.isHorizontalOriented();
        }
        
        return isHorizontal;
    }
    
    /*
     * Culculation helper.
     * Set memeber's heightForHorizChildren value.
     * If out of use, move to IViewerController.
     */
    public static void setControllerHeightForHorizChildren(IViewerContainerController containerController, float height) {
        
        if (containerController != null) {
            
            // Controllers that are neither sections nor layouts are ignored silently.
            if (containerController instanceof SectionViewerController) {
                
                ((SectionViewerController)containerController).setHeightForHorizChildren(height);
            }
            else if (containerController instanceof LayoutViewerController) {
                
                ((LayoutViewerController)containerController).setHeightForHorizChildren(height);
            }
        }
    }
    
    /*
     * Culculation helper.
     * Get memeber's heightForHorizChildren value.
     * If out of use, move to IViewerController.
     */
    public static float getControllerHeightForHorizChildren(IViewerContainerController containerController) {
        
        // Null and unsupported controllers give -1, the same value as "no horizontal children".
        float ret = -1;
        if (containerController != null) {
            
            if (containerController instanceof SectionViewerController) {
                
                ret = ((SectionViewerController)containerController).getHeightForHorizChildren();
            }
            else if (containerController instanceof LayoutViewerController) {
                
                ret = ((LayoutViewerController)containerController).getHeightForHorizChildren();
            }
        }
        
        return ret;
    }

    /*
     * Apply the background color of a layout.
     */
    public void applyLayoutColor(int color) {
        
        // The color is kept even when there is no dock container yet. createViewer applies it
        // later.
        layoutColor = color;
        
        if (isDocked == true && dockContainer != null) {
            applyLayoutBackgroundColor();
        }
    }
    
    private void updateViewerLayoutParam() {
        
        if (sectionViewer != null) {
            
            // actualFrame is in backend units and is converted to scaled pixels before sizing the
            // viewer.
            RectF lScaledActualFrame = new RectF(actualFrame);
            
            lScaledActualFrame = FormatUtils.backendRectFToPixelRectFScaled(lScaledActualFrame, this);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(lScaledActualFrame.width()), Math.round(lScaledActualFrame.height()));
            
            params.topMargin = 0;
            params.leftMargin = 0;
            
            int lScreenWidth = Utils.getDocumentAvailableWidth(getActivity());
            
            RootViewerController lRootViewerController = getRootViewerController();
            
            // In fit-to-page mode a section narrower than the screen is centered. Example: screen
            // 1080 and width 800 give a left margin of 140.
            if (lRootViewerController != null && lRootViewerController.isFitToPageMode() && Math.round(lScaledActualFrame.width()) < lScreenWidth) {
                params.leftMargin = (lScreenWidth - Math.round(lScaledActualFrame.width())) / 2;
            }
            
            sectionViewer.setLayoutParams(params);
        }
    }
    
    private void applyLayoutBackgroundColor() {
        
        // A color of 0 means a transparent layout, so no drawable is set and the current
        // background stays.
        if (isDocked == true && layoutColor != 0) {
            
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(layoutColor);
            
            dockContainer.setBackgroundDrawable(drawable);
        }
    }
}
