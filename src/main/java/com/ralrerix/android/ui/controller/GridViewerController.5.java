package com.ralrerix.android.ui.controller;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertyList;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Controller for a grid viewer that tracks selection highlights per header depth. Element IDs are
 * kept separately from cell views so a selection outlives a cell view being reused for another
 * cell.
 */
public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController implements
        IPopoverControllerRotationDelegate, IMarkRowDelegate,
        NetworkConnectivityReceiver.NetworkConnectivityListener {

    protected TemplateViewerController templateViewerController;
    protected Commander commander;
    protected RWNode rwNode;

    private boolean mIsAutoRefresh;
    private boolean mShouldMarkChange;
    private boolean mShouldMarkRow;
    private Point mDefaultSizeForMarkRow;

    /**
     * Keyed first by one ID and then by another, as the transaction definition returns it. After
     * hLoadControlInfo succeeds it is never null.
     */
    private HashMap<String, HashMap<String, ControlProperty>> mAttributePropertyMap;
    private HashMap<String, ControlProperty> mMetricPropertyMap;

    private InfoWindowViewerController.DefaultInfoWindowStatusListener mInfoWindowListener;
    private List<InfoWindowViewerController> mAllInfoWidowControllers;
    private Map<String, RWSelectorParameter> mSelectorParameters;

    private int mHtmlInGrid;
    private int mImageInGrid;

    private int mRowHeaderCount;
    private int mColHeaderCount;
    /**
     * Keyed by depth: the header column index for row selections and the header row index for
     * column selections. These lists outlive cell views, so a reused view can get its highlight
     * back.
     */
    private SparseArray<List<String>> mRowHighlightedElements;
    private SparseArray<List<String>> mColHighlightedElements;
    /**
     * Holds only the views currently showing a highlight at each depth. Views are removed from
     * here when reused, while their element IDs stay in the lists above.
     */
    private SparseArray<List<GridCellView>> mRowHighlightedCells;
    private SparseArray<List<GridCellView>> mColHighlightedCells;
    /**
     * Indexed by column header row. Each entry lists the measurers across that row.
     */
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
    /**
     * Indexed by column. Entries below mRowHeaderCount are row header columns, searched by row in
     * highlightOtherFormCellForCellView.
     */
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    private GridIterator mGridIterator;
    GridViewer mGridViewer;

    /**
     * Returns false and leaves every field unchanged when the node has no transaction definition.
     */
    private boolean hLoadControlInfo() {
        RWNode rwNode = getRwNode();

        boolean ret = false;
        RWTransactionDef definition = TransactionHelper.getTransactionDefinition(rwNode);
        if(definition != null)
        {
            // Get Attribute Property map
            mAttributePropertyMap = definition.getAttributePropertyMap();
            mMetricPropertyMap = definition.getMetricPropertyMap();
            mIsAutoRefresh = definition.isAutoRefresh();
            mShouldMarkChange = definition.shouldMarkChange();
            mShouldMarkRow = definition.shouldMarkRow();
            if(mShouldMarkRow)
            {
                // A throwaway check box measured with UNSPECIFIED specs gives its natural size,
                // used as the default size of a mark-row cell. The size is only set when mark row
                // is on.
                CheckBox tempCheckBox = new CheckBox(commander.getDocumentViewerActivity());
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                tempCheckBox.measure(widthMeasureSpec, heightMeasureSpec);
                mDefaultSizeForMarkRow = new Point(tempCheckBox.getMeasuredWidth(), tempCheckBox.getMeasuredHeight());
            }
            // Set to some default value
            if(mAttributePropertyMap == null)
            {
                mAttributePropertyMap = new HashMap<String, HashMap<String, ControlProperty>>();
            }

            if(mMetricPropertyMap == null)
            {
                mMetricPropertyMap = new HashMap<String, ControlProperty>();
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Each label is reported at most once per node and layout, because of the isEventDataAdded
     * check. The casts need the node to be an RWGridImpl.
     */
    private void addGridPropertyToTrackData()
    {
        if(getCommander() != null)
        {
            String category = "Grid";
            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "HTML Tag/CSS")
                    && mHtmlInGrid != 0)
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "HTML Tag/CSS", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Image In Grid")
                    && mImageInGrid != 0)
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Image In Grid", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Remove Extra Column")
                    && ((RWGridImpl)rwNode).removeExtraColumn())
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Remove Extra Column", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Lock Header")
                    && (((RWGridImpl)rwNode).lockColHeader() || ((RWGridImpl)rwNode).lockRowHeader()))
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Lock Header", 1L, false);
            }
        }
    }

    private void addDICTypeToTrackData()
    {
        if(getCommander() != null)
        {
            String category = "Transaction";
            String subCategory = null;
            String labelSuffix = "DIC";
            // This check runs once for the whole pass, so one event is sent per control property,
            // and two controls of the same type each add one. A pass that only produces "none"
            // labels leaves nothing with this prefix, so it is not blocked later.
            if (!getCommander().isEventDataOfLabelPrefixAdded(getRwNode().getParentLayoutKey(),
                                                              getRwNode().getKey(),
                                                              category,
                                                              subCategory,
                                                              labelSuffix))
            {
                HashMap<String, ControlProperty> subMap;
                ControlProperty controlProperty;

                if(mAttributePropertyMap != null)
                {
                    for(Iterator<HashMap<String, ControlProperty>> attributePropertyMapIterator = mAttributePropertyMap.values().iterator(); attributePropertyMapIterator.hasNext();)
                    {
                        subMap = attributePropertyMapIterator.next();

                        if(subMap != null)
                        {
                            for (Iterator<ControlProperty> subMapIterator = subMap.values().iterator(); subMapIterator
                                    .hasNext();)
                            {
                                controlProperty = subMapIterator.next();
                                addTrackDataForCategoryAndControl(category, controlProperty);
                            }
                        }
                    }
                }

                if(mMetricPropertyMap != null)
                {
                    for(Iterator<ControlProperty> metricPropertyMapIterator = mMetricPropertyMap.values().iterator(); metricPropertyMapIterator.hasNext();)
                    {
                        controlProperty = metricPropertyMapIterator.next();
                        addTrackDataForCategoryAndControl(category, controlProperty);
                    }
                }
            }
        }
    }

    /**
     * Turns a control type code into its "DIC-" tracking label. Unlisted codes are reported as
     * "none".
     */
    private void addTrackDataForCategoryAndControl(String category, ControlProperty controlProperty)
    {
        String label = "none";

        // map the control type code to its tracking label
        switch(controlProperty.getControlType())
        {
        case 1:
            label = "DIC-Text Field";
            break;
        case 8:
            label = "DIC-Text Area";
            break;
        case 7:
            label = "DIC-Toggle";
            break;
        case 2:
            label = "DIC-Switch";
            break;
        case 4:
            label = "DIC-Slider";
            break;
        case 3:
            {
                // Code 3 is always treated as a list control. Sub-type 0 is a pull-down, and any
                // other value is a radio button list.
                int subType = ((ControlPropertyList)controlProperty).getSubType();
                if (subType == 0)
                {
                    label = "DIC-Pull Down List";
                }
                else
                {
                    label = "DIC-Radio Button List";
                }

                break;
            }
        case 5:
            label = "DIC-Calendar";
            break;
        case 6:
            label = "DIC-Time Picker";
            break;
        case 12:
            label = "DIC-Stepper";
            break;
        case 9:
            label = "DIC-Signature Capture";
            break;
        case 13:
            label = "DIC-Barcoder";
            break;
        case 10:
            label = "DIC-Star Rating";
            break;
        case 14:
            label = "DIC-Likert Scale";
            break;
        default:
            label = "none";
            break;
        }

        getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, label, 1L, false);
    }

    /**
     * Any axis other than 0 is treated as the column axis. A depth with no list gives false.
     */
    private boolean isHighlightedElement (String elementID, int axis, int depth)
    {
        SparseArray<List<String>> lHighlightedElements ;
        if( axis == 0){ // row header
            lHighlightedElements = mRowHighlightedElements;
        }else {
            lHighlightedElements =  mColHighlightedElements;
        }

        List<String> lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
        if(lHighlightedElementsInCurrentDepth != null)
        {
            int lNum = lHighlightedElementsInCurrentDepth.size();
            String tmpElementId;
            for(int i=0; i<lNum; i++){
                tmpElementId = lHighlightedElementsInCurrentDepth.get(i);
                if(tmpElementId.equals(elementID))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isOnlyTargetInfoWindow(RWSelectorParameter selectorParameter) {
        return InfoWindowViewerController.isAndOnlyIsTargettingInfoWindow(templateViewerController, selectorParameter);
    }

    private void registerInfoWindowListener() {
        InfoWindowViewerController controller;
        // Needs mSelectorParameters to be set. The same listener is registered on every info
        // window these parameters trigger.
        mAllInfoWidowControllers = InfoWindowViewerController.getAllTriggeredInfoWindows(templateViewerController,new ArrayList(mSelectorParameters.values()));
        for(int i =0; i< mAllInfoWidowControllers.size();i++)
        {
            controller = mAllInfoWidowControllers.get(i);
            controller.registerInfoWindowListener(mInfoWindowListener);
        }

    }

    /**
     * Clear highlight of cell views
     */
    private void unhighlightGridCellView(GridCellView iGridCellView) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        List<String> lHighlightedElementsInCurrentDepth;
        SparseArray<List<String>> lHighlightedElements;
        List<GridCellView> lHighlightedCellsInCurrentDepth;
        SparseArray<List<GridCellView>> lHighlightedCells;
        int axis;
        int depth;
        // Same split as in highlightSelection. Row header columns from the last column header row
        // down are row selections. The other cells in the column header rows are column
        // selections.
        if (col < mRowHeaderCount && row >= mColHeaderCount - 1) //selection by row
        {
            axis = 0;
            depth = col;
            lHighlightedElements =  mRowHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) return;
            lHighlightedCells =  mRowHighlightedCells;

            lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);
            if(lHighlightedCellsInCurrentDepth == null) return;
        } else if ( row < mColHeaderCount) //selection by column
        {
            axis = 1;
            depth = row;
            lHighlightedElements =  mColHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) return;

            lHighlightedCells =  mColHighlightedCells;
            lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);
            if(lHighlightedCellsInCurrentDepth == null) return;

        } else {
            return;
        }

        //unhighlight current selection
        int lSize = lHighlightedCellsInCurrentDepth.size();
        for(int i=0; i< lSize; i++) {
            lHighlightedCellsInCurrentDepth.get(i).setSelectionHighlight(false);
            lHighlightedCellsInCurrentDepth.get(i).invalidate();
            highlightOtherFormCellForCellView(lHighlightedCellsInCurrentDepth.get(i), lHighlightedElements, axis);
        }

        // The cell list is emptied but kept for reuse, while the element list for this depth is
        // dropped entirely.
        lHighlightedCellsInCurrentDepth.clear();
        lHighlightedElements.remove(depth);
    }

    /**
     * While click or touch down action, it will try to locate the touched cell view and set the corresponding cell view as highlighted.
     */
    private void highlightSelection(GridCellView iGridCellView) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        List<GridCellMeasurer> lMeasurersInCurrentDepth;
        List<String> lHighlightedElementsInCurrentDepth;
        SparseArray<List<String>> lHighlightedElements;
        String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
        List<GridCellView> lHighlightedCellsInCurrentDepth;
        SparseArray<List<GridCellView>> lHighlightedCells;
        int axis;
        boolean isDeselect = false;
        int depth;
        if (col < mRowHeaderCount && row >= mColHeaderCount - 1) //selection by row
        {
            isDeselect = (row == mColHeaderCount - 1);
            axis = 0;
            depth = col;
            lHighlightedElements =  mRowHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) {
                lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
            }
            lHighlightedCells =  mRowHighlightedCells;
        } else if ( row < mColHeaderCount) //selection by column
        {
            isDeselect = (col < mRowHeaderCount);
            axis = 1;
            depth = row;
            lHighlightedElements =  mColHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) {
                lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
            }
            lHighlightedCells =  mColHighlightedCells;

        } else {
          return;
        }

        // The previous selection at this depth is always cleared first, and its other-form cells
        // are updated too, so at most one element stays highlighted per depth.
        lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);

        //unhighlight current selection
        if (null != lHighlightedCellsInCurrentDepth)
        {
          for (GridCellView lCellView : lHighlightedCellsInCurrentDepth)
          {
            lCellView.setSelectionHighlight(false);
            lCellView.invalidate();
            highlightOtherFormCellForCellView(lCellView,
                                              lHighlightedElements,
                                              axis);
          }
          lHighlightedCellsInCurrentDepth.clear();
        }
        else
        {
          lHighlightedCellsInCurrentDepth = new ArrayList<>();
          lHighlightedCells.put(depth, lHighlightedCellsInCurrentDepth);
        }

        if(!isDeselect)
        {
            boolean alreadyChosen = false;
            RWSelectorParameter selectorParameter = getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell);
            // With show-all or an info-window-only target, tapping an element already selected
            // toggles it off. Otherwise the new element replaces the old one.
            if((selectorParameter.isShowAll() || isOnlyTargetInfoWindow(selectorParameter)) && isHighlightedElement(elementID, axis,depth)){
                alreadyChosen = true;
                lHighlightedElementsInCurrentDepth.clear();
            }else {
                lHighlightedElementsInCurrentDepth.clear();
                lHighlightedElementsInCurrentDepth.add(elementID);
            }

            GridCellMeasurer lMeasure;
            if(axis == 0) {
                lMeasurersInCurrentDepth = mGridCellMeasurersForRowHeaderAndData.get(depth);
            } else {
                lMeasurersInCurrentDepth = mGridCellMeasurersForColHeader.get(depth);
            }

            int lSize = lMeasurersInCurrentDepth.size();
            for(int i=0; i< lSize; i++) {
                lMeasure = lMeasurersInCurrentDepth.get(i);
                // Only measurers that have a cell view can be highlighted now. The others pick up
                // the highlight from the element list in applySelectionHighlight when they get a
                // view.
                if(lMeasure.mParentView != null) {
                    GridCellView lCurrentCellView = lMeasure.mParentView;
                    String lCurrentElementID = lMeasure.mGridCell.mElementID;

                    if(elementID.equals(lCurrentElementID))
                    {
                        lCurrentCellView.setSelectionHighlight(!alreadyChosen);
                        lCurrentCellView.invalidate();
                        if(alreadyChosen)
                        {
                            lHighlightedCellsInCurrentDepth.remove(lCurrentCellView);
                        }
                        else{
                            lHighlightedCellsInCurrentDepth.add(lCurrentCellView);
                        }

                        highlightOtherFormCellForCellView(lCurrentCellView, lHighlightedElements, axis);
                    }
                }
            }
        }
        else {
            lHighlightedElementsInCurrentDepth.clear();
        }
    }

    /**
     * Copies the highlight state of a cell view onto cells with the same element ID at the other
     * depths of the same axis. It also updates the element list of each such depth. add does not
     * check for an entry already there, and remove drops only one occurrence.
     */
    private void highlightOtherFormCellForCellView (GridCellView iGridCellView,
                                                    SparseArray<List<String>> highlightedElements,
                                                    int axis) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
        if(axis == 0) {
            LinkedList<GridCellMeasurer> currentColumnMeasurers ;
            // For rows, only the cell on the same row is looked at in each other row header
            // column. The size check skips columns that have no measurer list.
            for(int i=0; i<mRowHeaderCount; i++){
                if(i != col && i < mGridCellMeasurersForRowHeaderAndData.size()){
                    currentColumnMeasurers =  mGridCellMeasurersForRowHeaderAndData.get(i);
                    GridCellMeasurer gridCellMeasurer;
                    int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, row, true);
                    if (index != -1) {
                        gridCellMeasurer = currentColumnMeasurers.get(index);
                    } else {
                        // This returns from the whole method, so columns after one with no
                        // matching row are not visited.
                        return;
                    }

                    if(gridCellMeasurer != null && elementID.equals(gridCellMeasurer.mGridCell.mElementID))
                    {
                        boolean shouldHighlight = iGridCellView.isHighlight();
                        List<String> highlightedElementsList = highlightedElements.get(i);
                        if (highlightedElementsList == null){
                            highlightedElementsList = new ArrayList<>();
                            highlightedElements.put(i, highlightedElementsList);
                        }
                        if (shouldHighlight) {
                            highlightedElementsList.add(elementID);
                        } else {
                            highlightedElementsList.remove(elementID);
                        }
                        GridCellView lCurrentCellView = gridCellMeasurer.mParentView;
                        if (lCurrentCellView != null) {
                            lCurrentCellView.setSelectionHighlight(shouldHighlight);
                            lCurrentCellView.invalidate();
                        }
                    }
                }
            }
        } else {
            ArrayList<GridCellMeasurer> currentRowMeasurers;
            for(int i=0; i<mColHeaderCount; i++)
            {
                // For columns, every measurer of each other header row is compared, since matching
                // cells need not share a column.
                if(i != row) {
                    currentRowMeasurers = mGridCellMeasurersForColHeader.get(i);
                    int lMeasureNum = currentRowMeasurers.size();
                    for (int j = 0; j < lMeasureNum; j++) {
                        GridCellMeasurer gridCellMeasurer = currentRowMeasurers.get(j);
                        if (elementID.equals(gridCellMeasurer.mGridCell.mElementID)) {
                            boolean shouldHighlight = iGridCellView.isHighlight();
                            List<String> highlightedElementsList = highlightedElements.get(i);
                            if (highlightedElementsList == null){
                                highlightedElementsList = new ArrayList<>();
                                highlightedElements.put(i, highlightedElementsList);
                            }
                            if (shouldHighlight) {
                                highlightedElementsList.add(elementID);
                            } else {
                                highlightedElementsList.remove(elementID);
                            }
                            GridCellView lCurrentCellView = gridCellMeasurer.mParentView;
                            if (lCurrentCellView != null) {
                                lCurrentCellView.setSelectionHighlight(shouldHighlight);
                                lCurrentCellView.invalidate();
                            }
                        }
                    }
                }
            }
        }
    }

    public int getSelectionColor(){
        return mGridIterator.getSelectionColor();
    }

    /**
     * Called before a view is bound to another cell. The paired apply method runs the same two
     * steps in reverse order afterwards.
     */
    public void clearHighlightBeforeReuseCellView(GridCellView iGridCellView){
        clearHighlightForSelection(iGridCellView);
        clearHighlightForSort(iGridCellView);
    }

    private void clearHighlightForSort(GridCellView iGridCellView) {
        if(isCurrentSortCells(iGridCellView)){
            if(iGridCellView.isHighlight()){
                iGridCellView.setActionPopoverHighlight(false);
            }
        }
    }

    /**
     * Only cells of type 1 are handled. Unlike highlightSelection, the header title row and the
     * corner are excluded. The element ID is kept so the highlight can come back when a view shows
     * that cell again.
     */
    private void clearHighlightForSelection(GridCellView iGridCellView) {
        if(iGridCellView.mGridCellMeasurer.mGridCell.mCellType == 1)
        {
            int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
            int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
            SparseArray<List<GridCellView>> lHighlightedCells;
            int depth;
            if(col < mRowHeaderCount && row > mColHeaderCount-1) {
                lHighlightedCells = mRowHighlightedCells;
                depth = col;
            } else if(row < mColHeaderCount && col >= mRowHeaderCount) {
                lHighlightedCells = mColHighlightedCells;
                depth = row;
            } else {
                return;
            }

            if(iGridCellView.isHighlight())
            {
                iGridCellView.setSelectionHighlight(false);
                List<GridCellView> lCurrentHighlightedCells = lHighlightedCells.get(depth);
                if(lCurrentHighlightedCells != null)
                {
                    lCurrentHighlightedCells.remove(iGridCellView);
                }
            }
        }
    }

    /**
     * Sort highlight is applied before selection highlight, the reverse of the clear order.
     */
    public void applyHighlightAfterReuseCellView(GridCellView iGridCellView)
    {
        applySortHighlight(iGridCellView);
        applySelectionHighlight(iGridCellView);
    }

    private void applySelectionHighlight(GridCellView iGridCellView) {
        if(iGridCellView.mGridCellMeasurer.mGridCell.mCellType == 1)
        {
            List<GridCellView> lCurrentHighlightedCells;
            List<String> lHighlightedElementsInCurrentDepth;
            SparseArray<List<String>> lHighlightedElements;
            int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
            int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
            String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
            int depth;
            SparseArray<List<GridCellView>> lHighlightedCells;
            if(col < mRowHeaderCount && row > mColHeaderCount-1) {
                //selection by row
                depth = col;
                lHighlightedElements = mRowHighlightedElements;
                lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
                if(lHighlightedElementsInCurrentDepth == null) {
                    lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                    lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
                }
                lHighlightedCells = mRowHighlightedCells;
            } else if(row < mColHeaderCount && col >= mRowHeaderCount) {
                //selection by column
                depth = row;
                lHighlightedElements = mColHighlightedElements;
                lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
                if (lHighlightedElementsInCurrentDepth == null) {
                    lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                    lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
                }
                lHighlightedCells = mColHighlightedCells;
            } else {
                return;
            }

            // A view already highlighted is skipped, so it is not added to the cell list twice.
            if(lHighlightedElementsInCurrentDepth.contains(elementID) && !iGridCellView.isHighlight())
            {
                lCurrentHighlightedCells = lHighlightedCells.get(depth);
                if(lCurrentHighlightedCells == null) {
                    lCurrentHighlightedCells = new ArrayList<GridCellView>();
                    lHighlightedCells.put(depth, lCurrentHighlightedCells);
                }

                // A selection that only targets an info window is not restored on reuse. Its
                // element ID is dropped instead.
                if(isOnlyTargetInfoWindow(getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell)))
                {
                    lHighlightedElementsInCurrentDepth.remove(elementID);
                }
                else
                {
                    iGridCellView.setSelectionHighlight(true);
                    lCurrentHighlightedCells.add(iGridCellView);
                }
            }
        }
    }
}
