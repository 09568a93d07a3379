/*
 * Controls one layout section. It creates a SectionViewer for the layout, widens the measured and
 * model frames to the page width minus margins, can scale the subtree to fit the page during
 * align, passes group-by events on, and invalidates the docked header and footer when rotation
 * changes the width. It also runs a per-layout panel cache inside the root controller's shared
 * ControllerCacheManager, where each entry is a CachePanel keyed "nodeKey_sliceId". Level
 * priorities for these entries come from the panel stack tree, and LRU priorities are a bit
 * history kept on each panel controller. Listeners registered in the constructor keep the cached
 * flags in step and destroy evicted panels.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWSection;
import com.ralrerix.android.ui.mainpulation.GroupBySelectionManipulation;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.SectionViewer;
import com.ralrerix.android.utils.CacheManager;
import com.ralrerix.android.utils.CacheManagerWithPriority;
import com.ralrerix.android.utils.ControllerCacheManager;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutViewerController extends ViewerContainerController
{
    /**
     * Joins a panel's node key and slice id into its cache key, for example "P1" and slice 3 give
     * "P1_3"; it is also passed as the separator when entries are matched by key prefix.
     */
    public static final String CACHE_KEY_SEPERATER = "_";
    /**
     * Capacity given to the cache manager when this layout registers its own panel cache in the
     * constructor.
     */
    public static final int PANEL_CACHE_NUMBER = 10;
    /**
     * Number of panel stack nesting layers whose priorities are shifted by level; see the worked
     * example in setPanelLevelPrioritiesRecursively.
     */
    public static final int PRIORITY_LEVEL_LIMIT = 16;
    /**
     * Only stored and returned by its setter and getter; nothing else in this class reads it.
     */
    private float heightForHorizChildren = -1.0f; // -1 means not set

    /**
     * Filled from the layout definition's vis grid key and vis name at construction; a null or
     * empty key means no widget is shown full screen.
     */
    private String fullScreenWidgetKey;
    private String fullScreenWidgetName;

    /**
     * Read only in align, which never clears it, so every align rescales until the setter turns it
     * off.
     */
    private boolean needCalcAndSetScaleRatio = false; // indicate if need to calc scale ratio to fit page at next align

    /**
     * Written through setIsCached and read only by its getter here.
     */
    boolean isCached = false;
    ControllerCacheManager.EnumCacheType cacheType = ControllerCacheManager.EnumCacheType.EnumCacheTypePanel;
    /**
     * Read by the cache removed listener. The remove methods set this and cleanRemovedPanelModel
     * from their arguments only for the duration of the cache manager call, then reset both to
     * true, so any other removal destroys the controller and clears the model by default.
     */
    boolean destroyRemovedPanelController = true;
    boolean cleanRemovedPanelModel = true;
    /**
     * Name of this layout's cache inside the shared ControllerCacheManager. It is set to the node
     * key only when a cache manager exists, so without one it stays null.
     */
    String cacheManagerKey = null;

    /**
     * Full screen widget data is read first. Then the cache is registered under the node key, and
     * the four listeners are attached under cacheManagerKey, which has to be assigned before they
     * are set.
     */
    LayoutViewerController(Commander iCommander, RWNode iModel)
    {
        super(iCommander, iModel);

        readFullScreenWidgetKeyAndName();

        // set cache manager and listeners
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            cacheManagerKey = getRwNode().getKey();
            lControllerCacheManager.addCacheManager(cacheType, getRwNode().getKey(), PANEL_CACHE_NUMBER);
            setOnCachePanelRemovedListener();
            setOnCachePanelAddedListener();
            setOnWillAddCachePanelListener();
            setOnCachePanelUsedListener();
        }
    }

    @Override
    public void createViewer()
    {
        // The viewer is attached to the nearest ancestor container that is not null, which is not
        // always the direct parent.
        SectionViewer lViewer = new SectionViewer(getCommander().getDocumentViewerActivity(), this);
        setViewer(lViewer);
        IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
        lContainer.addViewer(lViewer);

        setElevationInLollipop();
    }

    @Override
    public void measure()
    {
        // Children are fitted first. If the page width rule applies and the layout is not a VI
        // dashboard, the width is then replaced while left, top and bottom are kept: left 10 with
        // a page width of 700 excluding margins gives right 710.
        SectionViewerController.measureByFittingChildrenInTwoOrientations(this);

        if (usePageWidthAsLayoutWidth() && !isVIDashboard())
        {
            // set layout width according to its page width exclude margins.

            RWLayoutDef layoutDef = (RWLayoutDef) getRwNode().getNodeDef();
            RectF lCurrentMeasuredFrame = getMeasuredFrame();
            float left = 0F;
            float top = 0F;
            float bottom = 0F;
            // Without a measured frame the result starts at the origin, for example (0, 0, 700,
            // 0).
            if (lCurrentMeasuredFrame != null) // just ensure not null for measured frame
            {
                left = lCurrentMeasuredFrame.left;
                top = lCurrentMeasuredFrame.top;
                bottom = lCurrentMeasuredFrame.bottom;
            }
            setMeasuredFrame(new RectF(left, top, left + layoutDef.getPageWidthExcludeMargins(), bottom));
        }
    }

    @Override
    public void align()
    {
        // The scale ratio comes from the actual frame and is pushed down the subtree before the
        // width is aligned to the parent, so the width alignment sees the new scale.
        if (needCalcAndSetScaleRatio)
        {
            // scale to fit the page
            float lScaleRatio = RootViewerController.getScaleRatioForFitPage(getActualFrame(), getCommander().getRootViewerController());
            this.setRenderScaleRatioDownward(lScaleRatio, false);
        }

        alignBySettingSameWidthAsParent();

        // Runs last so the viewer receives the frame after both scaling and width alignment.
        syncActualFrameToViewer();
    }

    @Override
    public RectF getRectFromModel()
    {
        // Keeps the base rect's left and sets right to left plus the page width excluding margins:
        // left 20 with width 600 gives right 620. If the base rect is null, an empty rect at the
        // origin is widened instead, giving (0, 0, 600, 0).
        RectF rect = super.getRectFromModel();
        // set layout width according to its page width exclude margins.
        RWNodeDef nodeDef = this.getRwNode().getNodeDef();
        if (nodeDef instanceof RWLayoutDef)
        {
            RWLayoutDef layoutDef = (RWLayoutDef) nodeDef;
            if (layoutDef.usePageWidthAsLayoutWidth())
            {
                if (rect == null)
                {
                    rect = new RectF(0f, 0f, 0f, 0f);
                }
                rect.right = rect.left + layoutDef.getPageWidthExcludeMargins();
            }
        }

        return rect;
    }

    public boolean usePageWidthAsLayoutWidth()
    {
        // Defaults to true when the node definition is not a RWLayoutDef.
        boolean lUpw = true;
        RWNodeDef nodeDef = this.getRwNode().getNodeDef();
        if (nodeDef instanceof RWLayoutDef)
        {
            RWLayoutDef layoutDef = (RWLayoutDef) nodeDef;
            lUpw = layoutDef.usePageWidthAsLayoutWidth();
        }
        return lUpw;
    }

    public int getLayoutIndex()
    {
        // Requires the parent controller to be a LayoutContainerViewerController. The layout list
        // is scanned with equals, and -1 is returned when this layout's node is not in it.
        RWDocModel lDocModel = ((LayoutContainerViewerController) this.getParentController()).getDocModel();
        List<RWLayout> lChildren = lDocModel.getData().getLayouts();
        RWLayout lCurrentNode =(RWLayout) this.getRwNode();
        for (int i = 0; i < lChildren.size(); i++)
        {
            RWLayout lNode = lChildren.get(i);
            if (lNode.equals(lCurrentNode))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void handleEvent(HashMap<String, Object> eventInfo)
    {
        // A null event is ignored, so its callback is never notified.
        if(eventInfo == null)
        {
            return;
        }

        String renderParentKey = null;

        // The group-by parent key comes from a GroupBySelectionManipulation when manipulations are
        // on, and otherwise from the RENDER_GROUPBY_PARENT_KEY entry of the map.
        if (Commander.isUsingManipulations)
        {
            GroupBySelectionManipulation  lManipulation = Manipulation.getManipulation(eventInfo, GroupBySelectionManipulation.class);
            if(lManipulation != null)
            {
                renderParentKey = lManipulation.getRenderNodeParentKey();
            }
        }
        else
        {
            renderParentKey = (String)eventInfo.get("RENDER_GROUPBY_PARENT_KEY");
        }


        IViewerController.HandleEventCallback lCallback = (IViewerController.HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");

        // When the event targets this layout, the callback is handed to updateGroupbySection.
        // Otherwise it is notified here so its handle-event phases still finish.
        if (renderParentKey != null && renderParentKey.equals(this.getRwNode().getKey()))
        {
            getRootViewerController().getGroupbyViewerController().updateGroupbySection(this, lCallback);
        }
        else if (lCallback != null)//notify all the handle event phases
        {
            lCallback.notifyAllHandleEventPhases(this);
        }
    }

    @Override
    public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable)
    {
        // Width is sampled before and after the base rotation handling and truncated to int, so
        // 1024.6 and 1024.2 both give 1024 and cause no invalidation.
        int lExRectWidth = (getExplicitFrame() != null ) ? (int)(getExplicitFrame().width()) : 0;
        // The base class is told not to run the completion, so that it runs here only after the
        // header and footer frames have been invalidated.
        super.onDeviceDidRotate(completionRunnable, false);
        int lRectWidth = (getExplicitFrame() != null ) ? (int)(getExplicitFrame().width()) : 0;

        if (lExRectWidth != lRectWidth) // rectWidth has changed
        {
            // invalidate the frames of docked header and footer
            RootViewerController lRootViewerController = getRootViewerController();
            if (lRootViewerController != null)
            {
                if (lRootViewerController.dockedHeaderController != null)
                {
                    lRootViewerController.dockedHeaderController.setFrameValidDownward(false);
                }

                if (lRootViewerController.dockedFooterController != null)
                {
                    lRootViewerController.dockedFooterController.setFrameValidDownward(false);
                }
            }
        }

        // The completion runs only when the caller asks for it and it is not null.
        if (completionRunnable != null && shouldRunCompletionRunnable)
        {
            completionRunnable.run();
        }
    }

    @Override
    public void destroyController()
    {
        // Entries are cleared under cacheManagerKey first, and only then is the cache registered
        // under that key removed.
        super.destroyController();

        // clear inner panel caches
        clearInnerPanelCaches();

        // remove cache manager for this section
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            lControllerCacheManager.removeCacheManager(cacheManagerKey);
        }
    }

    public void setHeightForHorizChildren(float height)
    {
        heightForHorizChildren = height;
    }

    public float getHeightForHorizChildren()
    {
        return heightForHorizChildren;
    }

    public boolean isNeedCalcAndSetScaleRatio()
    {
        return needCalcAndSetScaleRatio;
    }

    public void setNeedCalcAndSetScaleRatio(boolean needCalcAndSetScaleRatio)
    {
        this.needCalcAndSetScaleRatio = needCalcAndSetScaleRatio;
    }

    public String getFullScreenWidgetName()
    {
        return fullScreenWidgetName;
    }

    public String getFullScreenWidgetKey()
    {
        return fullScreenWidgetKey;
    }

    /**
     * Determine if need display a certain widget as fullscreen mode
     * @return true if a full screen widget key is set
     */
    public boolean needDisplayFullScreenWidget()
    {
        // An empty key counts the same as no key.
        return (fullScreenWidgetKey != null && fullScreenWidgetKey.length() > 0);
    }

    /**
     * Marks the widget with the full screen widget key as full screen and resizes it
     * (and its direct subsection parent) to the available screen size.
     */
    public void modifyControllerTreeForFullScreenWidget()
    {
        String lFullScreenKey = getFullScreenWidgetKey();
        if (lFullScreenKey != null && lFullScreenKey.length() > 0)
        {
            //iterate the template controllers to find the full screen widget
            List<IViewerController> lControllerList = getDescendantControllersOfClass(TemplateViewerController.class);
            if (lControllerList != null)
            {
                for (int i = 0; i < lControllerList.size(); i++)
                {
                    IViewerController lController = lControllerList.get(i);
                    if (lController instanceof TemplateViewerController)
                    {
                        if (((TemplateViewerController) lController).isWidget())
                        {
                            if (lController.getRwNode().getKey().equals(getFullScreenWidgetKey()))
                            {
                                // setFullScreenWidget on widgetViewerController as controller related logic setting
                                WidgetViewerController widgetViewerController = ((TemplateViewerController)lController).getWidgetViewerController();
                                if ( widgetViewerController != null )
                                {
                                    widgetViewerController.setFullScreenWidget(true);
                                }

                                // modify the frame (zero offset)
                                RectF lRect = getRootViewerController().getAvailableScreenSize();
                                // The available screen size is in pixels, so it is converted to
                                // backend units scaled for this controller before it becomes the
                                // widget's measured frame. The frame sits at zero offset.
                                RectF lBackendRect = FormatUtils.pixelRectFToBackendRectFScaled(lRect, this);
                                lController.setMeasuredFrame(new RectF(lBackendRect));
                                lController.requestMeasure();

                                //To check if the full screen widget directly sits within a subsection, if so, resize the subsection
                                IViewerController lParent = lController.getParentController();
                                // Only a direct SubsectionViewerController parent is resized. It
                                // gets its own copy of the widget's measured frame, so the two
                                // controllers do not share one RectF.
                                if (lParent instanceof SubsectionViewerController)
                                {
                                    SubsectionViewerController lSubsectionViewerController = (SubsectionViewerController)lParent;

                                    lSubsectionViewerController.setFullScreenWidgetDirectParent(true);
                                    lSubsectionViewerController.setMeasuredFrame(new RectF(lController.getMeasuredFrame()));
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    private void readFullScreenWidgetKeyAndName()
    {
        // If the node or its definition is null, both fields stay null and
        // needDisplayFullScreenWidget returns false.
        RWLayout lLayoutNode = (RWLayout) getRwNode();
        if (lLayoutNode != null && lLayoutNode.getNodeDef() != null)
        {
            RWLayoutDef lLayoutDef = (RWLayoutDef) lLayoutNode.getNodeDef();
            fullScreenWidgetKey = lLayoutDef.getVisGridKey();
            fullScreenWidgetName = lLayoutDef.getVisName();
        }
    }

    public void setIsCached(boolean iIsCached)
    {
        isCached = iIsCached;
    }

    public boolean isCached()
    {
        return isCached;
    }

    // cache entry wrapping a panel controller
    private class CachePanel implements CacheManagerWithPriority.CacheObjectWithPriority
    {
        public PanelViewerController panelViewerController;

        private long levelPriority = 0;

        public CachePanel() {}

        @Override
        public boolean equals(Object iCacheObject)
        {
            // Compares controller references, not cache keys.
            boolean lEquals = false;
            if (iCacheObject != null && iCacheObject instanceof CachePanel)
            {
                if (panelViewerController == ((CachePanel)iCacheObject).panelViewerController)
                {
                    lEquals = true;
                }
            }
            return lEquals;
        }

        @Override
        public String getCacheKey()
        {
            // Returns "nodeKey_sliceId", or an empty string when the controller, its node or the
            // node key is null.
            String lKey = "";
            if (panelViewerController != null && panelViewerController.getRwNode() != null && panelViewerController.getRwNode().getKey() != null)
            {
                lKey = panelViewerController.getRwNode().getKey() + CACHE_KEY_SEPERATER + panelViewerController.getRwNode().getSliceId();
            }
            return lKey;
        }

        @Override
        public long getCacheLevelPriority()
        {
            return levelPriority;
        }

        @Override
        public int getCacheLRUPriority()
        {
            // Returns -1 when no controller is wrapped.
            return (panelViewerController != null) ? panelViewerController.getLRUPriority() : -1;
        }

        @Override
        public void setCacheLRUPriority(int iLRUPriority)
        {
            if (panelViewerController != null)
            {
                panelViewerController.setLRUPriority(iLRUPriority);
            }
        }

        public void setCacheLevelPriority(long iPriority)
        {
            levelPriority = iPriority;
        }
    }

    /**
     * Returns false when there is no cache manager, and otherwise the result of addCacheObject.
     */
    public boolean addCachePanelToCacheManager(PanelViewerController iPanelViewerController, boolean iNeedCheckMemory)
    {
        boolean isAdded = false;

        // add cache object to cache manager
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            CachePanel lCachePanel = new CachePanel();
            lCachePanel.panelViewerController = iPanelViewerController;
            // Starts at 0. setCachePanelLevelPriorities, which the will-add listener runs, assigns
            // the real value from the node tree.
            lCachePanel.setCacheLevelPriority(0);
            isAdded = lControllerCacheManager.addCacheObject(cacheManagerKey, lCachePanel, this.getContext(), iNeedCheckMemory);
        }
        return isAdded;
    }

    public void removeCachePanelFromCacheManager(String removePanelKey, int sliceId, boolean needDestroyController, boolean needClearModel)
    {
        // get cache manager and remove cache object
        destroyRemovedPanelController = needDestroyController;
        cleanRemovedPanelModel = needClearModel;
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null && removePanelKey != null)
        {
            lControllerCacheManager.removeCacheObject(cacheManagerKey, removePanelKey + CACHE_KEY_SEPERATER + sliceId);
        }
        cleanRemovedPanelModel = true;
        destroyRemovedPanelController = true;
    }

    /**
     * An entry that wraps a null controller counts as not cached.
     */
    public boolean isPanelInCacheManager(String iPanelKey, int sliceId)
    {
        boolean isInCache = false;
        PanelViewerController lPanelViewerController = getCachedPanel(iPanelKey, sliceId);
        if (lPanelViewerController != null)
        {
            isInCache = true;
        }
        return isInCache;
    }

    public PanelViewerController getCachedPanel(String panelKey, int sliceId)
    {
        PanelViewerController lPanelViewerController = null;

        // get cache manager and check cache object
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            // Looks up "panelKey_sliceId" in this layout's cache and assumes any entry found there
            // is a CachePanel.
            CachePanel lCachePanel = (CachePanel) lControllerCacheManager.getCacheObjectInBuffer(cacheManagerKey, panelKey + CACHE_KEY_SEPERATER + sliceId);
            if (lCachePanel != null)
            {
                lPanelViewerController = lCachePanel.panelViewerController;
            }
        }
        return lPanelViewerController;
    }

    /**
     * Returns null, not an empty list, when there is no cache manager or no match. Otherwise it
     * returns the controllers of the entries matched by panelKey and the separator as a prefix,
     * skipping any entry that is not a CachePanel.
     */
    public List<PanelViewerController> getCachePanelsOfKey(String panelKey)
    {
        ArrayList<PanelViewerController> lPanelControllerList = null;

        // get cache manager and check cache object
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            ArrayList<CacheManager.CacheObject> lCaches = lControllerCacheManager.getCacheObjectsOfPrefix(cacheManagerKey, panelKey, CACHE_KEY_SEPERATER);
            if (lCaches != null)
            {
                lPanelControllerList = new ArrayList<PanelViewerController>();

                for (int i=0; i<lCaches.size(); i++)
                {
                    CacheManager.CacheObject lCacheObject = lCaches.get(i);
                    if (lCacheObject instanceof CachePanel)
                    {
                        lPanelControllerList.add(((CachePanel)lCacheObject).panelViewerController);
                    }
                }
            }
        }
        return lPanelControllerList;
    }

    /**
     * Removes every slice cached for one panel key in one prefix call, with the same
     * set-then-reset handling of the flags.
     */
    public void removeCachePanelsOfKeyFromCacheManger(String removePanelKey, boolean needDestroyController, boolean needClearModel)
    {
        // get cache manager and remove cache object
        destroyRemovedPanelController = needDestroyController;
        cleanRemovedPanelModel = needClearModel;
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null && removePanelKey != null)
        {
            lControllerCacheManager.removeCacheObjectsOfPrefix(cacheManagerKey, removePanelKey, CACHE_KEY_SEPERATER);
        }
        cleanRemovedPanelModel = true;
        destroyRemovedPanelController = true;
    }

    /**
     * Removes one entry for each child node of the stack, keyed by that child's key and slice id.
     * A null child list removes nothing.
     */
    public void removePanelStackCachedPanels(PanelStackViewerController panelStackViewerController, boolean needDestroyController, boolean needClearModel)
    {
        // get cache manager and remove cache object
        destroyRemovedPanelController = needDestroyController;
        cleanRemovedPanelModel = needClearModel;
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            List<RWNode> lChildNodes = panelStackViewerController.getPanelStackNode().getChildren();
            for (int i=0; lChildNodes != null && i<lChildNodes.size(); i++)
            {
                RWNode lNode = lChildNodes.get(i);
                lControllerCacheManager.removeCacheObject(cacheManagerKey, lNode.getKey() + CACHE_KEY_SEPERATER + lNode.getSliceId());
            }
        }
        cleanRemovedPanelModel = true;
        destroyRemovedPanelController = true;
    }

    public void clearInnerPanelCaches()
    {
        // clear inner panel caches
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            lControllerCacheManager.clearCache(cacheManagerKey);
        }
    }

    /**
     * Starts the recursion at this layout's root section with priority 0 and layer 0.
     */
    public void setCachePanelLevelPriorities()
    {
        // start recursively
        int priority = 0;
        int layer = 0;
        setPanelLevelPrioritiesRecursively((BaseRWSection)getRwNode(), priority, layer);
    }

    /**
     * Reports a use of "key_sliceId" to the cache manager. The used listener registered here then
     * shifts the LRU history of every panel in this layout.
     */
    public void usePanel(String iUsedKey, int iSliceId)
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            lControllerCacheManager.useCacheObject(cacheManagerKey, iUsedKey + CACHE_KEY_SEPERATER + iSliceId);
        }
    }

    /**
     * The panel's model is identified by this layout's key, the panel's parent key, its own key
     * and its slice id. Nothing is cleared when the doc model, the panel, its parent or this
     * layout's node is missing.
     */
    public void removePanelModel(PanelViewerController iPanelViewerController)
    {
        if (iPanelViewerController != null)
        {
            RWDocModel lDocModel = getRootViewerController().getDocModel();
            RWSection lPanel = (RWSection) iPanelViewerController.getRwNode();

            if (lDocModel != null && lPanel != null && lPanel.getParent() != null && getRwNode() != null)
            {
                lDocModel.getModelManager().clearPanelModel(getRwNode().getKey(),
                        lPanel.getParentKey(), lPanel.getKey(), lPanel.getSliceId());
            }
        }
    }

    /**
     * Walks the section tree. A section that is not a panel stack passes the priority and layer
     * unchanged to its section children. A panel stack gives each panel child the parent priority
     * shifted left one bit, plus 1 if that child is not the stack's current panel, so each stack
     * level adds one bit (0 for current, 1 for hidden). It then recurses into the panel's children
     * with that priority at layer + 1.
     */
    private void setPanelLevelPrioritiesRecursively(BaseRWSection parentNode, long parentPriority, int layer)
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            if (parentNode != null)
            {
                if (!(parentNode instanceof RWPanelStack))
                {
                    // parent node is a panel or the root section, check node's children
                    List<RWNode> lChildNodes = parentNode.getChildren();
                    for (int i=0; lChildNodes != null && i<lChildNodes.size(); i++)
                    {
                        RWNode lChild = lChildNodes.get(i);
                        if (lChild != null && lChild instanceof BaseRWSection)
                        {
                            setPanelLevelPrioritiesRecursively((BaseRWSection)lChild, parentPriority, layer);
                        }
                    }
                }
                else
                {
                    // parent node is a panel stack
                    RWPanelStack lPanelStackNode = (RWPanelStack)parentNode;
                    List<RWNode> lChildNodes = lPanelStackNode.getChildren();
                    String lCurrentPanelKey = lPanelStackNode.getCurrentPanelKey();
                    // get panel stack's child panels(not panel stack child panel's grandchildren)
                    for (int i=0; lChildNodes != null && i<lChildNodes.size(); i++)
                    {
                        RWNode lChild = lChildNodes.get(i);
                        // set priority of panel stack's child panels
                        if (lChild.getNodeDef().getUnitType() == EnumRWUnitTypes.RWUNIT_PANEL)
                        {
                            String lPanelKey = lChild.getKey();

                            // Example: from parent priority 0, the current panel gets 0 and a
                            // hidden one gets 1. Under that hidden panel, the current child gets 2
                            // (binary 10) and a hidden child gets 3 (binary 11).
                            long lPriority = parentPriority << 1;
                            if (lPanelKey == null || !lPanelKey.equals(lCurrentPanelKey))
                            {
                                lPriority += 1;
                            }
                            CacheManagerWithPriority.CacheObjectWithPriority lCachePanel = (CacheManagerWithPriority.CacheObjectWithPriority) lControllerCacheManager.getCacheObjectInBuffer(cacheManagerKey, lPanelKey + CACHE_KEY_SEPERATER + lChild.getSliceId());
                            // Only panels already in the cache receive a value, but the recursion
                            // below still goes into panels that are not cached.
                            if (lCachePanel != null && lCachePanel instanceof CachePanel)
                            {
                                long lCachePriority = lPriority;
                                // The shift lines the bits up by depth. At layer 0 the shift is
                                // 15, so a hidden top panel gets 1 << 15 = 32768. At layer 1 the
                                // shift is 14, so 2 gives 32768 and 3 gives 49152. From layer 16
                                // on there is no shift.
                                if (layer < PRIORITY_LEVEL_LIMIT)
                                {
                                    lCachePriority = (lCachePriority << (PRIORITY_LEVEL_LIMIT - layer - 1)); // ensure first level priority is big enough
                                }
                                ((CachePanel)lCachePanel).setCacheLevelPriority(-lCachePriority); // set negative, cause when get the greatest priority, we need smaller LevelPriority, cause the item with smaller LevelPriority will be cleaned first.
                            }

                            // check panel stack child panels
                            if (lChild != null && lChild instanceof BaseRWSection)
                            {
                                // check child panels of panel stack
                                List<RWNode> lPanelChildren = ((BaseRWSection)lChild).getChildren();
                                // Recursion from a panel passes through its section children, so
                                // stacks nested in it extend this panel's bits one layer deeper.
                                for (int j=0; lPanelChildren != null && j<lPanelChildren.size(); j++)
                                {
                                    RWNode lPanelChild = lPanelChildren.get(j);
                                    if (lPanelChild != null && lPanelChild instanceof BaseRWSection)
                                    {
                                        setPanelLevelPrioritiesRecursively((BaseRWSection)lPanelChild, lPriority, layer+1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void setOnCachePanelRemovedListener()
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            // The removed listener marks the controller uncached. When the destroy flag is set, it
            // posts destruction and detachment of the view to the UI thread. The model is cleared
            // on the calling thread, and only when both flags are set.
            lControllerCacheManager.setOnCacheObjectRemovedListener(cacheManagerKey, new CacheManager.OnCacheObjectRemovedListener() {
                @Override
                public void onCacheObjectRemoved(CacheManager.CacheObject iCacheObject)
                {
                    String destroyed = "false";
                    String cleaned = "false";
                    if (iCacheObject != null)
                    {
                        if (iCacheObject instanceof CachePanel)
                        {
                            final CachePanel lCachePanel = (CachePanel)iCacheObject;
                            if (lCachePanel.panelViewerController != null)
                            {
                                lCachePanel.panelViewerController.setIsCached(false);

                                if (destroyRemovedPanelController)
                                {
                                    destroyed = "true";
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes the view from its parent group after the
                                            // controller is destroyed, so an evicted panel no
                                            // longer stays on screen.
                                            lCachePanel.panelViewerController.destroyControllerUpward();
                                            if (lCachePanel.panelViewerController.getViewer() != null) {
                                                View lView = (View) lCachePanel.panelViewerController.getViewer();
                                                if (lView.getParent() != null) {
                                                    ((ViewGroup) lView.getParent()).removeView(lView);
                                                }
                                            }
                                        }
                                    });


                                    if (cleanRemovedPanelModel)
                                    {
                                        removePanelModel(lCachePanel.panelViewerController);
                                        cleaned = "true";
                                    }
                                }
                            }
                        }
                    }
                    Log.d("CacheManager", "remove " + iCacheObject.getCacheKey() + " : "+ ((CachePanel)iCacheObject).getCacheLevelPriority()+ " from cache manager, destroyed: " + destroyed + ", model cleaned: " + cleaned);
                }
            });
        }
    }

    private void setOnCachePanelAddedListener()
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            // The added listener marks the wrapped controller as cached.
            lControllerCacheManager.setOnCacheObjectAddedListener(cacheManagerKey, new CacheManager.OnCacheObjectAddedListener() {
                @Override
                public void onCacheObjectAdded(CacheManager.CacheObject iCacheObject)
                {
                    if (iCacheObject != null && iCacheObject instanceof CachePanel)
                    {
                        CachePanel lCachePanel = (CachePanel)iCacheObject;
                        if (lCachePanel.panelViewerController != null)
                        {
                            lCachePanel.panelViewerController.setIsCached(true);
                        }
                    }
                }
            });
        }
    }

    private void setOnWillAddCachePanelListener()
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            // Before each add, the level priorities of all cached panels are recomputed from the
            // current panel stack state.
            lControllerCacheManager.setOnWillAddCacheObjectListener(cacheManagerKey, new CacheManagerWithPriority.OnWillAddCacheObjectListener() {
                @Override
                public void onWillAddCacheObject(CacheManagerWithPriority.CacheObjectWithPriority iObjectToBeCatched)
                {
                    // update panel cache object's priority before adding an object to cache
                    setCachePanelLevelPriorities();
                }
            });
        }
    }

    private void setOnCachePanelUsedListener()
    {
        ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
        if (lControllerCacheManager != null)
        {
            lControllerCacheManager.setOnCacheObjectUsedListener(cacheManagerKey, new CacheManagerWithPriority.OnCacheObjectUsedListener() {
                @Override
                public void onCacheObjectUsed(String iUsedCacheKey) {
                    // Every PanelViewerController under this layout has its LRU history shifted,
                    // and the low bit is set only for the one whose "key_sliceId" equals the used
                    // key.
                    List<IViewerController> panelList = getDescendantControllersOfClass(PanelViewerController.class);
                    for (int i=0; panelList != null && i<panelList.size(); i++)
                    {
                        PanelViewerController lPanelViewerController = (PanelViewerController)panelList.get(i);
                        RWNode lNode =  lPanelViewerController.getRwNode();
                        String lCachePanelKey = lNode.getKey() + CACHE_KEY_SEPERATER + lNode.getSliceId();
                        setPanelLRUPriority(lPanelViewerController, lCachePanelKey.equals(iUsedCacheKey));
                    }
                }
            });
        }
    }


    private void setPanelLRUPriority(PanelViewerController panelViewerController, boolean isUsed)
    {
        int lPriority = panelViewerController.getLRUPriority();

        // Keeps 10 bits of history: 513 (binary 1000000001) shifted gives 1026, and masking with
        // 0x3FF leaves 2, so the oldest use drops off. A use then makes it 3.
        lPriority = (lPriority << 1) & 0x3FF; // just keep the last 10 times' usage

        if (isUsed)
        {
            lPriority ++; // the latest time was used.
        }

        panelViewerController.setLRUPriority(lPriority);
    }

    // get controller cache manager from root viewer controller
    private ControllerCacheManager getControllerCacheManagerFromRootViewerController()
    {
        // Returns null when there is no root controller. Each caller in this class checks for null
        // and then does nothing.
        ControllerCacheManager lControllerCacheManager = null;
        if (getRootViewerController() != null)
        {
            lControllerCacheManager = getRootViewerController().getControllerCacheManager();
        }
        return lControllerCacheManager;
    }
}
