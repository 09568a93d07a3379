/*
 * Controls one template node that shows a grid, a graph, or both side by side, with an optional
 * title bar above them. The constructor reads the title-bar setting and creates only the
 * sub-controllers that the node's unit type needs. Each lifecycle call (create viewer, load model,
 * populate, align, rotate, events, destroy) reads getGridGraphMode and forwards to the grid
 * controller, the graph controller, or both. The fallback branch drives both sub-controllers,
 * which the constructor creates only for the grid-graph unit type. prepareFrame (run by align and
 * onDeviceDidRotate) turns the parent frame into pixels and splits it into mGridFrame and
 * mGraphFrame, which the sub-controllers read through the getters.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.TitleBarViewer;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.HashMap;

public class GridGraphViewerController {

    /**
     * Owning template controller; it supplies the commander, the node, the parent frame, the
     * scaling context and the parent chain used for fit mode.
     */
    protected TemplateViewerController templateViewerController;

    protected TitleBarViewerController titleBarViewerController;
    protected GridViewerController gridViewerController;
    protected GraphViewerController graphViewerController;

    protected Commander commander;
    protected RWNode rwNode;

    /**
     * Always false for a dashboard template; otherwise it follows the node definition's title-bar
     * flag.
     */
    protected boolean showTitleBar;

    /**
     * Template frame in scaled pixels, rebuilt by each prepareFrame; grid and graph frames are
     * laid out in its width and height, starting at origin 0,0.
     */
    protected RectF actualFrame;

    private RectF mGridFrame;
    private RectF mGraphFrame;

    /**
     * Scaled pixel height of the title bar; it is reset to 0 by loadProperties and is only
     * recomputed in prepareFrame when a title bar controller exists.
     */
    float mTitleBarHeight;

    public GridGraphViewerController(TemplateViewerController templateViewerController) {
        super();
        this.templateViewerController = templateViewerController;
        this.commander = templateViewerController.getCommander();
        this.rwNode = templateViewerController.getRwNode();
        // Must run first, because showTitleBar decides below whether a title bar controller is
        // built.
        loadProperties();
        if (this.showTitleBar) {
            this.titleBarViewerController = new TitleBarViewerController(this.rwNode, templateViewerController);
            RWTemplateDef lNodeDef = (RWTemplateDef) getRwNode().getNodeDef();
            this.titleBarViewerController.setCustomTitle(lNodeDef.getTitle());
        }
        if (isGrid() || isGridGraph()) {
            this.gridViewerController = new GridViewerController(this);
        }

        if (isGraph() || isGridGraph()) {
            this.graphViewerController = new GraphViewerController(this);
        }
    }

    /**
     * Adds the title bar before the content views and gives it full width and the current
     * mTitleBarHeight, which is 0 if prepareFrame has not yet run. Grid and graph views are added
     * with the layout params their own controllers set.
     */
    public IViewer createViewer() {
        GridGraphViewer lGridGraphViewer = new GridGraphViewer(getCommander().getDocumentViewerActivity(), this);
        if (this.showTitleBar) {
            RelativeLayout.LayoutParams lTitlebarLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) this.mTitleBarHeight);
            lGridGraphViewer.addView(this.titleBarViewerController.getTitleBarViewer(), lTitlebarLayoutParams);
        }

        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            GridViewer lGridViewer = this.gridViewerController.createViewer();
            lGridGraphViewer.addView(lGridViewer, lGridViewer.getLayoutParams());
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.createViewer();
            GraphViewer lGraphViewer = this.graphViewerController.getGraphViewer();
            lGridGraphViewer.addView(lGraphViewer, lGraphViewer.getLayoutParams());
        }else {
            GridViewer lGridViewer = this.gridViewerController.createViewer();
            lGridGraphViewer.addView(lGridViewer, lGridViewer.getLayoutParams());
            
            this.graphViewerController.createViewer();
            GraphViewer lGraphViewer = this.graphViewerController.getGraphViewer();
            lGridGraphViewer.addView(lGraphViewer, lGraphViewer.getLayoutParams());
        }
        return lGridGraphViewer;
    }

    public void handleEvent(HashMap<String, Object> eventInfo) {

        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            // In grid-only mode the no-pinch-zoom column widths are flagged for reset before the
            // grid handles the event.
            this.gridViewerController.setNeedResetNoPinchZoomColWidth(true);
            this.gridViewerController.handleEvent(eventInfo);
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.handleEvent(eventInfo);
        }else {
            // grid and graph both handle the event; the original callback fires
            // only after both of them have finished
            IViewerController.HandleEventCallback callback =
                    (eventInfo == null) ? null : (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
            if (callback != null) {
                Commander.ZeroTriggerHandleEventCallback lZeroTriggerCallback =
                        new Commander.ZeroTriggerHandleEventCallback(2, callback);
                // The wrapper replaces the entry in the same map that both controllers receive, so
                // each one counts down the shared wrapper; with no callback, or a null map, the
                // map is forwarded unchanged.
                eventInfo.put("HANDLE_EVENT_CALLBACK", lZeroTriggerCallback);
            }
            this.gridViewerController.handleEvent(eventInfo);
            this.graphViewerController.handleEvent(eventInfo);
        }
    }

    /**
     * Forwards model loading to whichever sub-controllers the current unit type uses.
     */
    public void loadModel() {
        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.gridViewerController.loadModel();
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.loadModel();
        }else {
            this.gridViewerController.loadModel();
            this.graphViewerController.loadModel();
        }
    }

    /**
     * Forwards content population in the same grid, graph, or both pattern as loadModel.
     */
    public void populateViewerContent() {
        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.gridViewerController.populateViewerContent();
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.populateViewerContent();
        }else {
            this.gridViewerController.populateViewerContent();
            this.graphViewerController.populateViewerContent();
        }
    }

    public void align() {
        // The title bar layout is only refreshed once the template viewer exists, since it changes
        // the layout params of an already created view.
        if (this.templateViewerController.getViewer() != null) {
            updateTitleBarForRotation();
        }
        // Frames are rebuilt before the sub-controllers align, because their align reads
        // getGridFrame and getGraphFrame.
        prepareFrame();

        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.gridViewerController.align();
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.align();
        }else {
            this.gridViewerController.align();
            this.graphViewerController.align();
        }
    }

    public void onDeviceDidRotate(Runnable completionRunnable) {

        if (templateViewerController.isFrameValid) {
            updateTitleBarForRotation();
        }
        prepareFrame();

        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.gridViewerController.onDeviceDidRotate(completionRunnable);
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.onDeviceDidRotate(completionRunnable);
        }else {
            this.gridViewerController.onDeviceDidRotate(completionRunnable);
            // In combined mode only the grid receives the completion runnable, so it is handed
            // over once rather than once per sub-controller.
            this.graphViewerController.onDeviceDidRotate(null);
        }
    }

    /**
     * Recomputes actualFrame, mTitleBarHeight and the grid/graph split. A null parent frame gives
     * an empty RectF, so every derived frame has zero size.
     */
    private void prepareFrame() {

        RectF parentFrame = new RectF();
        if (templateViewerController.getActualFrame() != null) {
            // Works on a copy so the template controller's own rectangle is not the object passed
            // to the conversion.
            parentFrame = new RectF(templateViewerController.getActualFrame());
        }

        this.actualFrame = FormatUtils.backendRectFToPixelRectFScaled(parentFrame, getTemplateViewerController());
        if (titleBarViewerController != null) {
            this.mTitleBarHeight =
                    FormatUtils.backendPixelsToPixelsScaled(titleBarViewerController.getTitlebarHeight(),
                            templateViewerController);
        }
        loadFrameForGridGraphMode();
    }

    /**
     * Rebuilds the title bar's layout params with the scaled height and reapplies its title
     * format; it does nothing when the title bar is hidden.
     */
    private void updateTitleBarForRotation() {
        if (isShowTitleBar()) {
            RelativeLayout.LayoutParams lTitlebarLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                            FormatUtils.backendPixelsToPixelsScaledInt(titleBarViewerController.getTitlebarHeight(),
                                    templateViewerController));
            getTitleBarViewerController().getTitleBarViewer().setLayoutParams(lTitlebarLayoutParams);
            getTitleBarViewerController().resetTitleFormat();
        }
    }

    /**
     * Places a child view with absolute margins, rounding every edge; for example, frame 10.4,
     * 20.6 to 110.4, 70.6 gives width 100, height 50, leftMargin 10 and topMargin 21.
     */
    public void syncActualFrameToViewer(View iViewer, RectF iFrame) {

        RelativeLayout.LayoutParams lLayoutParams =
                new RelativeLayout.LayoutParams(Math.round(iFrame.width()), Math.round(iFrame.height()));
        lLayoutParams.leftMargin = Math.round(iFrame.left);
        lLayoutParams.topMargin = Math.round(iFrame.top);
        iViewer.setLayoutParams(lLayoutParams);

    }
    /**
     * Forwards teardown in the same grid, graph, or both pattern as the other lifecycle calls.
     */
    public void destoryController() {
        int lGridGraphMode = getGridGraphMode();
        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.gridViewerController.destroyController();
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.graphViewerController.destroyController();
        }else {
            this.gridViewerController.destroyController();
            this.graphViewerController.destroyController();
        }
    }

    public void loadProperties() {
        this.showTitleBar = templateViewerController.isVIDashboard() ? false : rwNode.getNodeDef().hasTitlebar();
        this.mTitleBarHeight = 0;
    }

    /**
     * Single-view modes get the whole frame below the title bar. Combined mode reads "ga" as a
     * percentage (for example 40 becomes 0.4) and "ggp" as the grid position, where 0 is top, 1 is
     * bottom, 2 is left and any other value is right.
     */
    public void loadFrameForGridGraphMode() {

        int lGridGraphMode = getGridGraphMode();

        if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRID) {
            this.mGridFrame =
                    new RectF(0, this.mTitleBarHeight, getActualFrame().width(), getActualFrame().height());
        }else if (lGridGraphMode == EnumRWUnitTypes.RWUNIT_GRAPH) {
            this.mGraphFrame =
                    new RectF(0, this.mTitleBarHeight, getActualFrame().width(), getActualFrame().height());
        } else {
            float lWidth = getActualFrame().width();
            float lHeight = getActualFrame().height();

            float lDividedRatio = templateViewerController.getRwNode().getNodeDef().getFormat().getLongProperty("ga") * 0.01f;

            int lGridPosition = (int) templateViewerController.getRwNode().getNodeDef().getFormat().getLongProperty("ggp");

            if (lGridPosition == 0) {
                // Grid on top
                this.mGridFrame = new RectF(0, mTitleBarHeight, lWidth, mTitleBarHeight + (lHeight - mTitleBarHeight) * lDividedRatio);
                this.mGraphFrame = new RectF(0, this.mGridFrame.bottom, lWidth, lHeight);
            } else if (lGridPosition == 1) {
                // Grid at the bottom
                this.mGraphFrame = new RectF(0, mTitleBarHeight, lWidth, (lHeight - mTitleBarHeight) * (1 - lDividedRatio) + mTitleBarHeight);
                this.mGridFrame = new RectF(0, this.mGraphFrame.bottom, lWidth, lHeight);
            } else if (lGridPosition == 2) {
                // Grid on the left
                this.mGridFrame = new RectF(0, mTitleBarHeight, lWidth * lDividedRatio, lHeight);
                this.mGraphFrame = new RectF(mGridFrame.right, mTitleBarHeight, lWidth, lHeight);
            } else {
                // Grid on the right
                this.mGraphFrame = new RectF(0, mTitleBarHeight, (1 - lDividedRatio) * lWidth, lHeight);
                this.mGridFrame = new RectF(mGraphFrame.right, mTitleBarHeight, lWidth, lHeight);
            }
        }

    }

    /**
     * Stretches mGridFrame so the grid reaches the fit-to-content root frame's right or bottom
     * edge, but never below a 200-unit minimum or the template's own size. The grid-mode check
     * only runs when Java assertions are enabled.
     */
    public void preAdjustGridFrameForFitMode(boolean iWidthFit, boolean iHeightFit) {

        assert getGridGraphMode() == EnumRWUnitTypes.RWUNIT_GRID;

        RectF lActualFrame = templateViewerController.getActualFrame();
        int lX = 0;
        int lY = 0;

        if (this.titleBarViewerController != null) {
            // Starting lY at the title bar height means the remaining height is measured from
            // below the title bar.
            lY = titleBarViewerController.getTitlebarHeight();
        }
        // accumulate the offset of this template up to the root container
        IViewerContainerController lParent = templateViewerController.getParentController();
        while (lParent != null) {
            RectF lParentActualFrame = lParent.getActualFrame();
            if (lParentActualFrame != null) {
                // Adds this level's offset from its parent, then climbs one level; the loop stops
                // after adding the root controller's level, so lX and lY are unscaled offsets from
                // the root.
                lX = (int) (lX + (lActualFrame.left - lParentActualFrame.left));
                lY = (int) (lY + (lActualFrame.top - lParentActualFrame.top));
            }

            if (lParent instanceof RootViewerController) {
                break;
            }
            lParent = lParent.getParentController();
            lActualFrame = lParentActualFrame;
        }
        RectF rootFrame = templateViewerController.getRootViewerController().getFitToContentContraintFrame();
        int lRootWidth = FormatUtils.backendPixelsToPixelsScaledInt(rootFrame.width(), templateViewerController.getRootViewerController());
        int lRootHeight = FormatUtils.backendPixelsToPixelsScaledInt(rootFrame.height(), templateViewerController.getRootViewerController());

        if (iWidthFit) {
            // Minimum width is the larger of 200 and the template width. Example at scale 1: root
            // 1000, lX 300, template 150 gives remaining 700 against minimum 200, so the grid
            // becomes 700 wide.
            int lLeastWidth = FormatUtils.backendPixelsToPixelsScaledInt(Math.max(200, Math.round(templateViewerController.getActualFrame().width())), templateViewerController);
            int lRemainWidth = lRootWidth - FormatUtils.backendPixelsToPixelsScaledInt(lX, templateViewerController);

            if (lRemainWidth < lLeastWidth) {
                lRemainWidth = lLeastWidth;
            }

            if (lRemainWidth != mGridFrame.width()) {
                mGridFrame.right = mGridFrame.left + lRemainWidth;
            }
        }

        if (iHeightFit) {
            // Minimum height is the larger of 200 and the template height minus the title bar
            // height, so the title bar is not counted as grid space.
            int lLeastHeight = FormatUtils.backendPixelsToPixelsScaledInt(Math.max(200, Math.round(templateViewerController.getActualFrame().height()) - ((this.titleBarViewerController != null) ? this.titleBarViewerController.getTitlebarHeight() : 0)), templateViewerController);
            int lRemainHeight = lRootHeight - FormatUtils.backendPixelsToPixelsScaledInt(lY, templateViewerController);

            if (lRemainHeight < lLeastHeight) {
                lRemainHeight = lLeastHeight;
            }

            if (lRemainHeight != mGridFrame.height()) {
                mGridFrame.bottom = mGridFrame.top + lRemainHeight;
            }
        }
    }

    /**
     * Run after the grid has been laid out in fit mode, so the shared grid frame matches the size
     * the grid controller actually used.
     */
    public void postAdjustGridFrameForFitMode() {

        assert getGridGraphMode() == EnumRWUnitTypes.RWUNIT_GRID;
        this.mGridFrame.set(gridViewerController.getActualFrame());
    }

    /**
     * Grid-only templates have no graph controller, so they always report no animation.
     */
    public boolean isGraphHasAnimation() {
        if(isGraph() || isGridGraph()){
            return graphViewerController.isHasAnimation();
        } else {
            return false;
        }
    }

    public void startGraphAnimation() {
        if (isGraph() || isGridGraph()) {
            graphViewerController.startGraphAnimation();
        }
    }

    /**
     * Passes the graph's animation end on to the template's listener, if one is set.
     */
    public void onAnimationEnd() {
        if (this.templateViewerController.getOnAnimationListener() != null) {
            this.templateViewerController.getOnAnimationListener().onAnimationEnd();
        }
    }


    public RectF getGridFrame() {
        return this.mGridFrame;
    }

    public RectF getGraphFrame() {
        return this.mGraphFrame;
    }

    public RectF getActualFrame() {
        return this.actualFrame;
    }

    public void setActualFrame(RectF actualFrame) {
        this.actualFrame = actualFrame;
    }

    /**
     * Returns null whenever the title bar is hidden, even if a title bar controller was assigned
     * through the setter.
     */
    public TitleBarViewer getTitleBarViewer() {
        TitleBarViewer lTitleBarViewer = null;
        if (this.showTitleBar) {
            lTitleBarViewer = this.titleBarViewerController.getTitleBarViewer();
        }
        return lTitleBarViewer;
    }

    /**
     * These checks read the unit type from the node definition on every call, so a node set
     * through setRwNode changes later dispatch without rebuilding the sub-controllers.
     */
    public boolean isGrid() {
        RWNodeDef lNodeDef = getRwNode().getNodeDef();
        return lNodeDef.getUnitType() == EnumRWUnitTypes.RWUNIT_GRID;
    }

    public boolean isGraph() {
        RWNodeDef lNodeDef = getRwNode().getNodeDef();
        return lNodeDef.getUnitType() == EnumRWUnitTypes.RWUNIT_GRAPH;
    }

    public boolean isGridGraph() {
        RWNodeDef lNodeDef = getRwNode().getNodeDef();
        return lNodeDef.getUnitType() == EnumRWUnitTypes.RWUNIT_GRIDGRAPH;
    }

    public TemplateViewerController getTemplateViewerController() {
        return this.templateViewerController;
    }

    public void setTemplateViewerController(TemplateViewerController templateViewerController) {
        this.templateViewerController = templateViewerController;
    }

    public TitleBarViewerController getTitleBarViewerController() {
        return this.titleBarViewerController;
    }

    public void setTitleBarViewerController(TitleBarViewerController titleBarViewerController) {
        this.titleBarViewerController = titleBarViewerController;
    }

    public GraphViewerController getGraphViewerController() {
        return this.graphViewerController;
    }

    public void setGraphViewerController(GraphViewerController graphViewerController) {
        this.graphViewerController = graphViewerController;
    }

    public GridViewerController getGridViewerController() {
        return this.gridViewerController;
    }

    public void setGridViewerController(GridViewerController gridViewerController) {
        this.gridViewerController = gridViewerController;
    }

    public Commander getCommander() {
        return this.commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    public RWNode getRwNode() {
        return this.rwNode;
    }

    public void setRwNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }

    public boolean isShowTitleBar() {
        return this.showTitleBar;
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    /**
     * The unit type doubles as the mode compared against the grid and graph constants in each
     * dispatching method; any other value takes the combined branch.
     */
    public int getGridGraphMode() {
        RWNodeDef lNodeDef = getRwNode().getNodeDef();
        return lNodeDef.getUnitType();
    }
}
