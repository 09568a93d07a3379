package com.ralrerix.android.ui.controller;

import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.ui.controller.transaction.AbstractPopoverController;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.mainpulation.DrillDownManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionMarkRowManipulation;
import com.ralrerix.android.ui.view.PopoverBackgroundContainerView;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController
    implements IPopoverControllerRotationDelegate, IMarkRowDelegate,
    NetworkConnectivityReceiver.NetworkConnectivityListener {
    // ------------------------------------------------------------------------------------------
    // Nested Classes

    // The controller scenarios used to interpret the row and col scenario based on provided grid
    // definition.
    public interface RowColScenario {
        // The width of the column is set to fit to window.
        public static final int RCS_FITTOWINDOW = 1;

        // The width of the column fits its content.
        public static final int RCS_FITTOCONTENT = 2;

        // The width of the column is fixed.
        public final static int RCS_FIXED = 3;
    }

    protected TemplateViewerController templateViewerController;

    protected Commander commander;

    protected RWNode rwNode;

    // RWGrid definition - How to set the size of columns.
    private interface WidthHeightMode {
        // The width of the column is fixed (e.g. pixels).
        int WHM_FIXED = 0;

        // The width of the column set as Percentage (e.g. 20%).
        int WHM_PERCENT = 1;

        // The width of the column fits its content.
        int WHM_FIT = 2;
    }

    // The level of updating Grid content to tell whether there is a need to update the grid.
    private interface GridUpdateLevel {
        // No update needed
        int GUL_NONE = 0;

        // Do a frame and selection update.
        int GUL_FRAME_UPDATE = 1;

        // Recreate the grid contents.
        int GUL_RECREATE_ALL = 2;
    }

    private static class SortCellMetaData {
        String id = "";

        String formId = "";

        /**
         * A value of -1 for sortCode or ordinal means no sort has been recorded.
         */
        int sortCode = -1;

        int ordinal = -1;

    }

    // ------------------------------------------------------------------------------------------
    // Fields
    public GridActionPopoverController mActionPopoverController;

    private GridCellView mActionPopoverTriggerView;

    private AbstractPopoverController mPopoverController;

    GridViewer mGridViewer = null;

    private int mRowHeaderCount = 0;

    private int mColHeaderCount = 0;

    private int mTotalRowCount = 0;

    // These arrays contain the measurers of the column headers
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader = null;

    private ArrayList<GridCellView> mCurrentSortCellViews;

    private SortCellMetaData mCurrentSortCellMetaData;

    // These arrays will contain the row headers and the data
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData = null;

    // The map used to map the grid cells with drill paths.
    // There is one key item of the map for every cell which has drill paths to display.
    // The key of the map is the selection key of the cell.
    // The value is a list of all drill candidates.
    private Map<String, ArrayList<RWDrillPath>> mDrillPathsMap = null;

    private Parcelable[] mImages; // images used in the document

    // Map AttributeId to ControlProperty
    private HashMap<String, HashMap<String, ControlProperty>> mAttributePropertyMap;

    // Map MetricId to ControlProperty
    private HashMap<String, ControlProperty> mMetricPropertyMap;

    // marked rows
    private SparseBooleanArray mMarkedRows;


    private List<Integer> mRequiredFailedRows;

    /**
     * Maps element id to display value for the headers that give context to the clicked cell.
     * These are the row headers left of it in the same row and the column headers spanning its
     * column above it. Cells whose parent index has two entries go through both passes. Null or
     * empty element ids are skipped, and a repeated id keeps the value found last.
     */
    private HashMap<String, String> getLinkDrillELementIdMap(GridCell iGridCell) {
        HashMap<String, String> refereslineELs = new HashMap<String, String>();
        // Row header is found from 0 to mRowHeaderCount
        // Columns headers for the data grid are found from mRowHeaderCount on

        // Find Row Header

        // check all the CEs for row header only if current click cell is row header or
        // data header cell
        if (iGridCell.col < mRowHeaderCount || iGridCell.getParentIndex().size() == 2) {

            for (int i = 0; i < iGridCell.col; i++) {
                // Columns beyond the measured row header and data columns are skipped.
                if (i < mGridCellMeasurersForRowHeaderAndData.size()) {
                    LinkedList<GridCellMeasurer> lGridCellMarkAryy = mGridCellMeasurersForRowHeaderAndData
                        .get(i);

                    int lIndex = mGridViewer.searchMeasureTargetRow(lGridCellMarkAryy,
                        iGridCell.row, true);

                    // A result of -1 means no measurer was found for that row in this column.
                    if (lIndex != -1) {
                        GridCell lCell = lGridCellMarkAryy.get(lIndex).mGridCell;
                        if (lCell.mElementID != null && !lCell.mElementID.equals("")) {

                            refereslineELs.put(lCell.mElementID, lCell.mStringValue);
                        }
                    }
                }
            }
        }

        // check column headers only if current click cell is column header or data
        // header cell

        if (iGridCell.col >= mRowHeaderCount || iGridCell.getParentIndex().size() == 2) {
            for (int i = 0; i < mColHeaderCount; i++) {// all levels of column headers
                ArrayList<GridCellMeasurer> lGridCellMeasurererAry = mGridCellMeasurersForColHeader
                    .get(i);

                for (int j = 0; j < lGridCellMeasurererAry.size(); j++) {

                    GridCell lCell = lGridCellMeasurererAry.get(j).mGridCell;
                    // header cells spanning the clicked column above its row
                    if (lCell.col <= iGridCell.col && lCell.col + lCell.colSpan - 1 >= iGridCell.col
                        && lCell.row < iGridCell.row && lCell.mElementID != null
                        && !lCell.mElementID.equals("")) {
                        refereslineELs.put(lCell.mElementID, lCell.mStringValue);
                    }
                }
            }
        }

        return refereslineELs;
    }


    /**
     * Two null ids match each other, and a null never matches a non-null. Otherwise only the part
     * after the first ':' is compared, and the two ids match when either part contains the other.
     * For example, "a:12" and "b:123" match because "12" is inside "123".
     */
    private boolean isRepresentSameAttribute(String elemIdA, String elemIdB) {
        boolean result = false;
        if (elemIdA == null || elemIdB == null) {
            result = (elemIdA == null && elemIdB == null);
        } else if (elemIdA.equals(elemIdB)) {
            result = true;
        } else {
            final int separator = ':';
            int separatorIdxA = elemIdA.indexOf(separator);
            int separatorIdxB = elemIdB.indexOf(separator);
            // If either id has no ':' or ends with it, the whole strings are compared. They
            // already differed above, so the result here is false.
            if (separatorIdxA == -1 || separatorIdxB == -1 || separatorIdxA + 1 >= elemIdA.length()
                || separatorIdxB + 1 >= elemIdB.length()) {
                // fallback to compare the whole string;
                result = (elemIdA.equals(elemIdB));
            } else {
                String subA = elemIdA.substring(separatorIdxA + 1);
                String subB = elemIdB.substring(separatorIdxB + 1);
                // the parts after the separator represent the same attribute if either
                // one contains the other
                result = (subA.contains(subB)) || (subB.contains(subA));
            }
        }
        return result;
    }

    /**
     * Builds offset elements from the cell's element ids and drills on the path chosen by iIndex.
     * An iIndex of -1 means the first path of high importance.
     */
    public void handleDrillAnywhere(final GridCell iGridCell, final int iIndex) {

        final String id = iGridCell.mElementID;
        final String indexKeyId = getSelectionKey(iGridCell);
        ArrayList<String> lElementIds = getELementIdArray(iGridCell);
        if (lElementIds == null) {
            // if the drill cell contains no attributes in it, it's offset elements is empty
            // but for the final drill paths required we need add at least one element to drill on
            lElementIds = new ArrayList<String>();
        }

        // The clicked cell's own id is appended last, so it comes first after the list is reversed
        // below.
        lElementIds.add(id);
        // 1. Find the drill path.
        if (!mDrillPathsMap.containsKey(indexKeyId)) {
            return;
        }
        RWDrillPath iDrillPath = null;
        List<RWDrillPath> lDrillPaths = mDrillPathsMap.get(indexKeyId);

        // Any negative index other than -1, an index past the list, or -1 with an empty list
        // returns without drilling.
        if (iIndex >= 0 && lDrillPaths.size() > iIndex || iIndex == -1 && lDrillPaths.size() > 0) {
            if (iIndex >= 0) {
                iDrillPath = lDrillPaths.get(iIndex);
            } else if (iIndex == -1) {
                for (RWDrillPath dp : lDrillPaths) {
                    if (dp != null && dp.getDrillImportance() == RWDrillPath.EnumDSSDrillImportance.DssDrillImportanceHigh) {
                        iDrillPath = dp;
                        break;
                    }
                }
            }
        } else {
            return;
        }

        // 2. Transform offset elements

        int lUnitId = 1;
        String unitIdWithFormat = "%dA";
        String prefix;
        // Cells in row header columns use the "1A" prefix, and all other columns use "2A".
        if (iGridCell.col < mRowHeaderCount) {
            // check column to decide which format to use
            prefix = "1A";
        } else {
            prefix = "2A";
        }

        ArrayList<String> lOffsetElements = new ArrayList<String>();
        String elemId = null;


        String previousElemId = null;

        for (final String iElementsI : lElementIds) {

            elemId = iElementsI;

            if (previousElemId !=null && elemId !=null ) {
                if(!isRepresentSameAttribute(elemId, previousElemId)) {
                    lUnitId ++;
                }
            }

            lOffsetElements.add(prefix + String.format(unitIdWithFormat, lUnitId) + iElementsI);
            previousElemId = iElementsI;
        }

        // Reversed so the clicked cell's element comes first and the outermost element comes last.
        Collections.reverse(lOffsetElements);

        // 3. The origin node key, from which the drill out is triggered.
        final String lViewerKey = rwNode.getNodeDef().getNodeKey();

        // 4. Trigger Manipulation_ER
        final DrillDownManipulation lManipulation = new DrillDownManipulation(iDrillPath,
            lOffsetElements, lViewerKey, null, getTemplateViewerController(), null);
        commander.execute(lManipulation);
    }

    /**
     * Checks whether the given cell view shows the currently sorted cell.
     */
    private boolean isCurrentSortCells(GridCellView iGridCellView) {
        boolean rst = false;
        if (mCurrentSortCellMetaData != null && iGridCellView != null
            && hasSort(iGridCellView.mGridCellMeasurer.mGridCell)) {
            GridCell cell = iGridCellView.mGridCellMeasurer.mGridCell;
            rst = isCurrentCell(cell);
        }
        return rst;
    }

    private boolean hasSort(GridCell cell) {
        return cell != null && (cell.isAttributeHeader() || cell.isMetricHeader());
    }

    /**
     * Collects what the popover offers for this cell: drill paths, sort, links, and a title or
     * image.
     */
    private GridActionPopoverController.GridActionPopoverModel getCellActionPopoverModel(
        GridCellView cellView) {
        GridActionPopoverController.GridActionPopoverModel model = new GridActionPopoverController.GridActionPopoverModel();

        GridCell cell = cellView.mGridCellMeasurer.mGridCell;
        boolean hasLinks = cell.isHyperLink(false);
        // action type bit 8 marks the sort action
        boolean hasSort = hasSort(cell) && (cell.actionType & 8) != 0;

        String indexKeyId = getSelectionKey(cell);

        // If there are drill paths associated with this cell, add the Drill Paths menu item.
        // Drill paths are not offered for cells of type 0.
        if (mDrillPathsMap.containsKey(indexKeyId) && cell.mCellType != 0) {
            ArrayList<RWDrillPath> drillPaths = mDrillPathsMap.get(indexKeyId);
            if (drillPaths != null && drillPaths.size() > 0) {
                model.setOnlyDrillWithin(false);
                model.setDrillPaths(drillPaths);
            }
        }

        if (hasSort) {
            model.setHasSort(hasSort);
            // The current sort code is given only for the cell that matches the stored sort. Every
            // other cell gets -1, meaning not sorted.
            if (isCurrentCell(cell)) {
                model.setCurrentSortCode(mCurrentSortCellMetaData.sortCode);
            } else {
                model.setCurrentSortCode(-1);
            }
        }

        if (hasLinks
            && MstrApplication.getInstance().getSecurityHandler()
            .isFeatureAvailable(MSTRFeature.LinkDrill)) {
            ArrayList<RWLinkParameter> linkParameter = getLinkParameters(cell);
            ArrayList<String> linkNamesArray = new ArrayList<String>();
            // Link names and offline flags are parallel arrays in the order of the link
            // parameters.
            boolean[] offlineEnable = new boolean[linkParameter.size()];
            int index = 0;
            MstrApplication app = MstrApplication.getInstance();
            for (RWLinkParameter link : linkParameter) {
                linkNamesArray.add(link.getName());
                offlineEnable[index] = link.isOfflineEnable(app);
                index++;
            }
            String[] linkNames = linkNamesArray.toArray(new String[] {});
            model.setLinkNames(linkNames);
            model.setLinkOfflineEnable(offlineEnable);
        }

        GridCellMeasurer measurer = cellView.mGridCellMeasurer;
        if (measurer.mGridCell.isCellShowAsImage()) {
            model.setInfoImage(measurer.mBitmap);
        } else {
            model.setInfoTitle(measurer.mGridCell.mStringValue);
        }

        return model;
    }

    private boolean isEmptyCell(GridCellView cellView) {
        GridCell cell = cellView.mGridCellMeasurer.mGridCell;
        // A cell counts as empty if its category is empty, or if it is of type 0 with no id.
        return (cell.mCellType == GridCell.CellCategoryEmpty || (cell.mCellType == 0
            && cell.id.equals("")));
    }

    /**
     * Moves the popover and the highlight to another cell. Nothing happens for the cell already
     * showing it, or when the model has neither a title nor an image.
     */
    public void updateGridActionPopover(final GridCellView cellView) {
        // do not show empty data cells
        if (isEmptyCell(cellView)) {
            return;
        }

        // already triggered popover for this cell
        if (mActionPopoverTriggerView == cellView) {
            return;
        }

        final GridActionPopoverController.GridActionPopoverModel model = getCellActionPopoverModel(cellView);
        if (isEmptyCellModelInfo(model)) {
            return;
        }

        // new trigger for the action popover
        // un highlight the old trigger view if needed
        if (mActionPopoverTriggerView != null) {
            mActionPopoverTriggerView.setActionPopoverHighlight(false);
            mActionPopoverTriggerView.invalidate();

        }
        // With no popover controller the old highlight is cleared, but the trigger view stays
        // unchanged.
        if (mActionPopoverController == null) {
            return;
        }

        // The popover content is refreshed only while it is showing, but the trigger view and its
        // highlight change either way.
        if (mActionPopoverController.isShowing()) {
            mActionPopoverController.updateGridActionPopover(cellView, model,
                MstrApplication.getInstance().isAppOnline());
        }
        mActionPopoverTriggerView = cellView;
        mActionPopoverTriggerView.setActionPopoverHighlight(true);
        mActionPopoverTriggerView.invalidate();

    }

    private boolean isEmptyCellModelInfo(GridActionPopoverController.GridActionPopoverModel model) {
        return (model == null || (model.isEmptyInfoTitle() && model.isEmptyInfoImage()));
    }

    public void showGridActionPopover(GridCellView cellView) {
        // do not show empty data cells
        if (isEmptyCell(cellView)) {
            return;
        }
        final GridActionPopoverController.GridActionPopoverModel model = getCellActionPopoverModel(cellView);

        if (isEmptyCellModelInfo(model)) {
            return;
        }

        // The trigger view must be set before the popover is created. The posted update and the
        // action listener both read it.
        mActionPopoverTriggerView = cellView;
        mActionPopoverTriggerView.setActionPopoverHighlight(true);
        mActionPopoverTriggerView.invalidate();

        mActionPopoverController = new GridActionPopoverController();
        ViewGroup rootView = getRootViewer();
        GridActionPopover actionPopover = mActionPopoverController.createView(rootView);
        actionPopover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (commander != null) {
                    RootViewerController rootViewerController = commander.getRootViewerController();
                    if (rootViewerController != null) {
                        rootViewerController
                            .registerGridActionPopoverController(mActionPopoverController);
                    }

                    if (commander.getDocumentViewerActivity() != null) {
                        commander.getDocumentViewerActivity().setGridActionMenuShowing(
                            mActionPopoverController);
                    }
                }

                // While the popover is attached, the grid's parent may not take over touch events,
                // so gestures stay with the grid.
                mGridViewer.requestDisallowInterceptTouchEvent(false);
                mGridViewer.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (commander != null) {
                    RootViewerController rootViewerController = commander.getRootViewerController();
                    if (rootViewerController != null) {
                        rootViewerController
                            .unRegisterGridActionPopoverController(mActionPopoverController);
                    }
                    if (commander.getDocumentViewerActivity() != null) {
                        commander.getDocumentViewerActivity().setGridActionMenuShowing(null);
                    }
                }


                // when the popover controller is destroyed,
                // the call to update grid action popover can proceed
                if (mActionPopoverTriggerView != null) {
                    mActionPopoverTriggerView.setActionPopoverHighlight(false);
                    mActionPopoverTriggerView.invalidate();
                }
                if (mCurrentSortCellViews != null) {
                    for (GridCellView gridCellView : mCurrentSortCellViews) {
                        gridCellView.setActionPopoverHighlight(false);
                        gridCellView.invalidate();
                    }
                    mCurrentSortCellViews.clear();
                }
                mActionPopoverController = null;
                mActionPopoverTriggerView = null;
            }
        });
        actionPopover.setOnActionClickListener(new GridActionPopover.OnActionClickListener() {

            @Override
            public void onActionClick(int action, int position) {
                // The action codes are 4 for drill, 2 for link and 8 for sort. The position is the
                // index into the list of that action's items.
                switch (action) {
                    case 4:
                        handleDrillAnywhere(mActionPopoverTriggerView.mGridCellMeasurer.mGridCell,
                            position);
                        break;
                    case 2:
                        handleLinkDrillingWithIndex(
                            mActionPopoverTriggerView.mGridCellMeasurer.mGridCell, position);
                        break;
                    case 8:
                        handleSort(mActionPopoverTriggerView.mGridCellMeasurer.mGridCell, position);
                        break;
                    default:
                        break;
                }
            }
        });
        mActionPopoverController.addViewToParent(actionPopover, rootView);
        // Posted so the content is filled in after the popover view has been added to its parent.
        actionPopover.post(new Runnable() {
            @Override
            public void run() {
                mActionPopoverController.updateGridActionPopover(mActionPopoverTriggerView, model,
                    MstrApplication.getInstance().isAppOnline());
            }
        });
    }

    // Walks up from the grid to the root viewer container, or to the popover container
    // (tablet) or popover view (phone), whichever comes first.
    public ViewGroup getRootViewer() {
        final boolean isTablet = MstrApplication.getInstance().isTablet();
        ViewGroup parent = mGridViewer;
        while (parent != null
            && !(parent instanceof RootViewerContainer)
            && ((isTablet && !(parent instanceof PopoverBackgroundContainerView)) || (!isTablet && !(parent instanceof PopoverView)))) {
            parent = (ViewGroup) parent.getParent();
        }
        return parent;
    }


    public AbstractPopoverController getPopoverController() {
        return mPopoverController;
    }

    @Override
    public void setPopoverController(AbstractPopoverController popoverController) {
        mPopoverController = popoverController;
    }

    @Override
    public void rotateDeviceForPopoverController() {
        if (mPopoverController != null) {
            mPopoverController.handleRotation();
        }
    }

    public void dismissInfoWindow() {
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(templateViewerController,
            (RWGrid) rwNode, false);
    }

    /**
     * Rows below mColHeaderCount are column header rows. Marking one of them marks or unmarks
     * every data row, and the state of that mark-all is stored under key -1.
     */
    @Override
    public void markRow(int row, int rowStatus) {
        if (row < mColHeaderCount) {
            // a header row marks or unmarks all rows, kept under key -1
            if (rowStatus == 1) {
                mMarkedRows.put(-1, true);
            } else {
                mMarkedRows.put(-1, false);
            }
            final LinkedList<GridCellMeasurer> measurers = mGridCellMeasurersForRowHeaderAndData
                .get(0);
            // marked row as value
            for (int i = mColHeaderCount; i < mTotalRowCount; i++) {
                // Rows that have a view only update that view here. Only rows without a view go
                // through the single-row path below, which records them and executes a
                // manipulation.
                boolean isVisibleCell = false;
                final int index = mGridViewer.searchMeasureTargetRow(measurers, i, false);
                if (index >= 0 && index < measurers.size()) {
                    // current visible
                    GridCellView parent = measurers.get(index).mParentView;
                    if (parent != null) {
                        parent.markSelf(rowStatus == 1);
                        isVisibleCell = true;
                    }
                }

                // current row is invisible, execute the logic at the same time.
                if (!isVisibleCell) {
                    markRow(i, rowStatus);
                }
            }
            return;
        }
        // The ordinal counts data rows only. With 2 column header rows, grid row 5 is ordinal 3.
        final int rowOrdinal = row - getColHeaderCount();
        if (rowStatus == 1) {
            mMarkedRows.put(rowOrdinal, true);
        } else {
            mMarkedRows.put(rowOrdinal, false);
        }
        // execute transaction custom notification
        TransactionMarkRowManipulation lManipulation = new TransactionMarkRowManipulation(getRwNode().getKey(),
            rowOrdinal,
            rowStatus == 1 ? 2 : 1, "", ((RWGrid) getRwNode())
            .getSliceID(), null, getTemplateViewerController(), null);
        getCommander().execute(lManipulation);
    }

    /**
     * Walks rowSpan measurers of the first column, starting at the one found for row. Measurers
     * without a view are marked through markRow, using the measurer index plus one as the row.
     */
    @Override
    public void markRowWhenDataChange(int row, int rowSpan) {
        final LinkedList<GridCellMeasurer> measurers = mGridCellMeasurersForRowHeaderAndData.get(0);
        int index = mGridViewer.searchMeasureTargetRow(measurers, row, false);
        for (int i = index; i < index + rowSpan; i++) {
            // current visible
            GridCellView parent = measurers.get(i).mParentView;
            if (parent != null) {
                parent.markSelf(true);
            } else {
                markRow(i + 1, 1);
            }
        }
    }

    public SparseBooleanArray getMarkedRows() {
        return mMarkedRows;
    }

    /**
     * Each failed row number is used directly as an index into every column's measurer list.
     * Columns with no measurers are skipped. The icon is shown only for measurers that have a
     * control property and a view.
     */
    public void showRequiredFailedRows(List<Integer> failedRows) {
        this.mRequiredFailedRows = failedRows;
        int colCount = mGridCellMeasurersForRowHeaderAndData != null ? mGridCellMeasurersForRowHeaderAndData
            .size() : 0;
        for (Integer i : failedRows) {
            for (int j = 0; j < colCount; j++) {
                if (mGridCellMeasurersForRowHeaderAndData.get(j).isEmpty()) {
                    continue;
                }
                GridCellMeasurer measurer = mGridCellMeasurersForRowHeaderAndData.get(j).get(i);
                if (measurer.getControlProperty() != null && measurer.mParentView != null) {
                    measurer.mParentView.showRequiredIcon();
                }
            }
        }
    }

    public List<Integer> getRequiredFailedRows() {
        return mRequiredFailedRows;
    }

    // handle network status changes:
    // 1. update the grid viewer
    // 2. update action/link popover controller
    @Override
    public void onNetworkConnectivityChanged(boolean iOnline) {
        if (mGridViewer != null) {
            mGridViewer.handleNetworkConnectivityChanged(iOnline);
        }

        if (mActionPopoverController != null) {
            mActionPopoverController.handleNetworkConnectivityChanged(iOnline);
        }
    }

    @Override
    public void destroyController() {
        // Unregisters before the base teardown so no connectivity change reaches a destroyed
        // controller.
        MstrApplication.getInstance().unRegisterNetworkConnectivityListener(this);
        super.destroyController();
    }

    public Parcelable[] getImages() {
        return mImages;
    }

    /**
     * Attribute cells (type 0) need a control property for their id and form id. Metric cells
     * (type 1) need an entry for their oid. Every other cell type returns false.
     */
    public boolean hasTransactionInfo(GridCell gridCell) {
        if (gridCell.mCellType == 0) {
            if (mAttributePropertyMap != null && mAttributePropertyMap.containsKey(gridCell.id)) {
                Map<String, ControlProperty> formMap = mAttributePropertyMap.get(gridCell.id);
                if (formMap != null) {
                    ControlProperty controlProperty = formMap.get(gridCell.formId);
                    if (controlProperty != null)
                        return true;
                }
            }
        } else if (gridCell.mCellType == 1) {
            if (mMetricPropertyMap != null && mMetricPropertyMap.containsKey(gridCell.oid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A cell matches the stored sort only if its sort id, sort form id and row ordinal all match.
     * A null sort id or form id never matches.
     */
    public boolean isCurrentCell(GridCell cell) {
        boolean rst = false;
        if (mCurrentSortCellMetaData != null && cell != null) {
            String thisId = cell.getSortId(), thisFormId = cell.getSortFormId();
            int thisOrdinal = cell.rowOrdinal;
            if (thisId != null && thisFormId != null) {
                rst = thisId.equals(mCurrentSortCellMetaData.id)
                    && thisFormId.equals(mCurrentSortCellMetaData.formId)
                    && thisOrdinal == mCurrentSortCellMetaData.ordinal;
            }
        }
        return rst;
    }
}
