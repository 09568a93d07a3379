/*
 * Builds a tree of viewer controllers from a document model, or from one node as a subtree, on a
 * background thread, then hands the tree over to be measured and rendered. It acts as the
 * iterator's delegate: for each section, field group, template or control the iterator reports, it
 * asks a DocumentRenderDelegate for a controller type, creates the controller through
 * ViewerControllerFactory and attaches it to the state's parent controller. Rendering the whole
 * document first creates the root, layout-container and group-by controllers. Once the iterator
 * has finished, it either reports a finished phase when cancelled or a tree-ready phase and starts
 * rendering. Phases are posted to the render callback on the activity's UI thread.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.PerformanceDiagnosis;

import java.util.ArrayList;
import java.util.List;

public class DocumentRender implements
        IDocumentIteratorDelegate {

    /**
     * Policy for which controller type each node kind gets and which children of a section are
     * walked; a null type means no controller is created.
     */
    public static interface DocumentRenderDelegate {

        EnumViewerControllerType getControllerTypeForSection(RWNode iNode);

        EnumViewerControllerType getControllerTypeForFieldGroup(RWNode iNode);

        EnumViewerControllerType getControllerTypeForTemplate(RWNode iNode);

        EnumViewerControllerType getControllerTypeForControl(RWNode iNode);

        ArrayList<RWNode> getChildrenListToRender(BaseRWSection iNode);
    }

    /**
     * Phase codes passed to onDocumentRenderPhase; this class posts only the tree-ready and
     * finished codes.
     */
    public static interface DocumentRenderCallback {
        public static final int DocumentRenderViewerControllerTreeReady = 0;
        public static final int DocumentRenderFirstRoundMeasureEnd = 1;
        public static final int DocumentRenderViewerBackboneReady = 2;
        public static final int DocumentRenderMeasureEnd = 3;
        public static final int DocumentRenderViewerContentReady = 4;
        public static final int DocumentRenderGraphAnimationStarted = 5;
        public static final int DocumentRenderGraphAnimationFinished = 6;
        public static final int DocumentRenderFinished = 100;

        public void onDocumentRenderPhase(int phase);

    }

    /**
     * Default mapping used unless setRenderDelegate replaces it.
     */
    public static class DefaultDocumentRenderDelegate implements
            DocumentRenderDelegate {

        public EnumViewerControllerType getControllerTypeForSection(RWNode iNode) {

            EnumViewerControllerType lControllerType;

            RWEnums.EnumRWSectionType lSectionType = iNode.getNodeDef().getSectionType();

            // Maps the section type to a controller type; section types not listed fall back to
            // the plain section controller.
            switch (lSectionType) {
            
            case DssRWSectionContainer:
                
                // Container sections are cast to a panel stack definition, so every container
                // node's definition must be a RWPanelStackDef.
                RWPanelStackDef lPanelStackDef = (RWPanelStackDef) iNode.getNodeDef();
                if(lPanelStackDef.isShowAsInfoWindow()) {
                    
                    lControllerType = EnumViewerControllerType.ViewerControllerInfoWindowType;
                    
                } else {
                    lControllerType = EnumViewerControllerType.ViewerControllerPanelStackType;
                }
                break;

            case DssRWSectionBody:
            case DssRWSectionBodyFooter:
            case DssRWSectionBodyHeader:
            case DssRWSectionContent:
            case DssRWSectionDetails:
            case DssRWSectionGroupBySection:
            case DssRWSectionGroupByFooter:
            case DssRWSectionGroupByHeader:
            case DssRWSectionPageFooter:
            case DssRWSectionPageHeader:
            case DssRWSectionReportFooter:
            case DssRWSectionReportHeader:

                lControllerType = EnumViewerControllerType.ViewerControllerSectionType;
                break;

            case DssRWSectionSubSection:
                lControllerType = EnumViewerControllerType.ViewerControllerSubSectionType;
                break;

            case DssRWSectionPanel:

                lControllerType = EnumViewerControllerType.ViewerControllerPanelType;
                break;

            case DssRWSectionGeneric:
                
                lControllerType = EnumViewerControllerType.ViewerControllerLayoutType;
                break;

            default:
                lControllerType = EnumViewerControllerType.ViewerControllerSectionType;
                break;
            }

            return lControllerType;
        }

        public EnumViewerControllerType getControllerTypeForFieldGroup(RWNode iNode) {

            return EnumViewerControllerType.ViewerControllerFieldGroupType;
        }

        /**
         * Returns the template type only for the five template unit types; any other unit type
         * yields null and so gets no controller.
         */
        public EnumViewerControllerType getControllerTypeForTemplate(RWNode iNode) {

            EnumViewerControllerType lControllerType = null;

            switch (iNode.getNodeDef().getUnitType()) {

            case EnumRWUnitTypes.RWUNIT_WIDGET:
            case EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION:
            case EnumRWUnitTypes.RWUNIT_GRID:
            case EnumRWUnitTypes.RWUNIT_GRAPH:
            case EnumRWUnitTypes.RWUNIT_GRIDGRAPH:

                lControllerType = EnumViewerControllerType.ViewerControllerTemplateType;
                break;

            default:
                break;

            }

            return lControllerType;
        }

        public EnumViewerControllerType getControllerTypeForControl(RWNode iNode) {

            return EnumViewerControllerType.ViewerControllerSelectorType;
        }

        /**
         * Returns a new list rather than the node's own child list, so clearing or adding here
         * leaves the model's children untouched.
         */
        public ArrayList<RWNode> getChildrenListToRender(BaseRWSection iNode) {

            List<RWNode> lAllChildNodes = iNode.getChildren();
            ArrayList<RWNode> lChildNodes = new ArrayList<RWNode>(lAllChildNodes);

            RWEnums.EnumRWSectionType lSectionType = iNode.getNodeDef().getSectionType();

            // Example: a panel stack with three panels yields one child, the current one; shown as
            // an info window it yields none, so the iterator submits no task for it.
            if (RWEnums.EnumRWSectionType.DssRWSectionContainer == lSectionType) {

                // a panel stack only renders its current panel, an info window none
                lChildNodes.clear();

                RWPanelStack lPanelStack = (RWPanelStack) iNode;
                RWPanelStackDef lPanelStackDef = (RWPanelStackDef) lPanelStack.getNodeDef();
                if(!lPanelStackDef.isShowAsInfoWindow()) {
                    
                    // The current panel is looked up by the stack's current panel key.
                    RWNode lCurrentPanel = lPanelStack.getChild(lPanelStack.getCurrentPanelKey());
                    lChildNodes.add(lCurrentPanel);
                }
            }

            return lChildNodes;
        }

    }

    
    Commander commander;
    DocumentIterator documentIterator;
    RootViewerController rootViewerController;
    IViewerContainerController containerController;

    /**
     * Volatile because it is set by cancelDocumentRendering on the caller's thread and read by
     * iterator tasks on worker threads.
     */
    volatile boolean isCancelled;
    boolean progressivelyShow = true;
    /**
     * Starts from the static default at construction time; later changes to the static field do
     * not affect existing instances.
     */
    boolean ignoreOffScreenControllers = DocumentRender.ignoreOffScreenControllersStatic;
    /**
     * Whether renderSubtree also reports the given node itself or only its descendants.
     */
    boolean isSubtreeRenderIncludeRoot = true;
    boolean renderViewerInnerContent = true;
    /**
     * Selects whether cancellation and rendering act on the root controller or on the container
     * controller.
     */
    boolean isRenderSubtree = false;

    DocumentRenderDelegate renderDelegate;
    DocumentRenderCallback renderCallback;
    
    /**
     * Set by onSection from a layout controller; once true, panel stacks, panels, field groups,
     * controls and all templates after the first one are skipped.
     */
    boolean hasFullScreenWidget = false;
    boolean isFirstTemplateRendered = false;
    
    public static boolean ignoreOffScreenControllersStatic = true;
    
    /**
     * The default render delegate is installed so the render methods can run without
     * setRenderDelegate being called.
     */
    public DocumentRender(Commander commander) {

        this.commander = commander;
        this.renderDelegate = new DefaultDocumentRenderDelegate();
    }

    /**
     * Runs on a new thread so the calling thread is not blocked while the tree is built and the
     * iterator is waited for.
     */
    public void renderDocument(final RWDocModel iDocModel) {
        
        isRenderSubtree = false;
        Thread t =new Thread(new Runnable() {
            
            public void run() {
                
                renderDocumentInternal(iDocModel);
            }
        });
        t.start();        
    }

    /**
     * Needs setContainerController called first, since the subtree's controllers attach to that
     * container.
     */
    public void renderSubtree(final RWNode iRWNode) {
        
        isRenderSubtree = true;
        Thread t =new Thread(new Runnable() {
            
            public void run() {
                
                renderSubtreeInternal(iRWNode);
            }
        });
        t.start();        
    }

    /**
     * Sets the flag that stops the walk, then cancels and tears down the controller tree of
     * whichever mode is running: the root for a document render, the container for a subtree
     * render.
     */
    public void cancelDocumentRendering() {

        isCancelled = true;

        if (null != getRootViewerController() && !isRenderSubtree) {
            getRootViewerController().cancelRenderingDownward();
            getRootViewerController().destroyControllerUpward();
        }
        if(null != getContainerController() && isRenderSubtree) {
            getContainerController().cancelRenderingDownward();
            getContainerController().destroyControllerUpward();
        }
    }

    /** delegate implements **/
    public void onSection(RWNode iNode, DocumentIterator.CurrentStepState iState) {

        EnumViewerControllerType lType = getRenderDelegate().getControllerTypeForSection(iNode);
        IViewerController lController = null;
        if (null != lType) {

            // ignore some widget controllers when docModel has full screen widget
            if (!hasFullScreenWidget || (lType != EnumViewerControllerType.ViewerControllerPanelStackType && lType != EnumViewerControllerType.ViewerControllerPanelType)) {
                lController = ViewerControllerFactory.newViewerController(lType, getCommander(), iNode);
            }
        }

        // The controller is attached only when there is a parent; if lController is still created
        // without one, it can still become the parent below.
        if (null != iState.parentViewerController && null != lController) {

            iState.parentViewerController.addChildController(lController);

            // determine whether the docModel has a full screen widget
            if(lController instanceof LayoutViewerController) {
                // Overwritten by each layout controller attached, so the last one processed sets
                // the value.
                hasFullScreenWidget = ((LayoutViewerController)lController).needDisplayFullScreenWidget();
            }
        }

        // A container section becomes the parent for its children; a non-container section leaves
        // the parent unchanged, so its children attach one level higher.
        if (null != lController && lController instanceof IViewerContainerController) {

            iState.parentViewerController = lController == null ? null : (IViewerContainerController) lController;
        }
    }

    /**
     * Adds a field group controller under the current parent unless a full-screen widget was
     * found; it needs a non-null parent in iState.
     */
    public void onFieldGroup(RWNode iNode, DocumentIterator.CurrentStepState iState) {

        EnumViewerControllerType lType = getRenderDelegate().getControllerTypeForFieldGroup(iNode);
        if (null != lType) {

            // if has full screen widget, ignore field group controllers
            if(!hasFullScreenWidget) {
                IViewerController lController = ViewerControllerFactory.newViewerController(lType, getCommander(), iNode);
                iState.parentViewerController.addChildController(lController);
            }
        }

    }

    /**
     * Example with a full-screen widget: templates A then B give A a controller and skip B;
     * without one, every template gets a controller.
     */
    public void onTemplate(RWNode iNode, DocumentIterator.CurrentStepState iState) {

        EnumViewerControllerType lType = getRenderDelegate().getControllerTypeForTemplate(iNode);
        if (null != lType) {

            // if has full screen widget, ignore all templates except the first one
            if(!hasFullScreenWidget || (hasFullScreenWidget && !isFirstTemplateRendered)) {
                IViewerController lController = ViewerControllerFactory.newViewerController(lType, getCommander(), iNode);
                iState.parentViewerController.addChildController(lController);
                
                // Set by the first template created, even when no full-screen widget is present,
                // so a widget detected later still skips every further template.
                if(!isFirstTemplateRendered) {
                    isFirstTemplateRendered = true;
                }
            }
        }
    }

    /**
     * Adds a selector controller for a control node unless a full-screen widget was found; it
     * needs a non-null parent in iState.
     */
    public void onControl(RWNode iNode, DocumentIterator.CurrentStepState iState) {

        EnumViewerControllerType lType = getRenderDelegate().getControllerTypeForControl(iNode);
        if (null != lType) {
            
            // if has full screen widget, ignore control controllers
            if(!hasFullScreenWidget) {
                IViewerController lController = ViewerControllerFactory.newViewerController(lType, getCommander(), iNode);
                iState.parentViewerController.addChildController(lController);
            }
        }
    }

    /**
     * Forwards to the render delegate so a custom delegate also decides which children the
     * iterator walks.
     */
    public ArrayList<RWNode> getChildrenListToRender(BaseRWSection iNode) {

        ArrayList<RWNode> lChildNodes = getRenderDelegate().getChildrenListToRender(iNode);
        return lChildNodes;
    }

    public boolean isRenderingCancelled() {

        return isCancelled();
    }

    /* protected methods */
    protected void renderDocumentInternal(RWDocModel iDocModel) {

        PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
        pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.CONTROLLERSBUILDING, null);

        // create viewer controller
        createRootViewerController(iDocModel);
        LayoutContainerViewerController layoutContainerViewerController = createLayoutContainerViewerController(iDocModel);

        String lCurrentLayoutKey = iDocModel.getCurrentLayoutKey();
        // The walk starts from the layout chosen by the model's current layout key.
        RWLayout lCurrentLayout = iDocModel.getData().getLayout(lCurrentLayoutKey);

        createGroupbyViewerController(lCurrentLayout);

        // create iterator and start iterating
        DocumentIterator lDocumentIterator = new DocumentIterator();
        lDocumentIterator.setCommander(getCommander());
        lDocumentIterator.setDocumentIteratorDelegate(this);

        setDocumentIterator(lDocumentIterator);

        // Inner-class instance, so it is created through the iterator that will use it.
        DocumentIterator.CurrentStepState lState = lDocumentIterator.new CurrentStepState();
        lState.parentViewerController = layoutContainerViewerController;
        lDocumentIterator.visitData(lCurrentLayout, lState, true);

        // wait for the document iterating finish
        lDocumentIterator.waitIteratingEnds();

        // A cancelled render reports only the finished phase and does not render the partial tree.
        if (isCancelled()) {

            postDocumentRenderFinished();
        } else {

            postViewerControllerTreeReadyMessage();
            // start measure & render viewer tree
            RootViewerController lRootViewerController = getRootViewerController();
            lRootViewerController.setProgressivelyShow(isProgressivelyShow());
            lRootViewerController.setIgnoreOffScreenControllers(isIgnoreOffScreenControllers());
            lRootViewerController.renderViewerTree(true, isRenderViewerInnerContent(), getRenderCallback());
        }

    }

    /**
     * Same flow as a document render but rooted at the preset container controller, and without
     * root, layout or group-by controllers.
     */
    protected void renderSubtreeInternal(RWNode iRwNode) {

        // create iterator and start iterating
        DocumentIterator lDocumentIterator = new DocumentIterator();
        lDocumentIterator.setCommander(getCommander());
        lDocumentIterator.setDocumentIteratorDelegate(this);
        setDocumentIterator(lDocumentIterator);

        DocumentIterator.CurrentStepState lState = lDocumentIterator.new CurrentStepState();
        lState.parentViewerController = getContainerController();
        lDocumentIterator.visitData(iRwNode, lState, isSubtreeRenderIncludeRoot());

        // wait for the document iterating finish
        lDocumentIterator.waitIteratingEnds();

        if (isCancelled()) {

            postDocumentRenderFinished();
        } else {

            postViewerControllerTreeReadyMessage();
            // start measure & render viewer tree
            IViewerContainerController lContainerController = getContainerController();
            
            // Marks the container's frame as not valid before rendering the new subtree in it.
            lContainerController.setFrameValid(false);
            lContainerController.setProgressivelyShow(isProgressivelyShow());
            lContainerController.setIgnoreOffScreenControllers(isIgnoreOffScreenControllers());
            getContainerController().renderViewerTree(true, isRenderViewerInnerContent(), getRenderCallback());

        }
    }

    /* inner methods */

    private RootViewerController createRootViewerController(RWDocModel iDocModel) {

        // Created with no node; setDocModel supplies the model. The commander is also given the
        // root when there is one.
        RootViewerController rootViewerController = (RootViewerController) ViewerControllerFactory.newViewerController(EnumViewerControllerType.ViewerControllerRootViewerContainerType, getCommander(), null);
        rootViewerController.setDocModel(iDocModel);
        setRootViewerController(rootViewerController);
        if(null != getCommander()) {
            getCommander().setRootViewerController(rootViewerController);
        }
        
        return rootViewerController;
    }

    private LayoutContainerViewerController createLayoutContainerViewerController(RWDocModel iDocModel) {

        // Added under the root as its child.
        LayoutContainerViewerController layoutContainerViewerController = (LayoutContainerViewerController) ViewerControllerFactory.newViewerController(EnumViewerControllerType.ViewerControllerLayoutContainerType, getCommander(), null);
        layoutContainerViewerController.setDocModel(iDocModel);

        getRootViewerController().addChildController(layoutContainerViewerController);

        return layoutContainerViewerController;
    }

    /**
     * The group-by controller is built from the layout's group-bys and added under the root only
     * when a root exists.
     */
    public GroupbyViewerController createGroupbyViewerController(RWLayout iCurrentLayout) {

        RWGroupBys lGroupBys = iCurrentLayout.getGroupBys();

        GroupbyViewerController lGroupbyViewerController = (GroupbyViewerController) ViewerControllerFactory.newViewerController(EnumViewerControllerType.ViewerControllerGroupByType, getCommander(), lGroupBys);

        if(null != getRootViewerController()) {
            getRootViewerController().addChildController(lGroupbyViewerController);
        }

        return lGroupbyViewerController;
    }

    private void postViewerControllerTreeReadyMessage() {

        postRenderingPhase(DocumentRenderCallback.DocumentRenderViewerControllerTreeReady);
    }

    private void postDocumentRenderFinished() {

        postRenderingPhase(DocumentRenderCallback.DocumentRenderFinished);
    }
    
    /**
     * Runs the callback on the activity's UI thread; with no callback nothing is posted, and
     * otherwise the commander must be able to return its activity.
     */
    private void postRenderingPhase(final int phase)
    {
        if (null != getRenderCallback()) {

            Activity lActivity = (Activity) getCommander().getDocumentViewerActivity();
            lActivity.runOnUiThread(new Runnable() {

                public void run() {

                    getRenderCallback().onDocumentRenderPhase(phase);
                }
            });
        }
    }

    /**
     * Reads the volatile flag, so worker tasks see a cancel made on another thread.
     */
    private boolean isCancelled() {

        return isCancelled;
    }

    /** getters & setters **/

    public RootViewerController getRootViewerController() {
        return rootViewerController;
    }

    public void setRootViewerController(RootViewerController rootViewerController) {
        this.rootViewerController = rootViewerController;
    }

    public Commander getCommander() {
        return commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    public DocumentIterator getDocumentIterator() {
        return documentIterator;
    }

    public void setDocumentIterator(DocumentIterator documentIterator) {
        this.documentIterator = documentIterator;
    }

    public IViewerContainerController getContainerController() {
        return containerController;
    }

    public void setContainerController(IViewerContainerController containerController) {
        this.containerController = containerController;
    }

    public boolean isSubtreeRenderIncludeRoot() {
        return isSubtreeRenderIncludeRoot;
    }

    public void setSubtreeRenderIncludeRoot(boolean isSubtreeRenderIncludeRoot) {
        this.isSubtreeRenderIncludeRoot = isSubtreeRenderIncludeRoot;
    }

    public boolean isProgressivelyShow() {
        return progressivelyShow;
    }

    public void setProgressivelyShow(boolean progressivelyShow) {
        this.progressivelyShow = progressivelyShow;
    }

    public boolean isIgnoreOffScreenControllers() {
        return ignoreOffScreenControllers;
    }

    public void setIgnoreOffScreenControllers(boolean ignoreOffScreenControllers) {
        this.ignoreOffScreenControllers = ignoreOffScreenControllers;
    }

    public boolean isRenderViewerInnerContent() {
        return renderViewerInnerContent;
    }

    public void setRenderViewerInnerContent(boolean renderViewerInnerContent) {
        this.renderViewerInnerContent = renderViewerInnerContent;
    }

    public DocumentRenderCallback getRenderCallback() {
        return renderCallback;
    }

    public void setRenderCallback(DocumentRenderCallback renderCallback) {
        this.renderCallback = renderCallback;
    }

    public DocumentRenderDelegate getRenderDelegate() {
        return renderDelegate;
    }

    public void setRenderDelegate(DocumentRenderDelegate renderDelegate) {
        this.renderDelegate = renderDelegate;
    }

}
